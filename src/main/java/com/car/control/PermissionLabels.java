/*
 * Builds one newline-separated string of permission labels for the dialog messages.
 */
package com.car.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.List;

/** Readable names of permissions for the permission dialogs. */
final class PermissionLabels {
    private PermissionLabels() {
    }

    static String of(Context context, List<String> permissions) {
        PackageManager pm = context.getPackageManager();
        StringBuilder sb = new StringBuilder();
        for (String p : permissions) {
            // The fallback is the part after the last dot, e.g. android.permission.CAMERA gives
            // CAMERA. It is kept when the system has no such permission, or when its label is
            // empty or equal to the raw name.
            String label = p.substring(p.lastIndexOf('.') + 1);
            try {
                PermissionInfo info = pm.getPermissionInfo(p, 0);
                CharSequence l = info.loadLabel(pm);
                if (l != null && l.length() > 0 && !p.contentEquals(l)) {
                    label = l.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // keep the short name
            }
            // A label already in the text is not added again, so permissions that share one label
            // are named once.
            if (sb.indexOf(label) < 0) {
                sb.append(sb.length() > 0 ? "\n" : "").append(label);
            }
        }
        return sb.toString();
    }
}
