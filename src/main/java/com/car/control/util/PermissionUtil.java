/*
 * Builds permission-name arrays once, when the class loads, and offers instance methods to check
 * or request a given set. The storage arrays depend on the SDK level: Android 13 (TIRAMISU) and
 * later get the per-type media permissions, and older releases get the external storage pair.
 * hasPermissions stops at the first denied entry. requestPermissions keeps only the denied entries
 * and asks the system for those, so the outcome arrives later in the activity's permission-result
 * callback under the given request code.
 */
package com.car.control.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PermissionUtil {
    private final CopyOnWriteArrayList<String[]> requestingList = new CopyOnWriteArrayList<>();

    /**
     * Static initializers run once per process, so the SDK check inside each builder is made a
     * single time.
     */
    public static String[] storagePermissions = buildStoragePermissions();
    public static String[] recordStoragePermissions = buildRecordStoragePermissions();
    public static String[] recordAudioPermission = new String[] {
            Manifest.permission.RECORD_AUDIO
    };
    public static String[] cameraPermission = new String[] {
            Manifest.permission.CAMERA
    };
    public static String[] notificationPermission = new String[] {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * 录音+存储 权限列表
     * @return 录音+存储权限列表
     */
    private static String[] buildRecordStoragePermissions() {
        String[] permissionList;
        // From API 33 media reads are split by type, so images and video are asked for instead.
        // For example, on API 33 this gives [RECORD_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO],
        // and on API 32 it gives [RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            permissionList = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return permissionList;
    }

    /**
     * 存储权限列表
     * @return 存储权限列表
     */
    private static String[] buildStoragePermissions() {
        String[] permissionList;
        // Same split as the record list, minus RECORD_AUDIO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            permissionList = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return permissionList;
    }

    /**
     * 检查是否拥有指定的所有权限
     * @param context 用于检查权限context
     * @param permissions 权限列表
     * @return true - 拥有所有权限. false - 缺少至少一个权限
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        // An empty array counts as all granted, because the loop never runs.
        boolean allGranted = true;
        for (String perm : permissions) {
            // One denied permission already decides the answer, so the scan ends there.
            if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }



    /**
     * Asks only for entries that are denied now, in their original order. If none are denied, no
     * system dialog appears and no result callback comes for requestCode, so callers must not wait
     * for one.
     */
    public void requestPermissions(final Activity activity, final String[] permissions, int requestCode) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(perm);
            }
        }
        if(!deniedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
        }
    }
}
