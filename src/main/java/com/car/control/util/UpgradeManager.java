/*
 * Holds one process-wide object that offers to install a downloaded APK from the app storage
 * directory. create must run before getInstance returns non-null. The constructor builds both
 * dialogs up front with the given context, and the Handler binds to the creating thread's Looper.
 * When a download listener callback reports success, the dialog show is posted to that handler.
 * Confirming checks the archive's package name and signatures against the installed app, and only
 * then hands a content Uri to the system package installer.
 */
package com.car.control.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;
import cn.carassist.control.R;
import com.car.control.AppStorage;

import java.io.File;
import java.util.Arrays;

public class UpgradeManager implements Downloader.DownloadListener {
	private final String apkDir = AppStorage.STORAGE_DIR;
	private static UpgradeManager instance;
	private Dialog upgradeDialog;
	private Dialog latestVersionDialog;
	private Context context = null;
	/**
	 * A Handler built without arguments uses the current thread's Looper, so create has to be
	 * called on a thread that has one, and the dialogs are shown there.
	 */
	private Handler handler = new Handler();

	private UpgradeManager(Context c) {
		context = c;
		getVersionCode();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.upgrade);
		builder.setMessage(R.string.install_message);		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The archive is looked for under a fixed file name. If the file is missing or
				// cannot be parsed, getPackageArchiveInfo yields null and the check below rejects
				// it.
				String apkPath = apkDir + "/" + "CarAssist.apk";
				if (!isSignedAsThisApp(apkPath)) {
					Log.e("CarSvc_UpgradeManager", "package signature does not match: " + apkPath);
					return;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file:// Uri may not leave the app (API 24+); the installer gets a content Uri it may read.
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath)), "application/vnd.android.package-archive");
				// Without this flag the installer activity could not open the content Uri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// Failures such as no activity handling the intent are only printed; the user gets
				// no further message.
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		upgradeDialog = builder.create();

		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.upgrade);
		b.setMessage(R.string.lastest_version);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		latestVersionDialog = b.create();
		
	}

	/**
	 * Returns true only if the archive parses, declares this app's package name, and has a
	 * non-empty signature array equal, element by element and in order, to the installed app's.
	 * Any exception counts as a mismatch.
	 */
	private boolean isSignedAsThisApp(String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// The length test stops an archive with no signatures from passing on two empty arrays
			// comparing equal.
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns 0 if the package lookup throws.
	 */
	private int getVersionCode() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Null before create and after release.
	 */
	public static UpgradeManager getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new instance with new dialogs, and the previous instance is just dropped.
	 */
	public static void create(Context c) {
		instance = new UpgradeManager(c);
	}
	
	public void release() {
		instance = null;
		context = null;
	}


	@Override
	public void onDownloadStart(DownloadTask task) {
		Log.i("CarSvc_UpgradeManager", "onDownloadStart");
	}

	@Override
	public void onDownloadEnd(DownloadTask task, boolean succeed) {
		Log.i("CarSvc_UpgradeManager", "onDownloadEnd:succeed = " + succeed);

		// A failed download only writes a log line; no dialog is shown.
		if(succeed) {
			// Posting makes the show run on the handler's thread, whatever thread delivered this
			// callback.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					upgradeDialog.show();
				}
			});
		}
	}

	@Override
	public void onDownloadProgress(DownloadTask task, int progress) {
		Log.i("CarSvc_UpgradeManager", "onDownloadProgress:progress = " + progress);
	}

}
