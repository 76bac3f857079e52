/*
 * Shows the denied-permissions dialog, using PermissionLabels to turn permission names into its
 * message, and sends the user to the system app-details screen from its positive button. A static
 * reference to the open dialog keeps every instance to one dialog on screen at a time.
 */
package com.car.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import cn.carassist.control.R;

import java.util.List;

/**
 * For permissions that stay denied: one dialog that names them and opens this app's settings page,
 * where the user can allow them.
 */
public class PermissionDeniedAction {
    private static final String TAG = "PermissionDeniedAction";
    /**
     * Shared by all instances; set while a dialog is up and cleared by its dismiss listener, so
     * the next call may show a new one.
     */
    private static AlertDialog showing;
    private final Context context;

    public PermissionDeniedAction(Context context) {
        this.context = context;
    }

    public void showSettingDialog(List<String> deniedList) {
        // one dialog at a time, even when several requests are denied together
        if (showing != null && showing.isShowing()) {
            return;
        }
        Log.d(TAG, "showSettingDialog: " + deniedList);
        showing = new AlertDialog.Builder(context)
                .setTitle(R.string.permission_denied_title)
                .setMessage(context.getString(R.string.permission_denied_message, PermissionLabels.of(context, deniedList)))
                .setPositiveButton(R.string.permission_go_settings, (dialog, which) -> openSettings())
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> showing = null)
                .show();
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a non-activity context needs a new task, or the start fails.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
