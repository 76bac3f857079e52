/*
 * Holds one download's request and the state that Downloader writes while the download runs.
 */
package com.car.control.util;

/**
 * One file to fetch: the URL, where it goes, and how far it got. Downloader fills in progress and
 * the outcome.
 */
public class DownloadTask {
    private final String url;
    private final String path;
    /**
     * Volatile because the download thread writes these fields and other threads read them.
     */
    private volatile int progress;
    private volatile boolean succeed;

    public DownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    /** 0..100 */
    public int getProgress() {
        // Stays 0 when the server sends no length, since progress is then never set.
        return progress;
    }

    public boolean isSucceed() {
        // False both while the download runs and after a failure, until Downloader sets it at the
        // end.
        return succeed;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    @Override
    public String toString() {
        return "DownloadTask{" + url + " -> " + path + ", " + progress + "%}";
    }
}
