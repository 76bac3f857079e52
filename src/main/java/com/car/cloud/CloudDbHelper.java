/*
 * Opens a SQLite database file under the given name. The first time that file is created, onCreate
 * builds all five tables (t_device, t_user, t_msg, t_notification, t_misc) in one pass.
 */
package com.car.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** Creates the five tables that CloudStorage reads and writes, in one file per account. */
public class CloudDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "CarSvc_CloudDbHelper";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number exceeds the version stored in an
     * existing file. onUpgrade only logs, so raising the number alters no existing table.
     */
    private static final int VERSION = 1;

    public CloudDbHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: " + getDatabaseName());
        db.execSQL("CREATE TABLE t_device (f_serialnum TEXT, f_bondupdatetime INTEGER, f_firmware TEXT,"
                + " f_manufacturer TEXT, f_moduletype TEXT, f_nickname TEXT, f_status INTEGER, f_flag INTEGER)");
        db.execSQL("CREATE TABLE t_user (f_unionid TEXT, f_bondupdatetime INTEGER, f_nickname TEXT,"
                + " f_headimageurl TEXT, f_status INTEGER)");
        // Only t_msg and t_notification get an autoincrement _id key. The other tables have no
        // primary key, so their schema does not stop duplicate rows.
        db.execSQL("CREATE TABLE t_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_msgindex INTEGER, f_from TEXT,"
                + " f_to TEXT, f_content TEXT, f_sendtime INTEGER, f_msgtype TEXT, f_download TEXT, f_sentdone INTEGER)");
        db.execSQL("CREATE TABLE t_notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, info INTEGER,"
                + " sn TEXT, text TEXT, time INTEGER, flag INTEGER)");
        // misc_key is UNIQUE, so a second row with the same key is rejected or replaces the old
        // one, depending on the conflict rule of the insert.
        db.execSQL("CREATE TABLE t_misc (misc_key TEXT UNIQUE, misc_value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: " + oldVersion + " -> " + newVersion);
    }
}
