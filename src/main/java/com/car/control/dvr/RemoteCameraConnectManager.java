/*
 * Binds one device to the shared RemoteControlManager: connect registers this listener and opens
 * the socket, and release unregisters it and closes the socket. When the socket reports it is
 * open, a get request for "update" is sent, and the version passed to onVersionInfo is stored for
 * getVersionInfo.
 */
package com.car.control.dvr;

import android.util.Log;

import com.car.control.RemoteControlManager;
import com.car.control.util.NetworkListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The link to the current device: opens its control socket, asks for its version once the socket
 * is open and keeps the version it reports.
 */
public class RemoteCameraConnectManager implements RemoteControlManager.RemoteControlListener {
    private static final String TAG = "RemoteCameraConnectMgr";
    private final NetworkListener.DeviceInfo device;
    /**
     * Volatile because it is written from the control callback and read without locking.
     */
    private volatile String versionInfo;

    RemoteCameraConnectManager(NetworkListener.DeviceInfo device) {
        this.device = device;
    }

    void connect() {
        // The listener is added before connecting so the open event cannot be missed.
        RemoteControlManager.getInstance().addListener(this);
        RemoteControlManager.getInstance().connect(device);
    }

    void release() {
        RemoteControlManager.getInstance().removeListener(this);
        // Disconnect acts on the single shared RemoteControlManager, which is why DeviceManager
        // releases the old manager before creating the next.
        RemoteControlManager.getInstance().disconnect();
    }

    /** The version the device reported, or null before it has. */
    public String getVersionInfo() {
        return versionInfo;
    }

    @Override
    public void onConnectChanged(boolean isConnect) {
        if (!isConnect) {
            // A closed connection needs no request; only the open event triggers one.
            return;
        }
        try {
            JSONObject jso = new JSONObject();
            jso.put("f", "get");
            jso.put("what", new JSONArray().put("update"));
            RemoteControlManager.getInstance().send(jso.toString());
        } catch (JSONException e) {
            Log.w(TAG, "version request", e);
        }
    }

    @Override
    public void onVersionInfo(int code, String version) {
        // Only the version is kept; the code argument is not used.
        versionInfo = version;
    }
}
