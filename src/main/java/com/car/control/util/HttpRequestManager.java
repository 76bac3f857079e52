/*
 * Runs GET requests either blocking, through the static get, or in the background. Each background
 * request goes to a cached pool of daemon threads, and the listener gets the result on that
 * thread.
 */
package com.car.control.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plain HTTP(S) GET requests on worker threads.
 */
public class HttpRequestManager {
    private static final String TAG = "HttpRequestManager";
    private static final int TIMEOUT_MS = 10000;

    public interface HttpResponseListener {
        /** The response body, or null when the request failed or the status was not 2xx. */
        void onHttpResponse(String result);
    }

    private static final HttpRequestManager instance = new HttpRequestManager();
    /**
     * A cached pool starts a new thread whenever none is idle, so there is no limit on how many
     * requests run at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "http-request");
            t.setDaemon(true);
            return t;
        }
    });

    public static HttpRequestManager getInstance() {
        return instance;
    }

    public void get(final String url, final HttpResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = get(url);
                // A null listener is allowed; the request still runs.
                if (listener != null) {
                    listener.onHttpResponse(result);
                }
            }
        });
    }

    /** Blocking GET: the body, or null on failure. */
    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Any 2xx passes; 301 or 404 gives null, as does -1 when the reply is not valid HTTP.
            if (code / 100 != 2) {
                Log.w(TAG, "GET " + url + " -> " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole body is held in memory before it is returned.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early null for a non-2xx status.
                conn.disconnect();
            }
        }
    }
}
