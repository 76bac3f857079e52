/*
 * Tests the map point picker. A tap on the map chooses a point, the back key first clears a chosen
 * point, and confirm returns the name and coordinates as the activity result. Confirming with no
 * point only shows a tip and keeps the screen open.
 */
package com.car.control.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.carassist.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapSelectActivityTest {

    private static void tap(View view, float x, float y) {
        // A down at time 0 and an up at 10 ms on the same spot make a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTappedPointComesBackWithItsName() {
        // the map opens where the phone was last seen
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_location_latitude", "22.543").putString("last_location_longitude", "113.941").commit();
        MapSelectActivity activity = Robolectric.buildActivity(MapSelectActivity.class).setup().get();
        // The idle lets the map finish its asynchronous setup before it is measured and tapped.
        ShadowLooper.idleMainLooper();
        View map = activity.findViewById(R.id.appointment_map);

        // back first drops a chosen point, then leaves
        tap(map, map.getWidth() / 2f, map.getHeight() / 4f);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // A tap at the centre of a map centred on the last location should give back 22.543,
        // 113.941, within the 1e-5 tolerance below.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        ((EditText) activity.findViewById(R.id.appointment_name)).setText("Service station");
        activity.findViewById(R.id.appointment_confirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Service station", result.getStringExtra("key_name"));
        assertEquals(22.543, result.getDoubleExtra("key_latitude", 0), 1e-5);
        assertEquals(113.941, result.getDoubleExtra("key_longitude", 0), 1e-5);
    }

    @Test
    public void withoutAPointOnlyTheTipShows() {
        MapSelectActivity activity = Robolectric.buildActivity(MapSelectActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.appointment_confirm).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.no_location_tip), ShadowToast.getTextOfLatestToast());
    }
}
