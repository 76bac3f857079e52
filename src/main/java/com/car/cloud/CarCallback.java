/*
 * Declares the callbacks a listener receives: readiness, alerts and messages, position and
 * location updates, device and list changes, status and code values, and name-keyed updates
 * carrying an int, long, count, time, flag, media segment or page list. CallbackProxy implements
 * it to relay each call to its registered listeners on a Handler.
 */
package com.car.cloud;

import com.car.control.browser.BrowserPage;
import com.media.tool.MediaSegment;

import java.util.ArrayList;
import java.util.List;

public interface CarCallback {
    void onReady();

    void onAlert(String message);

    void onMessage(String message);

    void onBoundsChanged(CloudEvent event);

    void onPositionUpdated(double lat, double lng, String address);

    void onLocationChanged(double lat, double lng, String address);

    void onDeviceChanged(AlarmMessage amsg);

    void onItemListChanged(ArrayList<CloudDevice> list);

    void onTrackListChanged(ArrayList<CloudUser> list);

    void onTrackChanged(CloudUser user);

    void onTextChanged(String text);

    void onStatusChanged(int status);

    void onCodeChanged(int code);

    void onNamedIntChanged(String name, int value);

    void onNamedLongChanged(String name, long value);

    void onNamedCountChanged(String name, int count);

    void onNamedTimeChanged(String name, long time);

    void onNamedPointChanged(String name, MediaSegment data);

    void onNamedPagesChanged(String name, List<BrowserPage> list);

    void onNamedFlagChanged(String name, boolean flag);
}
