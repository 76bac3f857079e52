/*
 * Tracks the recorders NetworkListener reports and which one is current, and publishes the current
 * one's address in static fields for other code. startSearch must run first: it keeps the
 * application Context, reads the last-used id from the default SharedPreferences and registers
 * this object for onDeviceSeen and onDeviceLost. Selection, automatic or by the user, stores the
 * id and goes through setCurrent, which releases the previous RemoteCameraConnectManager before
 * building one for the new device. Methods that change state are synchronized on the single
 * instance, while the static getters read volatile fields without locking. loadGpsData is a
 * standalone parser for recorded track files.
 */
package com.car.control.dvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.control.RemoteControlManager;
import com.car.control.util.NetworkListener;
import com.media.tool.MediaSegment;
import com.media.tool.SegmentParser;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recorders on the local network and the current one. The search keeps the devices that
 * NetworkListener hears; the first one found is selected when the phone has used none before,
 * otherwise only the last-used one is selected again when it shows up. Selecting a device opens
 * its control socket; a lost device stops being current.
 */
public class DeviceManager implements NetworkListener.DeviceListener {
    private static final String TAG = "DeviceManager";
    private static final String PREF_LAST_DEVICE = "last_device_sn";

    private static final DeviceManager instance = new DeviceManager();
    /**
     * The current device's address and HTTP port; null and 0 while no device is current.
     */
    public static volatile String deviceIp;
    public static volatile int httpPort;
    private static volatile NetworkListener.DeviceInfo currentDevice;
    /**
     * Replaced and released only in setCurrent, so at most one exists at a time.
     */
    private static volatile RemoteCameraConnectManager connectManager;
    private Context context;
    /**
     * Last-used device id; null means any device heard may be picked automatically.
     */
    private String preferredId;

    public static DeviceManager getInstance() {
        return instance;
    }

    public synchronized void startSearch(Context ctx) {
        // The application Context is kept so the singleton does not hold on to an Activity.
        context = ctx.getApplicationContext();
        preferredId = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LAST_DEVICE, null);
        NetworkListener.getInstance().start(this);
    }

    public synchronized void stopSearch() {
        NetworkListener.getInstance().stop();
        // Clearing the current device also releases its connect manager, which disconnects the
        // control socket.
        setCurrent(null);
    }

    public List<NetworkListener.DeviceInfo> getSearchedDevices() {
        return NetworkListener.getInstance().getDevices();
    }

    /** The searched devices that the phone can reach on the LAN (control socket or CGI). */
    public List<NetworkListener.DeviceInfo> getLanDevices() {
        List<NetworkListener.DeviceInfo> list = new ArrayList<NetworkListener.DeviceInfo>();
        for (NetworkListener.DeviceInfo info : getSearchedDevices()) {
            if (info.webSocket || info.http) {
                list.add(info);
            }
        }
        return list;
    }

    /** Selects a searched device; other entries (such as a "no device" row) select nothing. */
    public synchronized void selectDevice(NetworkListener.DeviceInfo info) {
        // Membership uses DeviceInfo.equals, so an entry not taken from the search is ignored and
        // nothing is remembered.
        if (!getSearchedDevices().contains(info)) {
            return;
        }
        remember(info.id);
        setCurrent(info);
    }

    /** Selects the device with this serial if it is on the LAN; otherwise no LAN device stays current. */
    public synchronized void selectDeviceById(String id) {
        // The id is remembered even when no searched device has it, so that device is picked
        // automatically once it is heard.
        remember(id);
        for (NetworkListener.DeviceInfo info : getSearchedDevices()) {
            if (info.id.equals(id)) {
                setCurrent(info);
                return;
            }
        }
        setCurrent(null);
    }

    @Override
    public synchronized void onDeviceSeen(NetworkListener.DeviceInfo info, boolean isNew) {
        // With no current device, the first device heard is taken when nothing was remembered;
        // otherwise only the remembered one is taken.
        if (currentDevice == null) {
            if (preferredId == null || preferredId.equals(info.id)) {
                selectDevice(info);
            }
        } else if (currentDevice == info && info.webSocket && !RemoteControlManager.getInstance().isConnected()) {
            // the control socket dropped while the device still announces itself: reconnect
            connectManager.connect();
        }
    }

    @Override
    public synchronized void onDeviceLost(NetworkListener.DeviceInfo info) {
        // Compared by identity, so the lost DeviceInfo must be the same instance that was selected
        // when the device was seen.
        if (currentDevice == info) {
            setCurrent(null);
            RemoteControlManager.getInstance().onDeviceGone();
        }
    }

    private void remember(String id) {
        preferredId = id;
        // Before startSearch there is no Context, so the id is kept only in memory for this run.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString(PREF_LAST_DEVICE, id).apply();
        }
    }

    private void setCurrent(NetworkListener.DeviceInfo info) {
        // Reselecting the same instance does nothing, so the open socket is not torn down and
        // reopened.
        if (info == currentDevice) {
            return;
        }
        Log.d(TAG, "current device " + currentDevice + " -> " + info);
        // The old manager is released before the new one connects, since both act on the single
        // RemoteControlManager.
        if (connectManager != null) {
            connectManager.release();
            connectManager = null;
        }
        currentDevice = info;
        if (info == null) {
            deviceIp = null;
            httpPort = 0;
            return;
        }
        deviceIp = info.ip;
        httpPort = info.httpPort;
        connectManager = new RemoteCameraConnectManager(info);
        // HTTP-only devices get a manager too, but no socket is opened for them.
        if (info.webSocket) {
            connectManager.connect();
        }
    }

    public static NetworkListener.DeviceInfo getCurrentDevice() {
        return currentDevice;
    }

    /** The current device while its control socket is open, else null. */
    public static NetworkListener.DeviceInfo getConnectedDevice() {
        NetworkListener.DeviceInfo info = currentDevice;
        // Read once into a local so a concurrent setCurrent(null) between the check and the return
        // cannot change what is returned.
        return info != null && RemoteControlManager.getInstance().isConnected() ? info : null;
    }

    public static boolean isConnected() {
        return getConnectedDevice() != null;
    }

    public static boolean isWebSocketDevice() {
        NetworkListener.DeviceInfo info = currentDevice;
        return info != null && info.webSocket;
    }

    public static boolean isHttpDevice() {
        NetworkListener.DeviceInfo info = currentDevice;
        return info != null && info.http;
    }

    public static RemoteCameraConnectManager getConnectManager() {
        return connectManager;
    }

    /**
     * Reads a .gps track file: records back to back in the SegmentParser layout. Returns the
     * records' locations in file order, or null when the file cannot be read. A truncated last
     * record ends the list.
     */
    public static List<MediaSegment> loadGpsData(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.w(TAG, "loadGpsData " + path + ": " + e);
            return null;
        }
        List<MediaSegment> list = new ArrayList<MediaSegment>();
        ByteBuffer buf = ByteBuffer.wrap(data);
        int off = 0;
        // Each record starts with a 24-byte header whose ints at offsets 16 and 20 are the
        // location and media lengths, read big-endian as ByteBuffer does by default.
        while (off + 24 <= data.length) {
            int locationLength = buf.getInt(off + 16);
            int mediaLength = buf.getInt(off + 20);
            // Example: at off 0 with lengths 40 and 8 the record spans bytes 0 to 72, and the next
            // one is read from 72.
            int end = off + 24 + locationLength + mediaLength;
            // Negative lengths, or a record running past the end of the file, stop reading and
            // keep what was parsed so far.
            if (locationLength < 0 || mediaLength < 0 || end > data.length) {
                break;
            }
            MediaSegment segment = SegmentParser.parse(Arrays.copyOfRange(data, off, end));
            // Records the parser rejects are skipped without ending the loop.
            if (segment != null) {
                list.add(segment);
            }
            off = end;
        }
        return list;
    }
}
