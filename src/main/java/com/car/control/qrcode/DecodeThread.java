/*
 * Starts a thread with its own Looper and publishes the DecodeHandler created on it. getHandler
 * blocks on a latch that run counts down once the handler exists, so callers may ask for it
 * straight after start().
 */
package com.car.control.qrcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

/** The thread that runs DecodeHandler on its own Looper. */
final class DecodeThread extends Thread {

    private final MipcaActivityCapture activity;
    private final Hashtable<DecodeHintType, Object> hints;
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(MipcaActivityCapture activity, Hashtable<DecodeHintType, Object> hints) {
        super("DecodeThread");
        this.activity = activity;
        this.hints = hints;
    }

    Handler getHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the result may be null if the handler was not
            // built yet.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper must exist on this thread before the handler is constructed here.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        ready.countDown();
        // Blocks until this thread's looper quits; the thread ends then.
        Looper.loop();
    }
}
