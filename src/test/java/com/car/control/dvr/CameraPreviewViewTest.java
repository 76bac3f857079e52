package com.car.control.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.control.AppStorage;
import com.car.control.CarControlActivity;
import com.car.control.dms.DmsDrawView;
import com.car.control.util.ActivityUtil;
import com.car.control.util.PermissionUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.media.tool.GLMediaPlayer;
import com.media.tool.SegmentParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewViewTest {
    private ActivityController<CarControlActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DeviceManager.getInstance().stopSearch();
        DeviceStandIn.stop();
    }

    /** Idles the main looper until the condition holds (the recorder answers on its own threads). */
    public static void await(BooleanSupplier condition) {
        // The deadline is 15 s of real time. The condition is tried before each idle, so one that
        // already holds returns at once without touching the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs main-thread work queued within 100 ms of the looper clock. The real
            // sleep then gives the recorder's own threads time to deliver more.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than a silently ended wait.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * getMapAsync hands the map back through the main looper, so idling it once lets the callback
     * fill the one-slot array. If the callback has not run by then, the method returns null.
     */
    static GoogleMap mapOf(View parent) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) parent.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Robolectric gives a TextureView no surface: this one draws into a 640x480 bitmap. */
    @Implements(TextureView.class)
    public static class ShadowBitmapTextureView extends ShadowTextureView {
        /**
         * The bitmap stays null until the first lockCanvas, and tests read it directly. The null
         * check in the DMS test relies on this.
         */
        Bitmap bitmap;

        @Implementation
        protected Canvas lockCanvas() {
            if (bitmap == null) {
                // 640x480 matches the size passed to the DMS view's listener, so the face box
                // coordinates map straight onto pixels.
                bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    private static File[] clips(File dir) {
        // Matches names like C followed by exactly 14 digits and .mp4. listFiles gives null for a
        // missing directory, which becomes an empty array.
        File[] files = dir.listFiles((d, name) -> name.matches("C\\d{14}\\.mp4"));
        return files == null ? new File[0] : files;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowBitmapTextureView.class)
    public void previewStreamsFromTheRecorderAndCapturesAClip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.storagePermissions);
        // The capture time is stored as a string, as a preference screen would save it. The value
        // "2" gives the 2/2 s capture checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_capture_time", "2").commit();
        controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        DeviceStandIn.start(); // after setup, so that the spinner is seen before the first frame
        CameraView cameraView = controller.get().findViewById(R.id.preview_camera_view);
        View spinner = cameraView.findViewById(R.id.preview_progressbar);
        GLMediaPlayer player = cameraView.findViewById(R.id.preview_surface);

        // the connection starts the preview: spinner until the first frame is shown
        await(() -> spinner.getVisibility() == View.VISIBLE);
        // A shown-frame count above zero, with the spinner gone, proves that decoded frames
        // reached the surface and not just the connection.
        await(() -> spinner.getVisibility() == View.GONE && player.getVideoShowNumber() > 0);
        assertTrue(cameraView.isPlaying());

        // the front camera's GPS points put the car on the quick track map
        GoogleMap map = mapOf(controller.get().findViewById(R.id.preview_quick_track));
        await(() -> !map.getMarkers().isEmpty());
        LatLng car = map.getMarkers().get(0).getPosition();
        assertEquals(22.543, car.latitude, 0.05);
        assertEquals(113.941, car.longitude, 0.05);

        // a capture of 2/2 s writes the received records to C<stamp>.mp4
        File dir = new File(ActivityUtil.getDirPath(AppStorage.recordDir));
        cameraView.findViewById(R.id.capture_short_video).performClick();
        // Exactly one clip is expected, so the capture must write a single file in the record
        // directory.
        await(() -> clips(dir).length == 1);
        byte[] clip = Files.readAllBytes(clips(dir)[0].toPath());
        assertTrue(SegmentParser.isMediaData(clip));
        assertTrue(SegmentParser.timestampMs(clip) > 0);

        // switching camera: the label follows the device's second camera
        TextView label = cameraView.findViewById(R.id.switch_camera);
        label.performClick();
        await(() -> app.getString(R.string.camera_back).equals(label.getText().toString()));

        // the inside (back) camera's dmsinfo draws the face box: top y 120, bottom y 320 of 640x480
        DmsDrawView dms = controller.get().findViewById(R.id.preview_dms_view);
        // Robolectric never makes the surface available, so the listener is invoked by hand with a
        // null texture and the 640x480 size.
        dms.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 640, 480);
        ShadowBitmapTextureView surface = Shadow.extract(dms);
        // green edges (anti-aliased: any alpha)
        await(() -> surface.bitmap != null && (surface.bitmap.getPixel(300, 120) & 0xffffff) == 0x00ff00
                && (surface.bitmap.getPixel(300, 320) & 0xffffff) == 0x00ff00);
    }

    @Test
    public void takesAPhotoAndSeeksUntilTheRecorderRefuses() {
        // The handle is kept to read the photo count and to unmount the SD card later.
        DeviceStandIn device = DeviceStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        CameraView cameraView = controller.get().findViewById(R.id.preview_camera_view);
        GLMediaPlayer player = cameraView.findViewById(R.id.preview_surface);
        TextView speedTip = cameraView.findViewById(R.id.speed_tip);
        await(() -> player.getVideoShowNumber() > 0);

        cameraView.findViewById(R.id.take_picture).performClick();
        await(() -> device.getPhotoCount() == 1);

        // dragging the seek bar to the left end: playback from the recorder's first frame (index 0)
        await(() -> player.getVideoShowNumber() > 40);
        View container = cameraView.findViewById(R.id.preview_container);
        long t = SystemClock.uptimeMillis();
        // Each row is {action, x}: the drag moves from x 500 to 0 at y 50, with every event
        // stamped at the same time t.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 480},
                {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], 50, 0));
        }
        await(() -> player.getVideoShowNumber() > 0 && player.getVideoShowNumber() < 20);

        // speed: X1 from there on; backward: X-1, the frames go back
        cameraView.findViewById(R.id.camera_speed).performClick();
        assertEquals("X1", speedTip.getText().toString());
        AtomicInteger frame = new AtomicInteger();
        // compareAndSet from 0 records the first positive frame number only once. The pass that
        // stores it returns true and ends the wait.
        await(() -> player.getVideoShowNumber() > 0 && frame.compareAndSet(0, player.getVideoShowNumber()));
        // A first X1 frame below 40 shows that playback went on from the seek point rather than
        // from the live stream.
        assertTrue(frame.get() < 40);
        await(() -> player.getVideoShowNumber() > frame.get());
        cameraView.findViewById(R.id.camera_backward).performClick();
        assertEquals("X-1", speedTip.getText().toString());
        // Reset to 0 so that the next compareAndSet can record the first frame after reversing.
        frame.set(0);
        await(() -> player.getVideoShowNumber() > 0 && frame.compareAndSet(0, player.getVideoShowNumber()));
        // A later frame number below the recorded one proves that frames now run backwards.
        await(() -> player.getVideoShowNumber() < frame.get());

        // without its SD card the recorder refuses the seek: a toast, back to the live preview
        device.setSdMounted(false);
        cameraView.findViewById(R.id.camera_speed).performClick();
        // The expected toast is the two strings joined by "! ".
        String error = app.getString(R.string.seek_error_nostorage) + "! " + app.getString(R.string.seek_switch_preview);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, speedTip.getVisibility());
        // Counts above 40 again mean the live preview is back.
        await(() -> player.getVideoShowNumber() > 40);
    }

    @Test
    public void withoutARecorderTheButtonsSayNotConnected() {
        controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        CameraView cameraView = controller.get().findViewById(R.id.preview_camera_view);
        // The idle lets the view settle on the no-connection state before the tip is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(cameraView.isNoConnectTipShown());
        String notConnected = RuntimeEnvironment.getApplication().getString(R.string.no_connect);
        for (int id : new int[]{R.id.capture_short_video, R.id.take_picture, R.id.camera_speed, R.id.camera_backward}) {
            // The toast is reset per button, so each assertion sees only the toast from that
            // click.
            ShadowToast.reset();
            cameraView.findViewById(id).performClick();
            assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        }
        assertFalse(cameraView.isPlaying());
    }
}
