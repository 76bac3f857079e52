/*
 * Shows the account's bonded devices in the shared device list, handing them to DeviceListAdapter
 * as plain objects.
 */
package com.car.control.cloud;

import android.content.Context;

import com.car.control.dvr.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's bonded devices: name, serial and cloud status, the selected one marked. It is the
 * device choice list holding bonded devices only.
 */
public class BondDeviceAdapter extends DeviceListAdapter {

    public BondDeviceAdapter(Context context, List<BondDeviceItem> items) {
        super(context, new ArrayList<Object>(items));
    }
}
