/*
 * Tests the data-card check that runs for the current device when CarControlActivity opens, with
 * CloudHttpsStandIn answering the data-card API for each serial. setUp stores the protocol
 * agreement, calls CarControlApplication.onProtocolAgreed and commits a session. Each test then
 * puts one device in storage, opens the main screen and waits for the dialog or toast that the
 * answer brings. The controller field lets tearDown pause, stop and destroy whichever activity the
 * test opened.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.car.cloud.CloudDevice;
import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.CloudHttpsStandIn;

/**
 * The data-card check of the current device when the main screen opens, against the cloud's
 * data-card API (the stand-in computes each card from the device serial).
 */
@RunWith(RobolectricTestRunner.class)
public class DataCardManagerTest {

    /**
     * Set by openMainScreenWith. tearDown dereferences it, so every test must call that helper
     * first.
     */
    private ActivityController<CarControlActivity> controller;

    @Before
    public void setUp() {
        CloudHttpsStandIn.start();
        // As LoginActivity's agree button does.
        PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance()).edit()
                .putBoolean("SP_KEY_AGREE_PROTOCOL", true).apply();
        // Runs the step that follows agreement once the flag has been stored, the same order the
        // agree button uses.
        CarControlApplication.onProtocolAgreed();
        CloudSession.getSession().reset();
        CloudSession.SessionBuilder session = CloudSession.getSession();
        session.uid = "ph:13800003333";
        session.token = "token";
        session.nickname = "tester";
        session.avatarUrl = "";
        session.commit();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void openMainScreenWith(String sn) {
        CloudDevice device = new CloudDevice();
        device.sn = sn;
        ArrayList<CloudDevice> devices = new ArrayList<>();
        devices.add(device);
        // The only device becomes the current one, so the check at start-up queries this serial.
        CloudSession.getCloudStorage().setDevices(devices);
        controller = Robolectric.buildActivity(CarControlActivity.class).setup();
    }

    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        // Up to 200 rounds with a 50 ms sleep, about 10 s in all. Each round idles the main looper
        // so that callbacks posted by the background query can show the dialog.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    return (AlertDialog) d;
                }
            }
            Thread.sleep(50);
        }
        // Fails with the missing title named instead of returning null.
        throw new AssertionError("no dialog " + title);
    }

    @Test
    public void aCardNearItsLimitShowsTheRechargeNoticeWithTheAccountsPhone() throws Exception {
        openMainScreenWith("DVR00066");
        // This serial's card is near its limit, so the dialog with this title is expected.
        AlertDialog dialog = waitForDialog("\u6d41\u91cf\u5145\u503c");
        String message = String.valueOf(shadowOf(dialog).getMessage());
        assertTrue(message, message.startsWith("\u60a8\u7684\u8f66\u8f7d\u8bbe\u5907(DVR00066)"));
        assertTrue(message, message.contains("\u6d41\u91cf\u5373\u5c06\u8017\u5c3d"));
        // The address is saved per serial under "recharge_addr_" plus the serial. The empty
        // default makes a missing key fail the prefix check below.
        String addr = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance())
                .getString("recharge_addr_DVR00066", "");
        assertTrue(addr, addr.startsWith("https://api.vehicle-cloud.example/datacard/recharge?iccid=8986"));
        // The address ends with the phone part of the session uid, with the "ph:" prefix dropped.
        assertTrue(addr, addr.endsWith("&phone=13800003333"));

        // OK takes the user to the recharge address
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts an ACTION_VIEW intent for exactly the stored address, from
        // the application context.
        Intent opened = shadowOf(CarControlApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(addr, opened.getDataString());
        // an address that no app on the phone opens is left alone
        shadowOf(CarControlApplication.getInstance()).checkActivities(true);
        DataCardManager.getInstance().queryCard("wechat:recharge", null);
    }

    @Test
    public void aCardThatNeedsRealNameShowsThatNotice() throws Exception {
        openMainScreenWith("DVR00001");
        AlertDialog dialog = waitForDialog("\u5b9e\u540d\u8ba4\u8bc1");
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("(DVR00001)"));
    }

    @Test
    public void anErrorAnswerShowsTheFailureToast() throws Exception {
        openMainScreenWith("D!"); // a serial the cloud does not know: {"ret":404,...}
        // Polls for about 10 s until any toast has been shown, idling the looper so that the toast
        // posted from the answer can appear.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("\u6d41\u91cf\u5361\u67e5\u8be2\u5931\u8d25\uff01", ShadowToast.getTextOfLatestToast());
    }
}
