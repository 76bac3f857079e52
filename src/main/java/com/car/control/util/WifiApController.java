/*
 * Turns off the device's Wi-Fi hotspot by calling WifiManager methods that are hidden from the
 * public API, reached through reflection. closeWifiAp first asks isWifiApEnabled. Only if that
 * answers true does it call setWifiApEnabled with the current hotspot configuration and false.
 * Reflection failures are logged, not thrown, and an error while checking counts as the hotspot
 * being off.
 */
package com.car.control.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiApController {

	public static void disableWifiAp(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		closeWifiAp(manager);
	}

	private static boolean isWifiApOn(WifiManager wifiManager) {
		try {
			Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			method.setAccessible(true);
			// invoke returns an Object, which is cast and unboxed; a null result throws and lands
			// in the catch, giving false.
			return (Boolean) method.invoke(wifiManager);
		} catch (Exception e) {
			Log.w("Car_WifiAdmin_ap", "isWifiApEnabled err", e);
			return false;
		}
	}

	private static void closeWifiAp(WifiManager wifiManager) {
		if (isWifiApOn(wifiManager)) {
			try {
				Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
				method.setAccessible(true);

				WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
				Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
						boolean.class);
				// Passing the current configuration back keeps the hotspot settings, and false
				// switches the hotspot off.
				setWifiApEnabled.invoke(wifiManager, config, false);
			} catch (Exception e) {
				Log.w("Car_WifiAdmin_ap", "closeWifiAp err", e);
			}
		}
	}

}
