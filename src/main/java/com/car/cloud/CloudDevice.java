/*
 * A plain data holder for one device of the account; callers read and set its public fields
 * directly.
 */
package com.car.cloud;

/**
 * A device bonded to the cloud account, as stored in t_device. imei and iccid are not columns:
 * they start empty and are filled from the data-card lookup.
 */
public class CloudDevice {
    public String sn;
    public String imei = "";
    public String iccid = "";
    public String nickname;
    public String firmware;
    public String manufacturer;
    public String moduleType;
    public int status;
    public long bondUpdateTime;
    public int flag;
    public int type;
    /**
     * Not a t_device column. WebSocketUtil.onAlarm asks the storage to set it one higher per
     * stored alarm, and above zero it puts the badge on the main screen.
     */
    public int unreadCount;
}
