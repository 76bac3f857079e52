/*
 * Drives the bonding flow from a scanned code to a stored device. A fresh account is registered
 * through CloudSession.callAccountApi and its uid and token are committed to the session. A QR
 * image of a serial is handed to CameraManager so that MipcaActivityCapture decodes it. The
 * capture result is then passed back to BondActivity, which must make that serial the current
 * device in cloud storage and put it in the bonded-device list. The picture on the shared
 * CameraManager outlives the test, so tearDown clears it.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.carassist.control.R;

import com.car.control.qrcode.CameraManager;
import com.car.control.qrcode.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.CloudHttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class BondActivityTest {

    @After
    public void tearDown() {
        // Clears the picture so that later tests which open the capture screen don't decode this
        // test's code.
        CameraManager.get().setPicture(null);
    }

    @Test
    public void scannedDeviceCodeIsBondedAndStored() throws Exception {
        CloudHttpsStandIn.start();
        // nanoTime modulo 10^8 gives up to eight digits after the prefix, so each run registers a
        // phone number that is unlikely to exist on the server already.
        String phone = "138" + (System.nanoTime() % 100000000L);
        JSONObject account = CloudSession.callAccountApi("/register",
                new JSONObject(Map.of("phone", phone, "password", "secret1")));
        CloudSession.SessionBuilder session = CloudSession.getSession();
        // Resetting before the fields are filled keeps an earlier test's session data out of the
        // committed session.
        session.reset();
        session.uid = account.getString("uid");
        session.token = account.getString("token");
        session.commit();

        String sn = "DVR20261215A7";
        BitMatrix code = new QRCodeWriter().encode(sn, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            // Fills the pixels row by row, so index i maps to x = i % 240 and y = i / 240; for
            // example, i = 241 is pixel (1, 1). Set modules become opaque black and the others
            // opaque white.
            pixels[i] = code.get(i % 240, i / 240) ? 0xFF000000 : 0xFFFFFFFF;
        }
        CameraManager.get().setPicture(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888));

        BondActivity bond = Robolectric.buildActivity(BondActivity.class).setup().get();
        bond.findViewById(R.id.bond_scan_button).performClick();
        // The scan button starts the capture screen for a result, and this same intent is reused
        // later so that the result is matched back to that request.
        Intent scan = shadowOf(bond).getNextStartedActivityForResult().intent;
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        // Decoding finishes asynchronously, so waitFor polls while the main looper runs until the
        // capture screen closes itself.
        LoginActivityTest.waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(sn, shadowOf(capture).getResultIntent().getStringExtra(MipcaActivityCapture.EXTRA_RESULT));

        // Robolectric doesn't route a result from one activity to another, so the capture result
        // is delivered to BondActivity by hand.
        shadowOf(bond).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        LoginActivityTest.waitFor(bond::isFinishing);
        assertEquals(sn, CloudSession.getCloudStorage().getCurrentDevice().sn);
        assertEquals(sn, CarCloudService.loadBondedDevices(CloudSession.getInstance()).get(0).sn);
    }
}
