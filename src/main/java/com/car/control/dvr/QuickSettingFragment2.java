/*
 * Gives the quick settings the serial number of DeviceManager's current device.
 */
package com.car.control.dvr;

import com.car.control.util.NetworkListener;

/**
 * Holds the device serial that the quick settings address.
 */
public class QuickSettingFragment2 {

    /** Serial of the current device, or null when there is none. */
    public static String getDeviceSn() {
        // Read once into a local, since the current device may be cleared on another thread
        // between the null check and the field read.
        NetworkListener.DeviceInfo info = DeviceManager.getCurrentDevice();
        return info != null ? info.serialNumber : null;
    }
}
