// Stands in for the car video recorder (DVR) on the local network, on loopback only. It announces
// itself by UDP where the app's NetworkListener listens, serves the control websocket (JSON
// commands in, framed replies out, see RemoteControlManager), the preview websocket on 8129
// (/webcam_preview_high: a media record stream that follows the seek commands; /webcam_preview:
// whole PNG stills) and the CGI on its HTTP port. No camera, no sensors: its frames, GPS points,
// satellites and sensor values come from its own clock and counters; settings it is sent are kept.
// While the cloud stand-in runs, the recorder is logged in there: it takes the jt808 settings that
// the cloud hands on and reports its events (storage card removed, ACC off) to the cloud.
package standin;

import com.car.control.RemoteControlManager;
import com.car.control.util.NetworkListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class DeviceStandIn {
    public static final String SERIAL = "RC2026A00017";
    public static final String NAME = "Bench Recorder";
    public static final String MODEL = "RC-1 dual camera recorder";
    public static final int CONTROL_PORT = 8130;
    public static final int HTTP_PORT = 8131;
    public static final int PREVIEW_PORT = 8129;
    private static final String VERSION = "RC-1 1.2.3";
    private static final int VERSION_CODE = 10203;
    private static final int GPS_PORT = 2;
    private static final int FRAME_MS = 100;
    private static final String[] CAMERAS = {"F", "B"};
    private static final double BASE_LAT = 22.5430, BASE_LNG = 113.9410;
    private static final long SD_TOTAL = 32L << 30;
    private static final long BYTES_PER_SECOND = 1500000L;
    // prn, elevation, azimuth, base snr (0 = in view, not tracked); BeiDou PRNs as sent in $BDGSV
    private static final int[][] GPS_SATS = {{3, 62, 40, 38}, {8, 45, 120, 33}, {14, 30, 210, 29}, {17, 71, 300, 41},
            {22, 18, 80, 22}, {27, 9, 160, 0}, {31, 52, 250, 35}};
    private static final int[][] BD_SATS = {{1, 48, 140, 36}, {3, 55, 190, 34}, {6, 33, 60, 30}, {9, 25, 280, 27},
            {14, 12, 330, 19}};

    private static volatile DeviceStandIn running;

    private final long bootTime = System.currentTimeMillis();
    private final AtomicInteger messageCounter = new AtomicInteger();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "device-standin");
        t.setDaemon(true);
        return t;
    });
    private ControlServer control;
    private PreviewServer preview;
    private HttpServer http;
    private DatagramSocket udp;
    private volatile Exception failure;

    private int tick;
    private boolean acc = true;
    private boolean gpsEnabled = false;
    private boolean sensorTest = false;
    private boolean simLock = false;
    private boolean recording = true;
    private volatile boolean sdMounted = true;
    private boolean bluetooth = true;
    private String led = "";
    private int volume = 60;
    private int faces = 0;
    private int photos = 0;
    private int micTests = 0;
    private final JSONObject jt808 = new JSONObject();

    private DeviceStandIn() {
        try {
            jt808.put("ip", "jt808.example").put("port", 7611).put("ip2", "").put("port2", 0)
                    .put("ipbak", "jt808-backup.example").put("portbak", 7612).put("ipbak2", "").put("portbak2", 0)
                    .put("carid", "TEST-0017").put("telnum", "013800000017").put("tid", "A00017")
                    .put("module", "RC-1").put("manuf", "70111").put("provinceid", 44).put("cityid", 300)
                    .put("platecolor", 1).put("version", "2019").put("pwd", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the device (once per JVM); returns the running one. */
    public static synchronized DeviceStandIn start() {
        if (running != null) {
            return running;
        }
        DeviceStandIn device = new DeviceStandIn();
        // servers started from a daemon thread run their threads as daemons too
        Thread boot = new Thread(device::startServers, "device-standin-boot");
        boot.setDaemon(true);
        boot.start();
        try {
            boot.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (device.failure != null) {
            device.shutdown();
            throw new IllegalStateException("device stand-in cannot start", device.failure);
        }
        running = device;
        return device;
    }

    /** Stops announcing and closes every server; the app loses the device. */
    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    private void shutdown() {
        scheduler.shutdownNow();
        if (udp != null) {
            udp.close();
        }
        if (http != null) {
            http.stop(0);
        }
        try {
            if (control != null) {
                control.stop(1000);
            }
            if (preview != null) {
                preview.stop(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startServers() {
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            CountDownLatch started = new CountDownLatch(2);
            control = new ControlServer(new InetSocketAddress(loopback, CONTROL_PORT), started);
            preview = new PreviewServer(new InetSocketAddress(loopback, PREVIEW_PORT), started);
            for (WebSocketServer server : new WebSocketServer[]{control, preview}) {
                server.setReuseAddr(true);
                server.setConnectionLostTimeout(0);
                Thread t = new Thread(server, "device-standin-ws");
                t.setDaemon(true);
                t.start();
            }
            http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
            http.createContext("/cgi-bin/Config.cgi", this::handleCgi);
            http.setExecutor(scheduler);
            http.start();
            udp = new DatagramSocket(0, loopback);
            started.await(5, TimeUnit.SECONDS);
        } catch (IOException e) {
            failure = e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure != null) {
            return;
        }
        scheduler.scheduleAtFixedRate(this::everySecond, 0, 1, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(preview::pump, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    // ---- state a test or a user at the bench changes ----

    /** Turns the ignition (ACC) on or off. */
    public synchronized void setAcc(boolean on) {
        if (acc && !on) {
            reportToCloud("acc", "off");
        }
        acc = on;
    }

    /** Presses a key on the device (116 power, 212 camera). */
    public void pressKey(int code) {
        push(section("key", obj("code", code)));
    }

    /** Sets the password that guards the jt808 settings (empty: none). */
    public synchronized void setJt808Password(String pwd) {
        put(jt808, "pwd", pwd);
    }

    public synchronized JSONObject getJt808Config() {
        return copy(jt808);
    }

    public synchronized String getLedColor() {
        return led;
    }

    /** Takes the SD card out (false) or puts it back. */
    public synchronized void setSdMounted(boolean mounted) {
        if (sdMounted && !mounted) {
            reportToCloud("sdcard", "removed");
        }
        sdMounted = mounted;
    }

    /** An event of this recorder, told to the cloud while it is logged in there. */
    private void reportToCloud(String what, String state) {
        CloudStandIn cloud = CloudStandIn.current();
        if (cloud != null) {
            cloud.onDeviceEvent(SERIAL, what, state, System.currentTimeMillis());
        }
    }

    /** The jt808 settings that the cloud hands on; false when this recorder is not the one logged in. */
    static boolean applyJt808FromCloud(String sn, JSONObject settings) {
        DeviceStandIn device = running;
        if (device == null || !SERIAL.equals(sn)) {
            return false;
        }
        device.setJt808(settings);
        return true;
    }

    private synchronized void setJt808(JSONObject settings) {
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(jt808, key, settings.opt(key));
        }
    }

    /** Photos taken on command (control websocket or CGI). */
    public synchronized int getPhotoCount() {
        return photos;
    }

    // ---- announcements and reports ----

    private void everySecond() {
        try {
            byte[] announcement = new JSONObject().put("sn", SERIAL).put("name", NAME).put("model", MODEL)
                    .put("ws", CONTROL_PORT).put("http", HTTP_PORT).toString().getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(announcement, announcement.length, InetAddress.getLoopbackAddress(),
                    NetworkListener.PORT));
            JSONObject record;
            JSONObject gps;
            boolean sensors;
            synchronized (this) {
                tick++;
                record = obj("recording", recording).put("camera", 2).put("seconds", recordedSeconds());
                gps = gpsSection();
                sensors = sensorTest;
            }
            push(section("record", record));
            push(section("gps", gps));
            if (sensors) {
                for (int type = 0; type < 3; type++) {
                    push(section("sensor", sensorReading(type)));
                }
                push(section("bluetooth", obj("enabled", bluetooth)));
            }
        } catch (Exception e) {
            System.err.println("DeviceStandIn: " + e);
        }
    }

    private int recordedSeconds() {
        return (int) ((System.currentTimeMillis() - bootTime) / 1000);
    }

    private long sdUsed() {
        return Math.min(SD_TOTAL, (12L << 30) + recordedSeconds() * BYTES_PER_SECOND);
    }

    private JSONObject sensorReading(int type) throws JSONException {
        int t;
        synchronized (this) {
            t = tick;
        }
        double x, y, z;
        boolean passed;
        if (type == 0) { // accelerometer at rest: gravity on z
            x = 0.05 * (t % 7 - 3);
            y = 0.04 * (t % 5 - 2);
            z = 9.81 + 0.02 * (t % 3 - 1);
            passed = Math.abs(Math.sqrt(x * x + y * y + z * z) - 9.81) < 0.5;
        } else if (type == 1) { // magnetometer, µT
            x = 25 + t % 4;
            y = -5;
            z = 40;
            double b = Math.sqrt(x * x + y * y + z * z);
            passed = b >= 25 && b <= 65;
        } else { // gyroscope at rest, rad/s
            x = 0.01 * (t % 3 - 1);
            y = -x;
            z = 0.005;
            passed = Math.sqrt(x * x + y * y + z * z) < 0.1;
        }
        return obj("type", type).put("x", x).put("y", y).put("z", z).put("passed", passed);
    }

    private JSONObject gpsSection() throws JSONException {
        return obj("enabled", gpsEnabled).put("port", GPS_PORT)
                .put("timestamp", gpsEnabled ? System.currentTimeMillis() : 0).put("nmea", gpsEnabled ? nmea() : "");
    }

    private String nmea() {
        return gsv("GP", GPS_SATS) + gsv("BD", BD_SATS);
    }

    private String gsv(String talker, int[][] sats) {
        StringBuilder out = new StringBuilder();
        int total = (sats.length + 3) / 4;
        for (int n = 0; n < total; n++) {
            StringBuilder s = new StringBuilder(String.format("%sGSV,%d,%d,%02d", talker, total, n + 1, sats.length));
            for (int i = n * 4; i < Math.min(sats.length, n * 4 + 4); i++) {
                int[] sat = sats[i];
                int snr = sat[3] == 0 ? 0 : sat[3] + (tick + sat[0]) % 5;
                s.append(String.format(",%02d,%02d,%03d,", sat[0], sat[1], sat[2])).append(snr == 0 ? "" : String.format("%02d", snr));
            }
            int sum = 0;
            for (int i = 0; i < s.length(); i++) {
                sum ^= s.charAt(i);
            }
            out.append('$').append(s).append(String.format("*%02X\r\n", sum));
        }
        return out.toString();
    }

    private static double[] location(long ms) {
        double a = ms / 1000.0 / 120.0; // one lap every 12.6 minutes
        double lat = BASE_LAT + 0.002 * Math.sin(a);
        double lng = BASE_LNG + 0.002 * Math.cos(a);
        double speed = 0.002 * 111000 / 120.0; // m/s along the circle
        double heading = (Math.toDegrees(-a) % 360 + 360) % 360;
        return new double[]{lat, lng, 12.0, speed, heading};
    }

    // ---- control websocket ----

    private JSONObject mobile() throws JSONException {
        double[] loc = location(System.currentTimeMillis());
        return obj("imei", luhn("86" + digits(SERIAL + "imei", 12))).put("iccid", luhn("8986" + digits(SERIAL + "iccid", 15)))
                .put("sn", SERIAL).put("sim", true).put("signal", -60 - tick % 15).put("login", CloudStandIn.current() != null).put("data", true)
                .put("nettype", 13).put("simvalid", bootTime + 365L * 24 * 3600 * 1000).put("simlock", simLock)
                .put("gps", String.format("%.6f,%.6f", loc[0], loc[1])).put("devid", digits(SERIAL + "dev", 10));
    }

    private JSONObject getSection(String what) throws JSONException {
        switch (what) {
            case "cpuinfo":
                return obj("usage", (10 + tick * 37 % 70) / 100.0).put("temp", 42.0 + tick % 12 * 0.5).put("cores", 4)
                        .put("freq", 1200 + tick % 4 * 100).put("full", sdUsed() >= SD_TOTAL).put("acc", acc);
            case "mobile":
                return mobile();
            case "bondlist":
                return obj("station", SERIAL).put("cloudid", 100000 + Integer.parseInt(digits(SERIAL + "cloud", 5)))
                        .put("users", new JSONArray().put(obj("unionid", "u" + digits(SERIAL + "owner", 8))
                                .put("nickname", "owner").put("head", "").put("status", 1).put("time", bootTime / 1000)));
            case "update":
                return obj("code", VERSION_CODE).put("version", VERSION);
            case "jt808":
                return copy(jt808);
            case "facerec":
                return obj("mode", 1).put("ret", 0).put("count", faces);
            default:
                return null;
        }
    }

    private void handleCommand(WebSocket conn, String text) throws JSONException {
        JSONObject cmd = new JSONObject(text);
        String f = cmd.optString("f");
        String action = cmd.optString("action");
        JSONObject reply = new JSONObject();
        JSONObject later = null;
        synchronized (this) {
            if ("self_test".equals(action)) {
                String item = cmd.optString("item");
                reply.put("f", "self_test").put("self_test", obj("item", item).put("ret", 0));
                if ("gsensor".equals(item)) {
                    sensorTest = true;
                    reply.put("bluetooth", obj("enabled", bluetooth));
                } else if ("gsensor_end".equals(item)) {
                    sensorTest = false;
                } else if ("mic".equals(item)) {
                    micTests++;
                } else if ("sim_lock".equals(item)) {
                    simLock = true;
                    reply.put("mobile", mobile());
                } else {
                    reply.getJSONObject("self_test").put("ret", -1);
                }
            } else if ("get".equals(f)) {
                reply.put("f", "get");
                JSONArray what = cmd.optJSONArray("what");
                for (int i = 0; what != null && i < what.length(); i++) {
                    JSONObject section = getSection(what.getString(i));
                    if (section != null) {
                        reply.put(what.getString(i), section);
                    }
                }
            } else if ("set".equals(f)) {
                reply.put("f", "set");
                JSONObject o;
                if ((o = cmd.optJSONObject("led")) != null) {
                    Iterator<String> keys = o.keys();
                    while (keys.hasNext()) {
                        String color = keys.next();
                        if (o.optBoolean(color)) {
                            led = color;
                        }
                    }
                    reply.put("led", obj(led, true));
                }
                if ((o = cmd.optJSONObject("generic")) != null && o.has("gps_enable")) {
                    // the new state goes out with the next regular report
                    gpsEnabled = o.optInt("gps_enable") == 1;
                }
                if ((o = cmd.optJSONObject("jt808")) != null) {
                    setJt808(o);
                    reply.put("ret", 0);
                }
            } else if ("set".equals(action) || "get".equals(action)) {
                JSONObject list = new JSONObject();
                if ("set".equals(action)) {
                    JSONObject o = cmd.optJSONObject("list");
                    Iterator<String> keys = o != null ? o.keys() : new JSONObject().keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if ("Setting.Status.Volume".equals(key)) {
                            volume = o.optInt(key);
                            list.put(key, volume);
                        } else if ("Camera.Take.Photo".equals(key)) {
                            photos++;
                            list.put(key, "OK");
                        } else if ("Camera.Take.face.Photo".equals(key)) {
                            list.put(key, "OK");
                            faces++;
                            later = obj("mode", 2).put("ret", 0).put("uuid", bootTime / 1000 * 100 + faces)
                                    .put("path", "/sdcard/face/face_" + faces + ".jpg");
                        } else {
                            list.put(key, "ERROR");
                        }
                    }
                } else {
                    JSONArray keys = cmd.optJSONArray("list");
                    for (int i = 0; keys != null && i < keys.length(); i++) {
                        list.put(keys.getString(i), property(keys.getString(i)));
                    }
                }
                reply.put("f", action).put("list", list);
            } else {
                reply.put("f", "error").put("ret", -1);
            }
        }
        send(conn, reply);
        if (later != null) {
            final JSONObject result = section("facerec", later);
            scheduler.schedule(() -> push(result), 1, TimeUnit.SECONDS);
        }
    }

    private String property(String key) {
        switch (key) {
            case "Camera.Recording.Status":
                return String.valueOf(recording);
            case "Dvr.Sdcard.Status.Mount":
                return String.valueOf(sdMounted);
            case "Setting.Status.Volume":
                return String.valueOf(volume);
            default:
                return "ERROR";
        }
    }

    private void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(String.format("%04d", messageCounter.getAndIncrement() % 10000) + message);
        }
    }

    private void push(JSONObject message) {
        if (control != null) {
            for (WebSocket conn : control.getConnections()) {
                send(conn, message);
            }
        }
    }

    /** A websocket server of the recorder: counts down when it is up, or keeps why it could not start. */
    private abstract class StandInServer extends WebSocketServer {
        private final CountDownLatch started;

        StandInServer(InetSocketAddress address, CountDownLatch started) {
            super(address);
            this.started = started;
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private class ControlServer extends StandInServer {

        ControlServer(InetSocketAddress address, CountDownLatch started) {
            super(address, started);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!RemoteControlManager.CONTROL_PATH.equals(handshake.getResourceDescriptor())) {
                conn.close(1003, "unknown path");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                handleCommand(conn, message);
            } catch (JSONException e) {
                send(conn, section("error", obj("ret", -1)));
            }
        }

    }

    // ---- CGI ----

    private void handleCgi(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String action = query.get("action");
        String property = query.get("property");
        String body;
        synchronized (this) {
            if ("set".equals(action) && "Camera.Take.Photo".equals(property)) {
                photos++;
                body = "0\nOK\n";
            } else if ("get".equals(action) && property != null && !"ERROR".equals(property(property))) {
                body = "0\nOK\n" + property + "=" + property(property) + "\n";
            } else {
                body = "-1\nERROR\n";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- preview websocket ----

    private static final class PreviewState {
        boolean high;
        int cookie;
        int mode = 1;
        String camera = "F";
        int speed = 1;
        long position;
        int sent;
    }

    private class PreviewServer extends StandInServer {

        PreviewServer(InetSocketAddress address, CountDownLatch started) {
            super(address, started);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            if (!"/webcam_preview_high".equals(path) && !"/webcam_preview".equals(path)) {
                conn.close(1003, "unknown path");
                return;
            }
            PreviewState state = new PreviewState();
            state.high = "/webcam_preview_high".equals(path);
            state.position = System.currentTimeMillis();
            conn.setAttachment(state);
            if (state.high) {
                StringBuilder hello = new StringBuilder("cameraNum:" + CAMERAS.length);
                for (String camera : CAMERAS) {
                    hello.append(",cameraDir:").append(camera);
                }
                hello.append(",cameraCur:").append(state.camera).append(",version:1");
                sendText(conn, hello.toString());
            }
        }

        /** Seek command: {seekcookie:N,appVerion:V,seekmode:M[,cameraDir:D][,seekpercent:P][,seekInumber:I][,seekoffset:O][,seekspeed:S]}. */
        @Override
        public void onMessage(WebSocket conn, String message) {
            PreviewState state = conn.getAttachment();
            if (state == null) {
                return;
            }
            Map<String, String> values = new HashMap<String, String>();
            for (String part : message.replace("{", "").replace("}", "").split(",")) {
                String[] kv = part.split(":");
                if (kv.length == 2) {
                    values.put(kv[0].trim(), kv[1].trim());
                }
            }
            int error = 0;
            synchronized (state) {
                long now = System.currentTimeMillis();
                try {
                    state.cookie = Integer.parseInt(values.get("seekcookie"));
                    state.mode = Integer.parseInt(values.get("seekmode"));
                    if (values.containsKey("cameraDir")) {
                        state.camera = values.get("cameraDir");
                    }
                    if (values.containsKey("seekspeed")) {
                        state.speed = Integer.parseInt(values.get("seekspeed"));
                    }
                    if (values.containsKey("seekInumber")) {
                        state.position = bootTime + Long.parseLong(values.get("seekInumber")) * FRAME_MS;
                    }
                    if (values.containsKey("seekpercent")) {
                        state.position = bootTime + (now - bootTime) * Integer.parseInt(values.get("seekpercent")) / 100;
                    }
                    if (values.containsKey("seekoffset")) {
                        state.position = now + Integer.parseInt(values.get("seekoffset"));
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    error = 2;
                }
                if (state.mode == 1) {
                    state.position = now;
                } else if (!sdMounted) {
                    error = 1;
                } else if (state.position < bootTime || state.position > now) {
                    error = 2;
                }
                if (error != 0) {
                    state.mode = 1;
                    state.position = now;
                }
                sendText(conn, "seekmode:" + state.mode + ",cameraCur:" + state.camera + (error != 0 ? ",seekError:" + error : ""));
            }
        }

        void pump() {
            for (WebSocket conn : getConnections()) {
                PreviewState state = conn.getAttachment();
                if (state == null || !conn.isOpen()) {
                    continue;
                }
                try {
                    synchronized (state) {
                        long now = System.currentTimeMillis();
                        if (state.mode == 1) {
                            state.position = now;
                        } else {
                            state.position += (state.mode == 2 ? state.speed : 1) * FRAME_MS;
                            state.position = Math.max(bootTime, Math.min(now, state.position));
                        }
                        int index = (int) ((state.position - bootTime) / FRAME_MS);
                        if (state.high) {
                            byte[] record = record(state.camera, index, state.position);
                            conn.send(ByteBuffer.allocate(4 + record.length).putInt(state.cookie).put(record).array());
                            if (state.sent % 10 == 0) {
                                sendText(conn, "F".equals(state.camera) ? adasInfo(index, state.position) : dmsInfo(index, state.position));
                            }
                        } else if (state.sent % 5 == 0) {
                            conn.send(still(index, state.camera));
                        }
                        state.sent++;
                    }
                } catch (Exception e) {
                    if (conn.isOpen()) {
                        System.err.println("DeviceStandIn preview: " + e);
                    }
                }
            }
        }

        private void sendText(WebSocket conn, String body) {
            conn.send(String.format("%04d", messageCounter.getAndIncrement() % 10000) + body);
        }

    }

    /** One record in the SegmentParser layout; the front camera's frames carry a location ('G'). */
    static byte[] record(String camera, int index, long timestampMs) {
        boolean withLocation = "F".equals(camera);
        byte[] media = ("frame " + index + " camera " + camera + " at " + timestampMs).getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(24 + (withLocation ? 44 : 0) + media.length);
        b.put((byte) (withLocation ? 'G' : 'V')).put((byte) camera.charAt(0)).putShort((short) 0);
        b.putInt(index).putLong(timestampMs).putInt(withLocation ? 44 : 0).putInt(media.length);
        if (withLocation) {
            double[] loc = location(timestampMs);
            b.putInt(index).putInt((int) (timestampMs / 1000)).putDouble(loc[0]).putDouble(loc[1]).putDouble(loc[2])
                    .putFloat((float) loc[3]).putFloat((float) loc[4]).putInt(0);
        }
        b.put(media);
        return b.array();
    }

    private static String adasInfo(int index, long pts) throws JSONException {
        int shift = index / 10 % 20 - 10;
        int distance = 30 + index / 10 % 20;
        JSONObject ldw = obj("lcr", 1).put("rcr", 1).put("st", Math.abs(shift) > 8 ? 1 : 0)
                .put("l0x", 300 + shift).put("l0y", 720).put("l1x", 600 + shift).put("l1y", 420)
                .put("r0x", 980 + shift).put("r0y", 720).put("r1x", 680 + shift).put("r1y", 420);
        JSONObject car = obj("dis", distance).put("x", 590 - distance).put("y", 400).put("w", 100 - distance).put("h", 80 - distance);
        JSONObject fcw = obj("fcws", distance < 35 ? 1 : 0).put("fcwn", 1).put("fcwy", 400).put("fcwh", 80 - distance)
                .put("carinfo", new JSONArray().put(car));
        JSONObject adas = obj("config", obj("x", 640).put("y", 400).put("cr", 1)).put("ldw", ldw).put("fcw", fcw);
        return obj("f", String.valueOf(pts)).put("adasinfo", adas).toString();
    }

    private static String dmsInfo(int index, long pts) throws JSONException {
        int dx = index / 10 % 10;
        // x, y, width, height in the 640x480 DMS frame
        JSONObject face = obj("face1", 200 + dx * 4).put("face2", 120).put("face3", 160).put("face4", 200);
        return obj("f", String.valueOf(pts)).put("dmsinfo", obj("face", face)).toString();
    }

    private static byte[] still(int index, String camera) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int bar = index % 160;
        int base = "F".equals(camera) ? 0x204060 : 0x402040;
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 160; x++) {
                image.setRGB(x, y, Math.abs(x - bar) < 4 ? 0xffffff : base + y);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    /** Decimal digits derived from a text, always the same for the same text. */
    private static String digits(String text, int count) {
        StringBuilder out = new StringBuilder();
        long h = 1125899906842597L;
        while (out.length() < count) {
            for (int i = 0; i < text.length(); i++) {
                h = 31 * h + text.charAt(i);
            }
            out.append(Long.toString(Math.abs(h % 1000000000L)));
        }
        return out.substring(0, count);
    }

    /** Appends the Luhn check digit. */
    private static String luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return number + (10 - sum % 10) % 10;
    }

    private static JSONObject obj(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject section(String name, JSONObject value) {
        return put(obj("f", "push"), name, value);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
