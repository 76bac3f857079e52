/*
 * Keeps the latest report and forwards it to the draw view. update, setEnabled, setDrawView and
 * release all go through show, which posts the report to the main thread. The public methods hold
 * the instance lock, so the fields change together.
 */
package com.car.control.adas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * One instance per process: the preview socket hands every ADAS report to update(), and the view
 * set by setDrawView (an SVDraw) draws the latest one on the main thread.
 */
public class AdasManager {
    private static final String TAG = "Car_AdasManager";
    private static AdasManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View drawView;
    private boolean enabled = true;
    private AdasInfo lastInfo;

    private AdasManager() {
    }

    public static synchronized AdasManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdasManager();
        }
        return instance;
    }

    /**
     * A new draw view turns drawing on and shows the latest report at once; null detaches it.
     */
    public synchronized void setDrawView(View view) {
        drawView = view;
        if (view != null) {
            enabled = true;
            show(lastInfo);
        }
    }

    /**
     * While disabled, reports are kept but not drawn, and the draw view is cleared.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        show(enabled ? lastInfo : null);
    }

    /**
     * Forgets the latest report and the draw view.
     */
    public synchronized void release() {
        // Clears the view before the field is nulled, so the clearing post still finds the view.
        show(null);
        lastInfo = null;
        drawView = null;
    }

    public synchronized void update(AdasInfo info) {
        lastInfo = info;
        if (enabled) {
            show(info);
        }
    }

    private void show(final AdasInfo info) {
        final View view = drawView;
        // A null view, or any view that is not an SVDraw, is ignored, so reports that arrive
        // before a view is set are only kept.
        if (!(view instanceof SVDraw)) {
            return;
        }
        // One post per call; the posted task holds this call's report and view, so a later update
        // does not change a draw already queued, and posts run in call order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "draw " + info);
                ((SVDraw) view).setAdasInfo(info);
            }
        });
    }
}
