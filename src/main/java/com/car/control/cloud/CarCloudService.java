/*
 * Bound service that, once a login is done, starts the WebSocket link and loads the account's
 * bonded devices from the account API into the session's CloudStorage. Clients reach it through
 * LocalBinder, which returns the service itself. toDevice maps one device JSON object to a
 * CloudDevice and is shared with BondActivity.
 */
package com.car.control.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Keeps the cloud link of the logged-in account; started and bound by LoginActivity. */
public class CarCloudService extends Service {

    private static final String TAG = "CarSvc_CarCloudService";

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public CarCloudService getService() {
            return CarCloudService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed,
        // delivering a null intent.
        return START_STICKY;
    }

    /**
     * Called on a worker thread once a login is done: connects the cloud and loads the account's
     * bonded devices into its storage. Guest mode and a missing session do neither.
     */
    public void onLogin(boolean restricted) {
        Log.d(TAG, "onLogin: restricted=" + restricted + ", guest=" + CloudSession.guestMode);
        CloudStorage storage = CloudSession.getCloudStorage();
        if (CloudSession.guestMode || storage == null) {
            return;
        }
        WebSocketUtil.getInstance().start(this);
        // This call blocks on HTTP, which is why onLogin must run on a worker thread.
        ArrayList<CloudDevice> devices = loadBondedDevices(CloudSession.getInstance());
        // When the call fails, the stored list is kept as it was rather than emptied.
        if (devices != null) {
            storage.setDevices(devices);
        }
    }

    /** The account's bonded devices from the account API, or null when it gives none. */
    static ArrayList<CloudDevice> loadBondedDevices(CloudSession session) {
        JSONObject body = new JSONObject(java.util.Map.of("uid", session.uid, "token", session.token));
        JSONObject answer = CloudSession.callAccountApi("/devices", body);
        JSONArray list = answer.optJSONArray("devices");
        // A non-zero ret, or no devices array, counts as failure; an empty array is a success with
        // no devices.
        if (answer.optInt("ret", -1) != 0 || list == null) {
            Log.e(TAG, "loadBondedDevices: " + answer.optString("err"));
            return null;
        }
        ArrayList<CloudDevice> devices = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            devices.add(toDevice(list.optJSONObject(i)));
        }
        return devices;
    }

    /**
     * Missing keys take the opt defaults: empty strings, and 0 for status, flag and bond time.
     */
    static CloudDevice toDevice(JSONObject json) {
        CloudDevice device = new CloudDevice();
        device.sn = json.optString("sn");
        device.nickname = json.optString("nickname");
        device.firmware = json.optString("firmware");
        device.manufacturer = json.optString("manufacturer");
        device.moduleType = json.optString("moduletype");
        device.status = json.optInt("status");
        device.bondUpdateTime = json.optLong("bondtime");
        device.flag = json.optInt("flag");
        return device;
    }
}
