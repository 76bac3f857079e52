// Stand-in for the media tool library (com.media.tool): the video player view. It renders no picture;
// it reads its source as records (layout in SegmentParser), keeps the play position from the record
// timestamps, reports to its PlayerCallbacks on the main looper and copies what it reads to the file
// given to startRecord.
package com.media.tool;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.media.tool.callback.PlayerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GLMediaPlayer extends TextureView {
    private static final String TAG = "GLMediaPlayer";
    public static final int EVENT_ERROR = 1;
    public static final int EVENT_LOCATION = 20;
    public static final int EVENT_PAST_DURATION = 30;
    public static final int EVENT_CAPTURE_DONE = 31;
    // media held before frames are shown when "video-need-buffer" is "1" (push mode)
    private static final long BUFFER_MS = 1000;
    private static final long LIVE_POLL_MS = 1000;
    private static final int HTTP_TIMEOUT_MS = 10000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PlayerCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, String> parameters = new HashMap<>();
    private final Object lock = new Object();

    private String source;
    private boolean pushMode;
    private Thread reader;
    private volatile HttpURLConnection connection;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean completed;
    private volatile int seekRequest = -1;
    private volatile boolean muted;

    // state of the current source, guarded by lock
    private boolean prepared;
    private boolean firstFrameCome;
    private boolean buffering;
    private int bufferPercent;
    private long firstTs = -1;
    private long lastTs = -1;
    private long shownTs = -1;
    private int shownFrame;
    private long durationMs;
    private int pastSeconds = -1;

    private FileOutputStream recordOut;
    private long recordStartTs = -1;
    private int recordSeconds;
    private boolean recordDone;

    public GLMediaPlayer(Context context) {
        super(context);
    }

    public GLMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void registerCallback(PlayerCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(PlayerCallback callback) {
        callbacks.remove(callback);
    }

    public void setParameter(String key, String value) {
        synchronized (lock) {
            parameters.put(key, value);
        }
    }

    /** Push mode: records come through writeBuffer. */
    public void setDataSource(int type, boolean b) {
        endReader();
        synchronized (lock) {
            source = null;
            pushMode = true;
            resetSource();
        }
    }

    /** Source mode: a file path, a file:// or http(s) URL, or the url://// form of a live object. */
    public void setDataSource(String url, boolean b) {
        endReader();
        synchronized (lock) {
            source = url;
            pushMode = false;
            resetSource();
        }
    }

    public void start() {
        if (!running) {
            boolean buffer;
            synchronized (lock) {
                // a source started again (after stop) is read and reported from its beginning
                prepared = false;
                firstFrameCome = false;
                buffering = needBuffer();
                bufferPercent = 0;
                buffer = buffering;
            }
            if (buffer) {
                notifyCallbacks(c -> c.onStateChanged(true, 0));
            }
            running = true;
            paused = false;
            completed = false;
            if (!pushMode && source != null) {
                reader = new Thread(this::readSource, TAG + "-reader");
                reader.start();
            }
        } else if (paused) {
            paused = false;
            notifyCallbacks(PlayerCallback::onResumed);
        } else if (completed) {
            seekRequest = 0;
        }
    }

    public void pause() {
        if (running && !paused) {
            paused = true;
            notifyCallbacks(PlayerCallback::onPaused);
        }
    }

    public void stop() {
        boolean wasRunning = running;
        endReader();
        if (wasRunning) {
            notifyCallbacks(PlayerCallback::onStopped);
        }
    }

    public boolean isPlaying() {
        return running && !paused && !completed;
    }

    public void seekTo(int ms) {
        if (pushMode) {
            return;
        }
        synchronized (lock) {
            if (firstTs >= 0) {
                shownTs = firstTs + Math.max(0, ms);
            }
        }
        seekRequest = Math.max(0, ms);
        completed = false;
    }

    public int getCurrentPosition() {
        synchronized (lock) {
            return shownTs < 0 ? 0 : (int) (shownTs - firstTs);
        }
    }

    public int getDuration() {
        synchronized (lock) {
            return (int) durationMs;
        }
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public void resetFirstFrameCome() {
        synchronized (lock) {
            firstFrameCome = false;
        }
    }

    /** Frame index of the last frame shown. */
    public int getVideoShowNumber() {
        synchronized (lock) {
            return shownFrame;
        }
    }

    /** Copies every record read from now on to path; event 31 once `seconds` of media are written. */
    public void startRecord(String path, int seconds, int reserved) {
        synchronized (lock) {
            closeRecord();
            try {
                recordOut = new FileOutputStream(path);
                recordSeconds = seconds;
                recordStartTs = -1;
                recordDone = false;
            } catch (IOException e) {
                Log.e(TAG, "startRecord " + path + ": " + e);
            }
        }
    }

    public void stopRecord() {
        synchronized (lock) {
            closeRecord();
        }
    }

    /** Push mode: one record (or several back to back) as received from the recorder. */
    public void writeBuffer(byte[] data) {
        if (!pushMode || !running || data == null) {
            return;
        }
        int off = 0;
        int len;
        while ((len = SegmentParser.recordLength(data, off)) > 0) {
            handleRecord(Arrays.copyOfRange(data, off, off + len), true);
            off += len;
        }
    }

    /**
     * Whether frames wait until BUFFER_MS of media are held: as the "video-need-buffer" parameter
     * says ("1"), else only for the cloud's live object.
     */
    private boolean needBuffer() {
        String v = parameters.get("video-need-buffer");
        return v != null ? "1".equals(v) : source != null && source.startsWith("url://");
    }

    private void resetSource() {
        prepared = false;
        firstFrameCome = false;
        buffering = false;
        bufferPercent = 0;
        firstTs = -1;
        lastTs = -1;
        shownTs = -1;
        shownFrame = 0;
        durationMs = 0;
        pastSeconds = -1;
        seekRequest = -1;
        completed = false;
    }

    private void endReader() {
        running = false;
        paused = false;
        Thread t = reader;
        reader = null;
        if (t != null) {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void closeRecord() {
        if (recordOut != null) {
            try {
                recordOut.close();
            } catch (IOException e) {
                Log.w(TAG, "close record: " + e);
            }
            recordOut = null;
        }
    }

    /**
     * Takes one whole record: reports prepared, location (20), past duration (30), records it,
     * and shows it (position, frame number, first frame) when show is true.
     */
    private void handleRecord(byte[] rec, boolean show) {
        long ts = SegmentParser.timestampMs(rec);
        boolean media = SegmentParser.isMediaData(rec);
        boolean reportPrepared = false;
        boolean reportFirstFrame = false;
        boolean captureDone = false;
        int past = -1;
        int bufferReport = -1; // percent held while buffering, 100 when buffering ended
        int recorded = 0;
        synchronized (lock) {
            if (!prepared) {
                prepared = true;
                reportPrepared = true;
            }
            if (firstTs < 0) {
                firstTs = ts;
            }
            lastTs = Math.max(lastTs, ts);
            if (pushMode) {
                durationMs = lastTs - firstTs;
            }
            int seconds = (int) ((lastTs - firstTs) / 1000);
            if (seconds != pastSeconds) {
                pastSeconds = seconds;
                past = seconds;
            }
            if (buffering) {
                int percent = (int) Math.min(100, (lastTs - firstTs) * 100 / BUFFER_MS);
                if (percent >= 100) {
                    buffering = false;
                    bufferReport = 100;
                } else if (percent / 10 != bufferPercent / 10) {
                    bufferPercent = percent;
                    bufferReport = percent;
                }
            }
            if (show && media && !buffering && !paused) {
                shownTs = ts;
                shownFrame = SegmentParser.frameIndex(rec);
                if (!firstFrameCome) {
                    firstFrameCome = true;
                    reportFirstFrame = true;
                }
            }
            if (recordOut != null) {
                try {
                    recordOut.write(rec);
                } catch (IOException e) {
                    Log.e(TAG, "record write: " + e);
                    closeRecord();
                }
                if (recordStartTs < 0) {
                    recordStartTs = ts;
                }
                if (!recordDone && recordSeconds > 0 && ts - recordStartTs >= recordSeconds * 1000L) {
                    recordDone = true;
                    captureDone = true;
                    recorded = recordSeconds;
                }
            }
        }
        if (reportPrepared) {
            notifyCallbacks(PlayerCallback::onPrepared);
        }
        if (bufferReport >= 0) {
            final int percent = bufferReport;
            notifyCallbacks(c -> c.onStateChanged(percent < 100, percent));
        }
        if (SegmentParser.hasLocation(rec)) {
            notifyCallbacks(c -> c.onEvent(EVENT_LOCATION, 0, 0, rec));
        }
        if (past >= 0) {
            final int p = past;
            notifyCallbacks(c -> c.onEvent(EVENT_PAST_DURATION, p, 0, null));
        }
        if (reportFirstFrame) {
            notifyCallbacks(PlayerCallback::onFirstFrame);
        }
        if (captureDone) {
            final int seconds = recorded;
            notifyCallbacks(c -> c.onEvent(EVENT_CAPTURE_DONE, seconds, 0, null));
        }
    }

    private void readSource() {
        String url = source;
        try {
            if (url.startsWith("rtmp://")) {
                throw new IOException("rtmp is not readable here: " + url);
            } else if (url.startsWith("url://")) {
                readLiveObject(objectUrl(url));
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                notifyCallbacks(c -> c.onStateChanged(true, 0));
                byte[] data = httpGet(url, 0);
                notifyCallbacks(c -> c.onStateChanged(false, 100));
                playRecords(data);
            } else {
                String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
                playRecords(readFile(path));
            }
        } catch (IOException e) {
            if (running) {
                Log.e(TAG, "read " + url + ": " + e);
                final String reason = e.toString();
                notifyCallbacks(c -> c.onEvent(EVENT_ERROR, 0, 0, reason));
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "reader stopped");
        }
    }

    /** url:////ep=<ep>//bk=<bk>//file=<obj>//id=..//secret=.. -> <ep>/<bk>/<obj> */
    static String objectUrl(String url) throws IOException {
        int ep = url.indexOf("//ep=");
        int bk = url.indexOf("//bk=");
        int file = url.indexOf("//file=");
        int id = url.indexOf("//id=");
        if (ep < 0 || bk < ep || file < bk || id < file) {
            throw new IOException("no object in " + url);
        }
        String endpoint = url.substring(ep + 5, bk);
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = "http://" + endpoint;
        }
        return endpoint + "/" + url.substring(bk + 5, file) + "/" + url.substring(file + 7, id);
    }

    private static byte[] readFile(String path) throws IOException {
        File f = new File(path);
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        }
        return data;
    }

    /** Body from byte offset `from` on; an empty array when the object has nothing past it. */
    private byte[] httpGet(String url, int from) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        try {
            c.setConnectTimeout(HTTP_TIMEOUT_MS);
            c.setReadTimeout(HTTP_TIMEOUT_MS);
            if (from > 0) {
                c.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = c.getResponseCode();
            if (code == 416) {
                return new byte[0];
            }
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            byte[] body = out.toByteArray();
            // a server that ignores Range sends the whole object again
            if (code == 200 && from > 0) {
                return body.length > from ? Arrays.copyOfRange(body, from, body.length) : new byte[0];
            }
            return body;
        } finally {
            connection = null;
            c.disconnect();
        }
    }

    /** A finished source: indexed, then played at the pace of its timestamps, seekable. */
    private void playRecords(byte[] data) throws InterruptedException {
        List<byte[]> records = new ArrayList<>();
        int off = 0;
        int len;
        while ((len = SegmentParser.recordLength(data, off)) > 0) {
            records.add(Arrays.copyOfRange(data, off, off + len));
            off += len;
        }
        if (records.isEmpty()) {
            notifyCallbacks(c -> c.onEvent(EVENT_ERROR, 0, 0, "no records in " + source));
            return;
        }
        long first = SegmentParser.timestampMs(records.get(0));
        synchronized (lock) {
            firstTs = first;
            durationMs = SegmentParser.timestampMs(records.get(records.size() - 1)) - first;
        }
        int index = 0;
        long clockPos = 0;
        long clockWall = System.nanoTime() / 1000000;
        while (running) {
            int seek = seekRequest;
            if (seek >= 0) {
                seekRequest = -1;
                index = 0;
                while (index < records.size() && SegmentParser.timestampMs(records.get(index)) - first < seek) {
                    index++;
                }
                completed = false;
                clockPos = seek;
                clockWall = System.nanoTime() / 1000000;
            }
            if (paused || completed) {
                Thread.sleep(20);
                clockPos = getCurrentPosition();
                clockWall = System.nanoTime() / 1000000;
                continue;
            }
            if (index >= records.size()) {
                completed = true;
                notifyCallbacks(PlayerCallback::onCompletion);
                continue;
            }
            byte[] rec = records.get(index);
            long due = SegmentParser.timestampMs(rec) - first - clockPos - (System.nanoTime() / 1000000 - clockWall);
            if (due > 0) {
                Thread.sleep(Math.min(due, 20));
                continue;
            }
            handleRecord(rec, true);
            index++;
        }
    }

    /** The cloud's live object: re-read as it grows until stop(); a stall is reported as buffering. */
    private void readLiveObject(String url) throws InterruptedException {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int consumed = 0;
        boolean stalled = false;
        while (running) {
            byte[] more;
            try {
                more = httpGet(url, consumed);
            } catch (IOException e) {
                // not there yet (the device starts uploading later) or a failed poll: poll again
                Log.d(TAG, "live poll: " + e);
                more = new byte[0];
            }
            consumed += more.length;
            pending.write(more, 0, more.length);
            byte[] data = pending.toByteArray();
            int off = 0;
            int len;
            while ((len = SegmentParser.recordLength(data, off)) > 0) {
                handleRecord(Arrays.copyOfRange(data, off, off + len), true);
                off += len;
            }
            pending.reset();
            pending.write(data, off, data.length - off);
            synchronized (lock) {
                durationMs = lastTs < 0 ? 0 : lastTs - firstTs;
            }
            boolean startBuffering;
            synchronized (lock) {
                startBuffering = !prepared || buffering;
            }
            // after the start buffering, a poll without new records is a stall
            if (!startBuffering) {
                if (off > 0 && stalled) {
                    stalled = false;
                    notifyCallbacks(c -> c.onStateChanged(false, 100));
                } else if (off == 0 && !stalled) {
                    stalled = true;
                    notifyCallbacks(c -> c.onStateChanged(true, 0));
                }
            }
            Thread.sleep(LIVE_POLL_MS);
        }
    }

    private interface Call {
        void run(PlayerCallback c);
    }

    private void notifyCallbacks(Call call) {
        mainHandler.post(() -> {
            for (PlayerCallback c : callbacks) {
                call.run(c);
            }
        });
    }
}
