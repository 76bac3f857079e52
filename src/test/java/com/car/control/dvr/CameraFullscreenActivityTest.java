package com.car.control.dvr;

import static com.car.control.dvr.CameraPreviewViewTest.await;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import cn.carassist.control.R;

import com.car.control.adas.SVDraw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFullscreenActivityTest {
    private ActivityController<CameraFullscreenActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DeviceManager.getInstance().stopSearch();
        DeviceStandIn.stop();
    }

    /** True when a pixel of the row between x0 and x1 has one of the colours. */
    private static boolean rowHas(Bitmap bitmap, int y, int x0, int x1, int... colors) {
        // Both ends are inclusive, so x0..x1 checks x1 - x0 + 1 columns of the one row.
        for (int x = x0; x <= x1; x++) {
            for (int c : colors) {
                if (bitmap.getPixel(x, y) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theAdasOverlayDrawsTheRecordersLanesAndCars() {
        DeviceStandIn.start();
        DeviceManager.getInstance().startSearch(RuntimeEnvironment.getApplication());
        await(DeviceManager::isConnected);
        controller = Robolectric.buildActivity(CameraFullscreenActivity.class).setup();
        ViewGroup container = controller.get().findViewById(R.id.preview_container);
        // The overlay is taken as the container's second child, after the preview.
        SVDraw overlay = (SVDraw) container.getChildAt(1);

        // the recorder reports in a 1280x720 frame: left lane from (300+s,720) to (600+s,420),
        // the car ahead at y 400 around x 540..630
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        // Each pass lays out, clears and redraws, because the overlay's data arrives from the
        // recorder's threads. Stale pixels from an earlier pass would otherwise count.
        await(() -> {
            overlay.layout(0, 0, 1280, 720);
            bitmap.eraseColor(Color.TRANSPARENT);
            overlay.draw(new Canvas(bitmap));
            // At y 570 the left lane lies at x 720 - 570 + 300 + s = 450 + s, so the window
            // 420..480 finds it while s stays within ±30.
            return rowHas(bitmap, 570, 420, 480, Color.GREEN, Color.RED)
                    && rowHas(bitmap, 400, 570, 580, Color.YELLOW, Color.RED);
        });
    }
}
