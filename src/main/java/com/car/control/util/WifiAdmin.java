/*
 * Joins a given Wi-Fi network and reports the result through a listener, as connected or as timed
 * out after 30 seconds. connect replaces any saved network with the same SSID, turns off the
 * hotspot, enables the new network and starts receiving network-state broadcasts. The receiver and
 * the handler share connectingSsid and listener. A CONNECTED broadcast for that SSID, or the
 * delayed timeout message, reaches WifiTimeoutHandler, which calls the listener and then
 * disconnect. disconnect unregisters the receiver and clears the shared state, so a second message
 * finds no listener to call. getInstance keeps one instance tied to the application context.
 */
package com.car.control.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

/***
 * 处理WIFI连接
 *
 */
public final class WifiAdmin {
	private static WifiAdmin instance;
	private final Context appContext;
	private final WifiManager wifiManager;
	private final Handler timeoutHandler = new WifiTimeoutHandler(this);
	/**
	 * The quoted SSID of the attempt in progress, or "" when idle. Broadcasts about any other
	 * network are ignored by comparing against it.
	 */
	private String connectingSsid = "";
	private boolean receiverRegistered;
	private WifiStateListener listener;

	private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				return;
			}
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// If a broadcast lacks the Wi-Fi info extra, the manager's current connection info is
			// used instead.
			WifiInfo wifiInfo = intent.hasExtra(WifiManager.EXTRA_WIFI_INFO) ? intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO) : wifiManager.getConnectionInfo();
			if (info == null || wifiInfo == null) {
				return;
			}

			NetworkInfo.State state = info.getState();
			Log.v("Car_WifiAdmin", "NetWork Sate Change:" + state + ",ssid:" + wifiInfo.getSSID());
			// WifiInfo.getSSID returns UTF-8 names in double quotes, matching the form
			// createConfiguration writes. For example, connectingSsid "\"Car\"" matches getSSID
			// "\"Car\"".
			if (!connectingSsid.equals(wifiInfo.getSSID())) {
				return;
			}

			switch (state) {
			case CONNECTED:
				// Success is sent as a message so that both outcomes are handled on the handler's
				// thread. Removing the pending timeout stops a later onTimeout for the same
				// attempt.
				timeoutHandler.sendEmptyMessage(WifiTimeoutHandler.WHAT_CONNECT_SUCC);
				timeoutHandler.removeMessages(WifiTimeoutHandler.WHAT_CONNECT_TIMEOUT);
				break;
			default:
				break;
			}
		}
	};

	private WifiAdmin(Context context) {
		appContext = context.getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Only the application context is kept, so whichever context the first caller passes is never
	 * held.
	 */
	public static WifiAdmin getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new WifiAdmin(context);
		return instance;
	}

	/**
	 * 构造WifiConfiguration
	 * @param ssid
	 * @param password
	 * @param type 17 - 无密码, 18 - WEP, 19 - WPA
	 * @return
	 */
    public static WifiConfiguration createConfiguration(String ssid, String password, int type) {
        // The SSID is wrapped in double quotes, so the name Car becomes "Car". A type other than
        // 17, 18 or 19 yields a config holding only the SSID, with every allowed set empty.
        Log.v("Car_WifiAdmin", "SSID = " + ssid + " Type = " + type);
        WifiConfiguration config = new WifiConfiguration();

        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        
        config.SSID = "\"" + ssid + "\"";
        if (type == 17) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } 
        else if (type == 18) {
            config.hiddenSSID = true;
            // A quoted WEP key is read as ASCII text rather than hex digits.
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);/* 共享密钥认证 */
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (type == 19) {
            // A quoted pre-shared key is read as a passphrase rather than a raw hex key.
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);/* 开放系统认证 */
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);/* 保护由 RSN(WPA2) 支持 */
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }
    
    /**
     * 外部连接
     * @param config WifiConfiguration of target
     * @param listener WifiStateListener
     */
    public void connect(WifiConfiguration config, WifiStateListener listener) {
		// config.SSID is already quoted here. Removing the saved entry lets the new security
		// settings and password take effect instead of the old ones.
		WifiConfiguration wc = findConfiguredNetwork(config.SSID);
		if(wc != null) {
			wifiManager.removeNetwork(wc.networkId);
		}
		int netID = wifiManager.addNetwork(config);
    	// addNetwork returns -1 on failure. In that case the method returns before the listener,
    	// receiver or timer are touched, so the caller gets no callback.
    	if(netID == -1) {
			Log.e("Car_WifiAdmin", "addNetwork failed.");
			return;
    	}
		// Set only now, so a rejected attempt leaves an earlier attempt's callbacks with its own listener.
		this.listener = listener;
		WifiApController.disableWifiAp(appContext);
		connectingSsid = config.SSID;
		wifiManager.disconnect();
		// Passing true asks the system to disable the other networks, so it tries this one.
		boolean r = wifiManager.enableNetwork(netID, true);
		// The flag stops a repeated connect from registering the receiver a second time.
		if(!receiverRegistered) {
			appContext.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			receiverRegistered = true;
		}
		
		// Removing the old message first restarts the full 30000 ms window for each attempt
		// instead of keeping an earlier deadline.
		timeoutHandler.removeMessages(WifiTimeoutHandler.WHAT_CONNECT_TIMEOUT);
		timeoutHandler.sendEmptyMessageDelayed(WifiTimeoutHandler.WHAT_CONNECT_TIMEOUT, 30000);
		Log.i("Car_WifiAdmin", "enableNetwork " + config.SSID + " return " + r);
    }
    
    /**
     * 取消外部连接
     */
    public void disconnect() {
		// When idle this only resets the fields. The added network and the hotspot change are not
		// undone.
		timeoutHandler.removeMessages(WifiTimeoutHandler.WHAT_CONNECT_TIMEOUT);
		if(receiverRegistered) {
			appContext.unregisterReceiver(wifiStateReceiver);
			receiverRegistered = false;
		}
		
		connectingSsid = "";
		listener = null;
    }

	/**
	 * A null list from the manager is treated as no match.
	 */
	private WifiConfiguration findConfiguredNetwork(String ssid) {
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		if (configurations == null) {
			return null;
		}
		for (WifiConfiguration cfg : configurations) {
			// ssid 可能已带引号
			if (cfg.SSID != null && (cfg.SSID.equals(ssid) || cfg.SSID.equals("\"" + ssid + "\""))) {
				return cfg;
			}
		}

		return null;
	}

	static final class WifiTimeoutHandler extends Handler {
		public static final int WHAT_CONNECT_TIMEOUT = 1;
		public static final int WHAT_CONNECT_SUCC = 2;
		/**
		 * If the admin has been collected, messages are dropped without effect.
		 */
		private final WeakReference<WifiAdmin> adminRef;

		public WifiTimeoutHandler(WifiAdmin admin) {
			super();
			adminRef = new WeakReference<WifiAdmin>(admin);
		}

		@Override
		public void handleMessage(Message msg) {
			WifiAdmin admin = adminRef.get();
			if (admin == null) {
				return;
			}
			switch (msg.what) {
			case WHAT_CONNECT_TIMEOUT:
				Log.e("Car_WifiAdmin", "timer out!");
				// The listener is called before disconnect clears it, so each attempt that reaches
				// here gets exactly one callback.
				if (admin.listener != null) {
					admin.listener.onTimeout();
				}
				admin.disconnect();
				break;
			case WHAT_CONNECT_SUCC:
				if (admin.listener != null) {
					admin.listener.onConnected();
				}
				admin.disconnect();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Both callbacks run on the timeout handler's thread.
	 */
	public interface WifiStateListener {
		void onConnected();

		void onTimeout();
	}
}
