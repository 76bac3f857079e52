/*
 * Drives the shared WebSocketUtil against a live WebSocket server and checks how replies are
 * routed. One test sends two requests at once and expects each reply at the listener whose request
 * returned that id. The other uses a server that accepts the connection but never answers, and
 * expects a null reply after ten seconds, with nothing sent to a listener removed before then.
 * Each test starts the singleton and tearDown stops it, so no connection outlives a test.
 */
package com.car.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.car.control.cloud.CloudSession;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.carassist.control.R;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebSocketUtilTest {
    private Application app;
    private final WebSocketUtil cloud = WebSocketUtil.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The session's uid and token are set and committed before any test calls start.
        CloudSession.getSession().uid = "u100";
        CloudSession.getSession().token = "token-u100";
        CloudSession.getSession().commit();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void eachReplyReachesTheListenerOfItsRequest() {
        CloudStandIn standIn = CloudStandIn.start();
        try {
            cloud.start(app);
            // Requests go out only after getConnectMode reports 1.
            waitFor(() -> WebSocketUtil.getConnectMode() == 1);
            List<Object[]> status = new ArrayList<>();
            List<Object[]> voice = new ArrayList<>();
            // Both requests are sent without waiting, so the two replies can arrive in either
            // order; each listener must get only the reply whose id its own request returned.
            int statusId = cloud.requestLivingStatus("CARDVR01", (id, reply, ble) -> status.add(new Object[]{id, reply}));
            int voiceId = cloud.sendVoiceFile("CARDVR01", "http://api.vehicle-cloud.example:8091", "vehicle-live",
                    "never-uploaded.aac", (id, reply, ble) -> voice.add(new Object[]{id, reply}));
            waitFor(() -> status.size() == 1 && voice.size() == 1);

            assertEquals(statusId, status.get(0)[0]);
            assertEquals("FB", ((JSONObject) status.get(0)[1]).optString("cl"));
            assertEquals(voiceId, voice.get(0)[0]);
            // The file name was never uploaded, and the reply's ret is expected to be -1.
            assertEquals(-1, ((JSONObject) voice.get(0)[1]).optInt("ret"));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void aReplyThatNeverComesReachesTheListenerAsNullAfterTenSeconds() throws Exception {
        // a cloud that takes the connection and never answers
        URI uri = URI.create(app.getString(R.string.cloud_ws_url));
        // Binds loopback at the port of cloud_ws_url, so start connects here; every callback is
        // empty, so no reply is ever sent.
        WebSocketServer silent = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort())) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket conn, String message) { }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { }
        };
        // Lets the port be bound again right after another server on it has closed.
        silent.setReuseAddr(true);
        silent.start();
        try {
            cloud.start(app);
            waitFor(() -> WebSocketUtil.getConnectMode() == 1);
            List<Object[]> replies = new ArrayList<>();
            List<Object[]> dropped = new ArrayList<>();
            WebSocketUtil.ReplyListener removed = (id, reply, ble) -> dropped.add(new Object[]{id, reply});
            int id = cloud.sendCommand("CARDVR01", "jt808", new JSONObject().put("phone", "13800000000"),
                    (i, reply, ble) -> replies.add(new Object[]{i, reply}));
            cloud.sendCommand("CARDVR01", "jt808", new JSONObject(), removed);
            // Removed while its request is still pending, so its timeout must not reach it.
            cloud.removeReplyListener(removed);

            // The main looper's clock moves 9 s, short of the 10 s wait, so no timeout has fired
            // yet; the next second crosses the limit.
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            assertTrue(replies.isEmpty());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(1, replies.size());
            assertEquals(id, replies.get(0)[0]);
            assertNull(replies.get(0)[1]);
            assertTrue(dropped.isEmpty());
        } finally {
            silent.stop(1000);
        }
    }

    /**
     * Polls for up to 10 s of wall time, running due main-looper tasks and sleeping 20 ms between
     * checks, since the replies arrive asynchronously.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
