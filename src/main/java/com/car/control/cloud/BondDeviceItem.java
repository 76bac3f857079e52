/*
 * Holds one bonded device for the lists: a serial that never changes, plus an editable display
 * name, status and type.
 */
package com.car.control.cloud;

/** One device bonded to the account, as the device lists show it. */
public class BondDeviceItem {

    private String displayName;
    private final String deviceId;
    private int status;
    private int type;

    /** displayName may be null: the serial is shown then. */
    public BondDeviceItem(String displayName, String deviceId) {
        this.displayName = displayName;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDisplayName() {
        // A null name shows the serial instead; an empty name is returned as it is.
        return displayName != null ? displayName : deviceId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
