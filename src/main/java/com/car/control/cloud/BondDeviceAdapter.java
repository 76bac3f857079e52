package com.car.control.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.control.dvr.DeviceListAdapter;

import java.util.List;

/**
 * The account's bonded devices: name, serial and cloud status, the selected one marked. An
 * optional header row (title) and footer row (device count) frame the list.
 */
public class BondDeviceAdapter extends BaseAdapter {

    private final Context context;
    private final List<BondDeviceItem> items;
    private String selectedId = "";
    private boolean headerVisible = true;
    private boolean footerVisible = true;
    private int mode = 0;

    public BondDeviceAdapter(Context context, List<BondDeviceItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
        notifyDataSetChanged();
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        notifyDataSetChanged();
    }

    /** The theme mode: 0 light, otherwise dark. */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    private int offset() {
        return headerVisible ? 1 : 0;
    }

    @Override
    public int getCount() {
        return offset() + items.size() + (footerVisible ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        int i = position - offset();
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BondDeviceItem item = (BondDeviceItem) getItem(position);
        if (item == null) {
            View v = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.app_device_header, parent, false);
            TextView title = (TextView) v.findViewById(R.id.app_header_title);
            title.setText(headerVisible && position == 0 ? context.getString(R.string.title_bond_device)
                    : context.getString(R.string.app_device_count, items.size()));
            title.setTextColor(DeviceListAdapter.textColor(mode));
            return v;
        }
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_device_item, parent, false);
        DeviceListAdapter.bindRow(v, mode, item.getDisplayName(), item.getDeviceId(),
                context.getString(item.getStatus() == DeviceListAdapter.STATUS_ONLINE ? R.string.app_status_online : R.string.app_status_offline),
                item.getDeviceId().equals(selectedId));
        return v;
    }
}
