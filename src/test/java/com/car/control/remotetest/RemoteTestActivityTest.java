package com.car.control.remotetest;

import static com.car.control.dvr.CameraPreviewViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.carassist.control.R;

import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudSession;
import com.car.control.dvr.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import standin.CloudStandIn;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteTestActivityTest {
    private DeviceStandIn device;
    private ActivityController<RemoteTestActivity> controller;
    private RemoteTestActivity activity;

    @Before
    public void setUp() {
        device = DeviceStandIn.start();
        // the app searches the LAN while its main screen exists; the factory screen is opened on top
        DeviceManager.getInstance().startSearch(RuntimeEnvironment.getApplication());
        await(DeviceManager::isConnected);
        controller = Robolectric.buildActivity(RemoteTestActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DeviceManager.getInstance().stopSearch();
        DeviceStandIn.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(View view) {
        // This assumes the tile's background is a plain ColorDrawable, or the cast fails.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Counts the bars of one colour: runs of columns holding that colour. */
    private static int bars(Bitmap bitmap, int color) {
        // For example, if columns 3..5 and column 9 hold the colour, there are two runs. The inner
        // loop stops at the first matching pixel in a column.
        int runs = 0;
        boolean inRun = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            boolean has = false;
            for (int y = 0; y < bitmap.getHeight() && !has; y++) {
                has = bitmap.getPixel(x, y) == color;
            }
            if (has && !inRun) {
                runs++;
            }
            inRun = has;
        }
        return runs;
    }

    @Test
    public void tilesFillFromTheDeviceAndNmeaDrawsBars() {
        int ok = ContextCompat.getColor(activity, R.color.test_ok);
        View gsensor = activity.findViewById(R.id.gsensor);
        await(() -> text(R.id.cpu_info).contains("core=4") && text(R.id.tvIMEI).matches("IMEI: 86\\d{13}")
                && text(R.id.tvICCID).matches("ICCID: 8986\\d{15}") && text(R.id.signal_strength).startsWith("4G")
                && text(R.id.software_version).startsWith("RC-1 1.2.3\n") && text(R.id.acc).equals("ACC ON")
                && color(gsensor) == ok);
        // The reset tile must read as one word, a space and six digits starting with 1.
        assertTrue(text(R.id.reset).matches("\\S+ 1\\d{5}"));

        // ignition off and on again passes the ACC tile
        device.setAcc(false);
        await(() -> text(R.id.acc).equals("ACC OFF"));
        device.setAcc(true);
        await(() -> color(activity.findViewById(R.id.acc)) == ok);

        activity.findViewById(R.id.btnLedRed).performClick();
        await(() -> "red".equals(device.getLedColor()));

        // a tap on the chart shows the GPS switch; switching it on makes the device send its NMEA
        SatelSignalChartView chart = activity.findViewById(R.id.signal_view);
        chart.performClick();
        Switch gps = activity.findViewById(R.id.gps_switch);
        assertEquals(View.VISIBLE, gps.getVisibility());
        gps.performClick();
        // The chart must already be laid out, because a zero width or height would make
        // createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        await(() -> {
            if (!gps.isChecked()) {
                gps.performClick(); // a report sent before the device switched on turned it back off: tap again
            }
            // Each pass clears the bitmap, so bars drawn from an earlier report are not counted.
            bitmap.eraseColor(0);
            chart.draw(new Canvas(bitmap));
            return bars(bitmap, SatelSignalChartView.GPS_COLOR) == 6 && bars(bitmap, SatelSignalChartView.BD_COLOR) == 5;
        });

        activity.findViewById(R.id.sim_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text(R.id.tvIMEI), ((TextView) dialog.findViewById(R.id.imei_text)).getText().toString());
        // The dialog shows the same IMEI as the tile and labels the serial with this prefix.
        assertEquals("设备SN: " + DeviceStandIn.SERIAL, ((TextView) dialog.findViewById(R.id.device_id_text)).getText().toString());
    }

    /**
     * Each poll consumes one started intent, so the location permission request is discarded until
     * the settings screen's intent appears.
     */
    private Jt808ConfigActivity openJt808Settings() {
        activity.findViewById(R.id.jt808).performClick();
        Intent[] started = new Intent[1];
        // the location permission request goes first
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Jt808ConfigActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // The screen is built from the captured intent so that any extras it carries reach it.
        return Robolectric.buildActivity(Jt808ConfigActivity.class, started[0]).setup().get();
    }

    @Test
    public void jt808ConfirmSendsTheEditedConfig() {
        Jt808ConfigActivity settings = openJt808Settings();
        EditText carId = settings.findViewById(R.id.carid);
        assertEquals(device.getJt808Config().optString("carid"), carId.getText().toString());
        carId.setText("TEST-0099");
        // a port too large for a number is refused on the screen
        ((EditText) settings.findViewById(R.id.port)).setText("99999999999");
        settings.findViewById(R.id.bt_confirm).performClick();
        assertEquals(settings.getString(R.string.jt808_invalid_number), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        ((EditText) settings.findViewById(R.id.port)).setText("");

        settings.findViewById(R.id.bt_confirm).performClick();
        await(() -> "TEST-0099".equals(device.getJt808Config().optString("carid")));
        assertEquals(0, device.getJt808Config().optInt("port"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void jt808SaveGoesThroughTheCloudWhileTheRecorderIsLoggedInThere() {
        CloudStandIn cloud = CloudStandIn.start();
        try {
            // The session's uid and token are committed before the socket starts, so it can log in
            // with them.
            CloudSession.getSession().uid = "u300";
            CloudSession.getSession().token = "token-u300";
            CloudSession.getSession().commit();
            WebSocketUtil.getInstance().start(RuntimeEnvironment.getApplication());
            // the screen's poll of the recorder's mobile state tells that it is logged in to the cloud
            await(() -> WebSocketUtil.getConnectMode() == 1 && DeviceManager.getCurrentDevice().getNetType() > 0);
            Jt808ConfigActivity settings = openJt808Settings();
            ((EditText) settings.findViewById(R.id.carid)).setText("TEST-0300");
            settings.findViewById(R.id.bt_confirm).performClick();
            await(() -> "TEST-0300".equals(device.getJt808Config().optString("carid")));
        } finally {
            WebSocketUtil.getInstance().stop();
            cloud.stop();
        }
    }

    @Test
    public void jt808PasswordGuardsTheSettings() {
        device.setJt808Password("4321");
        Jt808ConfigActivity settings = openJt808Settings();
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.pad).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
    }
}
