/*
 * init resolves the storage root once; the dir helpers create sub-dirs on demand. init must run
 * first, because STORAGE_DIR and voiceDir stay null until then.
 */
package com.car.control;

import android.content.Context;
import android.util.Log;

import com.car.control.util.ActivityUtil;

import java.io.File;

/**
 * Where the app keeps its files: STORAGE_DIR (the app's own external files dir, or its internal
 * files dir when there is no external storage) and the sub-dirs below it.
 */
public class AppStorage {

    private static final String TAG = "CarSvc_AppStorage";

    public static String STORAGE_DIR;
    /** Sub-dir names, resolved with ActivityUtil.getDirPath. */
    public static String recordDir = "record";
    public static String liveRecordDir = "live";
    /** Absolute path. */
    public static String voiceDir;

    public static void init(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        STORAGE_DIR = dir.getAbsolutePath();
        voiceDir = STORAGE_DIR + "/voice";
        Log.d(TAG, "STORAGE_DIR=" + STORAGE_DIR);
    }

    public static void ensureRecordDir() {
        // mkdirs also creates missing parents. Its false result, for a dir that already exists or
        // a failure, is ignored.
        new File(ActivityUtil.getDirPath(recordDir)).mkdirs();
    }

    public static void initDirs() {
        ensureRecordDir();
        new File(ActivityUtil.getDirPath(liveRecordDir)).mkdirs();
        new File(voiceDir).mkdirs();
    }
}
