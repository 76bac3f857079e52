/*
 * Covers what RemoteTestActivity does when location permission is denied, with the PackageManager
 * shadow deciding whether the system would show a rationale. With no rationale, a denial counts as
 * permanent and leads to a dialog that opens the app's settings page. With a rationale, that
 * dialog comes first, its positive button goes on to the request, and a denial then shows nothing
 * further. denyInSystemDialog plays the system's part in both tests.
 */
package com.car.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.car.control.remotetest.RemoteTestActivity;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionDeniedActionTest {

    private void denyInSystemDialog(RemoteTestActivity screen) {
        // Opening RemoteTestActivity must have started the library's PermissionActivity; building
        // it from that intent makes it issue the actual request.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity asker = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        String[] asked = shadowOf(asker).getLastRequestedPermission().requestedPermissions;
        // Fine location comes first, then coarse, in exactly that order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked));
        // Answers both permissions with a denial, as the system dialog would.
        asker.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling runs any follow-up work queued on the main looper before the caller checks for
        // dialogs.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void permanentlyDeniedLocationShowsSettingsDialog() {
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        // "don't ask again": the system shows no rationale any more
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        RemoteTestActivity screen = Robolectric.buildActivity(RemoteTestActivity.class).setup().get();

        denyInSystemDialog(screen);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(screen.getString(cn.carassist.control.R.string.permission_denied_title),
                shadowOf(dialog).getTitle().toString());
        // The positive button sends the user to the system page for this app, addressed by a
        // package: URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getData().toString());
    }

    @Test
    public void deniedOnceShowsRationaleNextTimeAndNoSettingsDialog() {
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        // denied before without "don't ask again": the system wants a rationale first
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        RemoteTestActivity screen = Robolectric.buildActivity(RemoteTestActivity.class).setup().get();

        // The rationale appears as soon as the screen is set up, before any request is made.
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(cn.carassist.control.R.string.permission_rationale_title),
                shadowOf(rationale).getTitle().toString());
        // Accepting the rationale is what starts the permission request that denyInSystemDialog
        // then answers.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        denyInSystemDialog(screen);

        // no settings dialog after the rationale
        assertSame(rationale, ShadowAlertDialog.getLatestDialog());
    }
}
