/*
 * Covers LoginActivity's first start and the three ways out of it. The protocol dialog appears
 * until SP_KEY_AGREE_PROTOCOL is stored: disagreeing finishes the screen, and agreeing keeps the
 * dialog from coming back. Five logo taps enter guest mode without cloud storage, and the main
 * screen must then ask for the permissions that LoginActivity requested earlier. Logging in on
 * UserRegisterActivity with a wrong password and then the right one must show the API error, then
 * open the main and bonding screens and finish both login screens. Other tests in the package
 * share the waitFor and waitStarted helpers.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CloudHttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Polls cond while the main looper runs, for up to 10 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 200 rounds of 50 ms each. The assert below evaluates cond once more, so a timeout
        // fails the test instead of passing silently.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Waits until the app has started activities of these classes. */
    static void waitStarted(Class<?>... classes) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        List<String> wanted = new ArrayList<>();
        for (Class<?> c : classes) {
            wanted.add(c.getName());
        }
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so the class names are kept
            // in started across polls. Otherwise an activity started in an early round would be
            // lost before the others appeared.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(i.getComponent().getClassName());
            }
            // Order and extra starts don't matter; every wanted class only has to have been seen.
            return started.containsAll(wanted);
        });
    }

    @Before
    public void setUp() {
        // These static flags survive from earlier tests in the same run, so they are cleared
        // before each test.
        CloudSession.guestMode = false;
        CloudSession.getSession().reset();
        CarControlApplication.permissionsAsked = false;
    }

    private static void agree() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("SP_KEY_AGREE_PROTOCOL", true).commit();
    }

    @Test
    public void firstStartShowsProtocolDialog_disagreeClosesAndAgreeIsRemembered() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, first.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.register_button).getVisibility());
        // The negative button is the disagree choice, which must finish the login screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());

        Robolectric.buildActivity(LoginActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Counts the dialogs after agreeing. If a third start adds none, the agreement was
        // remembered.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void fiveLogoTapsEnterGuestMode() throws InterruptedException {
        agree();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The toast is checked right after the fifth tap, so guest mode must be entered on that
        // tap.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.login_ca_logo).performClick();
        }
        assertEquals("Guest mode", ShadowToast.getTextOfLatestToast());
        waitStarted(CarControlActivity.class);
        assertTrue(CloudSession.guestMode);
        // A guest has no account, so there is no cloud storage.
        assertNull(CloudSession.getCloudStorage());

        // the request that LoginActivity sent before the main screen existed comes once it is up
        waitFor(() -> CarControlApplication.permissionsAsked);
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                        Manifest.permission.POST_NOTIFICATIONS)));
    }

    @Test
    public void loginShowsTheApiErrorThenOpensMainScreenAndBonding() throws InterruptedException {
        CloudHttpsStandIn.start();
        String phone = "139" + (System.nanoTime() % 100000000L);
        assertEquals(0, CloudSession.callAccountApi("/register",
                new org.json.JSONObject(Map.of("phone", phone, "password", "secret1"))).optInt("ret", -1));
        agree();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        login.findViewById(R.id.login_button).performClick();
        // The login button opens UserRegisterActivity, and its intent is used to build that
        // screen.
        Intent intent = shadowOf(login).getNextStartedActivity();
        UserRegisterActivity screen = Robolectric.buildActivity(UserRegisterActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.register_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.register_password)).setText("wrong");
        screen.findViewById(R.id.register_submit).performClick();
        TextView error = screen.findViewById(R.id.register_error);
        // The API answer arrives asynchronously, so the test waits until the error view has text.
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Wrong password", error.getText().toString());

        ((EditText) screen.findViewById(R.id.register_password)).setText("secret1");
        screen.findViewById(R.id.register_submit).performClick();
        waitStarted(CarControlActivity.class, BondActivity.class);
        // The session account is the phone number with "ph:" in front.
        assertEquals("ph:" + phone, CloudSession.getInstance().account);
        assertTrue(screen.isFinishing());
        assertTrue(login.isFinishing());
    }
}
