/*
 * Runs the scan loop while the activity is resumed. onResume opens the camera, starts a
 * DecodeThread with QR-only hints and requests the first frame, addressed to the decode handler as
 * R.id.decode. A failed decode schedules another request after RETRY_DELAY_MS, and a successful
 * one ends the activity with the decoded text. onPause undoes this in order: cancel a pending
 * retry, close the camera, send R.id.quit to the decode handler, then drop the thread reference.
 */
package com.car.control.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.carassist.control.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collections;
import java.util.Hashtable;

/**
 * Scans a code: preview frames from CameraManager go to a decode thread running DecodeHandler,
 * whose results come back on getHandler(). A decoded text is returned as the activity result
 * (extra EXTRA_RESULT).
 */
public class MipcaActivityCapture extends Activity {

    private static final String TAG = "MipcaActivityCapture";
    public static final String EXTRA_RESULT = "result";
    private static final long RETRY_DELAY_MS = 200;

    private DecodeThread decodeThread;

    /**
     * Created while the activity is constructed on the main thread, so results are handled there
     * and may touch the activity.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.decode_succeeded) {
                Result result = (Result) message.obj;
                Log.d(TAG, "decoded: " + result.getText());
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result.getText()));
                finish();
            } else if (message.what == R.id.decode_failed) {
                // The short wait keeps failed frames from being requested again without pause.
                postDelayed(requestFrame, RETRY_DELAY_MS);
            }
        }
    };

    private final Runnable requestFrame = new Runnable() {
        @Override
        public void run() {
            // A retry that runs after onPause finds no thread and does nothing.
            if (decodeThread != null) {
                // getHandler may block briefly until the new decode thread has built its handler.
                CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        CameraManager.get().openDriver();
        decodeThread = new DecodeThread(this, hints);
        decodeThread.start();
        // Run directly rather than posted, so the first request goes out during onResume.
        requestFrame.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending retry is removed first so no request is made against the camera being
        // closed.
        handler.removeCallbacks(requestFrame);
        CameraManager.get().closeDriver();
        // The quit message is sent while the thread is still reachable, since the reference is
        // dropped right after.
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        decodeThread = null;
    }
}
