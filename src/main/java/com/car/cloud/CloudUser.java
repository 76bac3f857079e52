/*
 * A plain data holder whose public fields mirror the t_user columns.
 */
package com.car.cloud;

/** A user sharing a device, as stored in t_user. */
public class CloudUser {
    public String unionId;
    public String nickname;
    public String headImageUrl;
    public int status;
    public long bondUpdateTime;
}
