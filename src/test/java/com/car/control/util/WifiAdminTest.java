package com.car.control.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiAdminTest {
    private Context context;
    private final List<String> heard = new ArrayList<>();
    private final WifiAdmin.WifiStateListener listener = new WifiAdmin.WifiStateListener() {
        public void onConnected() {
            heard.add("connected");
        }

        public void onTimeout() {
            heard.add("timeout");
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the singleton keeps the first application it saw; each test has its own
        Field instance = WifiAdmin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void networkUp(String ssid) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        // as on current Android, the broadcast carries the network state only
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectReportsConnectedForThatSsidOnly() {
        WifiConfiguration config = WifiAdmin.createConfiguration("CarDVR-5A21", "12345678", 19);
        WifiAdmin.getInstance(context).connect(config, listener);

        networkUp("HomeNet");
        assertEquals(List.of(), heard);
        networkUp("CarDVR-5A21");
        assertEquals(List.of("connected"), heard);

        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(List.of("connected"), heard);
    }

    @Test
    public void connectTimesOutAfter30Seconds() {
        WifiConfiguration config = WifiAdmin.createConfiguration("CarDVR-5A21", "12345678", 19);
        WifiAdmin.getInstance(context).connect(config, listener);

        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(List.of(), heard);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("timeout"), heard);
    }
}
