/*
 * Keeps the logged-in identity in the private preferences file cloud_session and derives from it
 * one CloudSession instance and the CloudStorage of that account. SessionBuilder writes the
 * identity: reset clears the file, and commit writes it and leaves guest mode. Both then reload,
 * which closes the storage if the account key changed and opens a new one for a non-empty account.
 * getInstance and getCloudStorage load lazily and hide both behind guest mode. callAccountApi is
 * the blocking JSON POST used by the login, bond and device calls.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.carassist.control.R;

import com.car.cloud.CloudStorage;
import com.car.control.CarControlApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The login identity, kept in SharedPreferences, and the CloudStorage of the logged-in account.
 * The account key is the uid ("x:phone" for phone accounts). Guest mode has no account and no
 * storage.
 */
public class CloudSession {

    private static final String TAG = "CarSvc_CloudSession";
    private static final String PREFS = "cloud_session";

    /**
     * While this is true, getInstance returns a blank session and getCloudStorage returns null;
     * only commit clears it.
     */
    public static boolean guestMode = false;

    /**
     * One shared builder whose fields carry over between uses unless reset clears them.
     */
    private static final SessionBuilder builder = new SessionBuilder();
    private static CloudSession instance;
    private static CloudStorage storage;

    public String account = "";
    public String token = "";
    public String nickname = "";
    public String uid = "";
    public String avatarUrl = "";

    /** Fills the login identity: reset() clears it, commit() persists it and loads its account. */
    public static class SessionBuilder {
        public String token;
        public String nickname;
        public String uid;
        public String avatarUrl;

        public void reset() {
            token = nickname = uid = avatarUrl = null;
            // Clearing the file and reloading leaves an empty account, so load closes any storage
            // of the previous account.
            prefs().edit().clear().commit();
            load();
        }

        public void commit() {
            prefs().edit().putString("token", token).putString("nickname", nickname)
                    .putString("uid", uid).putString("avatarUrl", avatarUrl).commit();
            guestMode = false;
            // Reloads so that instance and storage match the committed uid at once.
            load();
        }
    }

    public static SessionBuilder getSession() {
        return builder;
    }

    public static synchronized CloudSession getInstance() {
        ensureSession();
        // Guest mode gets a fresh empty session on every call, so changes made to it are not kept.
        return guestMode ? new CloudSession() : instance;
    }

    public static synchronized CloudStorage getCloudStorage() {
        ensureSession();
        return guestMode ? null : storage;
    }

    /** Loads the persisted identity once. */
    public static synchronized void ensureSession() {
        // Only the first call loads; later changes arrive through reset and commit.
        if (instance == null) {
            load();
        }
    }

    private static SharedPreferences prefs() {
        return CarControlApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized void load() {
        SharedPreferences sp = prefs();
        CloudSession session = new CloudSession();
        session.token = sp.getString("token", "");
        session.nickname = sp.getString("nickname", "");
        session.uid = sp.getString("uid", "");
        session.avatarUrl = sp.getString("avatarUrl", "");
        // The account key is the uid as stored; an empty uid means there is no account.
        session.account = session.uid == null ? "" : session.uid;
        // Switching accounts closes the old storage before a new one is opened, so at most one
        // stays open.
        if (storage != null && !storage.getAccountKey().equals(session.account)) {
            storage.close();
            storage = null;
        }
        // An empty account, as after reset, leaves storage null.
        if (storage == null && !session.account.isEmpty()) {
            storage = new CloudStorage(CarControlApplication.getInstance(), session.account);
        }
        instance = session;
        Log.d(TAG, "load: account=" + session.account);
    }

    /**
     * POSTs a JSON body to the account API (res string account_api_url) and returns its JSON
     * answer, or {"ret":-1,"err":...} when it cannot be reached. Blocks: call it off the main
     * thread.
     */
    static JSONObject callAccountApi(String path, JSONObject body) {
        String url = CarControlApplication.getInstance().getString(R.string.account_api_url) + path;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 s to connect and 10 s to read; a timeout lands in the catch and becomes an
            // error answer.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] b = new byte[4096];
                // Copies the reply in 4 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            Log.d(TAG, "callAccountApi: " + path + " -> " + conn.getResponseCode());
            // An HTTP error status makes getInputStream throw, so a server error also becomes ret
            // -1 carrying that exception's message.
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "callAccountApi: " + url + ": " + e);
            // String.valueOf turns a null exception message into text, since Map.of rejects null
            // values.
            return new JSONObject(java.util.Map.of("ret", -1, "err", String.valueOf(e.getMessage())));
        }
    }
}
