// Stands in for the vehicle cloud's HTTPS API on this machine (127.0.0.1:443, key store
// stubs/standin.jks, for the host names api.vehicle-cloud.example and api.devices.example):
// - the account API under /account (base URL: res string account_api_url), POST with a JSON body,
//   answers {"ret":0,...} or {"ret":N,"err":text}; accounts, tokens and bonds live in memory:
//     /register {phone,password,nickname}  -> {ret,uid:"ph:<phone>",token,nickname,avatar}
//     /login    {phone,password}           -> same as /register (a new token each time)
//     /devices  {uid,token}                -> {ret,devices:[device...]}
//     /bond     {uid,token,sn,nickname}    -> {ret,device}
//   device = {sn,nickname,firmware,manufacturer,moduletype,status,bondtime,flag}
// - the data-card API GET /datacard/device?sn= | ?imei= | ?iccid=: the card of a device, computed
//   from its serial: imei = "86" + 12 digits from the serial + Luhn digit, iccid = "8986" + imei +
//   Luhn digit; model, firmware, platform, usage, limit, activation, expiry and the real-name flag
//   come from the imei's digits. An unknown serial or a number that fails its check digit gets
//   {"ret":404,"err":"unknown card"}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudHttpsStandIn {
    private static final String KEY_STORE = "stubs/standin.jks";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String[] PLATFORMS = {"MT8541", "MT6735", "MT6753"};
    private static final String[] VERSIONS = {"1.5.", "2.3.", "3.0."};
    private static CloudHttpsStandIn running;

    private final HttpsServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    private static final class Account {
        String uid, passwordHash, nickname, token;
        final Map<String, JSONObject> devices = new java.util.LinkedHashMap<>();
    }

    public static synchronized CloudHttpsStandIn start() {
        if (running == null) {
            try {
                running = new CloudHttpsStandIn();
            } catch (Exception e) {
                throw new IllegalStateException("cloud https stand-in did not start", e);
            }
        }
        return running;
    }

    private CloudHttpsStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/account/", this::handleAccount);
        server.createContext("/datacard/device", this::handleDataCard);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-https");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("CloudHttpsStandIn: https://127.0.0.1:443");
    }

    /** Whether the account uid bonded the device sn; the cloud websocket pushes that device's alarms to it. */
    static synchronized boolean bonded(String uid, String sn) {
        Account a = running == null || uid == null ? null : running.accounts.get(uid);
        if (a == null) {
            return false;
        }
        synchronized (a) {
            return a.devices.containsKey(sn);
        }
    }

    public void stop() {
        synchronized (CloudHttpsStandIn.class) {
            if (running == this) {
                running = null;
            }
        }
        server.stop(0);
    }

    private void handleAccount(HttpExchange ex) throws IOException {
        JSONObject reply;
        try (InputStream in = ex.getRequestBody()) {
            JSONObject req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            reply = account(ex.getRequestURI().getPath().substring("/account".length()), req);
        } catch (JSONException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        send(ex, reply);
    }

    private JSONObject account(String path, JSONObject req) throws JSONException {
        String phone = req.optString("phone");
        if (path.equals("/register")) {
            if (!phone.matches("\\+?[0-9]{5,15}") || req.optString("password").length() < 4) {
                return error(1, "Enter a phone number and a password of at least 4 characters");
            }
            Account a = new Account();
            a.uid = "ph:" + phone;
            a.passwordHash = hash(a.uid + ":" + req.optString("password"));
            a.nickname = req.optString("nickname", phone);
            if (accounts.putIfAbsent(a.uid, a) != null) {
                return error(2, "This phone number is already registered");
            }
            return login(a);
        }
        if (path.equals("/login")) {
            Account a = accounts.get("ph:" + phone);
            if (a == null) {
                return error(3, "No account for this phone number");
            }
            if (!a.passwordHash.equals(hash(a.uid + ":" + req.optString("password")))) {
                return error(4, "Wrong password");
            }
            return login(a);
        }
        Account a = accounts.get(req.optString("uid"));
        if (a == null || a.token == null || !a.token.equals(req.optString("token"))) {
            return error(5, "Not logged in");
        }
        synchronized (a) {
            if (path.equals("/devices")) {
                return new JSONObject().put("ret", 0).put("devices", new JSONArray(a.devices.values()));
            }
            if (path.equals("/bond")) {
                String sn = req.optString("sn");
                if (!knownDevice(sn)) {
                    return error(6, "Unknown device " + sn);
                }
                if (a.devices.containsKey(sn)) {
                    return error(7, "Device " + sn + " is already bonded");
                }
                String imei = imeiOf(sn);
                int p = digit(imei, 3) % 3;
                JSONObject device = new JSONObject().put("sn", sn).put("nickname", req.optString("nickname", sn))
                        .put("firmware", VERSIONS[p] + imei.substring(4, 6)).put("manufacturer", PLATFORMS[p])
                        .put("moduletype", "DVR-" + imei.substring(6, 9)).put("status", 0)
                        .put("bondtime", System.currentTimeMillis() / 1000).put("flag", 0);
                a.devices.put(sn, device);
                return new JSONObject().put("ret", 0).put("device", device);
            }
        }
        return error(404, "No such call " + path);
    }

    private static JSONObject login(Account a) throws JSONException {
        a.token = UUID.randomUUID().toString();
        return new JSONObject().put("ret", 0).put("uid", a.uid).put("token", a.token)
                .put("nickname", a.nickname).put("avatar", "");
    }

    private void handleDataCard(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            reply = dataCard(query(ex.getRequestURI().getRawQuery()));
        } catch (JSONException e) {
            reply = error(400, e.getMessage());
        }
        send(ex, reply);
    }

    private static JSONObject dataCard(Map<String, String> q) throws JSONException {
        String imei = null;
        if (q.containsKey("sn") && knownDevice(q.get("sn"))) {
            imei = imeiOf(q.get("sn"));
        } else if (q.containsKey("imei")) {
            imei = q.get("imei");
        } else if (q.containsKey("iccid") && q.get("iccid").matches("8986[0-9]{16}") && luhnValid(q.get("iccid"))) {
            imei = q.get("iccid").substring(4, 19);
        }
        if (imei == null || !imei.matches("[0-9]{15}") || !luhnValid(imei)) {
            return error(404, "unknown card");
        }
        String iccid = "8986" + imei + luhnDigit("8986" + imei);
        int p = digit(imei, 3) % 3;
        int limit = 1024 * (1 + digit(imei, 7) % 4);
        int usage = Integer.parseInt(imei.substring(8, 12)) % (limit + 512);
        LocalDate activated = digit(imei, 12) == 0 ? null
                : LocalDate.of(2025, 1 + digit(imei, 12), 1 + Integer.parseInt(imei.substring(12, 14)) % 28);
        LocalDate expiry = activated == null ? null : activated.plusYears(1 + digit(imei, 14) % 2);
        int notify = usage >= limit ? 2
                : expiry != null && expiry.isBefore(LocalDate.now().plusDays(30)) ? 3
                : usage * 10 >= limit * 8 ? 1 : 0;
        String base = "https://api.vehicle-cloud.example/datacard/";
        return new JSONObject().put("ret", 0).put("imei", imei).put("datacard", iccid).put("card_num", iccid)
                .put("model", "DVR-" + imei.substring(6, 9)).put("platform", PLATFORMS[p])
                .put("firmware", VERSIONS[p] + imei.substring(4, 6))
                .put("usage_mb", usage).put("limit_mb", limit).put("notify_usage_limit", notify)
                .put("activated_date", activated == null ? "" : activated.toString())
                .put("expire_date", expiry == null ? "" : expiry.toString())
                .put("notify_real_name", digit(imei, 13) % 2)
                .put("real_name_addr", base + "realname?iccid=" + iccid)
                .put("recharge_addr", base + "recharge?iccid=" + iccid);
    }

    /** A serial the cloud knows: 4 to 32 letters, digits, '-' or '_'. */
    private static boolean knownDevice(String sn) {
        return sn != null && sn.matches("[A-Za-z0-9_-]{4,32}");
    }

    private static String imeiOf(String sn) {
        CRC32 crc = new CRC32();
        crc.update(sn.toUpperCase().getBytes(StandardCharsets.UTF_8));
        String body = "86" + String.format("%012d", crc.getValue() * 977 % 1_000_000_000_000L);
        return body + luhnDigit(body);
    }

    private static int luhnDigit(String body) {
        int sum = 0;
        for (int i = body.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = body.charAt(i) - '0';
            if (k % 2 == 0) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }

    private static boolean luhnValid(String number) {
        return luhnDigit(number.substring(0, number.length() - 1)) == number.charAt(number.length() - 1) - '0';
    }

    private static int digit(String s, int i) {
        return s.charAt(i) - '0';
    }

    private static JSONObject error(int ret, String err) {
        try {
            return new JSONObject().put("ret", ret).put("err", err);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new java.util.HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static void send(HttpExchange ex, JSONObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
