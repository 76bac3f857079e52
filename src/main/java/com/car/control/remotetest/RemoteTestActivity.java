/*
 * Runs a device self-test screen that polls a connected device and shows its replies as coloured
 * pass/fail tiles. onResume starts a handler loop that sends a "get" request each second; the
 * device's answers come back through the RemoteControlManager listener callbacks, which may run
 * off the main thread, so each one posts its view work to that same handler. Values from
 * onMobileStatus (IMEI, ICCID, serial, device ID) are kept in fields that the barcode dialog and
 * the copy buttons read later. NMEA sentences go through the NmeaParser singleton, whose listener
 * rebuilds the satellite chart. Wake locks and the NMEA listener follow the lifecycle, kept across
 * onStop when the "RunInBG" preference is set.
 */
package com.car.control.remotetest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.carassist.control.R;

import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.CarControlApplication;
import com.car.control.PermissionDeniedAction;
import com.car.control.PermissionRequestAction;
import com.car.control.RemoteControlManager;
import com.car.control.browser.BrowserPage;
import com.car.control.dvr.AboutFragment;
import com.car.control.dvr.CameraView;
import com.car.cloud.CloudUser;
import com.car.control.dvr.DeviceManager;
import com.car.control.util.ActivityUtil;
import com.car.control.util.CommandSender;
import com.car.control.util.NetworkListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the click handler for its own buttons and as a RemoteControlManager listener, so
 * device events and user taps meet in the same fields.
 */
public class RemoteTestActivity extends BaseActivity implements View.OnClickListener,
        RemoteControlManager.RemoteControlListener {

    /**
     * Loaded from the "RunInBG" preferences in onCreate; when true, onStop keeps the CPU wake lock
     * and the NMEA listener, and onRestart does not re-add the listener.
     */
    private boolean runInBackground = false;
    private SatelSignalChartView signalChart = null;
    private CameraView cameraView;
    private NmeaForwarder nmeaForwarder = null;
    private LocationManager locationManager = null;
    private TextView gSensorView;
    private TextView magSensorView;
    private TextView gyroSensorView;
    private TextView accView;
    private Switch gpsSwitch;
    private TextView softwareVersionView;
    private TextView recordTimeView;

    /**
     * Read by getWifiSsid on every poll tick to build the SSID and signal line.
     */
    WifiManager wifiManager;

    /**
     * Set to the unknown text at start and again in onRestart, then to available or unavailable by
     * setSatelliteStatus.
     */
    private String lastGPSStatus = "";
    private Toast toast1 = null;
    private Toast toast2 = null;

    /**
     * Built lazily by createImeiDialog; the magnetometer, gyro and Bluetooth views inside it stay
     * null until then, which is why the callbacks that write to them check for null.
     */
    private View dialogView;
    private AlertDialog imeiDialog = null;
    private TextView bluetoothView;
    private Button resetButton;
    private Button simLockButton;
    private Button jt808Button;
    private Button addFaceButton;
    /**
     * Written on the callback thread in onJt808Config and read later in the runnable it posts.
     */
    JSONObject pendingConfig;

    /**
     * Latches true only after an "ACC OFF" report is followed by a powered report; cleared in
     * onResume and when the device disappears, so each visit needs a fresh off/on cycle to pass.
     */
    private boolean accOn = false;
    private SatelliteStatus satelliteStatus = null;

    /**
     * Drops the request silently when no device is connected. For item "gsensor" the payload is
     * {"action":"self_test","item":"gsensor"}.
     */
    private void sendSelfTest(String item){
        if(DeviceManager.isConnected()) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "self_test");
                jso.put("item", item);
                Log.i("RemoteTestActivity", "jso.toString() = " + jso.toString());
                CommandSender.getInstance().sendCommand(jso.toString());
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    // 轮循发包
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // The handler is created on the thread that builds the activity, so every posted runnable
        // and message runs there; message 100 is the repeating poll, 101 and 102 are one-shot
        // queries.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 100:
                    // Removing any pending 100 before queuing the next one keeps a single poll
                    // chain alive even when onResume queues another start while a chain is already
                    // running.
                    removeMessages(100);
                    sendEmptyMessageDelayed(100, 1000);

                    try {
                        // Sends {"f":"get","what":["cpuinfo","mobile","bondlist","update"]};
                        // replies arrive later through the listener callbacks, not as a return
                        // value.
                        JSONObject jso = new JSONObject();
                        jso.put("f", "get");
                        JSONArray clist = new JSONArray();
                        clist.put("cpuinfo");
                        clist.put("mobile");
                        clist.put("bondlist");
                        clist.put("update");
                        jso.put("what", clist);
                        CommandSender.getInstance().sendCommand(jso.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(DeviceManager.getConnectManager() != null) {
                        // updateDeviceInfo calls getWifiSsid, which refreshes wifiRssi as a side
                        // effect, so the RSSI check below uses this tick's reading when a connect
                        // manager exists.
                        updateDeviceInfo(DeviceManager.getConnectManager().getVersionInfo());
                    }else{
                        Log.d("RemoteTestActivity", "handleMessage: RemoteCameraConnectManager.instance()=null");
                    }

                    // Compares the current device with the one seen on the previous tick: the
                    // first device seen starts the preview, the g-sensor test and the ID label and
                    // registers the listener; a device with a different id restarts the preview
                    // and test only.
                    NetworkListener.DeviceInfo info = DeviceManager.getCurrentDevice();
                    if (info != null) {
                        if(remoteInfo == null){
                            cameraView.startPreview();
                            sendSelfTest("gsensor");
                            updateDeviceIdText();
                            // Removing before adding keeps the activity from being registered
                            // twice when onCreate already added it.
                            RemoteControlManager.getInstance().removeListener(RemoteTestActivity.this);
                            RemoteControlManager.getInstance().addListener(RemoteTestActivity.this);
                        }else if(!remoteInfo.id.equals(info.id)) {
                            cameraView.startPreview();
                            sendSelfTest("gsensor");
                            updateDeviceIdText();
                        }
                        remoteInfo = info;
                        // The Wi-Fi tile passes at -50 dBm or stronger: -45 gives the ok colour,
                        // -60 gives red; the starting value of -100 counts as weak.
                        if(wifiRssi >= -50)
                            softwareVersionView.setBackgroundColor(ContextCompat.getColor(RemoteTestActivity.this,R.color.test_ok));
                        else
                            softwareVersionView.setBackgroundColor(Color.RED);
                    } else {
                        // No device: the preview stops, the tiles go back to grey with their
                        // default labels, and remoteInfo is cleared so the next device is treated
                        // as new.
                        cameraView.stopPreview();
                        gSensorView.setBackgroundColor(Color.GRAY);
                        gSensorView.setText("重力感应");
                        accView.setBackgroundColor(Color.GRAY);
                        accView.setText("ACC");
                        accOn = false;
                        recordTimeView.setText(R.string.no_connect);
                        remoteInfo = null;
                        softwareVersionView.setBackgroundColor(Color.GRAY);
                    }
                    break;
                case 101:
                    // One-shot request {"f":"get","what":["jt808"]}; the answer comes back in
                    // onJt808Config.
                    removeMessages(101);
                    try {
                        JSONObject jso = new JSONObject();
                        jso.put("f", "get");
                        JSONArray clist = new JSONArray();
                        clist.put("jt808");
                        jso.put("what", clist);
                        CommandSender.getInstance().sendCommand(jso.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 102:
                    // Face-recognition query sent once per onResume; a reply to it in onFaceRec
                    // shows the add-face button.
                    try {
                        JSONObject jso = new JSONObject();
                        jso.put("f", "get");
                        JSONArray clist = new JSONArray();
                        clist.put("facerec");
                        jso.put("what", clist);
                        CommandSender.getInstance().sendCommand(jso.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };
    /**
     * Created in onCreate; onJt808Config treats isShowing as the sign that the user pressed the
     * JT808 button and is waiting for the config screen.
     */
    private ProgressDialog progressDialog;


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; ids with no case, such as cpu_info or signal_strength, fall into
        // default and do nothing.
        switch (v.getId()) {
            case R.id.signal_view:
                Log.d("RemoteTestActivity","set mGpsSwitch visible");
                // Tapping the satellite chart makes the GPS switch visible.
                gpsSwitch.setVisibility(View.VISIBLE);
                break;
            case R.id.reset:
                // Restarting the preview 200 ms after stopping it, through the handler, lets the
                // stop take effect before the new start on the main thread.
                cameraView.stopPreview();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.startPreview();
                    }
                },200);
                break;

            case R.id.sim_lock:
                showBarcodeDialog();
                break;

            case R.id.jt808:
                // The dialog must be showing before message 101 is sent, or onJt808Config will not
                // open the config screen.
                progressDialog.setMessage("读取808配置...");
                progressDialog.show();
                handler.sendEmptyMessage(101);
                break;
            case R.id.record_time:
                // The record-time label doubles as a control: it reconnects the preview when the
                // no-connection tip is shown, otherwise it switches camera.
                if (cameraView.isNoConnectTipShown()) {
                    cameraView.startPreview();
                } else {
                    cameraView.switchCamera();
                }
                break;

            case R.id.test_mic:
                // The mic test needs a live LAN connection; the volume is pushed to 100 before the
                // test so the playback can be heard.
                if(RemoteControlManager.getInstance() == null || !RemoteControlManager.getInstance().isConnected()){
                    Toast.makeText(this, "请先在局域网连接设备再开始测试", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, "录音5秒后自动播放", Toast.LENGTH_LONG).show();
                setVolume(100);
                sendSelfTest("mic");
                break;

            case R.id.btnLedRed:
                setLedColor("red");
                break;
            case R.id.btnLedBlue:
                setLedColor("blue");
                break;
            case R.id.btnLedGreen:
                setLedColor("green");
                break;
            case R.id.btnCopyIMEI:
                // The copy buttons use the last values stored by onMobileStatus; before the first
                // report they copy an empty string.
                copyToClipboard(imei);
                break;
            case R.id.btnCopyDeviceID:
                copyToClipboard(deviceIdText);
                break;
            case R.id.btnCopyICCID:
                copyToClipboard(displayedIccid);
                break;
            case R.id.btnAddFace:
                takeFacePhoto();
                break;

            default:
                break;
        }
    }

    /**
     * Sends {"f":"set","led":{"red":true}} for "red", then paints the matching button green; no
     * code in this class turns it back.
     */
    private void setLedColor(String color){
        try {
            JSONObject jso = new JSONObject();
            jso.put("f", "set");
            JSONObject led = new JSONObject();
            led.put(color, true);
            jso.put("led", led);
            CommandSender.getInstance().sendCommand(jso.toString());
        } catch (JSONException e) {

            e.printStackTrace();
        }
        // Starts as the blue button, so a colour string other than the three cases marks blue.
        Button button=findViewById(R.id.btnLedBlue);
        switch(color){
            case "blue":
                button=findViewById(R.id.btnLedBlue);
                break;

            case "red":
                button=findViewById(R.id.btnLedRed);
                break;

            case "green":
                button=findViewById(R.id.btnLedGreen);
                break;
        }
        button.setBackgroundResource(R.drawable.btn_green);
    }

    /**
     * Sends {"f":"set","generic":{"gps_enable":1}} or 0; setChecked in onGpsStatus also fires the
     * switch listener when the state changes, which sends this command again.
     */
    private void setGpsEnabled(boolean enabled) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("f", "set");
            JSONObject generic = new JSONObject();
            generic.put("gps_enable", enabled ? 1 : 0);
            jso.put("generic", generic);
            Log.i("RemoteTestActivity", "jso.toString() = " + jso.toString());
            CommandSender.getInstance().sendCommand(jso.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("RemoteTestActivity", "Enter onCreate  function of Main Activity");
        super.onCreate(savedInstanceState);

        // Views are looked up right after setContentView; every later click handler and callback
        // expects these fields to be set.
        setContentView(R.layout.activity_remote_test);

        findViewById(R.id.llKeyAndLed).setVisibility(View.GONE);

        findViewById(R.id.btnCopyICCID).setOnClickListener(this);
        findViewById(R.id.btnCopyIMEI).setOnClickListener(this);
        findViewById(R.id.btnCopyDeviceID).setOnClickListener(this);
        addFaceButton=findViewById(R.id.btnAddFace);
        addFaceButton.setOnClickListener(this);
        jt808Button=findViewById(R.id.jt808);
        jt808Button.setOnClickListener(this);
        wifiManager= (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        signalChart = (SatelSignalChartView) findViewById(R.id.signal_view);
        signalChart.setOnClickListener(this);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        cameraView.setFullButtonVisible(View.GONE);
        gSensorView = (TextView) findViewById(R.id.gsensor);
        accView= (TextView) findViewById(R.id.acc);
        softwareVersionView = (TextView) findViewById(R.id.software_version);

        gSensorView.setBackgroundColor(Color.GRAY);
        accView.setBackgroundColor(Color.GRAY);
        softwareVersionView.setBackgroundColor(Color.GRAY);

        recordTimeView = (TextView) findViewById(R.id.record_time);
        recordTimeView.setOnClickListener(this);
        recordTimeView.setClickable(true);

        findViewById(R.id.test_mic).setOnClickListener(this);
        resetButton=(Button) findViewById(R.id.reset);
        resetButton.setOnClickListener(this);

        simLockButton=(Button) findViewById(R.id.sim_lock);
        simLockButton.setOnClickListener(this);

        gpsSwitch = (Switch) findViewById(R.id.gps_switch);
        gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setGpsEnabled(isChecked);
            }
        });

        // Both locks are taken here and taken again in onRestart; the holder ignores a second
        // acquire while a lock is held.
        wakeLocks = new WakeLockHolder();
        wakeLocks.acquireScreenWakeLock(this);
        wakeLocks.acquireCpuWakeLock(this);

        // Forwards raw NMEA sentences from the system LocationManager into the shared NmeaParser.
        nmeaForwarder = new NmeaForwarder();
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                lastGPSStatus = getString(R.string.gps_status_unknown);
            } else {
                Log.w("RemoteTestActivity", "new mLocationManager failed");
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "security exception", Toast.LENGTH_LONG).show();
            Log.w("RemoteTestActivity", "Exception: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w("RemoteTestActivity", "Exception: " + e.getMessage());
        }

        // 后台运行
        SharedPreferences runInBgPrefs = getSharedPreferences("RunInBG", Context.MODE_PRIVATE);
        // Reads the background-run flag once; changing the preference takes effect on the next
        // onCreate.
        if (runInBgPrefs.getBoolean("RunInBG", false)) {
            runInBackground = true;
        } else {
            runInBackground = false;
        }

        // 信号状态
        satelliteStatus = new SatelliteStatus();

        // nmea view
        if (nmeaParser == null) {
            // The parser is a process-wide singleton, so reset() in removeNmeaParser clears state
            // for every user of it.
            nmeaParser = NmeaParser.getInstance();
        }
        // Each notification builds a report from the parser's current satellite list and passes it
        // to setSatelliteStatus to redraw the chart.
        nmeaViewListener = new NmeaParser.ViewUpdateListener() {

            @Override
            public void onViewUpdateNotify() {
                Log.d("RemoteTestActivity", "NmeaParser onViewupdateNotify");
                NmeaSatelliteReport nv = new NmeaSatelliteReport(nmeaParser.getSatelliteData());
                setSatelliteStatus(nv);
            }

        };
        nmeaParser.addListener(nmeaViewListener);

        // Registers now only when already connected; otherwise the first poll tick that finds a
        // device registers the activity.
        if (DeviceManager.isConnected() && RemoteControlManager.getInstance() != null) {
            RemoteControlManager.getInstance().addListener(this);
        }

        findViewById(R.id.cpu_info).setOnClickListener(this);
        findViewById(R.id.signal_strength).setOnClickListener(this);
        findViewById(R.id.signal_title).setOnClickListener(this);
        findViewById(R.id.acc).setOnClickListener(this);

        NetworkListener.DeviceInfo info = DeviceManager.getCurrentDevice();
        if (info != null) {
            // Starts a cloud lookup for the current device's id.
            CloudStorage.fetchDeviceInfo(info.id);
        }
        // Asks the device for its SIM-lock state as soon as the screen opens.
        sendSelfTest("sim_lock");

        findViewById(R.id.btnLedRed).setOnClickListener(this);
        findViewById(R.id.btnLedGreen).setOnClickListener(this);
        findViewById(R.id.btnLedBlue).setOnClickListener(this);

        // Must exist before any jt808 click or onJt808Config callback, both of which use it
        // without a null check.
        progressDialog=new ProgressDialog(this);
        // Requests location permission when either fine or coarse is denied; a grant needs no
        // further action here, and a permanent denial shows the settings dialog.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            com.yanzhenjie.permission.AndPermission.with(this)
                    .permission(com.yanzhenjie.permission.Permission.Group.LOCATION)
                    .rationale(new PermissionRequestAction())
                    .onGranted(data -> {
                    })
                    .onDenied(data -> {
                        if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(RemoteTestActivity.this, data)) {
                            new PermissionDeniedAction(RemoteTestActivity.this).showSettingDialog(data);
                        }
                    }).start();
        }
    }

    /**
     * Tells the device to stop the g-sensor test, unregisters the NMEA and remote listeners, then
     * clears every pending handler message and runnable so nothing touches the views after
     * destruction.
     */
    protected void onDestroy() {
        Log.v("RemoteTestActivity", "enter onDestroy function");
        sendSelfTest("gsensor_end");
        locationManager.removeNmeaListener(nmeaForwarder);

        if (RemoteControlManager.getInstance() != null) {
            RemoteControlManager.getInstance().removeListener(this);
        }

        removeNmeaParser();

        handler.removeCallbacksAndMessages(null);
        // The screen lock was already released in onStop, so only the CPU lock is left to release
        // here.
        wakeLocks.releaseCpuWakeLock();

        super.onDestroy();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Stops the preview and the one-second poll; one-shot messages 101 and 102 still run if
     * already queued.
     */
    public void onPause() {
        super.onPause();
        Log.v("RemoteTestActivity", "Enter onPause function");
        cameraView.stopPreview();
        handler.removeMessages(100);
    }


    /**
     * Restores what onStop removed: the NMEA listener, when not running in the background, and
     * both wake locks.
     */
    protected void onRestart() {
        // is called only between onStop and onStart
        Log.v("RemoteTestActivity", "mbRunInBG " + runInBackground);
        if (!runInBackground) {
            lastGPSStatus = getString(R.string.gps_status_unknown);

            nmeaParser.addListener(nmeaViewListener);
        }

        if (wakeLocks != null) {
            wakeLocks.acquireScreenWakeLock(this);
            wakeLocks.acquireCpuWakeLock(this);
        } else {
            Log.d("RemoteTestActivity", "mYGPSWakeLock is null");
        }

        super.onRestart();
    }

    /**
     * Schedules the first poll 200 ms after resuming and the face-recognition query at one second;
     * the add-face button stays hidden until onFaceRec confirms the feature.
     */
    protected void onResume() {
        super.onResume();

        Log.v("RemoteTestActivity", "Enter onResume function");
        cameraView.hideControlBar();
        handler.sendEmptyMessageDelayed(100, 200);
        addFaceButton.setVisibility(View.INVISIBLE);
        handler.sendEmptyMessageDelayed(102, 1000);

        if (DeviceManager.getCurrentDevice() != null && !cameraView.isPlaying()) {
            cameraView.startPreview();
        }
        accOn = false;
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Releases the screen lock every time, but releases the CPU lock and NMEA listener only when
     * background running is off.
     */
    protected void onStop() {
        super.onStop();
        Log.v("RemoteTestActivity", "mbRunInBG " + runInBackground);
        if (!runInBackground) {
            wakeLocks.releaseCpuWakeLock();
            removeNmeaParser();
        }
        wakeLocks.releaseScreenWakeLock();

        if (toast1 != null) {
            toast1.cancel();
        }
        if (toast2 != null) {
            toast2.cancel();
        }
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, otherwise null so the encoder keeps
     * its default charset; "AB12" gives null.
     */
    private static String needsUtf8(CharSequence contents) {
        for (int i = 0, length = contents.length(); i < length; i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    
    /**
     * Shows the device's version text with the phone's Wi-Fi line beneath it, and does nothing
     * when either the view or the text is null.
     */
    private void updateDeviceInfo(String info) {
        if(softwareVersionView!=null && info!=null)
            softwareVersionView.setText(info+"\n"+getWifiSsid());
    }

    /**
     * Sends {"action":"set","list":{"Setting.Status.Volume":volume}}; the mic test passes 100.
     */
    private void setVolume(int volume){
        try {
            JSONObject jso = new JSONObject();
            jso.put("action", "set");
            JSONObject clist = new JSONObject();
            clist.put("Setting.Status.Volume", volume);
            jso.put("list", clist);
            Log.i("RemoteTestActivity", "jso.toString() = " + jso.toString());
            CommandSender.getInstance().sendCommand(jso.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Triggers enrolment with an empty value under "Camera.Take.face.Photo"; the outcome arrives
     * later as a mode 2 reply in onFaceRec.
     */
    private void takeFacePhoto() {
        Toast.makeText(this, "开始录入，请稍等...", Toast.LENGTH_LONG).show();

        try {
            JSONObject jso = new JSONObject();
            jso.put("action", "set");
            JSONObject clist = new JSONObject();
            clist.put("Camera.Take.face.Photo", "");
            jso.put("list", clist);
            Log.i("RemoteTestActivity", "jso.toString() = " + jso.toString());
            CommandSender.getInstance().sendCommand(jso.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the SSID followed by the RSSI, for example "\"Lab\" -48dBm", and stores the RSSI in
     * wifiRssi for the poll's pass check.
     */
    private String getWifiSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // wifi signal
        wifiRssi = wifiInfo.getRssi();
        String ssid = wifiInfo.getSSID() + " " + wifiRssi + "dBm";

        int networkId = wifiInfo.getNetworkId();
        // When fine location is not granted, the SSID is taken from the configured network whose
        // networkId matches the current connection.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfig : wifiConfigs) {
                if (wifiConfig.networkId == networkId) {
                    ssid = wifiConfig.SSID + " " + wifiRssi + "dBm";
                }
            }
        }
        Log.d("RemoteTestActivity", ssid);

        return ssid;
    }

    /**
     * Inflates the barcode dialog once and keeps its sensor and Bluetooth views so later callbacks
     * can paint them; tapping anywhere on the content dismisses it.
     */
    private void createImeiDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.barcode_dialog, null);
        magSensorView =  (TextView) dialogView.findViewById(R.id.mag_sensor);
        gyroSensorView= (TextView) dialogView.findViewById(R.id.gy_sensor);
        bluetoothView= (TextView) dialogView.findViewById(R.id.bluetooth);

        magSensorView.setBackgroundColor(Color.GRAY);
        gyroSensorView.setBackgroundColor(Color.GRAY);
        bluetoothView.setBackgroundColor(Color.GRAY);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(
                dialogView);
        imeiDialog = builder.create();
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imeiDialog.dismiss();
            }
        });
    }

    /**
     * Detaches this screen's listener and clears the shared parser's state.
     */
    private void removeNmeaParser() {
        Log.d("RemoteTestActivity", "removeNmeaParser()");
        nmeaParser.removeListener(nmeaViewListener);
        nmeaParser.reset();
    }

    /**
     * Fills up to three barcodes and reuses the dialog; a section whose value is empty keeps
     * whatever it showed last time.
     */
    private void showBarcodeDialog() {
        if (imeiDialog == null) {
            createImeiDialog();
        }

        //IMEI
        ImageView qrImgImageView = (ImageView) dialogView.findViewById(R.id.imei_image);
        TextView imeiTextView = (TextView) dialogView.findViewById(R.id.imei_text);

        if (imei.length() > 0) {

            Bitmap bitmap = createBarcodeBitmap(imei, 720, 180);

            if (bitmap != null) {
                qrImgImageView.setImageBitmap(bitmap);
            }
            imeiTextView.setText("IMEI: " + imei);
        }

        //DeviceID
        qrImgImageView = (ImageView) dialogView.findViewById(R.id.device_id_image);
        TextView id = (TextView) dialogView.findViewById(R.id.device_id_text);
        // The serial number takes priority; only without one does the section fall back to the
        // current device's id, and only that path refreshes deviceId.
        if(deviceSn.isEmpty()){
            NetworkListener.DeviceInfo info = DeviceManager.getCurrentDevice();
            if (info != null) {
                deviceId = info.id;
            }
            if (deviceId.length() > 0) {
                Bitmap bitmap = createBarcodeBitmap(deviceId, 720, 180);

                if (bitmap != null) {
                    qrImgImageView.setImageBitmap(bitmap);
                }
                id.setText("设备ID: " + deviceId);
            }

        }else {
            Bitmap bitmap = createBarcodeBitmap(deviceSn, 720, 180);

            if (bitmap != null) {
                qrImgImageView.setImageBitmap(bitmap);
            }
            id.setText("设备SN: " + deviceSn);
        }

        //Fall back to the locally cached ICCID of the current device.
        if (iccid.length() == 0) {
            // Uses the cached ICCID only when the cached serial equals deviceId, so a value stored
            // for another device is not shown.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
            String sn  = preferences.getString("currentDeviceSn","");
            if(deviceId.equals(sn)) {
                iccid = preferences.getString("currentDeviceIccid","");
            }
        }

        qrImgImageView = (ImageView) dialogView.findViewById(R.id.iccid_image);
        id = (TextView) dialogView.findViewById(R.id.iccid_text);
        if (iccid.length() > 0) {
            Bitmap bitmap = createBarcodeBitmap(iccid, 720, 180);

            if (bitmap != null) {
                qrImgImageView.setImageBitmap(bitmap);
            }
            id.setText("ICCID: " + iccid);
        }

        imeiDialog.show();
    }

    /**
     * Keeps the first word of the reset button's label and appends the cloud id when it is
     * positive, so repeated calls replace the number rather than stacking it: "Reset 12" becomes
     * "Reset 34".
     */
    private void updateDeviceIdText(){
        String text = resetButton.getText().toString().split(" ")[0];
        NetworkListener.DeviceInfo info = DeviceManager.getCurrentDevice();
        if (info != null && info.cloudId>0) {
            text = text+" "+info.cloudId;
        }
        resetButton.setText(text);
    }

    /**
     * Key codes 116 and 212 set flags that stay set, so the keypad tile turns to the ok colour
     * once both keys have been seen, in any order.
     */
    @Override
    public void onKeyEvent(final int key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(key == 116)
                    key1Pressed = true;
                if(key == 212)
                    key2Pressed = true;

                StringBuilder keyStr = new StringBuilder();
                if(key1Pressed)
                    keyStr.append("按键1"+"ok");
                if(key2Pressed)
                    keyStr.append("按键2"+"ok");

                TextView textView = (TextView) findViewById(R.id.tvKeypad);
                textView.setText(keyStr);
                if(key1Pressed && key2Pressed)
                    textView.setBackgroundColor(ContextCompat.getColor(RemoteTestActivity.this,R.color.test_ok));
            }
        });
    }

    /**
     * Puts the text on the clipboard as plain text and confirms with a short toast.
     */
    private void copyToClipboard(String text) {
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData myClip;
        String label = "label";
        myClip = ClipData.newPlainText(label, text);
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(this, text + "复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Green for enabled and red for disabled; statuses that arrive before the dialog has been
     * created are dropped because bluetoothView is still null.
     */
    @Override
    public void onBluetoothStatus(final boolean enabled) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (bluetoothView != null) {
                    if(enabled){
                        bluetoothView.setBackgroundColor(Color.GREEN);
                    }else{
                        bluetoothView.setBackgroundColor(Color.RED);
                    }
                }
            }
        });
    }

    /**
     * Posts the version string to the main thread, where updateDeviceInfo adds the Wi-Fi line.
     */
    @Override
    public void onVersionInfo(int code, final String version) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDeviceInfo(version);
            }
        });
    }

    /**
     * Holds at most one screen lock and one CPU lock; each acquire returns early if its lock is
     * already held and each release is a no-op when none is held, so unbalanced lifecycle calls
     * are harmless.
     */
    class WakeLockHolder {
        private PowerManager.WakeLock screenWakeLock = null;
        private PowerManager.WakeLock cpuWakeLock = null;

        void acquireCpuWakeLock(Context context) {
            Log.v("RemoteTestActivity", "Acquiring cpu wake lock");
            if (cpuWakeLock != null) {
                return;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // A partial lock keeps the CPU running while the screen may be off, and
            // ACQUIRE_CAUSES_WAKEUP also turns the screen on when it is taken.
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "RemoteTestActivity");
            cpuWakeLock.acquire();
        }

        void acquireScreenWakeLock(Context context) {
            Log.v("RemoteTestActivity", "Acquiring screen wake lock");
            if (screenWakeLock != null) {
                return;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            screenWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "RemoteTestActivity");
            screenWakeLock.acquire();
        }

        void releaseCpuWakeLock() {
            Log.v("RemoteTestActivity", "Releasing cpu wake lock");
            if (cpuWakeLock != null) {
                cpuWakeLock.release();
                cpuWakeLock = null;
            }
        }

        void releaseScreenWakeLock() {
            Log.v("RemoteTestActivity", "Releasing wake lock");
            if (screenWakeLock != null) {
                screenWakeLock.release();
                screenWakeLock = null;
            }
        }
    }

    private WakeLockHolder wakeLocks = null;

    /**
     * Passes each raw sentence from the system GPS to the parser singleton, not to the field copy.
     */
    public class NmeaForwarder implements GpsStatus.NmeaListener {


        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            NmeaParser.getInstance().parse(nmea);
        }

    }

    private NmeaParser nmeaParser = null;
    private NmeaParser.ViewUpdateListener nmeaViewListener = null;

    private boolean gpsAvailable = false;
    /**
     * Starts at -100 so the Wi-Fi tile fails until getWifiSsid has read a real value.
     */
    private int wifiRssi = -100;
    private List<Satellite> mSatellites = new ArrayList<Satellite>();

    /**
     * Every reply reveals the JT808 button, but the config screen opens only while the progress
     * dialog is showing, with the config passed as a JSON string extra named "config".
     */
    @Override
    public void onJt808Config(JSONObject config) {

        pendingConfig = config;
        handler.post(new Runnable() {

            @Override
            public void run() {
                jt808Button.setVisibility(View.VISIBLE);
                if(progressDialog.isShowing()) {
                    progressDialog.hide();
                    Intent intent = new Intent(RemoteTestActivity.this, Jt808ConfigActivity.class);
                    if (pendingConfig != null)
                        intent.putExtra("config",pendingConfig.toString());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * A null report clears the status; otherwise the chart gets the merged status and counts of
     * GPS satellites (PRN up to 32) and BeiDou satellites (PRN 201 and above); PRNs 33 to 200 are
     * in neither count, so 5, 12, 120 and 203 give gps=2 and bd=1.
     */
    public void setSatelliteStatus(SatelliteReport status) {
        Log.v("RemoteTestActivity", "Enter setSatelliteStatus function");
        if (status == null) {
            satelliteStatus.clear();
        } else {
            satelliteStatus.update(status);
        }
        Log.v("RemoteTestActivity", "setSatelliteStatus: " + satelliteStatus);
        if (!satelliteStatus.isAvailable(-1)) {
            this.gpsAvailable = false;
            lastGPSStatus = getString(R.string.gps_status_unavailable);
        } else {
            this.gpsAvailable = true;
            lastGPSStatus = getString(R.string.gps_status_available);
        }
        Log.d("RemoteTestActivity", "SatelliteStatus: " + lastGPSStatus);
        // 填充基本信息
        mSatellites = satelliteStatus.getSatellites();
        int gps = 0;
        int bd = 0;
        int cnt = mSatellites.size();
        for (int i = 0; i < cnt; i++) {
            if (mSatellites.get(i).prn <= 32) {
                gps++;
            } else if (mSatellites.get(i).prn >= 201) {
                bd++;
            }
        }
        signalChart.setSatelliteStatus(satelliteStatus);
        signalChart.setSatCount(gps, bd, this.gpsAvailable);

    }

    /**
     * The three WebSocket callbacks only log.
     */
    @Override
    public void onWebSocketOpen(org.java_websocket.handshake.ServerHandshake handshakedata) {
        Log.i("RemoteTestActivity","WebSocket onOpen");

    }

    @Override
    public void onWebSocketClose(int code, String reason, boolean client) {
        Log.i("RemoteTestActivity","WebSocket onClose");

    }

    @Override
    public void onWebSocketError(Exception e) {
        Log.i("RemoteTestActivity","WebSocket onError: " +e);

    }

    /**
     * Refreshes the reset button label on the main thread so it picks up the device's cloud id.
     */
    @Override
    public void onUserList(String station, int cloudId, ArrayList<CloudUser> cloudUser) {
        Log.d("RemoteTestActivity","onUserList, cloudID:" + cloudId);
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateDeviceIdText();
            }
        });
    }

    /**
     * Mode 1 is rear, 2 is both and any other value is front; the label gets the formatted
     * duration appended while recording, and the stop text otherwise.
     */
    @Override
    public void onRecordStatus(final boolean recording, final int cameraMode, final int seconds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    int textId = R.string.record_front;
                    if (cameraMode == 1) {
                        textId = R.string.record_rear;
                    } else if (cameraMode == 2) {
                        textId = R.string.record_both;
                    }
                    recordTimeView.setText(getResources().getString(textId) + AboutFragment.formatDuration(seconds));
                } else {
                    recordTimeView.setText(R.string.record_stop);
                }
            }
        });
    }

    /**
     * Any reply shows the add-face button; only mode 2 carries an enrolment result, where ret 0
     * reports uuid and path and any other value reports the reason.
     */
    @Override
    public void onFaceRec(JSONObject jso) {
        Log.i("RemoteTestActivity","onFaceRec: faceRec=" + jso);
        handler.post(new Runnable() {

            @Override
            public void run() {
                addFaceButton.setVisibility(View.VISIBLE);
            }
        });

        // opt getters return 0 for missing keys, so a reply without "mode" shows no toast and one
        // without "ret" counts as success.
        int mode =jso.optInt("mode");
        if (mode == 2) {
            String reason = jso.optString("reason");
            String path = jso.optString("path");
            int ret = jso.optInt("ret");
            long uuid = jso.optLong("uuid");
            final StringBuffer message = new StringBuffer();
            if (ret == 0) {
                message.append("录入成功，");
                message.append("uuid=");
                message.append(uuid);
                message.append(" path=");
                message.append(path);
            } else {
                message.append("录入失败，");
                message.append(reason);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RemoteTestActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Type 0 paints the g-sensor tile on the main screen; types 1 and 2 paint the magnetometer and
     * gyro tiles in the dialog, and only once that dialog has been created.
     */
    @Override
    public void onSensorData(final int type, final float x, final float y, final float z, final boolean passed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gSensorView != null && type == 0) {
                    gSensorView.setText("X=" + x + "\nY=" + y + "\nZ=" + z);
                    if (passed) {
                        gSensorView.setBackgroundColor(ContextCompat.getColor(RemoteTestActivity.this, R.color.test_ok));
                    } else {
                        gSensorView.setBackgroundColor(Color.RED);
                    }
                }
                if (magSensorView != null && type == 1) {
                    magSensorView.setText("X=" + x + "\nY=" + y + "\nZ=" + z);
                    if (passed) {
                        magSensorView.setBackgroundColor(Color.GREEN);
                    } else {
                        magSensorView.setBackgroundColor(Color.RED);
                    }
                }
                if (gyroSensorView != null && type == 2) {
                    gyroSensorView.setText("X=" + x + "\nY=" + y + "\nZ=" + z);
                    if (passed) {
                        gyroSensorView.setBackgroundColor(Color.GREEN);
                    } else {
                        gyroSensorView.setBackgroundColor(Color.RED);
                    }
                }
            }
        });
    }

    @Override
    public void onCpuInfo(double cpuUsage, double cpuTemperature, int coreCount, int frequency, boolean isFull, boolean accPowered) {
        // Built on the callback thread and captured by the runnable; usage is cast to float, so it
        // prints with float precision.
        String cpuStr = (float) cpuUsage + ":" + cpuTemperature + ", core=" + coreCount
                + ", freq=" + frequency + ", isFull=" + (isFull ? 1 : 0);
        Log.d("RemoteTestActivity", "onCpuInfo: " + cpuStr);
        handler.post(new Runnable() {

            @Override
            public void run() {
                TextView cpuView = (TextView) findViewById(R.id.cpu_info);
                if(cpuView!=null)
                    cpuView.setText(cpuStr);
                if(accView!=null){
                    if (accPowered) {
                        //If both "ACC ON" and "ACC OFF" appeared, means ACC is ON
                        if (accView.getText().toString().equals("ACC OFF")){
                            accOn = true;
                        }

                        if(accOn){
                            accView.setBackgroundColor(ContextCompat.getColor(RemoteTestActivity.this,R.color.test_ok));
                        }
                        else
                            accView.setBackgroundColor(Color.GRAY);

                        accView.setText("ACC ON");
                    }
                    else {
                        accView.setBackgroundColor(Color.RED);
                        accView.setText("ACC OFF");
                    }
                }
            }
        });
    }

    /**
     * Filled by onMobileStatus and the barcode dialog; they start empty, and the dialog skips a
     * section while its value is empty.
     */
    private String deviceId = "";
    private String imei = "";

    private String iccid = "";
    private String displayedIccid="";
    private String deviceSn="";
    private String deviceIdText="";

    /**
     * Last IMEI looked up over HTTP, so the same IMEI is queried only once even though mobile
     * status arrives on every poll.
     */
    String lastImei = "";

    private boolean key1Pressed=false,key2Pressed=false;
    /**
     * Mirrors the device's GPS state on the switch, and feeds the NMEA text to the parser only
     * when the timestamp is not zero.
     */
    @Override
    public void onGpsStatus(boolean enabled, int port, long timestamp, String nmea) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(enabled) {
                    gpsSwitch.setChecked(true);
                }else {
                    gpsSwitch.setChecked(false);
                }
            }
        });

        if (timestamp != 0) {
            NmeaParser.getInstance().parse(nmea);
        }
    }

    @Override
    public void onMobileStatus(String imei1, String iccid1,String deviceSn1,
                  boolean simInserted, int signalStrength, boolean loggedIn,
                  boolean isMobileDataOpen, int netType, long simValidTime, final boolean simLockEnabled, String gps, String deviceId) {
        // In short mode only a 20-character ICCID is stored, cut to its first 19 characters; any
        // other length leaves the earlier value in place.
        if(iccid1!=null){
            if(ActivityUtil.useFullIccid())
                iccid = iccid1;
            else {
                if (iccid1.length() == 20) {
                    iccid = iccid1.substring(0, 19);
                }
            }
        }
        // Stored here on the callback thread; the copy buttons and the barcode dialog read them
        // later.
        deviceSn = deviceSn1;
        deviceIdText = deviceId;
        handler.post(new Runnable() {

            @Override
            public void run() {
                TextView signalStrengthView = (TextView) findViewById(R.id.signal_strength);
                if (signalStrengthView != null) {
                    // Concatenating with "" turns a null ICCID into "null", whose length of 4
                    // makes the check below report no SIM.
                    StringBuilder iccidText = new StringBuilder("" + iccid1);

                    String networkTypeStr = " ";
                    // 4G needs network type 13, 3G any type of 8 or more, and both need mobile
                    // data on; any other case leaves a single space, so type 13 with data and -85
                    // gives "4G,  -85 dBm".
                    if (!simInserted || iccidText.length() != 20) {
                        networkTypeStr = "无SIM卡";
                    } else {
                        if (netType == 13 && isMobileDataOpen) {
                            networkTypeStr = "4G";
                        }else if(netType >= 8 && isMobileDataOpen){
                            networkTypeStr = "3G";
                        }
                    }
                    if (imei1 != null && imei1.length() > 0) {
                        networkTypeStr += ",  ";
                        imei = imei1;
                        // Keeps only the part before the first "(", so "861234(1)" becomes
                        // "861234".
                        if(imei.contains("(")) imei = imei1.substring(0,imei1.indexOf("("));
                        if (!imei.equals(lastImei)) {
                            lastImei = imei;
                            final String url = "https://api.devices.example/datacard/device?imei="+imei;
                            // The lookup runs only when the cleaned IMEI differs from lastImei;
                            // its reply is logged and then posted back to the main thread.
                            CommandSender.getInstance().sendHttpRequest(url, result -> {
                                Log.i("RemoteTestActivity","url="+url+ ", result = " + result);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result != null && result.startsWith("{")) {
                                        }
                                    }
                                });
                            });
                        }
                    }
                    if (simInserted) {
                        signalStrengthView.setText(networkTypeStr + signalStrength + " dBm");
                    } else {
                        signalStrengthView.setText(networkTypeStr);
                    }
                }
                TextView tvIMEI = (TextView)findViewById(R.id.tvIMEI);
                // Shows the raw IMEI, including any parenthesized suffix that was stripped from
                // the stored value.
                tvIMEI.setText(String.format("IMEI: %s",imei1));

                TextView tvICCID = (TextView)findViewById(R.id.tvICCID);
                // In short mode the displayed value changes only for a 20-character ICCID, so a
                // shorter report keeps the previous text.
                if(ActivityUtil.useFullIccid()) {
                    displayedIccid = iccid;
                }else{
                    if (iccid1 != null && iccid1.length() == 20) {
                        displayedIccid = iccid1.substring(0, 19);
                    }
                }
                tvICCID.setText(String.format("ICCID: %s",displayedIccid));

                // The device-ID row is revealed only once a non-empty id has been reported.
                if(deviceIdText.length()>0) {
                    findViewById(R.id.llDeviceID).setVisibility(View.VISIBLE);
                    TextView tvDeviceID = (TextView) findViewById(R.id.tvDeviceID);
                    tvDeviceID.setText(String.format("DevID: %s", deviceIdText));
                }

                // Green when the device reports SIM lock enabled, red otherwise.
                if (simLockEnabled) {
                    simLockButton.setBackgroundResource(R.drawable.btn_green);
                } else {
                    simLockButton.setBackgroundResource(R.drawable.btn_red);
                }

            }
        });
    }

    /**
     * This and the remaining listener callbacks through onCellChanged have empty bodies, so this
     * screen ignores those events.
     */
    @Override
    public void onVideoRecordConfig(int front, int rear, int inner) {
    }

    @Override
    public void onStateCode(int stateCode, String extra) {
    }

    @Override
    public void onStorageInfo(long total, long free, long used) {
    }

    @Override
    public void onAction(String action) {
    }

    @Override
    public void onGpsImuData(String gpsData, String imu) {
    }

    @Override
    public void onDeviceDetail(String key, String value, String type, String extra) {
    }

    @Override
    public void onLauncherInfo(String appName, String packageName, List<BrowserPage> launcherInfos) {
    }

    @Override
    public void onListData(String key, JSONArray array) {
    }

    @Override
    public void onBondChanged(String station, boolean isBond) {
    }

    @Override
    public void onConnectChanged(boolean isConnect) {
    }

    @Override
    public void onVolumeConfig(int physicalVolume, int logicVolume, int playVolume) {
    }

    @Override
    public void onDeviceId(String devId) {
    }

    @Override
    public void onPropertyChanged(String key, String value) {
    }

    @Override
    public void onInstallResult(String packageName, boolean success) {
    }

    @Override
    public void onSdCardState(boolean isSdInserted) {
    }

    @Override
    public void onGpsData(String gps) {
    }

    @Override
    public void onMuteChanged(boolean mute) {
    }

    @Override
    public void onCameraCount(int cameraCount) {
    }

    @Override
    public void onMoveChanged(boolean move) {
    }

    @Override
    public void onPlayVolume(int volume) {
    }

    @Override
    public void onEbcChanged(boolean ebc) {
    }

    @Override
    public void onGsensorSensitivity(int sensitivity) {
    }

    @Override
    public void onBridgeChanged(boolean isBridge) {
    }

    @Override
    public void onParkSensitivity(int sensitivity) {
    }

    @Override
    public void onAutoRecordChanged(boolean videoAutoRecord) {
    }

    @Override
    public void onLevelChanged(int level) {
    }

    @Override
    public void onSwitchEnabled(boolean isEnable) {
    }

    @Override
    public void onCapacityChanged(int totalCapacity) {
    }

    @Override
    public void onOptionEnabled(boolean isEnable) {
    }

    @Override
    public void onSensitivityChanged(int sensitivity) {
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    @Override
    public void onOnlineSpeakerVolume(int onlineSpeakerVolume) {
    }

    @Override
    public void onNotify() {
    }

    @Override
    public void onOfflineMicVolume(int offlineMicVolume) {
    }

    @Override
    public void onAutoSearchPlayInterval(int autoSearchPlayInterval) {
    }

    @Override
    public void onCellChanged(int cell) {
    }

    /**
     * The device seen on the previous poll tick; comparing its id with the current one is how the
     * poll notices a change of device.
     */
    private NetworkListener.DeviceInfo remoteInfo;

    /**
     * Draws a CODE_128 barcode of the text at the requested size; it returns null for null text or
     * when encoding throws, and callers then keep the image they had.
     */
    private static Bitmap createBarcodeBitmap(String text,int width,int height)
    {
        if( text == null )
            return null ;


        // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,以防模糊导致识别失败
        String contentsCharset = needsUtf8(text);
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
                EncodeHintType.class);
        if (contentsCharset != null) {
            hints.put(EncodeHintType.CHARACTER_SET, contentsCharset);
        }
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        BitMatrix matrix = null ;
        try {
            matrix = new MultiFormatWriter().encode(text,
                    BarcodeFormat.CODE_128, width, height,
                    hints);
        } catch( Exception iae ) {
            Log.w("RemoteTestActivity", "createQREncodeBitmap", iae);
            return null;
        }

        // The pixel buffer uses the matrix's own size rather than the requested size.
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();

        // 二维矩阵转为一维像素数组,也就是一直横着排了
        int[] pixels = new int[matrixWidth * matrixHeight];

        for( int y = 0 ; y < matrixHeight ; y++ )
        {
            int offset = y * matrixWidth;
            for( int x = 0 ; x < matrixWidth ; x++ )
            {
                // Pixels are stored row by row, so with width 720 the point (3, 2) goes to index
                // 2*720+3 = 1443.
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE ;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        // The stride equals the matrix width, so each row of the buffer maps onto one bitmap row.
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

}
