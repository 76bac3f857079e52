/*
 * Holder with public fields, carried in lists by RemoteControlListener.onLauncherInfo.
 */
package com.car.control.browser;

/** A page (title and address) as the device reports it. */
public class BrowserPage {
    public String title;
    public String url;
}
