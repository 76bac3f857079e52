/*
 * Runs the main screen's live view against the server CloudStandIn starts, end to end: starting a
 * live stream, switching cameras, stopping with the keep-recording dialog, a refused start,
 * press-to-talk, and playing back a saved recording. setUp grants audio and media permissions,
 * agrees the protocol, starts the cloud, commits a session and waits for WebSocketUtil to report
 * connect mode 1; tearDown undoes these steps in reverse order. Tests then ask the cloud through
 * livingCameras, so a stop that reaches the wrong camera shows up as a non-empty answer.
 */
package com.car.control.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.AppStorage;
import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;
import com.car.control.cloud.CloudSession;
import com.car.control.util.ActivityUtil;
import com.media.tool.GLMediaPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.carassist.control.R;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoFragmentTest {
    private Application app;
    private CloudStandIn cloud;
    /**
     * Set only by tests that open a screen, which is why tearDown checks it for null.
     */
    private ActivityController<CarControlActivity> controller;
    private LiveVideoFragment live;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // Called before the screen is built in any test.
        CarControlApplication.onProtocolAgreed();
        cloud = CloudStandIn.start();
        CloudSession.getSession().uid = "u200";
        CloudSession.getSession().token = "token-u200";
        CloudSession.getSession().commit();
        WebSocketUtil.getInstance().start(app);
        waitFor(() -> WebSocketUtil.getConnectMode() == 1);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is destroyed first, while the socket and the cloud are still up.
            controller.pause().stop().destroy();
        }
        WebSocketUtil.getInstance().stop();
        cloud.stop();
    }

    /** The account's current device is sn; the main screen shows its cloud live view. */
    private void openMainScreen(String sn) {
        CloudStorage storage = CloudSession.getCloudStorage();
        CloudDevice device = new CloudDevice();
        device.sn = sn;
        ArrayList<CloudDevice> devices = new ArrayList<>();
        devices.add(device);
        // The device list and current device are written before the activity is built, so it finds
        // them during setup.
        storage.setDevices(devices);
        storage.setCurrentDevice(device);
        controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        live = controller.get().findViewById(R.id.preview_live_view);
        assertEquals(View.VISIBLE, live.getVisibility());
    }

    /** Taps start and waits until the live stream is ready (buffering over, voice enabled). */
    private GLMediaPlayer startLive() {
        live.findViewById(R.id.video_activity_start).performClick();
        GLMediaPlayer player = live.findViewById(R.id.video_textureview);
        waitFor(() -> live.findViewById(R.id.video_voice).isEnabled());
        assertTrue(player.isPlaying());
        return player;
    }

    /** A tap on the video: a live view stops and asks whether to keep the recording. */
    private void tapVideo() {
        View video = live.findViewById(R.id.video_preview_container);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart count as a tap, not a drag.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The cameras that the cloud says the device streams. */
    private String livingCameras(String sn) {
        JSONObject[] status = new JSONObject[1];
        // The status request is answered over the socket; status[0] stays null until the reply
        // listener runs.
        WebSocketUtil.getInstance().requestLivingStatus(sn, (id, reply, ble) -> status[0] = reply);
        waitFor(() -> status[0] != null);
        return status[0].optString("living");
    }

    @Test
    public void liveStartsPlaysAndRecordsAndStopAsksToKeepTheRecording() {
        openMainScreen("CARDVR01");
        startLive();

        // the device's two cameras ("FB") show the switch label, naming the front camera
        TextView switchLabel = live.findViewById(R.id.switch_camera);
        waitFor(() -> switchLabel.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.camera_front), switchLabel.getText().toString());

        // Starting the live view must have created exactly one "livestream-" file in the live
        // record folder.
        File[] files = new File(ActivityUtil.getDirPath(AppStorage.liveRecordDir)).listFiles((d, n) -> n.startsWith("livestream-"));
        assertEquals(1, files.length);
        File recording = files[0];
        long size = recording.length();
        // Growth of more than 2000 bytes shows the stream is still being written, not just that
        // the file was opened.
        waitFor(() -> recording.length() > size + 2000);

        // a tap on the video stops the live view and asks whether to keep the recording
        tapVideo();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.live_stop_save_title), shadowOf(dialog).getTitle().toString());
        // The positive button keeps the file, as the next check shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(recording.exists());

        // the cloud was told: the device no longer streams
        assertEquals("", livingCameras("CARDVR01"));
    }

    @Test
    public void stopAfterACameraSwitchStopsTheCameraThatStreams() {
        openMainScreen("CARDVR01");
        startLive();
        TextView switchLabel = live.findViewById(R.id.switch_camera);
        waitFor(() -> switchLabel.getVisibility() == View.VISIBLE);
        // The click moves streaming to the back camera; the wait ends once the label names that
        // camera and the voice button is enabled again.
        switchLabel.performClick();
        waitFor(() -> live.findViewById(R.id.video_voice).isEnabled()
                && app.getString(R.string.camera_back).equals(switchLabel.getText().toString()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the front camera's stop goes out 2 s after the switch

        tapVideo();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Empty means the stop went to the back camera, which was streaming, and the front
        // camera's delayed stop had already gone out.
        assertEquals("", livingCameras("CARDVR01"));
    }

    @Test
    public void aRefusedLiveStartShowsItsToast() {
        // For this sn the cloud refuses the start, which the toast and the stopped player show.
        openMainScreen("NO SUCH DVR");
        live.findViewById(R.id.video_activity_start).performClick();
        waitFor(() -> app.getString(R.string.video_refuse).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((GLMediaPlayer) live.findViewById(R.id.video_textureview)).isPlaying());
    }

    @Test
    public void pressToTalkUploadsTheVoiceFileAndTheDeviceGetsIt() throws Exception {
        openMainScreen("CARDVR01");
        startLive();
        View voice = live.findViewById(R.id.video_voice);
        long now = SystemClock.uptimeMillis();
        // Press only: the looper advances 600 ms with the finger still down, after which the
        // recorder's file path is set.
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNotNull(live.voiceFilePath);
        // the host has no microphone: the recorder's output is written here
        try (FileOutputStream out = new FileOutputStream(live.voiceFilePath)) {
            // 4096 zero bytes give the upload non-empty content.
            out.write(new byte[4096]);
        }
        // Releasing one second after the press ends recording and starts the upload.
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> app.getString(R.string.voice_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The voice file is deleted once it has been sent.
        assertFalse(new File(live.voiceFilePath).exists());
    }

    @Test
    public void aSavedLiveRecordingPlaysFromTheMainScreenWithPlaySeekAndDrag() throws Exception {
        // 101 media records 200 ms apart, as the player records them: a 20 s recording
        AppStorage.initDirs();
        File file = new File(ActivityUtil.getDirPath(AppStorage.liveRecordDir), "livestream-20261215064600.mp4");
        // 40 bytes per record: two tag bytes, a short, the index, the timestamp in milliseconds,
        // an int 0, the body length 16 and 16 zero bytes. Timestamps run from 0 to 100 × 200 ms, a
        // 20000 ms span.
        ByteBuffer b = ByteBuffer.allocate(101 * 40);
        for (int i = 0; i <= 100; i++) {
            b.put((byte) 'V').put((byte) 'F').putShort((short) 0).putInt(i).putLong(1765781160000L + i * 200L).putInt(0).putInt(16).put(new byte[16]);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4");
        // The manifest must route a video/mp4 view of this file to CarControlActivity.
        assertEquals(CarControlActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller = Robolectric.buildActivity(CarControlActivity.class, view).setup();
        live = controller.get().findViewById(R.id.preview_live_view);
        GLMediaPlayer player = live.findViewById(R.id.video_textureview);
        SeekBar seekBar = live.findViewById(R.id.player_seekbar);
        View play = live.findViewById(R.id.video_play);
        TextView time = live.findViewById(R.id.video_time);
        // The seek bar's maximum is the 20000 ms length, and playback starts by itself once the
        // file is opened.
        waitFor(() -> seekBar.getMax() == 20000 && player.getCurrentPosition() > 0);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, seekBar.getVisibility());

        play.performClick();
        assertFalse(player.isPlaying());
        // While paused, the start button shows again.
        assertEquals(View.VISIBLE, live.findViewById(R.id.video_activity_start).getVisibility());

        seekBar.setProgress(12000);
        // The seek is triggered through onStopTrackingTouch, as it would be at the end of a drag
        // on the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        assertEquals(12000, player.getCurrentPosition());
        // 12000 ms is 12 s, so the time text reads "00:12".
        assertEquals("00:12", time.getText().toString());

        // past the 20 dp threshold the drag is a seek; each further move steps 1% (200 ms) forward
        View video = live.findViewById(R.id.video_preview_container);
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The first move, 50 px, passes the threshold and turns the gesture into a seek; the move
        // to 70 then steps 1% of 20000 ms, which is 200 ms, to 12200.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 70, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 70, 10, 0));
        assertEquals(12200, player.getCurrentPosition());
        // Both the player and the seek bar show the new position.
        assertEquals(12200, seekBar.getProgress());

        play.performClick();
        assertTrue(player.isPlaying());
        // Playing again from 12200, the position must pass 12600, so playback continues from the
        // dragged position.
        waitFor(() -> player.getCurrentPosition() > 12600);
    }

    /**
     * Polls for up to 15 s of wall time, idling the main looper and sleeping 20 ms between checks.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
