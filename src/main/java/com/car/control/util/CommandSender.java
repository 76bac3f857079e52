/*
 * Gives callers one place to send device commands: socket commands go to RemoteControlManager and
 * URL requests go to HttpRequestManager.
 */
package com.car.control.util;

import com.car.control.RemoteControlManager;

/**
 * Sends commands to the connected recorder: JSON over the control websocket of
 * {@link RemoteControlManager}, and HTTP GET requests (the recorder's CGI and other URLs).
 */
public class CommandSender {

    /**
     * Lets callers name the listener type through CommandSender.
     */
    public interface HttpResponseListener extends HttpRequestManager.HttpResponseListener {
    }

    private static final CommandSender instance = new CommandSender();

    public static CommandSender getInstance() {
        return instance;
    }

    /** Returns true when the command went out on an open control socket. */
    public boolean sendCommand(String json) {
        return RemoteControlManager.getInstance().send(json);
    }

    /** Asynchronous GET; the listener gets the body or null, on a worker thread. */
    public void sendHttpRequest(String url, HttpRequestManager.HttpResponseListener listener) {
        // Never blocks; a null listener is allowed, and the result is then dropped.
        HttpRequestManager.getInstance().get(url, listener);
    }
}
