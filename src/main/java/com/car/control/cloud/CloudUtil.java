/*
 * Builds the dialogs for choosing a device, plus a plain string list dialog and an unread badge.
 * Bound devices come from CloudSession's CloudStorage, and each one's alias is read from the
 * default SharedPreferences under its serial number; nearby devices come from DeviceManager. A
 * pick in the device dialogs updates the storage's current device (and DeviceManager, in the full
 * dialog) before the caller's listener runs. The static fromCloudSelection records which of the
 * two device dialogs made the most recent pick.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.carassist.control.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.CloudDevice;
import com.car.control.dvr.DeviceListAdapter;
import com.car.control.dvr.DeviceManager;
import com.car.control.util.NetworkListener;

import java.util.ArrayList;
import java.util.List;

public class CloudUtil {

	/**
	 * Called only when the user picks a device other than the storage's current one.
	 */
	public interface BondDeviceSelectListener {
		void onBondDeviceSelected(BondDeviceItem item);
	}

	/**
	 * Lists only bound devices and marks the storage's current device as selected. Without cloud
	 * storage the list is empty, so the dialog can only be cancelled.
	 */
	public static void showBondDeviceDialog(Context context, int theme_mode, final BondDeviceSelectListener listener) {
		final List<BondDeviceItem> items = new ArrayList<BondDeviceItem>();
		CloudStorage cloudStorage = CloudSession.getCloudStorage();
		CloudDevice curDev = null;
		// Stays "" when there is no storage or no current device, so any click then counts as a
		// change.
		String selectedId = "";
		if (cloudStorage != null) {
			curDev = cloudStorage.getCurrentDevice();
			ArrayList<CloudDevice> devices = cloudStorage.getDevices();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			for (CloudDevice cd : devices) {
				BondDeviceItem bdi = new BondDeviceItem(null, cd.sn);
				// The preference key is the serial itself; an empty value means no alias, and the
				// item keeps the name its constructor gave it.
				String alias = sp.getString(cd.sn, "");
				if (!alias.equals("")) bdi.setDisplayName(alias);
				bdi.setStatus(cd.status);
				items.add(bdi);
			}
		}
		if (curDev != null) selectedId = curDev.sn;
		ListView listView = new ListView(context);
		final BondDeviceAdapter adapter = new BondDeviceAdapter(context, items);
		adapter.setSelectedId(selectedId);
		adapter.setHeaderVisible(false);
		adapter.setFooterVisible(false);
		adapter.setMode(theme_mode);
		listView.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_bond_device);
		builder.setView(listView);
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
		final String initialDevId = selectedId;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Set before anything else on every click, even one on the current device; the
				// full device dialog sets it back to false.
				fromCloudSelection = true;
				dialog.dismiss();
				BondDeviceItem item = items.get(position);
				// Clicking the device that is already current only closes the dialog: the storage
				// is not touched and the listener is not called.
				if (!initialDevId.equals(item.getDeviceId())) {
					CloudStorage cloudStorage = CloudSession.getCloudStorage();
					if (cloudStorage != null) {
						// Matches by serial against the storage's list as it is now; if that
						// serial has gone, the current device stays as it was but the listener is
						// still called.
						for (CloudDevice cd : cloudStorage.getDevices()) {
							if (cd.sn.equals(item.getDeviceId())) {
								cloudStorage.setCurrentDevice(cd);
								break;
							}
						}
					}
					if (listener != null) listener.onBondDeviceSelected(item);
				}
			}
		});
	}

	/**
	 * Public and static, and shared by both dialogs. No other code in these files resets it, so it
	 * keeps its value until the next click.
	 */
	public static boolean fromCloudSelection = false;
	
	public interface DeviceSelectListener {
		void onDeviceSelected(BondDeviceItem bindItem, NetworkListener.DeviceInfo devInfo);
	}

	/**
	 * Builds one mixed list in this order: a header, the bound devices, a second header, then the
	 * nearby devices. The adapter is given the serials of LAN devices, the cloud's current serial,
	 * and DeviceManager's current serial.
	 */
	public static void showDeviceSelectDialog(Context context, int theme_mode, final DeviceSelectListener listener) {
		List<BondDeviceItem> bondBindItems = new ArrayList<BondDeviceItem>();
		CloudStorage cloudStorage = CloudSession.getCloudStorage();
		CloudDevice curDev = null;
		if (cloudStorage != null) {
			curDev = cloudStorage.getCurrentDevice();
			ArrayList<CloudDevice> devices = cloudStorage.getDevices();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			for (CloudDevice cd : devices) {
				BondDeviceItem bdi = new BondDeviceItem(null, cd.sn);
				String alias = sp.getString(cd.sn, "");
				if (!alias.equals("")) bdi.setDisplayName(alias);
				bdi.setStatus(cd.status);
				bdi.setType(cd.type);
				bondBindItems.add(bdi);
			}
		}		
		String selectedId = "";
		// The cloud's current serial is what the adapter marks as selected, and it is what a click
		// is compared against later.
		if (curDev == null) selectedId = "";
		else selectedId = curDev.sn;
		List<Object> items = new ArrayList<Object>();
		items.add(new DeviceListAdapter.HeaderItem(context.getString(R.string.title_bond_device)));
		items.addAll(bondBindItems);
		items.add(new DeviceListAdapter.HeaderItem(context.getString(R.string.title_available_device)));
		List<NetworkListener.DeviceInfo> searchedDevices = DeviceManager.getInstance().getSearchedDevices();
		List<NetworkListener.DeviceInfo> availableDevices = new ArrayList<NetworkListener.DeviceInfo>();
		List<NetworkListener.DeviceInfo> onlineLANDevices = DeviceManager.getInstance().getLanDevices();
		
		// Only the serials are kept, for the adapter's setLanSnList.
		List<String> onlineLANDevicesSNList = new ArrayList<String>();
		for (NetworkListener.DeviceInfo ldi : onlineLANDevices) {
			onlineLANDevicesSNList.add(ldi.serialNumber);
		}
		// With a cloud current device, searched devices already in the bound list are dropped, so
		// each device appears once. For example, bound A and B with searched B and C leaves only
		// C. With no current device, every searched device is added unfiltered and no placeholder
		// is added.
		if (curDev != null) {
			List<String> bondDevIdList = new ArrayList<String>();
			for (BondDeviceItem item : bondBindItems) bondDevIdList.add(item.getDeviceId());
			for (NetworkListener.DeviceInfo di : searchedDevices) {
				if (!bondDevIdList.contains(di.serialNumber)) availableDevices.add(di);
			}
			if (availableDevices.size() == 0) {
				// Placeholder row made from resource strings. Because it is a DeviceInfo, clicking
				// it goes through the same selectDevice branch as a real device.
				NetworkListener.DeviceInfo di = new NetworkListener.DeviceInfo();
				di.displayName = context.getString(R.string.tip_no_searched_device);
				di.serialNumber = context.getString(R.string.no_recorder);
				di.summary = context.getString(R.string.no_recorder);
				availableDevices.add(di);
			}
			items.addAll(availableDevices);
		} else {
			items.addAll(searchedDevices);
		}
		
		ListView listView = new ListView(context);
		final DeviceListAdapter adapter = new DeviceListAdapter(context, items);
		Log.d("CloudUtil", "showAllDeviceSelectList: LANDevSNList=" + onlineLANDevicesSNList);
		adapter.setLanSnList(onlineLANDevicesSNList);
		adapter.setSelectedId(selectedId);
		// DeviceManager's own current device, which is separate from the cloud storage's; an empty
		// serial means there is none.
		NetworkListener.DeviceInfo deviceInfo = DeviceManager.getCurrentDevice();
		String selectedDeviceSN = "";
		if (deviceInfo != null) {
			selectedDeviceSN = deviceInfo.serialNumber;
		}
		adapter.setCurrentDevice(selectedDeviceSN);
		// Runs over availableDevices only. That list is always empty when there is no cloud
		// current device, so setCurrentSelected is then never called.
		if (deviceInfo != null) {
			for (NetworkListener.DeviceInfo di : availableDevices) {
				if (deviceInfo.serialNumber.equals(di.serialNumber)) {
					adapter.setCurrentSelected(true);
					break;
				}
				adapter.setCurrentSelected(false);
			}
		}
		
		adapter.setHeaderVisible(false);
		adapter.setFooterVisible(false);
		adapter.setMode(theme_mode);
		listView.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ip_setting);
		builder.setView(listView);
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
		final String initialDevId = selectedId;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marks the pick as coming from this dialog rather than the bond dialog.
				fromCloudSelection = false;
				dialog.dismiss();
				// The list holds headers too; a header click matches neither branch below, so it
				// only closes the dialog.
				Object item = items.get(position);
				if (item instanceof BondDeviceItem) {
					BondDeviceItem bdi = (BondDeviceItem)item;
					// Unlike the bond dialog, the cloud current device changes only when the
					// serial differs, but DeviceManager and the listener are called on every click
					// on a bound item.
					if (!initialDevId.equals(bdi.getDeviceId())) {
						CloudStorage cloudStorage = CloudSession.getCloudStorage();
						if (cloudStorage != null) {
							for (CloudDevice cd : cloudStorage.getDevices()) {
								if (cd.sn.equals(bdi.getDeviceId())) {
									cloudStorage.setCurrentDevice(cd);
									break;
								}
							}
						}
					}
					DeviceManager.getInstance().selectDeviceById(bdi.getDeviceId());
					if (listener != null) listener.onDeviceSelected(bdi, null);
				} else if (item instanceof NetworkListener.DeviceInfo) {
					NetworkListener.DeviceInfo di = (NetworkListener.DeviceInfo)item;
					DeviceManager.getInstance().selectDevice(di);
					if (listener != null) listener.onDeviceSelected(null, di);
				}
			}
		});
	}

	/**
	 * The dialog is dismissed before the caller's listener runs, and that listener may be null.
	 */
	public static void showListDialog(Context context, String title,
			final String[] items, final AdapterView.OnItemClickListener itemListener) {
		ListView listView = new ListView(context);
		ListAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(listView);
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				if (itemListener != null) itemListener.onItemClick(parent, view, position, id);
			}
		});
	}

	/**
	 * The context must be an Activity and the view's parent a ViewGroup, or the casts throw. If
	 * the view id is not found, nothing happens.
	 */
	public static void showUnreadBadge(Context context, int viewId) {
		Activity activity = (Activity)context;
		View tabView = activity.findViewById(viewId);
		if (tabView != null) {
			ImageView badge = new ImageView(context);
			badge.setScaleType(ImageView.ScaleType.FIT_XY);
			badge.setImageResource(R.drawable.notify_unread_messages);
			// Wrap the view in a FrameLayout so the badge can sit over its top-right corner
			ViewGroup.LayoutParams lp = tabView.getLayoutParams();
			ViewParent parent = tabView.getParent();
			FrameLayout container = new FrameLayout(context);
			ViewGroup target = (ViewGroup)parent;
			// The container takes the view's exact slot and original LayoutParams in the parent.
			// The view then goes inside it with the FrameLayout's default params.
			int index = target.indexOfChild(tabView);
			target.removeView(tabView);
			target.addView(container, index, lp);
			container.addView(tabView);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp2.gravity = Gravity.TOP | Gravity.RIGHT;
			// The badge is a 6dp square, 10dp in from the top and right edges. At density 2.0 that
			// is 12px with 20px margins.
			int dp10 = dpToPx(context, 10);
			lp2.setMargins(0, dp10, dp10, 0);
			lp2.width = dpToPx(context, 6);
			lp2.height = dpToPx(context, 6);
			container.addView(badge, lp2);
			target.invalidate();
		}
	}
	
	/**
	 * applyDimension multiplies by the display density, and the cast truncates: 10dp at density
	 * 1.33 gives 13.3, which becomes 13.
	 */
	private static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());		
	}

}
