/*
 * Lets the user bond a device to the logged-in account by its serial. The serial comes either from
 * a code scan result or from a tapped row of the LAN device list, which refreshes every two
 * seconds while the screen is resumed. Both paths end in bond(), which posts the serial and
 * nickname to the account API's /bond on a worker thread and hands the answer back on the UI
 * thread. On success the returned device is appended to the account's CloudStorage and selected,
 * and the screen closes. The bonding flag stops a second request from starting while one is in
 * flight.
 */
package com.car.control.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.control.R;

import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.dvr.DeviceManager;
import com.car.control.qrcode.MipcaActivityCapture;
import com.car.control.util.NetworkListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Bonds a device to the account: its serial comes from scanning the device's code or from a
 * recorder found on the LAN; the account API bonds it and the device is stored in CloudStorage.
 */
public class BondActivity extends BaseActivity {

    private static final String TAG = "Car_BondActivity";
    private static final int REQUEST_SCAN = 1;

    private final Handler handler = new Handler();
    /**
     * Mirrors the adapter's rows one for one, so a list position indexes the same device;
     * refreshLan rebuilds both together.
     */
    private final List<NetworkListener.DeviceInfo> lanDevices = new ArrayList<>();
    private ArrayAdapter<String> lanAdapter;
    private TextView statusText;
    /**
     * Set while a /bond request runs and cleared only in onBondAnswer on the UI thread; taps and
     * scans made in between are ignored.
     */
    private boolean bonding = false;

    private final Runnable refreshLan = new Runnable() {
        @Override
        public void run() {
            lanDevices.clear();
            lanDevices.addAll(DeviceManager.getInstance().getLanDevices());
            lanAdapter.clear();
            for (NetworkListener.DeviceInfo info : lanDevices) {
                lanAdapter.add(info.displayName + " (" + info.serialNumber + ")");
            }
            // Reschedules itself, so the list is polled every 2000 ms until onPause removes the
            // callback.
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond);
        setTitle(R.string.bond_title);
        statusText = (TextView) findViewById(R.id.bond_status);

        findViewById(R.id.bond_scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BondActivity.this, MipcaActivityCapture.class), REQUEST_SCAN);
            }
        });

        ListView lanList = (ListView) findViewById(R.id.bond_lan_list);
        lanAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lanList.setAdapter(lanAdapter);
        lanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NetworkListener.DeviceInfo info = lanDevices.get(position);
                bond(info.serialNumber, info.displayName);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs one refresh at once, which also restarts the polling chain that onPause cut.
        refreshLan.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshLan);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            // A scanned code carries no name, so the scan result is used as both serial and
            // nickname.
            String sn = data.getStringExtra(MipcaActivityCapture.EXTRA_RESULT).trim();
            Log.d(TAG, "scanned: " + sn);
            bond(sn, sn);
        }
    }

    private void bond(final String sn, final String nickname) {
        final CloudStorage storage = CloudSession.getCloudStorage();
        // A null storage means guest mode or no account, where a bonded device could not be kept;
        // the call then does nothing, and the status text is left unchanged.
        if (bonding || storage == null) {
            return;
        }
        bonding = true;
        statusText.setText(getString(R.string.bond_bonding, sn));
        final CloudSession session = CloudSession.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null nickname falls back to the serial.
                JSONObject body = new JSONObject(java.util.Map.of("uid", session.uid, "token", session.token,
                        "sn", sn, "nickname", nickname == null ? sn : nickname));
                final JSONObject answer = CloudSession.callAccountApi("/bond", body);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBondAnswer(storage, sn, answer);
                    }
                });
            }
        }).start();
    }

    private void onBondAnswer(CloudStorage storage, String sn, JSONObject answer) {
        // Cleared before the answer is checked, so a failed bond lets the user try again.
        bonding = false;
        JSONObject json = answer.optJSONObject("device");
        // callAccountApi answers ret -1 with an err text when the server cannot be reached, so
        // that case also shows its message here.
        if (answer.optInt("ret", -1) != 0 || json == null) {
            statusText.setText(answer.optString("err"));
            return;
        }
        // Copies the stored list before appending, writes the whole list back, then makes the new
        // serial the current device.
        ArrayList<CloudDevice> devices = new ArrayList<>(storage.getDevices());
        devices.add(CarCloudService.toDevice(json));
        storage.setDevices(devices);
        storage.selectDevice(sn);
        Toast.makeText(this, getString(R.string.bond_done, sn), Toast.LENGTH_SHORT).show();
        finish();
    }
}
