/*
 * Inflates a list of alarm messages and turns list gestures into actions. A tap opens a detail
 * screen, or toggles the row's check in edit mode. A long press switches edit mode, and scrolling
 * to the end of a list of 50 or more rows asks the listener for more. The click handlers read
 * alarmAdapter directly, so setmAlarmMsgAdapter must run before the list is used. Opening a detail
 * also stores the click time and hides the monitor button's badge.
 */
package com.car.control.dvr;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.carassist.control.R;

import com.car.cloud.AlarmMessage;
import com.car.control.NotifyRadioButton;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.control.monitor.AlarmMsgAdapter;

import java.util.List;

public class AlarmRecordFragment extends FrameLayout {

    private AlarmMsgAdapter alarmAdapter;
    private ListView listView;
    private AlarmActionListener listener;
    private NotifyRadioButton monitorButton;

    public AlarmRecordFragment(Context context) {
        this(context, null);
    }

    /**
     * Besides keeping the adapter, this attaches it to the list, which initViews has already
     * created in the constructor.
     */
    public void setmAlarmMsgAdapter(AlarmMsgAdapter mAlarmMsgAdapter) {
        this.alarmAdapter = mAlarmMsgAdapter;
        listView.setAdapter(alarmAdapter);
    }

    public AlarmRecordFragment(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setmListener(AlarmActionListener listener){
        this.listener = listener;
    }

    public void setmMonitorButton(NotifyRadioButton monitorButton) {
        this.monitorButton = monitorButton;
    }

    /**
     * Saves the current time under tab_monitor_last_clicked_time in the default shared
     * preferences, then hides the badge if a button was set.
     */
    private void markTabClicked(){
        long now = System.currentTimeMillis();
        PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .edit()
                .putLong("tab_monitor_last_clicked_time", now)
                .apply();

        if(monitorButton != null){
            monitorButton.setNotifyVisible(false);
        }
    }

    public AlarmRecordFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fragment_alarm_record, this);

        listView = (ListView) findViewById(R.id.lvAlarmRecord);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<AlarmMessage> alarms = alarmAdapter.getAlarmList();

                // Ignores taps on a position past the end of the alarm list, or taps when the list
                // is empty or null.
                if (alarms != null && alarms.size() > 0 && position < alarms.size()) {
                    if (alarmAdapter.isEditMode()) {
                        alarmAdapter.toggleChecked(position);
                        notifySelectionChanged();
                    } else {
                        AlarmMessage message = alarms.get(position);

                        Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                        // The detail screen gets only the message id, under key_msg_id.
                        intent.putExtra("key_msg_id", message.id);
                        getContext().startActivity(intent);
                        markTabClicked();
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks are cleared in both branches. Entering edit mode leaves only the pressed
                // row checked, and leaving it drops the selection.
                alarmAdapter.setAllChecked(false);
                if (alarmAdapter.isEditMode()) {
                    alarmAdapter.setEditMode(false);
                } else {
                    alarmAdapter.setEditMode(true);
                    alarmAdapter.setChecked(position, true);
                }

                notifySelectionChanged();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of a full list is reached.
                if (totalItemCount >= 50 &&
                        firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // With 50 rows, first visible 45 and 5 visible, 45 + 5 >= 50 triggers this. It
                    // fires on each scroll callback while the condition holds, so loadMore can be
                    // called more than once.
                    if (listener != null) {
                        listener.loadMore();
                    }
                }
            }
        });
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * Implemented by the owner to load the next page and react when the checked set or edit mode
     * changes.
     */
    public interface AlarmActionListener {
        void loadMore();

        void onSelectionChanged();
    }
}
