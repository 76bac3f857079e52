/*
 * Keeps one process-wide websocket and matches each outgoing request to its reply by a numeric id.
 * start stores the application context and connects. A close of the current socket schedules a
 * reconnect on a timer thread, until stop clears started. send puts the listener and a timeout
 * into replyListeners before writing, and deliver removes that entry. So whichever of reply,
 * timeout or send failure comes first reaches the listener, and the rest find nothing.
 */
package com.car.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.car.control.cloud.CloudSession;
import com.car.control.monitor.AlarmMsgAdapter;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cn.carassist.control.R;

/**
 * The connection to the cloud websocket (res string cloud_ws_url, with the session's uid and token
 * as query parameters); while started it reconnects whenever the connection drops. One JSON object per text frame:
 * <pre>
 * request  {"id":7,"type":"live","sn":"&lt;serial&gt;","data":{...}}
 * reply    {"id":7,"data":{"ret":0,...}}        (same id as the request)
 * push     {"data":{"sn":"&lt;serial&gt;","cl":"FB"}}  (no id)
 * alarm    {"data":{"sn":"&lt;serial&gt;","alarm":{"id":3,"time":&lt;ms&gt;,"content":"..."}}}
 * </pre>
 * Types: "live" (data onoff, extra, camid), "live_status", "voice" (data ep, bk, file) and the
 * free types of sendCommand (e.g. "jt808"). A reply reaches the listener of its request id; a
 * request that gets no reply within REPLY_TIMEOUT, or that cannot be sent, reaches it as null.
 * Replies and pushes are delivered on the main thread; pushes go through CallbackProxy.onMessage.
 * An alarm for one of the account's devices is stored in the account's CloudStorage, counted unread
 * and handed on through CallbackProxy.onDeviceChanged.
 */
public class WebSocketUtil {
    private static final String TAG = "CarSvc_WebSocketUtil";
    private static final int MODE_CONNECTING = 0;
    private static final int MODE_ONLINE = 1;
    private static final int MODE_OFFLINE = 2;
    private static final int REPLY_TIMEOUT = 10000;
    private static final long RECONNECT_DELAY = 3000;
    private static WebSocketUtil instance;
    /**
     * Static and volatile because the static getConnectMode reads it from any thread without the
     * instance lock.
     */
    private static volatile int connectMode = MODE_OFFLINE;

    /**
     * Every call to deliver is posted here, so listeners run only on the main thread and deliver
     * never runs twice at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CallbackProxy callbackProxy = new CallbackProxy(handler);
    /**
     * Concurrent because send and removeReplyListener may run on any thread while deliver removes
     * entries on the main thread.
     */
    private final Map<Integer, ReplyListener> replyListeners = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 because 0, what optInt yields for a frame with no id, marks a push rather
     * than a reply.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * A daemon timer, so a pending reconnect never keeps the process alive. connect runs on its
     * thread, not the main one.
     */
    private final Timer reconnectTimer = new Timer("cloud-reconnect", true);
    private Context context;
    private CloudSocket socket;
    /**
     * Guarded by the instance lock. Once false, connect and onSocketClosed neither open nor
     * schedule another socket.
     */
    private boolean started;

    public interface ReplyListener {
        void onReply(int messageId, JSONObject reply, byte[] bleBuffer);
    }

    public static synchronized WebSocketUtil getInstance() {
        if (instance == null) {
            instance = new WebSocketUtil();
        }
        return instance;
    }

    /**
     * 0 connecting, 1 online, 2 offline (not started).
     */
    public static int getConnectMode() {
        return connectMode;
    }

    public synchronized void start(Context context) {
        // Keeps the application context, not the caller's, because the singleton outlives any
        // activity; connect needs it for the URL string.
        this.context = context.getApplicationContext();
        started = true;
        // connect returns early while a socket exists and is not closed, so calling start twice
        // opens no second connection.
        connect();
    }

    public void stop() {
        CloudSocket closing;
        synchronized (this) {
            started = false;
            closing = socket;
            socket = null;
            // socket is cleared before the close, so onSocketClosed sees a different socket and
            // schedules no reconnect.
            connectMode = MODE_OFFLINE;
        }
        // Closed outside the lock: the socket's own thread takes it in onClose.
        if (closing != null) {
            closing.close();
        }
    }

    private synchronized void connect() {
        if (!started || (socket != null && !socket.isClosed())) {
            return;
        }
        CloudSession session = CloudSession.getInstance();
        // uid and token are URL-encoded so characters such as & or = cannot break the query
        // string.
        String url = context.getString(R.string.cloud_ws_url) + "?uid=" + encode(session.uid) + "&token=" + encode(session.token);
        // Logs only the base URL, which keeps the token out of the log.
        Log.d(TAG, "connect " + context.getString(R.string.cloud_ws_url));
        connectMode = MODE_CONNECTING;
        socket = new CloudSocket(URI.create(url));
        // WebSocketClient.connect returns at once and opens on its own thread, where onOpen and
        // onClose later run.
        socket.connect();
    }

    private synchronized void onSocketClosed(CloudSocket closed) {
        // Ignores a close of a socket already replaced or cleared by stop, and any close after
        // stop, so only the live socket leads to a retry.
        if (closed != socket || !started) {
            return;
        }
        connectMode = MODE_CONNECTING;
        socket = null;
        // connect checks started again when the timer fires, so a stop during the 3000 ms delay
        // cancels the retry in effect.
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connect();
            }
        }, RECONNECT_DELAY);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw value is not
            // expected to run.
            return value;
        }
    }

    public int sendLivingCommand(String sn, int onOff, String extra, int camDir, ReplyListener listener) {
        JSONObject data = new JSONObject();
        try {
            // If put throws, data is still sent with whatever was already put into it.
            data.put("onoff", onOff).put("extra", extra).put("camid", camDir);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return send(sn, "live", data, listener);
    }

    public int requestLivingStatus(String sn, ReplyListener listener) {
        return send(sn, "live_status", new JSONObject(), listener);
    }

    public int sendVoiceFile(String sn, String endpoint, String bucket, String objectKey, ReplyListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("ep", endpoint).put("bk", bucket).put("file", objectKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return send(sn, "voice", data, listener);
    }

    public int sendCommand(String sn, String type, JSONObject payload, ReplyListener listener) {
        return send(sn, type, payload, listener);
    }

    /**
     * Drops every pending request of this listener; their replies are then ignored.
     */
    public void removeReplyListener(ReplyListener listener) {
        // Uses the iterator's remove, which a ConcurrentHashMap view allows while other threads
        // add entries. Timeouts already posted still fire but find no entry.
        Iterator<Map.Entry<Integer, ReplyListener>> it = replyListeners.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == listener) {
                it.remove();
            }
        }
    }

    public void addCloudListener(CarCallback callback) {
        callbackProxy.addCallback(callback);
    }

    public void removeCloudListener(CarCallback callback) {
        callbackProxy.removeCallback(callback);
    }

    private int send(String sn, String type, JSONObject data, ReplyListener listener) {
        // getAndIncrement gives every request a distinct id even when several threads send at
        // once.
        final int id = nextId.getAndIncrement();
        // Registering before the frame goes out means a fast reply cannot arrive before its entry
        // exists. Without a listener, deliver drops the reply.
        if (listener != null) {
            replyListeners.put(id, listener);
            // The timeout always runs after REPLY_TIMEOUT. It passes null only if no reply has
            // removed the entry within those 10 s.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliver(id, null);
                }
            }, REPLY_TIMEOUT);
        }
        // Read once into a local because connect and stop can swap socket on other threads between
        // the check and the send.
        CloudSocket s = socket;
        try {
            JSONObject message = new JSONObject();
            message.put("id", id).put("type", type).put("sn", sn).put("data", data);
            if (s != null && s.isOpen()) {
                s.send(message.toString());
                Log.d(TAG, "send " + type + " id=" + id + " sn=" + sn);
                return id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w(TAG, "not sent, " + type + " id=" + id + " mode=" + connectMode);
        // A failed send is reported on a later main-loop turn, never inside send. The caller
        // therefore holds the returned id before its listener gets null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(id, null);
            }
        });
        return id;
    }

    private void deliver(int id, JSONObject reply) {
        // remove makes delivery one-shot: the first caller gets the listener, and later ones find
        // null and do nothing.
        ReplyListener listener = replyListeners.remove(id);
        if (listener != null) {
            listener.onReply(id, reply, null);
        }
    }

    /**
     * Runs on the socket's own thread, straight from onMessage.
     */
    private void onAlarm(String sn, JSONObject alarm) {
        CloudStorage storage = CloudSession.getCloudStorage();
        if (storage == null || alarm == null) {
            return;
        }
        for (CloudDevice device : storage.getDevices()) {
            // Serials match case-insensitively. An alarm for a serial that is not among the
            // account's devices is not stored.
            if (device.sn.equalsIgnoreCase(sn)) {
                AlarmMessage msg = new AlarmMessage();
                // optLong gives 0 for a missing id or time, so such an alarm is stored with index
                // or send time 0.
                msg.msgIndex = alarm.optLong("id");
                msg.from = device.sn;
                msg.to = CloudSession.getInstance().account;
                msg.content = alarm.optString("content");
                msg.sendTime = alarm.optLong("time");
                msg.msgType = AlarmMsgAdapter.MSG_TYPE_ALARM;
                msg.download = "";
                storage.insertMessage(msg);
                // Sets the count to one more than the value on the device object that getDevices
                // just returned.
                storage.setUnreadCount(device.sn, device.unreadCount + 1);
                callbackProxy.onDeviceChanged(msg);
                return;
            }
        }
    }

    private class CloudSocket extends WebSocketClient {
        CloudSocket(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Log.d(TAG, "onOpen");
            // A late open of a socket already replaced or stopped does not mark the connection
            // online.
            if (socket == this) {
                connectMode = MODE_ONLINE;
            }
        }

        @Override
        public void onMessage(String text) {
            try {
                JSONObject message = new JSONObject(text);
                final int id = message.optInt("id", 0);
                final JSONObject data = message.optJSONObject("data");
                if (id > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply without a data object reaches the listener as an empty
                            // object, which keeps null meaning timeout or failure.
                            deliver(id, data != null ? data : new JSONObject());
                        }
                    });
                } else if (data != null) {
                    // An alarm push is stored first and is then also passed to the onMessage
                    // listeners like any other push.
                    if (data.has("alarm")) {
                        onAlarm(data.optString("sn"), data.optJSONObject("alarm"));
                    }
                    callbackProxy.onMessage(data.toString());
                }
            } catch (JSONException e) {
                // A frame that is not a JSON object is dropped. A request waiting on it ends by
                // timeout.
                Log.w(TAG, "bad message: " + text);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "onClose " + code + " " + reason);
            onSocketClosed(this);
        }

        @Override
        public void onError(Exception ex) {
            // Only logs; a reconnect is scheduled only from onClose.
            Log.w(TAG, "onError " + ex);
        }
    }
}
