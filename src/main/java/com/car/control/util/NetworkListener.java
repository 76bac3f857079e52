/*
 * Tracks recorders heard on the UDP port. start binds the socket and starts a daemon thread that
 * receives announcements, records each in devices by serial and tells the listener. After every
 * receive or one-second timeout, the thread drops devices not heard within the timeout. All state
 * is guarded by the instance lock, and listener calls happen outside it, on the receive thread.
 */
package com.car.control.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds recorders on the local network. A recorder announces itself about once a second with a UDP
 * datagram to {@link #PORT} holding one JSON object:
 * {"sn":"serial","name":"display name","model":"summary","ws":controlPort,"http":cgiPort}
 * (a port of 0 or a missing one means the recorder does not serve that link). The sender's address
 * is the recorder's IP. A recorder that has not announced for {@link #LOST_TIMEOUT_MS} is lost.
 */
public class NetworkListener {
    private static final String TAG = "NetworkListener";
    public static final int PORT = 18601;
    public static final int LOST_TIMEOUT_MS = 3000;

    public static class DeviceInfo {
        /**
         * Holds the same value as serialNumber for every device found here.
         */
        public String id;
        public String serialNumber;
        public String displayName;
        public String summary;
        public String ip;
        public int cloudId;
        public int port;
        public int httpPort;
        public boolean webSocket;
        public boolean http;
        /** Mobile network type of the device while it is logged in to the cloud, else 0. */
        public int netType;
        /**
         * Time of the last announcement, set under the NetworkListener lock.
         */
        long lastSeen;

        public DeviceInfo() {
        }

        public int getNetType() {
            return netType;
        }

        @Override
        public String toString() {
            return "DeviceInfo{" + serialNumber + " " + displayName + " " + ip + ":" + port + "/" + httpPort + "}";
        }
    }

    public interface DeviceListener {
        /** Called for every announcement; isNew is true the first time the device is heard. */
        void onDeviceSeen(DeviceInfo info, boolean isNew);

        void onDeviceLost(DeviceInfo info);
    }

    private static final NetworkListener instance = new NetworkListener();
    /**
     * Keyed by serial; insertion order keeps getDevices in the order devices were first heard.
     */
    private final Map<String, DeviceInfo> devices = new LinkedHashMap<String, DeviceInfo>();
    private DatagramSocket socket;
    private DeviceListener listener;

    public static NetworkListener getInstance() {
        return instance;
    }

    public synchronized void start(DeviceListener l) {
        // A second start only swaps the listener and keeps the running socket.
        listener = l;
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket(PORT);
            // receive wakes at least once a second, so lost devices are checked even when no one
            // announces.
            s.setSoTimeout(1000);
            socket = s;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveLoop(s);
                }
            }, "NetworkListener");
            thread.setDaemon(true);
            thread.start();
            Log.d(TAG, "listening on udp " + PORT);
        } catch (SocketException e) {
            // socket stays null, so a later start tries to bind again.
            Log.w(TAG, "cannot listen on udp " + PORT, e);
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            // Closing makes the blocked receive throw, and the loop ends because its socket is now
            // closed.
            socket.close();
            socket = null;
        }
        // Devices are cleared without any onDeviceLost calls.
        devices.clear();
    }

    public synchronized List<DeviceInfo> getDevices() {
        return new ArrayList<DeviceInfo>(devices.values());
    }

    private void receiveLoop(DatagramSocket s) {
        // A longer datagram is cut to 2048 bytes and then fails to parse as JSON.
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                onAnnouncement(text, packet.getAddress().getHostAddress());
            } catch (SocketTimeoutException e) {
                // no announcement this second
            } catch (IOException e) {
                if (!s.isClosed()) {
                    Log.w(TAG, "receive failed", e);
                }
            }
            // Runs after each datagram and each timeout, so a device is dropped within about a
            // second after its timeout.
            checkLost(s);
        }
    }

    void onAnnouncement(String text, String ip) {
        DeviceInfo info;
        boolean isNew = false;
        DeviceListener l;
        try {
            JSONObject json = new JSONObject(text);
            // Without "sn" this throws, and the datagram is ignored.
            String sn = json.getString("sn");
            synchronized (this) {
                info = devices.get(sn);
                if (info == null) {
                    info = new DeviceInfo();
                    info.id = sn;
                    info.serialNumber = sn;
                    devices.put(sn, info);
                    isNew = true;
                }
                // The same DeviceInfo is updated in place, so anyone holding it sees the new
                // values; a missing name falls back to the serial.
                info.displayName = json.optString("name", sn);
                info.summary = json.optString("model", "");
                info.ip = ip;
                info.port = json.optInt("ws", 0);
                info.httpPort = json.optInt("http", 0);
                // A port of 0 or a missing one turns that link off, e.g. "ws":0 gives webSocket
                // false.
                info.webSocket = info.port > 0;
                info.http = info.httpPort > 0;
                info.lastSeen = System.currentTimeMillis();
                l = listener;
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad announcement from " + ip + ": " + text);
            return;
        }
        if (isNew) {
            Log.d(TAG, "found " + info);
        }
        if (l != null) {
            // Called outside the lock, on the receive thread or on the thread that called
            // onAnnouncement.
            l.onDeviceSeen(info, isNew);
        }
    }

    private void checkLost(DatagramSocket s) {
        List<DeviceInfo> lost = new ArrayList<DeviceInfo>();
        DeviceListener l;
        synchronized (this) {
            // After stop or a restart, a thread whose socket was replaced leaves the device list
            // alone.
            if (socket != s) {
                return;
            }
            long now = System.currentTimeMillis();
            Iterator<DeviceInfo> it = devices.values().iterator();
            while (it.hasNext()) {
                DeviceInfo info = it.next();
                // lastSeen 10000 and now 13001 differ by 3001, which is over 3000, so the device
                // is lost.
                if (now - info.lastSeen > LOST_TIMEOUT_MS) {
                    it.remove();
                    lost.add(info);
                }
            }
            l = listener;
        }
        for (DeviceInfo info : lost) {
            Log.d(TAG, "lost " + info);
            if (l != null) {
                l.onDeviceLost(info);
            }
        }
    }
}
