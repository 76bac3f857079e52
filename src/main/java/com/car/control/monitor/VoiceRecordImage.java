/*
 * Turns touches on this image into record states for a RecordStateListener. The state field is set
 * only through report, so a release reports something only when its press was reported.
 * cancelGesture tracks whether the finger is currently outside the view's bounds.
 * setmEnable(false) makes the view ignore touches, and resetState lets the owner silence a press
 * already in progress.
 */
package com.car.control.monitor;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The press-to-talk button. A press reports STATE_PRESSED; the release reports STATE_SEND, or
 * STATE_CANCEL when the finger was moved out of the button before lifting (the cancel gesture)
 * or the touch was cancelled.
 */
public class VoiceRecordImage extends ImageView {
    private static final String TAG = "Car_VoiceRecordImage";
    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 2;
    private static final int STATE_SEND = 5;
    private static final int STATE_CANCEL = 6;
    private RecordStateListener listener;
    private boolean mEnable = true;
    /**
     * Becomes STATE_PRESSED on a reported press and returns to STATE_IDLE on every release or
     * reset.
     */
    private int state = STATE_IDLE;
    /**
     * True while the latest move has the finger outside the view.
     */
    private boolean cancelGesture;

    public interface RecordStateListener {
        void onRecordState(int status);
    }

    public VoiceRecordImage(Context context) {
        super(context);
    }

    public VoiceRecordImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVoiceRecordState(RecordStateListener listener) {
        this.listener = listener;
    }

    public void setmEnable(boolean enable) {
        mEnable = enable;
    }

    /**
     * Forgets the current press, so its release reports nothing.
     */
    public void resetState() {
        state = STATE_IDLE;
        cancelGesture = false;
        setPressed(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable) {
            // Returning false for the down event means the rest of that gesture is not delivered
            // here either.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelGesture = false;
                setPressed(true);
                report(STATE_PRESSED);
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_PRESSED) {
                    Rect bounds = new Rect(0, 0, getWidth(), getHeight());
                    // Re-checked on every move, so moving back inside clears the cancel: in a 200
                    // by 100 view a finger at (250, 50) cancels and at (150, 50) sends.
                    cancelGesture = !bounds.contains((int) event.getX(), (int) event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                // After resetState the state is idle, so this release reports nothing.
                if (state == STATE_PRESSED) {
                    // A system-cancelled touch always reports STATE_CANCEL, wherever the finger
                    // is.
                    boolean cancel = cancelGesture || event.getAction() == MotionEvent.ACTION_CANCEL;
                    report(cancel ? STATE_CANCEL : STATE_SEND);
                }
                state = STATE_IDLE;
                break;
        }
        // Consuming every event while enabled keeps the gesture's move and up events coming to
        // this view.
        return true;
    }

    private void report(int newState) {
        state = newState;
        Log.d(TAG, "state " + newState);
        if (listener != null) {
            listener.onRecordState(newState);
        }
    }
}
