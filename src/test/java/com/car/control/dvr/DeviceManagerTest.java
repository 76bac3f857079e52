package com.car.control.dvr;

import static com.car.control.dvr.CameraPreviewViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.control.CarControlActivity;
import com.car.control.cloud.CloudSession;
import com.car.control.cloud.LoginActivity;
import com.car.control.util.NetworkListener;
import com.media.tool.MediaSegment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private ActivityController<CarControlActivity> main;

    @After
    public void tearDown() {
        // main stays null in the GPS file test, which never opens the main screen.
        if (main != null) {
            main.pause().stop().destroy();
        }
        DeviceManager.getInstance().stopSearch();
        DeviceStandIn.stop();
        // The guest flag is static, so it is reset here to keep one test's guest state out of the
        // next.
        CloudSession.guestMode = false;
    }

    private static ListView dialogList() {
        // This assumes the latest dialog is a list dialog: its shadow view is cast to ListView.
        return (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
    }

    @Test
    public void guestFindsTheRecorderConnectsAndSeesItGone() {
        DeviceStandIn.start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View logo = login.findViewById(R.id.login_ca_logo);
        // Five taps on the logo lead to the main screen being started, as the wait below expects.
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        Intent[] started = new Intent[1];
        // The started intent is captured inside the condition. getNextStartedActivity consumes
        // intents, so any other activity started first is skipped.
        await(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null
                && CarControlActivity.class.getName().equals(started[0].getComponent().getClassName()));
        main = Robolectric.buildActivity(CarControlActivity.class, started[0]).setup();
        CarControlActivity activity = main.get();
        TextView title = activity.findViewById(R.id.app_device_title);
        await(() -> title.getText().toString().equals(DeviceStandIn.NAME + " - " + activity.getString(R.string.tip_connected)));
        assertEquals(DeviceStandIn.SERIAL, DeviceManager.getConnectedDevice().serialNumber);

        // the device menu, "choose a recorder": the recorder is listed under the available devices
        activity.findViewById(R.id.app_device_button).performClick();
        ListView menu = dialogList();
        // The first item of the device menu opens the recorder chooser, which then becomes the
        // latest dialog.
        menu.performItemClick(null, 0, 0);
        ListView devices = dialogList();
        ListAdapter adapter = devices.getAdapter();
        // The recorder is expected to be the last item, directly below its section header.
        int position = adapter.getCount() - 1;
        assertTrue(adapter.getItem(position - 1) instanceof DeviceListAdapter.HeaderItem);
        NetworkListener.DeviceInfo listed = (NetworkListener.DeviceInfo) adapter.getItem(position);
        assertEquals(DeviceStandIn.SERIAL, listed.serialNumber);
        devices.performItemClick(null, position, 0);
        assertEquals(listed, DeviceManager.getCurrentDevice());

        DeviceStandIn.stop();
        await(() -> title.getText().toString().equals(DeviceStandIn.NAME + " - " + activity.getString(R.string.tip_no_connect)));
        // no announcement for a few seconds: the recorder is no longer searched nor current
        await(() -> title.getText().toString().equals(activity.getString(R.string.no_recorder)));
        assertNull(DeviceManager.getCurrentDevice());
        assertTrue(DeviceManager.getInstance().getSearchedDevices().isEmpty());
    }

    @Test
    public void gpsTrackFileGivesTheLocationsOfItsRecords() throws IOException {
        File file = File.createTempFile("track", ".gps");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 3; i++) {
                // Each record has a 24-byte header: 'L','F', a short, an int index, a long
                // millisecond time, the body length 44 and an int. The 44-byte body holds two
                // ints, three doubles, two floats and the coordinate type. ByteBuffer writes
                // big-endian by default.
                ByteBuffer b = ByteBuffer.allocate(24 + 44);
                b.put((byte) 'L').put((byte) 'F').putShort((short) 0).putInt(i).putLong(1700000000000L + i * 1000L)
                        .putInt(44).putInt(0);
                b.putInt(i).putInt(1700000000 + i).putDouble(22.5 + i * 0.001).putDouble(113.9).putDouble(10)
                        .putFloat(5f).putFloat(90f).putInt(MediaSegment.COORD_TYPE_GPS);
                out.write(b.array());
            }
            // These six trailing bytes start a record header but hold no body, so the reader must
            // stop without adding a fourth segment.
            out.write(new byte[]{'L', 'F', 0, 0, 0, 0}); // a record cut short by a power loss
        }
        List<MediaSegment> segments = DeviceManager.loadGpsData(file.getPath());
        assertEquals(3, segments.size());
        // 22.5 + 2 × 0.001 = 22.502 for the third record.
        assertEquals(22.502, segments.get(2).latitude, 1e-9);
        // The second record's body time is 1700000000 + 1.
        assertEquals(1700000001, segments.get(1).timestamp);
        // A file that does not exist gives null rather than an empty list.
        assertNull(DeviceManager.loadGpsData(file.getPath() + ".missing"));
        file.delete();
    }
}
