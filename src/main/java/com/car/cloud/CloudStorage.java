/*
 * Keeps one account's cloud data in an SQLite database of its own: bound devices and users (also
 * cached in memory lists), chat and alarm messages, notifications grouped by type, and a small
 * key-value table. The constructor opens the database, loads devices and users, and picks the
 * current device. It stores that choice under the misc key "default_device" so later runs restore
 * it. When the current device lacks IMEI or ICCID, fetchDeviceInfo asks a web service
 * asynchronously and writes the answer to the default SharedPreferences; getCurrentDevice later
 * copies those values onto the device. Database access goes through getDatabase, and each caller
 * returns early with null, -1, 0 or an empty list when none is held.
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.control.CarControlApplication;
import com.car.control.share.Attachment;
import com.car.control.util.ActivityUtil;
import com.car.control.util.CommandSender;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorage {

    private static final String TAG = "CarSvc_CloudStorage";

    /**
     * Column sets passed to queryTable. Readers look columns up by name with getColumnIndex, so
     * the order here does not matter, but a name left out of an array gives index -1 in its
     * reader.
     */
    private static final String[] MESSAGE_COLUMNS = {
            "_id",
            "f_msgindex",
            "f_from",
            "f_to",
            "f_content",
            "f_sendtime",
            "f_msgtype",
            "f_download",
            "f_sentdone"
    };

    private static final String[] DEVICE_COLUMNS = {
            "f_serialnum",
            "f_bondupdatetime",
            "f_firmware",
            "f_manufacturer",
            "f_moduletype",
            "f_nickname",
            "f_status",
            "f_flag"
    };

    private static final String[] USER_COLUMNS = {
            "f_unionid",
            "f_bondupdatetime",
            "f_nickname",
            "f_headimageurl",
            "f_status"
    };

    private static final String[] NOTIFICATION_COLUMNS = {
            "_id",
            "type",
            "info",
            "sn",
            "text",
            "time",
            "flag"
    };

    /**
     * Key-value pairs behind putMiscValue and getMiscValue; this class uses it for the
     * "default_device" serial.
     */
    private static final String[] MISC_COLUMNS = {
            "misc_key",
            "misc_value"
    };

    /**
     * Used to open the database and, in getCurrentDevice, to read the default preferences.
     */
    private Context context;
    /**
     * Only hashed into the database file name and returned by getAccountKey.
     */
    private String accountKey;
    private SQLiteDatabase database;
    /**
     * In-memory copy of t_device in bond-update-time order. Unread counts live only here and are
     * never written to the table.
     */
    private ArrayList<CloudDevice> devices;
    /**
     * The constructor and setDevices pick it from devices; setCurrentDevice accepts any device or
     * null.
     */
    private CloudDevice currentDevice = null;
    private ArrayList<CloudUser> users;

    public CloudStorage(Context context, String accountKey) {
        this.context = context;
        this.accountKey = accountKey;

        // The MD5 hex of the account key names the file, so each account gets its own database.
        // Any key becomes 32 hex characters followed by "_cloudmsg.db".
        database = new CloudDbHelper(this.context, hashName(this.accountKey) + "_cloudmsg.db").getWritableDatabase();

        devices = loadDevices();
        users = loadUsers();

        // 恢复上次选择的默认设备
        String defaultDevice = getMiscValue("default_device");

        // A stored serial is only used when it is longer than 8 characters. The empty string
        // written when no device exists fails this test, so the code falls through to the first
        // device.
        if (defaultDevice != null && defaultDevice.length() > 8) {
            for (CloudDevice device : devices) {
                if (defaultDevice.equals(device.sn)) {
                    currentDevice = device;
                    break;
                }
            }
        }

        // 上面没有设置成功, 则采用第一个设备
        if (currentDevice == null) {
            if (devices != null && devices.size() > 0) {
                currentDevice = devices.get(0);
            }
        }

        // 当前设备缺少IMEI或ICCID时重新获取
        if (currentDevice != null) {
            // loadDevices never reads IMEI or ICCID from the table, so these hold whatever a new
            // CloudDevice holds and must be non-null for isEmpty. An empty value starts an async
            // lookup whose result reaches the device only through getCurrentDevice.
            if (currentDevice.imei.isEmpty() || currentDevice.iccid.isEmpty()) {
                fetchDeviceInfo(currentDevice.sn);
            }
        }

        // Written back every time so the stored key matches the device actually chosen. For
        // example, a serial that is no longer bound is replaced by the first device's serial.
        putMiscValue("default_device", currentDevice == null ? "" : currentDevice.sn);
    }

    /**
     * Static and fire-and-forget: the request goes through CommandSender, and the listener writes
     * results into the default SharedPreferences, not into any CloudDevice or this database.
     */
    public static void fetchDeviceInfo(final String sn) {
        final String url = "https://api.vehicle-cloud.example/datacard/device?sn=" + sn;

        CommandSender.getInstance().sendHttpRequest(url, new CommandSender.HttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                Log.i(TAG, "fetchImeiIccidAsync: url=" + url + ", result = " + result);
                // A null result stores nothing, and the values already in preferences stay.
                if (result == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // optString yields an empty string for a missing key; the check below relies
                    // on this to spot an incomplete answer.
                    String iccid = json.optString("datacard");
                    String imei = json.optString("imei");
                    String model = json.optString("model");
                    String firmware = json.optString("firmware");
                    String platform = json.optString("platform");

                    // ICCID ("datacard") and IMEI must both be present; otherwise nothing is
                    // saved, not even model or firmware.
                    if (!iccid.isEmpty() && !imei.isEmpty()) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // currentDeviceSn records which device the IMEI and ICCID belong to.
                        // getCurrentDevice copies them only when its serial matches, and a later
                        // successful fetch for another serial overwrites all three.
                        editor.putString("currentDeviceSn", sn);
                        editor.putString("currentDeviceImei", imei);
                        editor.putString("currentDeviceIccid", iccid);
                        editor.putString(sn + "_model", model);
                        editor.putString(sn + "_firmware", firmware);
                        editor.putString(sn + "_platform", platform);

                        // These unprefixed copies reflect the latest successful fetch, whichever
                        // device it was for.
                        editor.putString("_model", model);
                        editor.putString("_firmware", firmware);
                        editor.putString("_platform", platform);

                        // Only the first platform substring that matches is tested, each against
                        // its own minimum firmware. The flag is only ever set to true here, never
                        // cleared, and its separate editor applies it before the main editor
                        // below.
                        if (platform.contains("8541")) {
                            if (ActivityUtil.isVersionAtLeast("1.5.79", firmware)) {
                                sharedPreferences.edit().putBoolean(sn + "_REMOTE_SETTINGS", true).apply();
                                Log.d(TAG, "fetchImeiIccidAsync: set " + sn + "_REMOTE_SETTINGS=true");
                            }
                        } else if (platform.contains("6735")) {
                            if (ActivityUtil.isVersionAtLeast("2.3.10", firmware)) {
                                sharedPreferences.edit().putBoolean(sn + "_REMOTE_SETTINGS", true).apply();
                                Log.d(TAG, "fetchImeiIccidAsync: set " + sn + "_REMOTE_SETTINGS=true");
                            }
                        } else if (platform.contains("6753")) {
                            if (ActivityUtil.isVersionAtLeast("3.0.30", firmware)) {
                                sharedPreferences.edit().putBoolean(sn + "_REMOTE_SETTINGS", true).apply();
                                Log.d(TAG, "fetchImeiIccidAsync: set " + sn + "_REMOTE_SETTINGS=true");
                            }
                        }

                        // None of the main editor's keys are stored until this apply.
                        editor.apply();
                    } else {
                        Log.e(TAG, "failed to fetchImeiIccidAsync: " + sn);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Exact, case-sensitive serial match that stops at the first hit. With no match, the current
     * device stays as it is.
     */
    public void selectDevice(String deviceSn) {
        for (CloudDevice device : getDevices()) {
            if (device.sn.equals(deviceSn)) {
                setCurrentDevice(device);
                break;
            }
        }
    }

    // 删除全部设备记录, 返回删除的行数
    private int deleteAllDevices() {
        return deleteRows("t_device", null, null);
    }

    /**
     * Reads t_device with the oldest bond first. With no database or an empty table the result is
     * an empty list, never null.
     */
    private ArrayList<CloudDevice> loadDevices() {
        ArrayList<CloudDevice> list = new ArrayList<>();

        Cursor cursor = queryTable(
                "t_device",
                DEVICE_COLUMNS,
                null,
                null,
                "f_bondupdatetime ASC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int SN_INDEX = cursor.getColumnIndex("f_serialnum");
                int NN_INDEX = cursor.getColumnIndex("f_nickname");
                int FI_INDEX = cursor.getColumnIndex("f_firmware");
                int MF_INDEX = cursor.getColumnIndex("f_manufacturer");
                int MT_INDEX = cursor.getColumnIndex("f_moduletype");
                int ST_INDEX = cursor.getColumnIndex("f_status");
                int BU_INDEX = cursor.getColumnIndex("f_bondupdatetime");
                int FL_INDEX = cursor.getColumnIndex("f_flag");

                do {
                    CloudDevice device = new CloudDevice();
                    device.sn = cursor.getString(SN_INDEX);
                    device.nickname = cursor.getString(NN_INDEX);
                    device.firmware = cursor.getString(FI_INDEX);
                    device.manufacturer = cursor.getString(MF_INDEX);
                    device.moduleType = cursor.getString(MT_INDEX);
                    device.status = cursor.getInt(ST_INDEX);
                    device.bondUpdateTime = cursor.getLong(BU_INDEX);
                    device.flag = cursor.getInt(FL_INDEX);
                    list.add(device);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Returns the live field, not a copy, so changes made through it bypass the table.
     */
    public ArrayList<CloudDevice> getDevices() {
        return devices;
    }

    /**
     * Replaces the memory list and the table wholesale, then re-picks the current device: the
     * stored serial if it is non-empty and present, else the first device. For example, stored "A"
     * with a new list [B, C] ends on B and stores B's serial; an empty list leaves currentDevice
     * null and stores "".
     */
    public void setDevices(ArrayList<CloudDevice> devices) {
        this.devices = devices;
        this.currentDevice = null;
        // Clearing first is needed because saveDevices only inserts and would otherwise add
        // duplicate rows.
        deleteAllDevices();

        saveDevices(this.devices);

        // 恢复上次选择的默认设备
        String defaultDevice = getMiscValue("default_device");

        // Unlike the constructor, any non-empty stored serial is tried here.
        if (defaultDevice != null && !defaultDevice.equals("")) {
            for (CloudDevice device : this.devices) {
                if (defaultDevice.equals(device.sn)) {
                    currentDevice = device;
                    break;
                }
            }
        } else {
            if (this.devices.size() > 0) {
                currentDevice = this.devices.get(0);
            }
        }

        // 上面没有设置成功, 则采用第一个设备
        if (currentDevice == null && this.devices.size() > 0) {
            currentDevice = this.devices.get(0);
        }

        if (currentDevice != null) {
            if (currentDevice.imei.isEmpty() || currentDevice.iccid.isEmpty()) {
                fetchDeviceInfo(currentDevice.sn);
            }
        }

        putMiscValue("default_device", currentDevice != null ? currentDevice.sn : "");
    }

    /**
     * Inserts only: it neither clears the table nor touches the in-memory list, so calling it
     * directly adds rows beside existing ones. All inserts share one transaction.
     * SQLiteDatabase.insert returns -1 for a failed row rather than throwing, so that row is
     * skipped and the rest still commit.
     */
    public void saveDevices(ArrayList<CloudDevice> devices) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        for (CloudDevice device : devices) {
            ContentValues values = new ContentValues();
            values.put("f_serialnum", device.sn);
            values.put("f_bondupdatetime", device.bondUpdateTime);
            values.put("f_firmware", device.firmware);
            values.put("f_manufacturer", device.manufacturer);
            values.put("f_moduletype", device.moduleType);
            values.put("f_nickname", device.nickname);
            values.put("f_status", device.status);
            values.put("f_flag", device.flag);
            db.insert("t_device", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Fills in IMEI and ICCID lazily from what fetchDeviceInfo saved, but only while ICCID is
     * still empty and the saved serial equals this device's. Otherwise the device is returned
     * unchanged, possibly still without them.
     */
    public CloudDevice getCurrentDevice() {
        if (currentDevice != null && currentDevice.iccid.isEmpty()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String sn = sharedPreferences.getString("currentDeviceSn", "");
            if (currentDevice.sn != null && currentDevice.sn.equals(sn)) {
                currentDevice.imei = sharedPreferences.getString("currentDeviceImei", "");
                currentDevice.iccid = sharedPreferences.getString("currentDeviceIccid", "");
            }
        }
        return currentDevice;
    }

    /**
     * Stores the choice first so it survives restarts, then starts a lookup if identifiers are
     * missing. Null stores "", which the constructor later treats as unset.
     */
    public void setCurrentDevice(CloudDevice device) {
        this.currentDevice = device;

        putMiscValue("default_device", device == null ? "" : device.sn);

        if (device != null) {
            if (device.imei.isEmpty() || device.iccid.isEmpty()) {
                fetchDeviceInfo(device.sn);
            }
        }
    }

    public ArrayList<CloudUser> getUsers() {
        return users;
    }

    /**
     * Same replace-all pattern as setDevices, with no current selection to pick.
     */
    public void setUsers(ArrayList<CloudUser> users) {
        this.users = users;
        deleteAllUsers();
        saveUsers(this.users);
    }

    // 删除全部用户记录, 返回删除的行数
    private int deleteAllUsers() {
        return deleteRows("t_user", null, null);
    }

    /**
     * Same read pattern as loadDevices: oldest bond first, and an empty list when nothing can be
     * read.
     */
    private ArrayList<CloudUser> loadUsers() {
        ArrayList<CloudUser> list = new ArrayList<>();
        Cursor cursor = queryTable(
                "t_user",
                USER_COLUMNS,
                null,
                null,
                "f_bondupdatetime ASC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int ID_INDEX = cursor.getColumnIndex("f_unionid");
                int NN_INDEX = cursor.getColumnIndex("f_nickname");
                int HI_INDEX = cursor.getColumnIndex("f_headimageurl");
                int ST_INDEX = cursor.getColumnIndex("f_status");
                int BU_INDEX = cursor.getColumnIndex("f_bondupdatetime");

                do {
                    CloudUser user = new CloudUser();
                    user.unionId = cursor.getString(ID_INDEX);
                    user.nickname = cursor.getString(NN_INDEX);
                    user.headImageUrl = cursor.getString(HI_INDEX);
                    user.status = cursor.getInt(ST_INDEX);
                    user.bondUpdateTime = cursor.getLong(BU_INDEX);
                    list.add(user);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Same single-transaction, insert-only pattern as saveDevices.
     */
    private void saveUsers(ArrayList<CloudUser> users) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        for (CloudUser user : users) {
            ContentValues values = new ContentValues();
            values.put("f_unionid", user.unionId);
            values.put("f_bondupdatetime", user.bondUpdateTime);
            values.put("f_nickname", user.nickname);
            values.put("f_headimageurl", user.headImageUrl);
            values.put("f_status", user.status);
            db.insert("t_user", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private SQLiteDatabase getDatabase() {
        return database;
    }

    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Memory only. The counts are not columns of t_device, so devices rebuilt by loadDevices start
     * with whatever a new CloudDevice holds.
     */
    public void resetUnreadCounts() {
        for (CloudDevice device : devices) {
            device.unreadCount = 0;
        }
    }

    /**
     * The serial comparison ignores case, so "ab12" matches "AB12". Only the first match is
     * updated, an unknown serial changes nothing, and both serials must be non-null.
     */
    public void setUnreadCount(String sn, int unreadCount) {
        for (CloudDevice device : devices) {
            if (device.sn.toUpperCase().equals(sn.toUpperCase())) {
                device.unreadCount = unreadCount;
                break;
            }
        }
    }


    /**
     * Calculate the hash of name
     *
     * @param name source name
     * @return the hash of name
     */
    private String hashName(String name) {
        // Produces 32 lowercase hex characters from MD5 over the bytes in the platform default
        // charset. If MD5 were unavailable, the decimal String.hashCode, which may be negative,
        // would be used and would give a different file name for the same account.
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(name.getBytes());
            byte[] digest = md.digest();
            result = toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            result = String.valueOf(name.hashCode());
        }
        return result;
    }

    /**
     * Two hex digits per byte: {0x0A, 0xFF} becomes "0aff".
     */
    private String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking maps the signed byte onto 0..255. Without it, byte 0xF0 (-16) would print as
            // "fffffff0".
            int value = data[i] & 0xFF;
            String hex = Integer.toHexString(value);
            // Values below 16 give a single digit and need the leading zero to keep every byte two
            // characters wide.
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Returns null when no database is held. Otherwise the caller owns the cursor and must close
     * it. Selection strings are passed through unchanged.
     */
    private Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);

        return builder.query(db, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Returns the new row id, or -1 both when no database is held and when SQLite rejects the
     * insert.
     */
    private long insertRow(String table, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return -1;
        }
        return db.insert(table, null, values);
    }

    private int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        return db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows removed, or 0 without a database. A null where clause removes
     * every row, which deleteAllDevices and deleteAllUsers rely on.
     */
    private int deleteRows(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * Reads the row the cursor is already positioned on. For type "forum", the content is parsed
     * as JSON into the extra fields. If parsing fails, the fields read so far keep their values
     * and the message is still returned. msgType must not be null.
     */
    private AlarmMessage readMessage(Cursor cursor) {
        AlarmMessage msg = new AlarmMessage();
        int ID_INDEX = cursor.getColumnIndex("_id");
        int FR_INDEX = cursor.getColumnIndex("f_from");
        int TO_INDEX = cursor.getColumnIndex("f_to");
        int MI_INDEX = cursor.getColumnIndex("f_msgindex");
        int CO_INDEX = cursor.getColumnIndex("f_content");
        int ST_INDEX = cursor.getColumnIndex("f_sendtime");
        int TY_INDEX = cursor.getColumnIndex("f_msgtype");
        int DL_INDEX = cursor.getColumnIndex("f_download");
        int SE_INDEX = cursor.getColumnIndex("f_sentdone");

        msg.id = cursor.getLong(ID_INDEX);
        msg.from = cursor.getString(FR_INDEX);
        msg.to = cursor.getString(TO_INDEX);
        msg.msgIndex = cursor.getLong(MI_INDEX);
        msg.content = cursor.getString(CO_INDEX);
        msg.sendTime = cursor.getLong(ST_INDEX);
        msg.msgType = cursor.getString(TY_INDEX);
        msg.download = cursor.getString(DL_INDEX);
        msg.sentDone = cursor.getInt(SE_INDEX);

        if (msg.msgType.equals("forum")) {
            try {
                JSONObject extra = new JSONObject(msg.content);
                msg.commentId = extra.optLong("commentid");
                msg.forumId = extra.optLong("forumid");
                msg.postId = extra.optLong("postid");
                msg.uid = extra.optString("uid");
                                msg.author = extra.optString("author");
                msg.authorImg = extra.optString("authorimg");
                msg.authorId = extra.optLong("authorid");
                msg.msg = extra.optString("msg");
                msg.thumbUrl = extra.optString("thumburl");
                msg.atId = extra.optLong("at");
                msg.atAuthor = extra.optString("atauthor");
                msg.time = extra.optLong("time");
                JSONArray atts = extra.optJSONArray("atts");
                if (atts != null) {
                    for (int i = 0; i < atts.length(); ++i) {
                        // getJSONObject throws when an element is not an object. That ends the
                        // loop, so later attachments are left out while earlier ones stay.
                        JSONObject att = atts.getJSONObject(i);
                        Attachment attachment = Attachment.fromJson(att);
                        // Attachments that fromJson cannot build are dropped without notice.
                        if (attachment != null) {
                            msg.attachments.add(attachment);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * Looks up one row by primary key and returns null when it is absent or no database is held.
     */
    public AlarmMessage getMessage(long id) {
        AlarmMessage msg = null;
        Cursor cursor = queryTable(
                "t_msg",
                MESSAGE_COLUMNS,
                "_id=" + id,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                msg = readMessage(cursor);
            }
            cursor.close();
        }
        return msg;
    }

    /**
     * Pages backwards through one message type: newest first, at most count rows, and, when
     * timestamp is not -1, only rows sent strictly before it. A null userId drops the sender and
     * recipient filter. For example, timestamp 5000 with count 20 returns up to 20 rows with
     * f_sendtime below 5000; passing the last row's sendTime as the next timestamp fetches the
     * next page.
     */
    public ArrayList<AlarmMessage> loadMessages(String userId, long timestamp, int count, String msgType) {
        ArrayList<AlarmMessage> list = new ArrayList<>();
        Cursor cursor = null;
        if (userId != null) {
            cursor = queryTable(
                    "t_msg",
                    MESSAGE_COLUMNS,
                    "(f_from=? OR f_to=?) AND f_msgtype=?" + (timestamp != -1 ? " AND f_sendtime<" + timestamp : ""),
                    new String[]{userId, userId, msgType},
                    "f_sendtime DESC LIMIT " + count);
        } else {
            cursor = queryTable(
                    "t_msg",
                    MESSAGE_COLUMNS,
                    "f_msgtype=?" + (timestamp != -1 ? " AND f_sendtime<" + timestamp : ""),
                    new String[]{msgType},
                    "f_sendtime DESC LIMIT " + count);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int ID_INDEX = cursor.getColumnIndex("_id");
                int FR_INDEX = cursor.getColumnIndex("f_from");
                int TO_INDEX = cursor.getColumnIndex("f_to");
                int MI_INDEX = cursor.getColumnIndex("f_msgindex");
                int CO_INDEX = cursor.getColumnIndex("f_content");
                int ST_INDEX = cursor.getColumnIndex("f_sendtime");
                int TY_INDEX = cursor.getColumnIndex("f_msgtype");
                int DL_INDEX = cursor.getColumnIndex("f_download");
                int SE_INDEX = cursor.getColumnIndex("f_sentdone");

                // Each row is decoded with the same column mapping and forum parsing as
                // readMessage.
                do {
                    AlarmMessage msg = new AlarmMessage();
                    msg.id = cursor.getLong(ID_INDEX);
                    msg.from = cursor.getString(FR_INDEX);
                    msg.to = cursor.getString(TO_INDEX);
                    msg.msgIndex = cursor.getLong(MI_INDEX);
                    msg.content = cursor.getString(CO_INDEX);
                    msg.sendTime = cursor.getLong(ST_INDEX);
                    msg.msgType = cursor.getString(TY_INDEX);
                    msg.download = cursor.getString(DL_INDEX);
                    msg.sentDone = cursor.getInt(SE_INDEX);
                    if (msg.msgType.equals("forum")) {
                        try {
                            JSONObject extra = new JSONObject(msg.content);
                            msg.commentId = extra.optLong("commentid");
                            msg.forumId = extra.optLong("forumid");
                            msg.postId = extra.optLong("postid");
                            msg.uid = extra.optString("uid");
                                                        msg.author = extra.optString("author");
                            msg.authorImg = extra.optString("authorimg");
                            msg.authorId = extra.optLong("authorid");
                            msg.msg = extra.optString("msg");
                            msg.thumbUrl = extra.optString("thumburl");
                            msg.atId = extra.optLong("at");
                            msg.atAuthor = extra.optString("atauthor");
                            msg.time = extra.optLong("time");
                            JSONArray atts = extra.optJSONArray("atts");
                            if (atts != null) {
                                for (int i = 0; i < atts.length(); ++i) {
                                    JSONObject att = atts.getJSONObject(i);
                                    Attachment attachment = Attachment.fromJson(att);
                                    if (attachment != null) {
                                        msg.attachments.add(attachment);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    list.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * The new row id, or -1 on failure, is also written into message.id so callers can later
     * update or delete that row.
     */
    public long insertMessage(AlarmMessage message) {
        ContentValues values = new ContentValues();
        values.put("f_msgindex", message.msgIndex);
        values.put("f_from", message.from);
        values.put("f_to", message.to);
        values.put("f_content", message.content);
        values.put("f_sendtime", message.sendTime);
        values.put("f_msgtype", message.msgType);
        values.put("f_download", message.download);
        values.put("f_sentdone", message.sentDone);
        message.id = insertRow("t_msg", values);
        return message.id;
    }

    /**
     * One transaction for the whole batch. Each message gets its own id, -1 for a failed row,
     * without stopping the others.
     */
    public void insertMessages(ArrayList<AlarmMessage> messages) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        for (AlarmMessage message : messages) {
            ContentValues values = new ContentValues();
            values.put("f_msgindex", message.msgIndex);
            values.put("f_from", message.from);
            values.put("f_to", message.to);
            values.put("f_content", message.content);
            values.put("f_sendtime", message.sendTime);
            values.put("f_msgtype", message.msgType);
            values.put("f_download", message.download);
            values.put("f_sentdone", message.sentDone);
            message.id = db.insert("t_msg", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the number of rows changed, so 0 means no message has that id.
     */
    public int updateSentDone(long id, int sentDone) {
        ContentValues values = new ContentValues();
        values.put("f_sentdone", sentDone);
        return updateRows("t_msg", values, "_id=" + id, null);
    }

    /**
     * Only f_content changes. For forum messages, the parsed fields are rebuilt from this content
     * on the next read.
     */
    public int updateMessageContent(long id, String newContent) {
        ContentValues values = new ContentValues();
        values.put("f_content", newContent);
        return updateRows("t_msg", values, "_id=" + id, null);
    }

    public int deleteMessage(long id) {
        return deleteRows("t_msg", "_id=" + id, null);
    }

    // 删除该类型的全部消息, 返回删除的行数
    public int deleteMessagesByType(String msgType) {
        return deleteRows("t_msg", "f_msgtype=?", new String[]{msgType});
    }

    // 删除与该用户往来的全部消息, 返回删除的行数
    public int deleteMessagesWith(String userId) {
        return deleteRows("t_msg", "f_from=? OR f_to=?", new String[]{userId, userId});
    }

    /**
     * Upsert: update an existing key first and insert only when no row matched. Returns true when
     * either path succeeds; the first put of "default_device" inserts, and later ones update.
     */
    public boolean putMiscValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("misc_value", value);
        if (updateRows("t_misc", values, "misc_key=?", new String[]{key}) > 0) {
            return true;
        }
        // misc_key is added only for the insert, since the update already selects the row by it.
        values.put("misc_key", key);
        return insertRow("t_misc", values) > 0;
    }

    /**
     * Returns null when the key was never stored, which differs from the empty string putMiscValue
     * may store.
     */
    public String getMiscValue(String key) {
        String value = null;
        Cursor c = queryTable(
                "t_misc",
                MISC_COLUMNS,
                "misc_key=?",
                new String[]{key},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(c.getColumnIndex("misc_value"));
            }
            c.close();
        }
        return value;
    }

    public String getAccountKey() {
        return accountKey;
    }

    /**
     * Groups every stored notification by type in a HashMap; the annotation silences the lint hint
     * to use SparseArray for int keys. Types with no rows have no key, so get returns null for
     * them. No ORDER BY is given, so order within each list follows what SQLite returns.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, List<CloudNotification>> loadNotifications() {
        Map<Integer, List<CloudNotification>> result = new HashMap<>();
        List<CloudNotification> list;
        Cursor cursor = queryTable(
                "t_notification",
                NOTIFICATION_COLUMNS,
                null,
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int ID_INDEX = cursor.getColumnIndex("_id");
                int TY_INDEX = cursor.getColumnIndex("type");
                int IF_INDEX = cursor.getColumnIndex("info");
                int SN_INDEX = cursor.getColumnIndex("sn");
                int TE_INDEX = cursor.getColumnIndex("text");
                int TI_INDEX = cursor.getColumnIndex("time");
                int FL_INDEX = cursor.getColumnIndex("flag");

                do {
                    CloudNotification notification = new CloudNotification();
                    notification.id = cursor.getLong(ID_INDEX);
                    notification.type = cursor.getInt(TY_INDEX);
                    notification.info = cursor.getLong(IF_INDEX);
                    notification.sn = cursor.getString(SN_INDEX);
                    notification.text = cursor.getString(TE_INDEX);
                    notification.time = cursor.getLong(TI_INDEX);
                    notification.flag = cursor.getLong(FL_INDEX);
                    // The first notification of a type creates its list, and later ones of that
                    // type join it.
                    list = result.get(notification.type);
                    if (list == null) {
                        list = new ArrayList<>();
                        result.put(notification.type, list);
                    }
                    list.add(notification);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    // 删除该类型的全部通知, 返回删除的行数
    public int deleteNotificationsByType(int type) {
        return deleteRows("t_notification", "type=" + type, null);
    }

    /**
     * Stores the new row id, or -1, back into notification.id, which deleteNotification later
     * matches on.
     */
    public long insertNotification(CloudNotification notification) {
        ContentValues values = new ContentValues();
        values.put("type", notification.type);
        values.put("info", notification.info);
        values.put("sn", notification.sn);
        values.put("text", notification.text);
        values.put("time", notification.time);
        values.put("flag", notification.flag);
        notification.id = insertRow("t_notification", values);
        return notification.id;
    }

    /**
     * Matches on id alone, so a notification that was never inserted, or whose insert failed,
     * removes nothing.
     */
    public int deleteNotification(CloudNotification notification) {
        return deleteRows("t_notification", "_id=" + notification.id, null);
    }


}
