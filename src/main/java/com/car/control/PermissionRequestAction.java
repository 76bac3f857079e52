/*
 * Rationale dialog for the permission request library: it lists the permissions, named by
 * PermissionLabels, and offers two buttons that settle the pending request through its executor.
 */
package com.car.control;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import cn.carassist.control.R;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * The rationale shown before permissions are requested again: OK goes on with the request, Cancel
 * (or backing out) drops it, which reports the permissions as denied.
 */
public class PermissionRequestAction implements Rationale {
    private static final String TAG = "PermissionRequestAction";

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        Log.d(TAG, "showRationale: " + permissions);
        // Button clicks dismiss the dialog rather than cancel it, so the cancel listener fires
        // only for back or an outside tap, and each path calls the executor once.
        new AlertDialog.Builder(context)
                .setTitle(R.string.permission_rationale_title)
                .setMessage(context.getString(R.string.permission_rationale_message, PermissionLabels.of(context, permissions)))
                .setPositiveButton(R.string.ok, (dialog, which) -> executor.execute())
                .setNegativeButton(R.string.cancel, (dialog, which) -> executor.cancel())
                .setOnCancelListener(dialog -> executor.cancel())
                .show();
    }
}
