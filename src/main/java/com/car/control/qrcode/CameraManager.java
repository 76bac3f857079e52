/*
 * Supplies single NV21 preview frames to a Handler as message what, with the frame size in arg1
 * and arg2. openDriver opens the first camera and runs its preview on an off-screen texture;
 * without a camera, frames come from the Bitmap given to setPicture, converted by toNv21. A
 * request made while neither source is available is parked and replayed by setPicture, and
 * closeDriver drops it. All state-changing entry points are synchronized on the singleton.
 */
package com.car.control.qrcode;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

/**
 * The camera for the code scanner. It hands out one preview frame (NV21) per request: from the
 * phone's camera through android.hardware.Camera when one is present, otherwise rendered from the
 * picture set with setPicture(), which stands for what the lens sees.
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";
    private static final CameraManager cameraManager = new CameraManager();

    private Camera camera;
    private Bitmap picture;
    /** A frame request made before there was a picture; answered once one is set. */
    private Handler waitingHandler;
    private int waitingWhat;

    public static CameraManager get() {
        return cameraManager;
    }

    public synchronized void setPicture(Bitmap picture) {
        this.picture = picture;
        // The parked request is cleared before it is replayed, so it is answered once; the lock is
        // re-entrant, so calling requestPreviewFrame here is allowed.
        if (picture != null && waitingHandler != null) {
            Handler handler = waitingHandler;
            waitingHandler = null;
            requestPreviewFrame(handler, waitingWhat);
        }
    }

    public synchronized void openDriver() {
        // Already open, or a phone with no camera: nothing to do, and frames then come from the
        // picture.
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        try {
            camera = Camera.open();
            // The preview needs a target to run; an unattached SurfaceTexture gives it one without
            // showing anything.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "openDriver: " + e);
            // On failure the camera stays null, so requests fall back to the picture.
            camera = null;
        }
    }

    public synchronized void closeDriver() {
        // A parked request is dropped, so a later setPicture does not answer a request made before
        // closing.
        waitingHandler = null;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Sends the next frame to handler as message what, with arg1 = width and arg2 = height. */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null) {
            // One-shot: each request yields exactly one frame, so the caller must ask again for
            // the next.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    Camera.Size size = cam.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        } else if (picture != null) {
            handler.obtainMessage(what, picture.getWidth(), picture.getHeight(), toNv21(picture)).sendToTarget();
        } else {
            // Only the latest unanswered request is kept; a second one replaces the first.
            waitingHandler = handler;
            waitingWhat = what;
        }
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height);
    }

    /** Luma from the pixels' colours, followed by a neutral chroma plane. */
    private static byte[] toNv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // NV21 is a full-size luma plane followed by half as many chroma bytes: a 4 by 2 picture
        // gives 8 + 4 = 12 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luma weighs red, green and blue by 0.299, 0.587 and 0.114; white gives (299 + 587 +
            // 114) * 255 / 1000 = 255.
            frame[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        // 128 is zero colour difference, so the frame decodes as a grey picture.
        java.util.Arrays.fill(frame, pixels.length, frame.length, (byte) 128);
        return frame;
    }
}
