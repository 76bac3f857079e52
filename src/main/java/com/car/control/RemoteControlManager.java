/*
 * Keeps the single control connection to one recorder and fans out what it sends to registered
 * listeners. connect and disconnect swap the current ControlSocket under the instance lock and
 * close the old one afterwards; send writes through whichever socket is current. The socket's own
 * thread runs onOpen, onMessage and onClose, so listener calls made from them, dispatch included,
 * arrive on that thread. onMessage passes only the current socket's text to dispatch, which strips
 * the counter, parses the JSON and calls one listener method per section found. dispatch also
 * writes netType and cloudId into the connected DeviceInfo.
 */
package com.car.control;

import android.util.Log;

import com.car.cloud.CloudUser;
import com.car.control.browser.BrowserPage;
import com.car.control.util.NetworkListener;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LAN control channel to the recorder: a websocket at ws://{ip}:{DeviceInfo.port}/control.
 * The app sends one JSON command per text frame. The recorder sends one message per text frame:
 * a 4-character prefix (its message counter, 4 decimal digits) followed by a JSON object with
 * "f" ("get", "set", "self_test" for replies, "push" for reports of its own) and one named
 * section per item, which becomes a listener callback:
 * cpuinfo {usage,temp,cores,freq,full,acc} · mobile {imei,iccid,sn,sim,signal,login,data,nettype,
 * simvalid,simlock,gps,devid} · bondlist {station,cloudid,users[{unionid,nickname,head,status,time}]}
 * · update {code,version} · jt808 {config} · facerec {mode,ret,reason,path,uuid}
 * · sensor {type,x,y,z,passed} · bluetooth {enabled} · key {code} · record {recording,camera,seconds}
 * · gps {enabled,port,timestamp,nmea} · list {property:value} · self_test {item,ret}.
 */
public class RemoteControlManager {
    private static final String TAG = "RemoteControlManager";
    public static final String CONTROL_PATH = "/control";

    /**
     * Every method has an empty default, so a listener overrides only the callbacks it needs.
     */
    public interface RemoteControlListener {
        default void onKeyEvent(int key) {}
        default void onBluetoothStatus(boolean enabled) {}
        default void onVersionInfo(int code, String version) {}
        default void onJt808Config(JSONObject config) {}
        default void onWebSocketOpen(ServerHandshake handshakedata) {}
        default void onWebSocketClose(int code, String reason, boolean client) {}
        default void onWebSocketError(Exception e) {}
        default void onUserList(String station, int cloudId, ArrayList<CloudUser> cloudUser) {}
        default void onRecordStatus(boolean recording, int cameraMode, int seconds) {}
        default void onFaceRec(JSONObject jso) {}
        default void onSensorData(int type, float x, float y, float z, boolean passed) {}
        default void onCpuInfo(double cpuUsage, double cpuTemperature, int coreCount, int frequency, boolean isFull, boolean accPowered) {}
        default void onGpsStatus(boolean enabled, int port, long timestamp, String nmea) {}
        default void onMobileStatus(String imei1, String iccid1, String deviceSn1, boolean simInserted, int signalStrength, boolean loggedIn,
                                    boolean isMobileDataOpen, int netType, long simValidTime, boolean simLockEnabled, String gps, String deviceId) {}
        default void onVideoRecordConfig(int front, int rear, int inner) {}
        default void onStateCode(int stateCode, String extra) {}
        default void onStorageInfo(long total, long free, long used) {}
        default void onAction(String action) {}
        default void onGpsImuData(String gpsData, String imu) {}
        default void onDeviceDetail(String key, String value, String type, String extra) {}
        default void onLauncherInfo(String appName, String packageName, List<BrowserPage> launcherInfos) {}
        default void onListData(String key, JSONArray array) {}
        default void onBondChanged(String station, boolean isBond) {}
        default void onConnectChanged(boolean isConnect) {}
        default void onVolumeConfig(int physicalVolume, int logicVolume, int playVolume) {}
        default void onDeviceId(String devId) {}
        default void onPropertyChanged(String key, String value) {}
        default void onInstallResult(String packageName, boolean success) {}
        default void onSdCardState(boolean isSdInserted) {}
        default void onGpsData(String gps) {}
        default void onMuteChanged(boolean mute) {}
        default void onCameraCount(int cameraCount) {}
        default void onMoveChanged(boolean move) {}
        default void onPlayVolume(int volume) {}
        default void onEbcChanged(boolean ebc) {}
        default void onGsensorSensitivity(int sensitivity) {}
        default void onBridgeChanged(boolean isBridge) {}
        default void onParkSensitivity(int sensitivity) {}
        default void onAutoRecordChanged(boolean videoAutoRecord) {}
        default void onLevelChanged(int level) {}
        default void onSwitchEnabled(boolean isEnable) {}
        default void onCapacityChanged(int totalCapacity) {}
        default void onOptionEnabled(boolean isEnable) {}
        default void onSensitivityChanged(int sensitivity) {}
        default void onVolumeChanged(int volume) {}
        default void onOnlineSpeakerVolume(int onlineSpeakerVolume) {}
        default void onNotify() {}
        default void onOfflineMicVolume(int offlineMicVolume) {}
        default void onAutoSearchPlayInterval(int autoSearchPlayInterval) {}
        default void onCellChanged(int cell) {}
    }

    private static final RemoteControlManager instance = new RemoteControlManager();
    /**
     * Copy-on-write, so the socket thread can iterate while other threads add or remove listeners;
     * each loop sees the list as it was when the loop began.
     */
    private final List<RemoteControlListener> listeners = new CopyOnWriteArrayList<RemoteControlListener>();
    /**
     * The current socket and the device it was opened for; connect and disconnect replace both
     * together under the instance lock, and isCurrent compares against socket.
     */
    private ControlSocket socket;
    private NetworkListener.DeviceInfo device;

    public static RemoteControlManager getInstance() {
        return instance;
    }

    public void addListener(RemoteControlListener l) {
        // Adding the same listener twice has no effect, so each listener gets one call per event.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(RemoteControlListener l) {
        listeners.remove(l);
    }

    /** The device stopped announcing itself: it is gone, not only its socket. */
    public void onDeviceGone() {
        for (RemoteControlListener l : listeners) {
            l.onConnectChanged(false);
        }
    }

    /**
     * True only once the handshake has finished and before closing starts; a socket still
     * connecting gives false, and send drops commands then.
     */
    public synchronized boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    /** Opens the control socket to the device, unless it is already open or opening. */
    public void connect(NetworkListener.DeviceInfo info) {
        ControlSocket old;
        synchronized (this) {
            // The same DeviceInfo object (identity, not equals) with a live socket means nothing
            // to do; a different object for the same address still reconnects. A socket still
            // connecting counts as live, since it is neither closing nor closed.
            if (socket != null && device == info && !socket.isClosed() && !socket.isClosing()) {
                return;
            }
            old = socket;
            device = info;
            try {
                // The URI is built from the device's own address and port; a bad address or a
                // failing connect() leaves socket null, so isConnected and send report not
                // connected.
                socket = new ControlSocket(new URI("ws://" + info.ip + ":" + info.port + CONTROL_PATH));
                socket.connect();
                Log.d(TAG, "connecting to " + info);
            } catch (Exception e) {
                Log.w(TAG, "connect failed", e);
                socket = null;
            }
        }
        // The replaced socket is closed whether or not the new one started; it is no longer
        // current, so isCurrent makes its remaining messages be ignored.
        close(old);
    }

    public void disconnect() {
        ControlSocket old;
        synchronized (this) {
            old = socket;
            // Cleared before closing, so the closing socket's late messages fail isCurrent and are
            // not dispatched.
            socket = null;
            device = null;
        }
        close(old);
    }

    /** Closes outside the lock: the socket's own thread takes it in its callbacks. */
    private static void close(ControlSocket s) {
        if (s != null) {
            s.close();
        }
    }

    /** Sends one command; false when the socket is not open or the send failed. */
    public boolean send(String json) {
        ControlSocket s;
        synchronized (this) {
            // Only the reference is taken under the lock; the write runs outside it, so a send
            // does not hold up connect or the socket's own callbacks.
            s = socket;
        }
        if (s == null || !s.isOpen()) {
            Log.w(TAG, "not connected, dropped " + json);
            return false;
        }
        try {
            s.send(json);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "send failed", e);
            return false;
        }
    }

    /** Parses one message from the device and calls the listeners. */
    void dispatch(String message) {
        JSONObject root;
        try {
            // The first 4 characters are the message counter and are skipped; a message shorter
            // than that, or one that is not JSON after it, is logged and dropped.
            root = new JSONObject(message.substring(4));
        } catch (JSONException | IndexOutOfBoundsException e) {
            Log.w(TAG, "bad message: " + message);
            return;
        }
        // Read once, so every section of this message writes to the same DeviceInfo even if
        // connect swaps it meanwhile.
        NetworkListener.DeviceInfo info = device;
        JSONObject o;
        // Sections are independent: one message may carry several, and they reach listeners in
        // this fixed order, not in their JSON order. Missing fields read as 0, false, NaN or an
        // empty string.
        if ((o = root.optJSONObject("cpuinfo")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onCpuInfo(o.optDouble("usage"), o.optDouble("temp"), o.optInt("cores"), o.optInt("freq"),
                        o.optBoolean("full"), o.optBoolean("acc"));
            }
        }
        if ((o = root.optJSONObject("mobile")) != null) {
            boolean loggedIn = o.optBoolean("login");
            int netType = o.optInt("nettype");
            if (info != null) {
                // The stored netType is 0 while the device is not logged in, but listeners still
                // get the reported value.
                info.netType = loggedIn ? netType : 0;
            }
            for (RemoteControlListener l : listeners) {
                l.onMobileStatus(o.optString("imei"), o.optString("iccid"), o.optString("sn"), o.optBoolean("sim"),
                        o.optInt("signal"), loggedIn, o.optBoolean("data"), netType, o.optLong("simvalid"),
                        o.optBoolean("simlock"), o.optString("gps"), o.optString("devid"));
            }
        }
        if ((o = root.optJSONObject("bondlist")) != null) {
            int cloudId = o.optInt("cloudid");
            if (info != null) {
                info.cloudId = cloudId;
            }
            // Entries that are not objects are skipped, and a missing users array gives an empty
            // list rather than null.
            ArrayList<CloudUser> users = new ArrayList<CloudUser>();
            JSONArray array = o.optJSONArray("users");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject u = array.optJSONObject(i);
                if (u == null) {
                    continue;
                }
                CloudUser user = new CloudUser();
                user.unionId = u.optString("unionid");
                user.nickname = u.optString("nickname");
                user.headImageUrl = u.optString("head");
                user.status = u.optInt("status");
                user.bondUpdateTime = u.optLong("time");
                users.add(user);
            }
            for (RemoteControlListener l : listeners) {
                // All listeners share the same users list object.
                l.onUserList(o.optString("station"), cloudId, users);
            }
        }
        if ((o = root.optJSONObject("update")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onVersionInfo(o.optInt("code"), o.optString("version"));
            }
        }
        if ((o = root.optJSONObject("jt808")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onJt808Config(o);
            }
        }
        if ((o = root.optJSONObject("facerec")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onFaceRec(o);
            }
        }
        if ((o = root.optJSONObject("sensor")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onSensorData(o.optInt("type"), (float) o.optDouble("x"), (float) o.optDouble("y"),
                        (float) o.optDouble("z"), o.optBoolean("passed"));
            }
        }
        if ((o = root.optJSONObject("bluetooth")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onBluetoothStatus(o.optBoolean("enabled"));
            }
        }
        if ((o = root.optJSONObject("key")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onKeyEvent(o.optInt("code"));
            }
        }
        if ((o = root.optJSONObject("record")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onRecordStatus(o.optBoolean("recording"), o.optInt("camera"), o.optInt("seconds"));
            }
        }
        if ((o = root.optJSONObject("gps")) != null) {
            for (RemoteControlListener l : listeners) {
                l.onGpsStatus(o.optBoolean("enabled"), o.optInt("port"), o.optLong("timestamp"), o.optString("nmea"));
            }
        }
        if ((o = root.optJSONObject("self_test")) != null) {
            for (RemoteControlListener l : listeners) {
                // A self-test reply reaches listeners as onStateCode, with ret as the code and
                // item as the extra text.
                l.onStateCode(o.optInt("ret"), o.optString("item"));
            }
        }
        if ((o = root.optJSONObject("list")) != null) {
            // Each key of list is a property; every listener gets onPropertyChanged for it first,
            // and two of the keys also get a typed callback.
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = o.optString(key);
                for (RemoteControlListener l : listeners) {
                    l.onPropertyChanged(key, value);
                    if ("Dvr.Sdcard.Status.Mount".equals(key)) {
                        // parseBoolean gives true only for the text true, in any case; anything
                        // else, such as 1, counts as not mounted.
                        l.onSdCardState(Boolean.parseBoolean(value));
                    } else if ("Setting.Status.Volume".equals(key)) {
                        // The value is read again as a number: 7 or "7" gives 7, and anything not
                        // numeric gives 0.
                        l.onVolumeChanged(o.optInt(key));
                    }
                }
            }
        }
    }

    private class ControlSocket extends WebSocketClient {
        /**
         * Set only by onOpen, so a socket that fails before its handshake reports onWebSocketClose
         * without a disconnect.
         */
        private boolean opened = false;

        ControlSocket(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(TAG, "control socket open " + getURI());
            opened = true;
            for (RemoteControlListener l : listeners) {
                l.onWebSocketOpen(handshakedata);
                l.onConnectChanged(true);
            }
        }

        @Override
        public void onMessage(String message) {
            // Messages from a socket that has been replaced or dropped are ignored.
            if (isCurrent()) {
                dispatch(message);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "control socket closed " + code + " " + reason);
            for (RemoteControlListener l : listeners) {
                l.onWebSocketClose(code, reason, remote);
                // onConnectChanged(false) only follows an earlier onConnectChanged(true) from this
                // socket.
                if (opened) {
                    l.onConnectChanged(false);
                }
            }
            opened = false;
        }

        @Override
        public void onError(Exception ex) {
            Log.w(TAG, "control socket error " + ex);
            for (RemoteControlListener l : listeners) {
                l.onWebSocketError(ex);
            }
        }

        private boolean isCurrent() {
            // Uses the same lock that connect and disconnect hold while they swap socket, so the
            // check sees a finished swap.
            synchronized (RemoteControlManager.this) {
                return socket == this;
            }
        }
    }
}
