/*
 * Wires the main screen together. onCreate binds the views and registers a non-exported receiver
 * plus the remote-control, cloud and download listeners. It also starts the LAN device search and
 * a data-card check, and onDestroy undoes each of these. The alarm list is reloaded on resume, on
 * a pushed alarm and after deletion, each time followed by updateEditBar. The title prefers a LAN
 * recorder over the account's current cloud device.
 */
package com.car.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.BondDeviceItem;
import com.car.control.cloud.CloudSession;
import com.car.control.cloud.CloudUtil;
import com.car.control.cloud.DataCardManager;
import com.car.control.dvr.AlarmRecordFragment;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.dvr.DeviceManager;
import com.car.control.monitor.AlarmMsgAdapter;
import com.car.control.util.NetworkListener;
import com.car.control.util.PermissionUtil;
import com.car.control.util.Downloader;
import com.car.control.util.UpgradeManager;

/**
 * The main screen: the preview page and the alarm list, switched by the tabs at the bottom, and
 * the device menu at the top. It searches the LAN for recorders while it exists.
 */
public class CarControlActivity extends BaseActivity implements RemoteControlManager.RemoteControlListener {

    private static final String TAG = "Car_CarControlActivity";
    /**
     * onRequestPermissionsResult never checks this code, so it handles every result the same way.
     */
    private static final int REQUEST_PERMISSIONS = 10;

    private CameraPreviewView previewView;
    private AlarmRecordFragment alarmRecordFragment;
    private AlarmMsgAdapter alarmAdapter;
    private NotifyRadioButton monitorButton;
    private TextView deviceTitle;
    private View editBar;
    /**
     * Set once the badge is shown and never cleared, so this activity instance shows the badge at
     * most once.
     */
    private boolean badgeShown = false;

    /**
     * Lets other screens close this one, or start the permission request, by sending one of two
     * actions.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            if ("action_finish_carcontrol".equals(intent.getAction())) {
                finish();
            } else if ("action_request_permission".equals(intent.getAction())) {
                requestAskedPermissions();
            }
        }
    };

    /** An alarm that the cloud pushed has been stored: it goes to the top of the list. */
    private final CloudCallbackAdapter alarmListener = new CloudCallbackAdapter() {
        @Override
        public void onDeviceChanged(AlarmMessage message) {
            // Reloads from storage, which already holds the message that onAlarm inserted, then
            // refreshes the edit bar and the unread markers.
            alarmAdapter.reload();
            updateEditBar();
            showUnread();
        }
    };

    private final CloudUtil.DeviceSelectListener deviceSelectListener = new CloudUtil.DeviceSelectListener() {
        @Override
        public void onDeviceSelected(BondDeviceItem bindItem, NetworkListener.DeviceInfo devInfo) {
            updateDeviceTitle();
            // The card check runs only when a bonded item was chosen; with null, only the title
            // changes.
            if (bindItem != null) {
                checkDataCard();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_control);

        IntentFilter filter = new IntentFilter("action_finish_carcontrol");
        filter.addAction("action_request_permission");
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the two actions.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        previewView = (CameraPreviewView) findViewById(R.id.camera_preview_view);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // a saved recording to play (manifest: VIEW of video/mp4 file Uris)
            previewView.setFileIntent(getIntent());
        }
        deviceTitle = (TextView) findViewById(R.id.app_device_title);
        editBar = findViewById(R.id.app_alarm_edit_bar);
        monitorButton = (NotifyRadioButton) findViewById(R.id.app_tab_monitor);
        alarmRecordFragment = (AlarmRecordFragment) findViewById(R.id.alarm_record_fragment);
        alarmAdapter = new AlarmMsgAdapter(this);
        // The fragment shares this adapter and the tab button, so its list and the tab dot see the
        // same data that reload refreshes here.
        alarmRecordFragment.setmAlarmMsgAdapter(alarmAdapter);
        alarmRecordFragment.setmMonitorButton(monitorButton);
        alarmRecordFragment.setmListener(new AlarmRecordFragment.AlarmActionListener() {
            @Override
            public void loadMore() {
                // Pages in messages older than the oldest one shown; the returned count is only
                // logged.
                int n = alarmAdapter.loadPage(alarmAdapter.getOldestSendTime());
                Log.d(TAG, "loadMore: " + n + " more");
            }

            @Override
            public void onSelectionChanged() {
                updateEditBar();
            }
        });
        findViewById(R.id.app_alarm_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCheckedAlarms();
            }
        });

        ((RadioGroup) findViewById(R.id.app_tabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The monitor tab shows the alarm list and hides the preview; any other tab does
                // the reverse.
                boolean monitor = checkedId == R.id.app_tab_monitor;
                previewView.setVisibility(monitor ? View.GONE : View.VISIBLE);
                alarmRecordFragment.setVisibility(monitor ? View.VISIBLE : View.GONE);
                // The edit bar depends on whether the list is visible, so it is recomputed on
                // every switch.
                updateEditBar();
            }
        });

        findViewById(R.id.app_device_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceMenu();
            }
        });

        // Each registration here has a matching removal in onDestroy, so the singletons stop
        // calling into this activity once it is gone.
        RemoteControlManager.getInstance().addListener(this);
        WebSocketUtil.getInstance().addCloudListener(alarmListener);
        DeviceManager.getInstance().startSearch(this);
        UpgradeManager.create(this);
        // create runs first so that getInstance returns the manager that the Downloader then
        // reports to.
        Downloader.getInstance().addListener(UpgradeManager.getInstance());
        // Checks once at creation; choosing or bonding a device later repeats the check.
        checkDataCard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewView.onResume();
        // requestAskedPermissions clears the flag, so the request runs on only one resume.
        if (CarControlApplication.permissionsAsked) {
            requestAskedPermissions();
        }
        // Reloads on every resume to pick up messages stored or deleted while another screen was
        // in front.
        alarmAdapter.reload();
        updateEditBar();
        updateDeviceTitle();
        showUnread();
    }

    /** The alarm tab's dot for alarms newer than its last visit, the device button's badge for unread alarms. */
    private void showUnread() {
        // The default of 0 makes every stored alarm count as new until the tab has been clicked
        // once.
        long lastClicked = PreferenceManager.getDefaultSharedPreferences(this).getLong("tab_monitor_last_clicked_time", 0);
        // The first entry is the newest, since new alarms go on top. For example, sendTime 5000
        // after a click saved at 4000 shows the dot, and 3000 does not. The count check keeps
        // get(0) off an empty list.
        monitorButton.setNotifyVisible(alarmAdapter.getCount() > 0 && alarmAdapter.getAlarmList().get(0).sendTime > lastClicked);
        CloudStorage storage = CloudSession.getCloudStorage();
        // The badge is only ever added here, never removed, and only when some device has unread
        // alarms.
        if (storage != null && !badgeShown) {
            for (CloudDevice cd : storage.getDevices()) {
                if (cd.unreadCount > 0) {
                    CloudUtil.showUnreadBadge(this, R.id.app_device_button);
                    badgeShown = true;
                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        RemoteControlManager.getInstance().removeListener(this);
        WebSocketUtil.getInstance().removeCloudListener(alarmListener);
        previewView.onDestroy();
        DeviceManager.getInstance().stopSearch();
        if (UpgradeManager.getInstance() != null) {
            // Removed from the Downloader before release, so no download event reaches a released
            // manager.
            Downloader.getInstance().removeListener(UpgradeManager.getInstance());
            UpgradeManager.getInstance().release();
        }
        if (DataCardManager.getInstance() != null) {
            DataCardManager.getInstance().clearState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission skips creating the dirs. An empty result array, as when the
        // request is interrupted, passes as if everything were granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Creates the record, live and voice dirs only once every permission in the request was
        // granted.
        AppStorage.initDirs();
    }

    /** The request that LoginActivity asks for when it opens this screen. */
    private void requestAskedPermissions() {
        // Cleared before asking, because the permission dialog pauses this screen and the
        // following onResume must not ask again.
        CarControlApplication.permissionsAsked = false;
        // Storage, camera and notification permissions go out together in one request.
        String[] perms = concat(PermissionUtil.recordStoragePermissions,
                concat(PermissionUtil.cameraPermission, PermissionUtil.notificationPermission));
        new PermissionUtil().requestPermissions(this, perms, REQUEST_PERMISSIONS);
    }

    @Override
    public void onConnectChanged(boolean isConnect) {
        // onConnectChanged may arrive on any thread, so the title update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDeviceTitle();
            }
        });
    }

    /** The data-card check of the account's current device; it tells the user on this screen. */
    private void checkDataCard() {
        CloudStorage storage = CloudSession.getCloudStorage();
        CloudDevice device = storage == null ? null : storage.getCurrentDevice();
        // Skipped when there is no signed-in storage, no current device or no DataCardManager.
        if (device != null && DataCardManager.getInstance() != null) {
            DataCardManager.getInstance().queryCard(device.sn, this);
        }
    }

    private void showDeviceMenu() {
        String[] items = {getString(R.string.app_choose_device), getString(R.string.title_bond_device)};
        CloudUtil.showListDialog(this, getString(R.string.app_devices), items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens device selection and position 1 the bond dialog, matching the
                // order of items.
                if (position == 0) {
                    CloudUtil.showDeviceSelectDialog(CarControlActivity.this, 0, deviceSelectListener);
                } else {
                    CloudUtil.showBondDeviceDialog(CarControlActivity.this, 0, new CloudUtil.BondDeviceSelectListener() {
                        @Override
                        public void onBondDeviceSelected(BondDeviceItem item) {
                            updateDeviceTitle();
                            // A newly bonded device gets the same title and card refresh as a
                            // selected one.
                            checkDataCard();
                        }
                    });
                }
            }
        });
    }

    /** The LAN recorder and its link state, else the account's current device. */
    private void updateDeviceTitle() {
        NetworkListener.DeviceInfo info = DeviceManager.getCurrentDevice();
        if (info != null) {
            // Connected is judged only by whether any device is connected, not by comparing it
            // with the current one.
            deviceTitle.setText(info.displayName + " - " + getString(DeviceManager.getConnectedDevice() != null
                    ? R.string.tip_connected : R.string.tip_no_connect));
            return;
        }
        CloudStorage storage = CloudSession.getCloudStorage();
        CloudDevice device = storage == null ? null : storage.getCurrentDevice();
        // Without a LAN device or a cloud device, the title shows the no-recorder text.
        deviceTitle.setText(device != null ? device.sn : getString(R.string.no_recorder));
    }

    private void updateEditBar() {
        // The bar shows only in edit mode while the list is visible, but the count label is
        // updated even when the bar is hidden.
        boolean show = alarmRecordFragment.getVisibility() == View.VISIBLE && alarmAdapter.isEditMode();
        editBar.setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.app_alarm_selection)).setText(
                getString(R.string.app_alarm_selected, alarmAdapter.getCheckedMessages().size()));
    }

    private void deleteCheckedAlarms() {
        CloudStorage storage = CloudSession.getCloudStorage();
        if (storage != null) {
            // Deletes each checked message by its id. Without storage nothing is deleted, yet edit
            // mode still ends and the list reloads.
            for (AlarmMessage msg : alarmAdapter.getCheckedMessages()) {
                storage.deleteMessage(msg.id);
            }
        }
        // Leaves edit mode before reloading, so the list comes back with nothing selected.
        alarmAdapter.setEditMode(false);
        alarmAdapter.reload();
        updateEditBar();
    }

    private static String[] concat(String[] a, String[] b) {
        // Keeps a's entries first, then b's; for example, lengths 2 and 3 give an array of 5.
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
