/*
 * Switches the preview page between the LAN preview and the cloud live view as the recorder's LAN
 * connection changes, which RemoteControlManager reports and this view replays on the main looper.
 * The host must forward onResume, onPause and onDestroy: resumed decides whether the LAN preview
 * may start, onPause stops both videos, and onDestroy drops the listener and the overlay
 * registration. A set file intent overrides this choice and keeps the live view on that recording.
 * Full screen means CameraFullscreenActivity for LAN, and an orientation and window flag change
 * for the cloud view.
 */
package com.car.control.dvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.carassist.control.R;

import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStorage;
import com.car.control.AppStorage;
import com.car.control.RemoteControlManager;
import com.car.control.adas.AdasManager;
import com.car.control.adas.SVDraw;
import com.car.control.browser.LiveVideoFragment;
import com.car.control.cloud.CloudSession;
import com.car.control.dms.DmsDrawView;
import com.car.control.util.ActivityUtil;
import com.car.control.util.NetworkListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * The preview page: the LAN preview (CameraView with the ADAS and DMS overlays) while the recorder
 * is connected on the LAN, otherwise the cloud live view (LiveVideoFragment) of the account's
 * device, and below them the small track map.
 */
public class CameraPreviewView extends FrameLayout implements RemoteControlManager.RemoteControlListener {
    private static final String TAG = "Car_CameraPreviewView";
    /**
     * Overlay and connection updates are posted here because their callers may run on other
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CameraView cameraView;
    private final LiveVideoFragment liveVideoFragment;
    private final SVDraw adasView;
    private final DmsDrawView dmsDrawView;
    private final QuickTrackFragment quickTrackFragment;
    /**
     * True between onResume and onPause; showConnection and setLANFullMode start the LAN preview
     * only while it is set.
     */
    private boolean resumed = false;
    /**
     * While this is non-null, showConnection never switches away from the live view.
     */
    private Intent fileIntent;

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.camera_preview_view, this);
        cameraView = (CameraView) findViewById(R.id.preview_camera_view);
        liveVideoFragment = (LiveVideoFragment) findViewById(R.id.preview_live_view);
        adasView = (SVDraw) findViewById(R.id.preview_adas_view);
        dmsDrawView = (DmsDrawView) findViewById(R.id.preview_dms_view);
        quickTrackFragment = (QuickTrackFragment) findViewById(R.id.preview_quick_track);

        // The overlays cover the video only, as in CameraFullscreenActivity: right above the
        // preview surface, below the controls of the preview container.
        ViewGroup previewContainer = (ViewGroup) cameraView.findViewById(R.id.preview_container);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ((ViewGroup) adasView.getParent()).removeView(adasView);
        ((ViewGroup) dmsDrawView.getParent()).removeView(dmsDrawView);
        // Each overlay is first removed from its inflated parent, since a view can have only one
        // parent. Indexes 1 and 2 place them just after the container's first child, with the DMS
        // overlay drawn above the ADAS one.
        previewContainer.addView(adasView, 1, lp);
        previewContainer.addView(dmsDrawView, 2, lp);

        cameraView.setmCameraPreviewView(this);
        cameraView.setQuickTrackFragment(quickTrackFragment);
        liveVideoFragment.setCameraPreviewView(this);
        // Registration is undone only in onDestroy, so the host must call it.
        RemoteControlManager.getInstance().addListener(this);
    }

    /**
     * VISIBLE or INVISIBLE: the ADAS overlay belongs to the front camera's live preview.
     */
    public void setADASImageVisible(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a visible overlay is handed to AdasManager; hiding it leaves the manager's
                // draw view as it was until onDestroy clears it.
                adasView.setVisibility(visibility);
                if (visibility == VISIBLE) {
                    AdasManager.getInstance(getContext()).setDrawView(adasView);
                }
            }
        });
    }

    /**
     * face is {x, y, width, height} in the source frame; show is false for cameras without DMS,
     * which blanks the overlay.
     */
    public void setFaceInfo(final int[] face, final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dmsDrawView.drawOverlay(show, face);
            }
        });
    }

    /**
     * The LAN preview goes full screen in CameraFullscreenActivity; when it is back, the page
     * shows the preview again.
     */
    public void setLANFullMode(boolean full) {
        Log.d(TAG, "setLANFullMode " + full);
        if (full) {
            // The preview stops because the full screen activity shows the stream; the flag lets
            // showConnection notice the return.
            cameraView.stopPreview();
            cameraView.setmStartedFullScreenActivity(true);
            getContext().startActivity(new Intent(getContext(), CameraFullscreenActivity.class));
        } else if (resumed && DeviceManager.getConnectedDevice() != null) {
            cameraView.startPreview();
        }
    }

    /**
     * The cloud live view turns the screen to landscape and fills it; the track map is hidden.
     */
    public void setWANFullMode(boolean full) {
        Log.d(TAG, "setWANFullMode " + full);
        Activity activity = (Activity) getContext();
        // Leaving full mode always forces portrait, not whatever orientation was held before.
        activity.setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (full) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        quickTrackFragment.setVisibility(full ? GONE : VISIBLE);
    }

    /**
     * Saves the picture of the cloud live view as P<stamp>.jpg in the record directory.
     */
    public void takePicture() {
        // getBitmap gives null before the texture has shown a frame.
        Bitmap bitmap = ((TextureView) liveVideoFragment.findViewById(R.id.video_textureview)).getBitmap();
        if (bitmap == null) {
            Log.w(TAG, "takePicture: no picture yet");
            return;
        }
        AppStorage.ensureRecordDir();
        File file = new File(ActivityUtil.getDirPath(AppStorage.recordDir),
                "P" + DateFormat.format("yyyyMMddHHmmss", new Date()) + ".jpg");
        // The stamp is to the second, so two captures within one second write the same name and
        // the later one replaces the earlier. The toast follows any write that throws no
        // IOException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Toast.makeText(getContext(), R.string.capture_complete, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.w(TAG, "takePicture: " + e);
        }
    }

    /**
     * The serial of the cloud device of the account, else of the LAN device, else "".
     */
    public String getDeviceId() {
        CloudDevice cloudDevice = getCloudDevice();
        // The cloud device wins even while a LAN device is connected.
        if (cloudDevice != null) {
            return cloudDevice.sn;
        }
        NetworkListener.DeviceInfo device = DeviceManager.getCurrentDevice();
        return device != null ? device.serialNumber : "";
    }

    private static CloudDevice getCloudDevice() {
        CloudStorage storage = CloudSession.getCloudStorage();
        return storage != null ? storage.getCurrentDevice() : null;
    }

    /**
     * A VIEW intent of a saved recording: while the page shows, the live view plays that file in
     * place of the preview, from its start on every resume (onPause stops it).
     */
    public void setFileIntent(Intent intent) {
        fileIntent = intent;
    }

    public void onResume() {
        resumed = true;
        quickTrackFragment.onResume();
        showConnection(DeviceManager.getConnectedDevice() != null);
        if (fileIntent != null) {
            liveVideoFragment.setIntent(fileIntent);
        }
    }

    public void onPause() {
        resumed = false;
        quickTrackFragment.onPause();
        cameraView.stopPreview();
        if (liveVideoFragment.getVisibility() == VISIBLE) {
            liveVideoFragment.stopLiving();
        }
    }

    public void onDestroy() {
        RemoteControlManager.getInstance().removeListener(this);
        // Clears the draw view that AdasManager got in setADASImageVisible, so it keeps no
        // reference to this page.
        AdasManager.getInstance(getContext()).setDrawView((View) null);
        liveVideoFragment.release();
        quickTrackFragment.onDestroy();
    }

    @Override
    public void onConnectChanged(final boolean isConnect) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showConnection(isConnect);
            }
        });
    }

    /**
     * Connected: the LAN preview, started while the page is shown. Not connected: the cloud live
     * view when the account has a device, else the LAN view telling that no device is connected.
     * With a file intent, the live view stays on that file instead.
     */
    private void showConnection(boolean connected) {
        Log.d(TAG, "showConnection " + connected + ", resumed=" + resumed);
        // A file intent returns before any connection handling, so the LAN preview is neither
        // started nor stopped here.
        if (fileIntent != null) {
            liveVideoFragment.setVisibility(VISIBLE);
            cameraView.setVisibility(GONE);
            return;
        }
        // The cloud device is considered only when disconnected; a connected LAN recorder always
        // takes precedence.
        CloudDevice cloudDevice = connected ? null : getCloudDevice();
        if (cloudDevice != null) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("live://" + cloudDevice.sn));
            intent.putExtra("key_living", true);
            intent.putExtra("key_living_sn", cloudDevice.sn);
            liveVideoFragment.setIntent(intent);
        }
        // Stops the stream before the live view is hidden, so it does not keep playing unseen.
        if (cloudDevice == null && liveVideoFragment.getVisibility() == VISIBLE) {
            liveVideoFragment.stopLiving();
        }
        liveVideoFragment.setVisibility(cloudDevice != null ? VISIBLE : GONE);
        cameraView.setVisibility(cloudDevice != null ? GONE : VISIBLE);
        // When disconnected with a cloud device, the camera view is already gone; without one, it
        // shows the disconnected state.
        if (!connected) {
            cameraView.stopPreview();
            cameraView.showDisconnected();
            return;
        }
        cameraView.showConnected();
        // When not resumed, only the connected state is shown; onResume calls back into this
        // method to start the preview.
        if (resumed) {
            if (cameraView.isStartedFullScreen()) {
                // back from CameraFullscreenActivity: resets the full screen button, restarts
                cameraView.disableLanFullMode();
            } else if (!cameraView.isPlaying()) {
                // isPlaying keeps repeated connect events from restarting a running preview.
                cameraView.startPreview();
            }
        }
    }
}
