/*
 * Checks that CarControlActivity finishes when the "action_finish_carcontrol" broadcast is sent
 * through the application, and that it is still running before the broadcast.
 */
package com.car.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CarControlActivityTest {

    @Test
    public void finishesWhenTheAppIsClosed() {
        ActivityController<CarControlActivity> controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        CarControlActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        // LoginActivity's exit dialog and its "disagree" button send this.
        CarControlApplication.getInstance().sendBroadcast(new Intent("action_finish_carcontrol"));
        // The receiver runs on the main looper, so the looper must be idled before isFinishing is
        // checked.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle so the activity's teardown also executes.
        controller.pause().stop().destroy();
    }
}
