/*
 * Keeps a growing list of alarm messages loaded from CloudStorage page by page and draws each one
 * as a row. Callers page backwards by passing getOldestSendTime() to loadPage, so each page
 * continues after the last loaded message. Checks are kept as message ids rather than positions,
 * so they stay with the right message when more pages are appended; reload and leaving edit mode
 * drop them. getAlarmList returns the adapter's own list, not a copy.
 */
package com.car.control.monitor;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudStorage;
import com.car.control.cloud.CloudSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The account's alarm messages (t_msg rows of type "alarm"), newest first, a page of 50 at a time.
 * In edit mode every row shows a check box and taps check rows.
 */
public class AlarmMsgAdapter extends BaseAdapter {

    private static final String TAG = "CarSvc_AlarmMsgAdapter";

    public static final String MSG_TYPE_ALARM = "alarm";
    public static final int PAGE_SIZE = 50;

    private final Context context;
    /**
     * Newest first as loaded; later pages go at the end, so the last entry is the oldest.
     */
    private final List<AlarmMessage> alarms = new ArrayList<AlarmMessage>();
    /**
     * Ids of checked messages; adding an id twice leaves one entry, since this is a set.
     */
    private final Set<Long> checkedIds = new HashSet<Long>();
    private boolean editMode = false;

    public AlarmMsgAdapter(Context context) {
        this.context = context;
    }

    /** Drops what is loaded and loads the newest page again. */
    public void reload() {
        alarms.clear();
        checkedIds.clear();
        // -1 asks for the newest page rather than the one before a given time.
        loadPage(-1);
    }

    /**
     * Appends the page of messages sent before {@code before} (-1: the newest page). Returns how
     * many came; 0 without an account.
     */
    public int loadPage(long before) {
        CloudStorage storage = CloudSession.getCloudStorage();
        if (storage == null) {
            notifyDataSetChanged();
            return 0;
        }
        // At most PAGE_SIZE alarm messages sent before the given time, appended after what is
        // already loaded.
        List<AlarmMessage> page = storage.loadMessages(null, before, PAGE_SIZE, MSG_TYPE_ALARM);
        alarms.addAll(page);
        notifyDataSetChanged();
        return page.size();
    }

    /** The send time of the oldest loaded message, or -1 when none is loaded. */
    public long getOldestSendTime() {
        // Example: after pages of 50 and 20 this is the sendTime of entry 69, the cursor for the
        // next loadPage.
        return alarms.isEmpty() ? -1 : alarms.get(alarms.size() - 1).sendTime;
    }

    public List<AlarmMessage> getAlarmList() {
        return alarms;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Leaving edit mode forgets the checks, so the next edit starts with none.
        if (!editMode) {
            checkedIds.clear();
        }
        notifyDataSetChanged();
    }

    public void setChecked(int position, boolean checked) {
        // The position must be a loaded index; the message's id, not the position, is what gets
        // stored.
        long id = alarms.get(position).id;
        if (checked) {
            checkedIds.add(id);
        } else {
            checkedIds.remove(id);
        }
        notifyDataSetChanged();
    }

    public void toggleChecked(int position) {
        // Flips one row's check: a checked row becomes unchecked and the reverse.
        setChecked(position, !checkedIds.contains(alarms.get(position).id));
    }

    public void setAllChecked(boolean checked) {
        // Cleared first, so true checks exactly the loaded messages and false checks none.
        checkedIds.clear();
        if (checked) {
            for (AlarmMessage msg : alarms) {
                checkedIds.add(msg.id);
            }
        }
        notifyDataSetChanged();
    }

    public List<AlarmMessage> getCheckedMessages() {
        List<AlarmMessage> list = new ArrayList<AlarmMessage>();
        // Walking the list keeps the result newest first, whatever order the rows were checked in.
        for (AlarmMessage msg : alarms) {
            if (checkedIds.contains(msg.id)) {
                list.add(msg);
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The message id serves as the row id, so it stays with its message when rows shift.
        return alarms.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_alarm_item, parent, false);
        AlarmMessage msg = alarms.get(position);
        CheckBox check = (CheckBox) v.findViewById(R.id.app_alarm_check);
        // The box is set even while hidden, so a recycled row never shows a stale check when edit
        // mode starts.
        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        check.setChecked(checkedIds.contains(msg.id));
        ((TextView) v.findViewById(R.id.app_alarm_content)).setText(msg.content);
        ((TextView) v.findViewById(R.id.app_alarm_time)).setText(formatTime(msg) + "  " + msg.from);
        return v;
    }

    /** sendTime is in milliseconds. */
    static String formatTime(AlarmMessage msg) {
        // HH gives 24-hour time in the same fixed pattern on every row.
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", msg.sendTime).toString();
    }
}
