/*
 * Shows the camera preview full-screen with the system bars and action bar hidden. An SVDraw
 * overlay is layered over the preview surface and registered with AdasManager. Each resume puts
 * the camera view in fullscreen mode, shows its control bar and starts the preview. Destroy
 * detaches the overlay, disables and releases the manager, and stops the preview.
 */
package com.car.control.dvr;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.carassist.control.R;

import com.car.control.BaseActivity;
import com.car.control.adas.AdasManager;
import com.car.control.adas.SVDraw;

public class CameraFullscreenActivity extends BaseActivity {
    private CameraView cameraView;
    SVDraw overlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_fullscreen);

        // Hide the system bars
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        // Each flag is ORed into the current flags, and only on API levels that define it.
        if (Build.VERSION.SDK_INT >= 14) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        cameraView = (CameraView) findViewById(R.id.camera_view);
        cameraView.setKeepScreenOn(true);

        // Add the ADAS overlay view
        ViewGroup previewContainer = (ViewGroup) findViewById(R.id.preview_container);
        overlayView = new SVDraw(this, null);
        // Inserted at index 1 of the container, with the preview surface's layout params, so it
        // takes the same size as the surface.
        previewContainer.addView(overlayView,1, cameraView.findViewById(R.id.preview_surface).getLayoutParams());
        AdasManager.getInstance(this).setDrawView(overlayView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager's reference to the overlay is cleared before the manager is disabled and
        // released.
        AdasManager.getInstance(this).setDrawView(null);
        AdasManager.getInstance(this).setEnabled(false);
        AdasManager.getInstance(this).release();

        cameraView.stopPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.setFullscreenMode();
        cameraView.showControlBar();
        cameraView.startPreview();
    }
}
