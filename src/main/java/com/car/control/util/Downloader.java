/*
 * Runs each DownloadTask on one daemon thread, so tasks run in the order start was called. run
 * tells listeners of the start, streams the body into a ".part" file beside the target while
 * reporting each new whole percent, checks the length, then replaces the target. Listeners are
 * called on that thread, and onDownloadEnd follows every onDownloadStart whatever the outcome.
 */
package com.car.control.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches files over HTTP(S), one at a time on a worker thread, and tells its listeners of the start,
 * the progress in percent and the end. A file is written next to its destination and moved into
 * place only when it arrived whole, so a failed download leaves nothing at the destination.
 */
public class Downloader {
    private static final String TAG = "CarSvc_Downloader";
    private static final int TIMEOUT_MS = 15000;
    private static Downloader instance;

    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Downloader");
        t.setDaemon(true);
        return t;
    });

    /**
     * Created on first use; synchronized so two threads get the same instance.
     */
    public static synchronized Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void start(final DownloadTask task) {
        // Returns at once; the task waits behind any download already queued.
        worker.execute(() -> run(task));
    }

    private void run(DownloadTask task) {
        for (DownloadListener l : listeners) {
            l.onDownloadStart(task);
        }
        File dest = new File(task.getPath());
        // The temporary file sits in the same directory as dest, so the last step is a rename
        // within that directory.
        File tmp = new File(task.getPath() + ".part");
        boolean ok = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Only status 200 counts; any other status, 206 included, ends as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length; then no progress is reported and the
            // length is not checked.
            long total = conn.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            File dir = dest.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // With total 50000, a first read of 16384 bytes gives 32%; a callback
                        // happens only when the percent changes, so there are at most 101 per
                        // file.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            task.setProgress(percent);
                            for (DownloadListener l : listeners) {
                                l.onDownloadProgress(task, percent);
                            }
                        }
                    }
                }
            }
            // A body that ended early fails here, so a cut-off file never reaches the destination.
            if (total > 0 && done != total) {
                throw new IOException("got " + done + " of " + total + " bytes");
            }
            // The old file is deleted first; if the rename fails, ok stays false and the .part
            // file is removed below.
            ok = (!dest.exists() || dest.delete()) && tmp.renameTo(dest);
        } catch (IOException e) {
            Log.e(TAG, "download " + task.getUrl() + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (!ok) {
                tmp.delete();
            }
        }
        task.setSucceed(ok);
        for (DownloadListener l : listeners) {
            l.onDownloadEnd(task, ok);
        }
    }

    public interface DownloadListener {
        void onDownloadStart(DownloadTask task);

        void onDownloadEnd(DownloadTask task, boolean succeed);

        void onDownloadProgress(DownloadTask task, int progress);
    }
}
