/*
 * Builds the device picker's rows from a mixed list of section headers, bonded devices and LAN
 * recorders, wrapped by an optional title row and an optional count row. Positions are shifted by
 * offset(), so getItem returns null for the title and count rows. getItemViewType turns that null,
 * or a HeaderItem, into the non-clickable header type, which getView draws with the
 * app_device_header layout. Every other row goes through bindRow, whose check mark comes from
 * selectedId for bonded devices and from currentSelected plus currentDevice for LAN recorders.
 * Each setter redraws the list at once, so they may be called in any order.
 */
package com.car.control.dvr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.control.cloud.BondDeviceItem;
import com.car.control.util.NetworkListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The device choice list: section headers (HeaderItem), the account's bonded devices
 * (BondDeviceItem, the cloud's current one marked, "LAN" when it is also found on the local
 * network) and the recorders found on the local network (DeviceInfo, the app's current one marked).
 */
public class DeviceListAdapter extends BaseAdapter {

    /** CloudDevice.status of a device that is online in the cloud. */
    public static final int STATUS_ONLINE = 1;

    /**
     * A section title row placed in the items list; it is drawn with the header layout and cannot
     * be tapped.
     */
    public static class HeaderItem {
        public final String title;

        public HeaderItem(String title) {
            this.title = title;
        }
    }

    private final Context context;
    /**
     * Held by reference, not copied: the caller owns this list and must call notifyDataSetChanged
     * itself after changing it.
     */
    private final List<Object> items;
    /**
     * Serials heard on the local network; a bonded device whose getDeviceId is in this list gets
     * the LAN text added to its state.
     */
    private List<String> lanSnList = new ArrayList<String>();
    private String selectedId = "";
    private String currentDevice = "";
    private boolean currentSelected = false;
    private boolean headerVisible = true;
    private boolean footerVisible = true;
    private int mode = 0;

    public DeviceListAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    public void setLanSnList(List<String> lanSnList) {
        this.lanSnList = lanSnList;
        notifyDataSetChanged();
    }

    /** The serial of the cloud's current (bonded) device. */
    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    /** The serial of the app's current recorder. */
    public void setCurrentDevice(String sn) {
        this.currentDevice = sn;
        notifyDataSetChanged();
    }

    /** Whether the current recorder is one of the listed available devices (then it is marked). */
    public void setCurrentSelected(boolean selected) {
        this.currentSelected = selected;
        notifyDataSetChanged();
    }

    /** A leading row with the list's title. */
    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
        notifyDataSetChanged();
    }

    /** A closing row with the number of devices listed. */
    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        notifyDataSetChanged();
    }

    /** The theme mode: 0 light, otherwise dark. */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * The shift between adapter positions and items indices: 1 while the title row occupies
     * position 0.
     */
    private int offset() {
        return headerVisible ? 1 : 0;
    }

    @Override
    public int getCount() {
        // Example: with header and footer visible and 5 items this gives 7 rows, item i at
        // position i + 1 and the count row at 6.
        return offset() + items.size() + (footerVisible ? 1 : 0);
    }

    /** With header and footer hidden, positions are those of the items list. */
    @Override
    public Object getItem(int position) {
        int i = position - offset();
        // Out-of-range indices give null: -1 for the title row and items.size() for the count row,
        // which marks both as header rows.
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a device row and type 1 a header row; keeping them apart lets the ListView
        // hand back a convertView of the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item == null || item instanceof HeaderItem ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only device rows respond to taps; the title, section headers and the count row do not.
        return getItemViewType(position) == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (getItemViewType(position) == 1) {
            View v = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.app_device_header, parent, false);
            TextView title = (TextView) v.findViewById(R.id.app_header_title);
            int count = 0;
            // Counts only devices and skips section headers: [header, bonded, bonded, header, LAN]
            // gives 3.
            for (Object o : items) {
                if (!(o instanceof HeaderItem)) count++;
            }
            if (item != null) {
                title.setText(((HeaderItem) item).title);
            } else {
                // A null item is either the title row (position 0 while the header is shown) or
                // the count row at the end.
                title.setText(headerVisible && position == 0 ? context.getString(R.string.ip_setting)
                        : context.getString(R.string.app_device_count, count));
            }
            title.setTextColor(textColor(mode));
            return v;
        }
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_device_item, parent, false);
        if (item instanceof BondDeviceItem) {
            BondDeviceItem bdi = (BondDeviceItem) item;
            // STATUS_ONLINE picks the online text and any other status reads as offline; a device
            // also heard on the LAN gets the LAN text appended after a comma.
            String state = context.getString(bdi.getStatus() == STATUS_ONLINE ? R.string.app_status_online : R.string.app_status_offline);
            if (lanSnList.contains(bdi.getDeviceId())) {
                state = state + ", " + context.getString(R.string.app_status_lan);
            }
            bindRow(v, mode, bdi.getDisplayName(), bdi.getDeviceId(), state, bdi.getDeviceId().equals(selectedId));
        } else {
            // Any item that is neither a header nor a bonded device is handled as a LAN recorder.
            NetworkListener.DeviceInfo di = (NetworkListener.DeviceInfo) item;
            // Marked only after setCurrentSelected(true) and only when the serial matches
            // currentDevice; a recorder without a serial is never marked.
            boolean current = currentSelected && di.serialNumber != null && di.serialNumber.equals(currentDevice);
            bindRow(v, mode, di.displayName, di.summary, current ? context.getString(R.string.app_status_lan) : "", current);
        }
        return v;
    }

    /**
     * Mode 0 gives black text for the light theme; any other mode gives white.
     */
    public static int textColor(int mode) {
        return mode == 0 ? Color.BLACK : Color.WHITE;
    }

    /** Fills a device row (layout app_device_item); the marked row shows a check before its name. */
    public static void bindRow(View row, int mode, String name, String summary, String state, boolean marked) {
        TextView nameView = (TextView) row.findViewById(R.id.app_item_name);
        TextView summaryView = (TextView) row.findViewById(R.id.app_item_summary);
        TextView stateView = (TextView) row.findViewById(R.id.app_item_state);
        nameView.setText(marked ? "\u2713 " + name : name);
        summaryView.setText(summary);
        stateView.setText(state);
        // All three texts are coloured on every bind, so a recycled row never keeps the colour of
        // an earlier mode.
        nameView.setTextColor(textColor(mode));
        summaryView.setTextColor(textColor(mode));
        stateView.setTextColor(textColor(mode));
    }
}
