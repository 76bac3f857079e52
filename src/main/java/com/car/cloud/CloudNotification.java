/*
 * A plain data holder whose public fields mirror the t_notification columns.
 */
package com.car.cloud;

/** A notification row of t_notification. */
public class CloudNotification {
    public long id;
    public int type;
    public long info;
    public String sn;
    public String text;
    public long time;
    public long flag;
}
