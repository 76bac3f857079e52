/*
 * Gives every CarCallback method an empty body, so a listener can extend this class and override
 * only the events it needs. Any event it does not override is received and ignored.
 */
package com.car.cloud;

import com.car.control.browser.BrowserPage;
import com.media.tool.MediaSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state and makes no calls, so a subclass need not call super in any override. Overriding
 * one method does not change how any other event is handled.
 */
public class CloudCallbackAdapter implements CarCallback {
    @Override
    public void onReady() {
    }

    @Override
    public void onLocationChanged(double lat, double lng, String address) {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onBoundsChanged(CloudEvent event) {
    }

    @Override
    public void onDeviceChanged(AlarmMessage message) {
    }

    @Override
    public void onTrackChanged(CloudUser user) {
    }

    @Override
    public void onMessage(String content) {
    }

    @Override
    public void onNamedIntChanged(String name, int value) {
    }

    @Override
    public void onNamedLongChanged(String name, long value) {
    }

    @Override
    public void onNamedPointChanged(String name, MediaSegment info) {
    }

    @Override
    public void onNamedPagesChanged(String name, List<BrowserPage> pages) {
    }

    @Override
    public void onNamedFlagChanged(String name, boolean flag) {
    }

    @Override
    public void onTrackListChanged(ArrayList<CloudUser> list) {
    }

    @Override
    public void onPositionUpdated(double lat, double lng, String address) {
    }

    @Override
    public void onCodeChanged(int code) {
    }

    @Override
    public void onTextChanged(String text) {
    }

    @Override
    public void onNamedCountChanged(String name, int count) {
    }

    @Override
    public void onNamedTimeChanged(String name, long time) {
    }

    @Override
    public void onItemListChanged(ArrayList<CloudDevice> list) {
    }

    @Override
    public void onAlert(String info) {
    }

}
