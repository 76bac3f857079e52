package com.car.control.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.control.AppStorage;
import com.car.control.CarControlActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewViewTest {
    private ActivityController<CarControlActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DeviceStandIn.stop();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static GoogleMap mapOf(View parent) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) parent.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static File[] clips(File dir) {
        File[] files = dir.listFiles((d, name) -> name.matches("C\\d{14}\\.mp4"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void previewStreamsFromTheRecorderAndCapturesAClip() throws Exception {
        DeviceStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.storagePermissions);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_capture_time", "2").commit();
        controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        CameraView cameraView = controller.get().findViewById(R.id.preview_camera_view);
        View spinner = cameraView.findViewById(R.id.preview_progressbar);
        GLMediaPlayer player = cameraView.findViewById(R.id.preview_surface);

        // the connection starts the preview: spinner until the first frame is shown
        await(() -> spinner.getVisibility() == View.VISIBLE);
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
        await(() -> clips(dir).length == 1);
        byte[] clip = Files.readAllBytes(clips(dir)[0].toPath());
        assertTrue(SegmentParser.isMediaData(clip));
        assertTrue(SegmentParser.timestampMs(clip) > 0);

        // switching camera: the label follows the device's second camera
        TextView label = cameraView.findViewById(R.id.switch_camera);
        label.performClick();
        await(() -> app.getString(R.string.camera_back).equals(label.getText().toString()));
    }

    @Test
    public void withoutARecorderTheButtonsSayNotConnected() {
        controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        CameraView cameraView = controller.get().findViewById(R.id.preview_camera_view);
        ShadowLooper.idleMainLooper();
        assertTrue(cameraView.isNoConnectTipShown());
        String notConnected = RuntimeEnvironment.getApplication().getString(R.string.no_connect);
        for (int id : new int[]{R.id.capture_short_video, R.id.take_picture, R.id.camera_speed, R.id.camera_backward}) {
            ShadowToast.reset();
            cameraView.findViewById(id).performClick();
            assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        }
        assertFalse(cameraView.isPlaying());
    }
}
