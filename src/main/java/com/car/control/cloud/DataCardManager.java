/*
 * Checks the data card of the cloud's current device and shows notices about real-name
 * verification, recharging or activation. onCardUpdate or queryCard sends an HTTP request with the
 * serial, and DataCardResponseListener handles the JSON answer on the main thread. That handling
 * stores the recharge address in preferences and may show a dialog. The dialog's OK goes through
 * the Confirm classes back into queryCard with the notice's address, which is then opened as a
 * view intent. create must run first, since it sets the instance, context, handler and callback.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cn.carassist.control.R;

import com.car.cloud.CloudStorage;
import com.car.control.CarControlApplication;
import com.car.control.util.ActivityUtil;
import com.car.control.util.CommandSender;
import com.car.control.util.HttpRequestManager;

import org.json.JSONObject;

public class DataCardManager {
	
	/**
	 * Main-looper handler from create. It has package access so the click listeners can post to
	 * it, and it is null until create runs.
	 */
	Handler handler = null;
	private Context appContext = null;
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog.Builder phoneBuilder = null;
	private Dialog dialog = null;
	private Dialog phoneDialog = null;
	/**
	 * The last parsed answer that got past the early returns in onHttpResponse. queryCard clears
	 * it before each request, so it is null while a reply is pending.
	 */
	private JSONObject rechargeInfo = null;
	private static DataCardManager instance = null;
	
	/**
	 * With notify_real_name 1, the result is 3,600,000 ms (one hour). With both flags 0, or no
	 * answer kept, it is 86,400,000 ms (one day).
	 */
	public long getRefreshInterval() {
		// Look again within the hour while the last answer asked the user to act, else once a day.
		boolean notify = rechargeInfo != null && (rechargeInfo.optInt("notify_usage_limit") != 0 || rechargeInfo.optInt("notify_real_name") != 0);
		return notify ? 3600 * 1000L : 24 * 3600 * 1000L;
	}
	
	/**
	 * Told when an OK leads to no new query (empty address), or after an address has been handed
	 * to startActivity.
	 */
	CardActionListener callback = null;
	/**
	 * Dropping dialogBuilder makes the next showCardDialog build a fresh builder with both
	 * buttons. phoneBuilder needs no reset because it is rebuilt on every call.
	 */
	public void clearState() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		if (phoneDialog != null && phoneDialog.isShowing()) phoneDialog.dismiss();
		dialogBuilder = null;
		rechargeInfo = null;
	}
	
	public interface CardActionListener {
		void onCardActionDone();
	}
	
	/**
	 * Null until create has run; each create call replaces the instance.
	 */
	public static DataCardManager getInstance() {
		return instance;
	}

	public static void create(Context context, CardActionListener listener) {
		instance = new DataCardManager();
		instance.appContext = context;
		instance.handler = new Handler(context.getMainLooper());
		instance.callback = listener;
	}

	/**
	 * cloudPort is only logged. With no storage, no current device, or an account that no longer
	 * matches the session's, any notice is closed and no query is made.
	 */
	public void onCardUpdate(int cloudPort, String account) {
		Log.d("DataCardManager", "onCardUpdate: cloudPort=" + cloudPort + ", account=" + account);
		CloudStorage storage = CloudSession.getCloudStorage();
		if (storage == null || storage.getCurrentDevice() == null || !account.equals(CloudSession.getInstance().account)) {
			clearState();
			return;
		}
		queryCard(storage.getCurrentDevice().sn, null);
	}
	/**
	 * When a builder already exists, only the title, message and OK handler are replaced; the
	 * cancel button set on the first build is kept. The dialog always uses the application
	 * context.
	 */
	private void showCardDialog(String title, String message, String recharge_addr) {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		if (dialogBuilder == null) {
			dialogBuilder = new AlertDialog.Builder(appContext);
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(appContext.getString(R.string.ok), new ConfirmClickListener(this, recharge_addr));
			dialogBuilder.setNeutralButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(appContext.getString(R.string.ok), new ConfirmClickListener(this, recharge_addr));
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * The builder is made from the caller's context. setCancelable(false) after show stops back
	 * presses and outside touches from closing the dialog, so only OK closes it.
	 */
	private void showCardDialogWithContext(String title, String message, String recharge_addr, Context context)
	{
		if (phoneDialog != null && phoneDialog.isShowing()) {
			phoneDialog.dismiss();
		}
		phoneBuilder = new AlertDialog.Builder(context);
		phoneBuilder.setTitle(title);
		phoneBuilder.setMessage(message);
		phoneBuilder.setPositiveButton(context.getString(R.string.ok), new PhoneConfirmClickListener( this, recharge_addr, context));
		phoneBuilder.setMessage(message);
		phoneDialog = phoneBuilder.create();
		phoneDialog.show();
		phoneDialog.setCancelable(false);
	}

	/**
	 * cardID is either a device serial or an address from a notice. A serial without a ':' has no
	 * URI scheme and leads to the HTTP request, while anything with a scheme is opened. A
	 * non-Activity context needs FLAG_ACTIVITY_NEW_TASK for startActivity. The callback runs
	 * whether or not an app opened the address.
	 */
	public void queryCard(String cardID, final Context context) {
		// A notice's OK hands on its address (real-name check or recharge): the user is taken there.
		Uri address = Uri.parse(cardID);
		if (address.getScheme() != null) {
			Context from = context != null ? context : appContext;
			Intent intent = new Intent(Intent.ACTION_VIEW, address);
			if (!(from instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				from.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// e.g. a wechat: address without the app that opens it; the notice copied the ICCID
				Log.e("DataCardManager", "no app opens " + cardID);
			}
			if (callback != null) {
				callback.onCardActionDone();
			}
			return;
		}
		// A new answer replaces the notice on screen, with the title and button of its own.
		clearState();
		String url = "https://api.vehicle-cloud.example/datacard/device?sn=" + Uri.encode(cardID);
		// The phone argument is always null here, so the recharge address gets the number taken
		// from the account.
		final DataCardResponseListener listener = new DataCardResponseListener(cardID, context, null);
		// The answer comes on a worker thread; toasts and dialogs need the main thread.
		CommandSender.getInstance().sendHttpRequest(url, result -> handler.post(() -> listener.onHttpResponse(result)));
	}
	
	/**
	 * Each request gets its own listener, which holds the serial, the caller's context and an
	 * optional phone number.
	 */
	public class DataCardResponseListener implements HttpRequestManager.HttpResponseListener {
		private String deviceId = "";
		private Context context = null;

		DataCardResponseListener(String deviceId,  Context context, String phone) {
			this.deviceId = deviceId;
			this.context = context;
			this.phoneNumber = phone;
		}
		@Override
		public void onHttpResponse(String result) {
			Log.i("DataCardManager", "result = " + result);
			// Toasts and dialogs are shown only when ActivityUtil accepts this context, and that
			// also applies to the application context used as a fallback.
			if (context == null) {
				context = appContext;
			}
			boolean needActivate = false;
			if (result == null || result.length() == 0) {
				if (ActivityUtil.isActivityValid(context)) {
					Toast.makeText(context, "\u6d41\u91cf\u5361\u67e5\u8be2\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int ret = json.optInt("ret");
				if (ret != 0) {
					Log.e("DataCardManager", "error_code:" + ret + ", error_message:" + json.optString("err"));
					if (ActivityUtil.isActivityValid(context)) {
						Toast.makeText(context, "\u6d41\u91cf\u5361\u67e5\u8be2\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				// With no card number, nothing is shown and rechargeInfo keeps its null value.
				String iccid = json.optString("card_num");
				if (iccid.isEmpty()) {
					return;
				}
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
				sp.edit().putString("recharge_addr_" + deviceId, json.optString("recharge_addr")).apply();
				int notifyRealName = json.optInt("notify_real_name");
				String addr = "";
				String message;
				String title;
				// A real-name notice takes precedence over the usage and activation checks.
				// Without real_name_addr, the title stays empty and no dialog appears.
				if (notifyRealName != 0) {
					String realNameAddr = json.optString("real_name_addr");
					if (!realNameAddr.isEmpty()) {
						message = "\u4f9d\u636e\u76f8\u5173\u6cd5\u5f8b\u6cd5\u89c4\uff0c\u60a8\u7684\u8f66\u8f7d\u8bbe\u5907("
								+ deviceId + ")\u6570\u636e\u6d41\u91cf\u5361(ICCID:" + iccid
								+ ")\u5fc5\u987b\u8fdb\u884c\u5b9e\u540d\u8ba4\u8bc1\uff0c\u5426\u5219\u5c06\u4f9d\u6cd5\u505c\u6b62\u901a\u4fe1\u670d\u52a1\u3002\u8bf7\u70b9\u51fb\u2018\u786e\u5b9a\u2019\u6309\u94ae\u8fdb\u5165\u5b9e\u540d\u8ba4\u8bc1\u6d41\u7a0b\u3002";
						addr = realNameAddr;
						title = "\u5b9e\u540d\u8ba4\u8bc1";
					} else {
						title = "";
						message = "";
					}
				} else {
					// Activation counts as needed only when the context is valid and
					// activated_date is empty.
					if (ActivityUtil.isActivityValid(context) && json.optString("activated_date").isEmpty()) {
						needActivate = true;
					}
					int notifyUsageLimit = json.optInt("notify_usage_limit");
					// With nothing to report, this returns before rechargeInfo is updated.
					if (notifyUsageLimit == 0 && !needActivate) {
						return;
					}
					String rechargeAddr = json.optString("recharge_addr");
					if (!rechargeAddr.isEmpty()) {
						if (ActivityUtil.isActivityValid(context)) {
							// Append the phone number (from the account or the caller) to the recharge address
							String phone = "";
							// An account of "a:b" gives "b", while no ':' or more than one gives
							// "". A non-null phoneNumber from the constructor overrides either
							// result.
							String[] parts = CloudSession.getInstance().account.split(":");
							if (parts.length == 2) {
								phone = parts[1];
							}
							if (phoneNumber != null) {
								phone = phoneNumber;
							}
							if (!phone.isEmpty()) {
								rechargeAddr = rechargeAddr + "&phone=" + phone;
							}
							Log.d("DataCardManager", "onHttpResponse: new str:" + rechargeAddr);
							sp.edit().putString("recharge_addr_" + deviceId, rechargeAddr).apply();
						}
						addr = rechargeAddr;
						title = "\u6d41\u91cf\u5145\u503c";
						String prefix = "\u60a8\u7684\u8f66\u8f7d\u8bbe\u5907(" + deviceId + ")\u6570\u636e\u5361(ICCID:" + iccid + ")";
						String state;
						// Values 2 and 3 each have their own text; otherwise an activation need
						// chooses its text, and any other nonzero value gets the default. With
						// value 3 and activation needed, the value-3 text is used, but the dialog
						// is still the non-cancelable one.
						if (notifyUsageLimit == 2) {
							state = prefix + "\u6d41\u91cf\u5df2\u7ecf\u8017\u5c3d\uff0c";
						} else if (notifyUsageLimit == 3) {
							state = prefix + "\u6d41\u91cf\u5361\u670d\u52a1\u5373\u5c06\u5230\u671f\uff0c";
						} else if (needActivate) {
							state = prefix + "\u9700\u8981\u6fc0\u6d3b\uff0c";
						} else {
							state = prefix + "\u6d41\u91cf\u5373\u5c06\u8017\u5c3d\uff0c";
						}
						message = state + "\u8bf7\u53ca\u65f6\u5145\u503c\u3002";
					} else {
						title = "";
						message = "";
					}
				}
				// WeChat mini-program addresses: copy the ICCID to the clipboard for pasting
				if (!addr.isEmpty() && addr.startsWith("wechat:") && !addr.contains("/")) {
					ClipboardManager clipboard = (ClipboardManager) CarControlApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("Label", iccid));
					message = message + "\n\u63d0\u793a\uff1a\u6d41\u91cf\u5361ICCID\u5df2\u7ecf\u590d\u5236\u5230\u526a\u8d34\u677f, \u53ef\u5728\u5fae\u4fe1\u5c0f\u7a0b\u5e8f\u76f4\u63a5\u7c98\u8d34\u4f7f\u7528\u3002";
				}
				// Both the title and the message must be non-empty. Notices that need activation
				// go to the non-cancelable dialog in the caller's context.
				if (!title.isEmpty() && !message.isEmpty()) {
					if (needActivate) {
						showCardDialogWithContext(title, message, addr, context);
					} else {
						showCardDialog(title, message, addr);
					}
				}
				rechargeInfo = json;
			} catch (Exception e) {
				e.fillInStackTrace();
				Log.e("DataCardManager", "Exception:" + e);
			}
		}

		/**
		 * Set only by the constructor; when non-null, it replaces the number taken from the
		 * account.
		 */
		private String phoneNumber = null;
	}

}
