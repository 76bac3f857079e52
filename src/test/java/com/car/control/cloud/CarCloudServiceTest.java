/*
 * Checks the path from a device event to the main screen's alarm UI. The test registers an
 * account, bonds DeviceStandIn.SERIAL to it through the account API, commits the session and logs
 * CarCloudService in, then waits until WebSocketUtil reports connect mode 1. Unmounting the
 * storage card on DeviceStandIn must turn on the alarm tab's notify dot and add one alarm from
 * that serial to the list. The finally block restores the card and stops the device, the websocket
 * and the cloud, so these shared singletons don't carry state into other tests.
 */
package com.car.control.cloud;

import static com.car.control.dvr.CameraPreviewViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ListView;

import cn.carassist.control.R;

import com.car.cloud.AlarmMessage;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.NotifyRadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import standin.CloudHttpsStandIn;
import standin.CloudStandIn;
import standin.DeviceStandIn;

/** The logged-in account's cloud link: what the cloud pushes for the account's devices. */
@RunWith(RobolectricTestRunner.class)
public class CarCloudServiceTest {

    @Test
    public void aRecorderEventShowsAsAnAlarmWithTheTabDotAndTheDeviceBadge() throws Exception {
        CloudHttpsStandIn.start();
        CloudStandIn cloud = CloudStandIn.start();
        DeviceStandIn device = DeviceStandIn.start();
        try {
            String phone = "137" + (System.nanoTime() % 100000000L);
            JSONObject account = CloudSession.callAccountApi("/register",
                    new JSONObject(Map.of("phone", phone, "password", "secret1")));
            // The bond must answer ret 0; optInt falls back to -1, so an answer without ret fails
            // as well.
            assertEquals(0, CloudSession.callAccountApi("/bond", new JSONObject(Map.of("uid", account.getString("uid"),
                    "token", account.getString("token"), "sn", DeviceStandIn.SERIAL))).optInt("ret", -1));
            CloudSession.SessionBuilder session = CloudSession.getSession();
            session.reset();
            session.uid = account.getString("uid");
            session.token = account.getString("token");
            session.commit();
            // as LoginActivity does once the login is done
            Robolectric.setupService(CarCloudService.class).onLogin(false);
            // Blocks until the link is up; without this wait the card event could be sent before
            // the service is listening.
            await(() -> WebSocketUtil.getConnectMode() == 1);
            ActivityController<CarControlActivity> controller = Robolectric.buildActivity(CarControlActivity.class).setup();
            CarControlActivity activity = controller.get();
            NotifyRadioButton tab = activity.findViewById(R.id.app_tab_monitor);
            // The dot must be off before the event, so the later check proves that the event
            // turned it on.
            assertFalse(tab.isNotifyVisible());

            device.setSdMounted(false);
            await(tab::isNotifyVisible);
            ListView list = activity.findViewById(R.id.lvAlarmRecord);
            assertEquals(1, list.getAdapter().getCount());
            AlarmMessage alarm = (AlarmMessage) list.getAdapter().getItem(0);
            assertEquals("Storage card removed", alarm.content);
            assertEquals(DeviceStandIn.SERIAL, alarm.from);
            // The test takes a FrameLayout parent of the device button as the sign that the badge
            // wrapper is in place.
            assertTrue(activity.findViewById(R.id.app_device_button).getParent() instanceof FrameLayout);
            // The activity is torn down inside the try, so it is gone before the services it used
            // are stopped in finally.
            controller.pause().stop().destroy();
        } finally {
            // Card state lives in DeviceStandIn and is shared, so it is put back even when an
            // assertion fails.
            device.setSdMounted(true);
            DeviceStandIn.stop();
            WebSocketUtil.getInstance().stop();
            cloud.stop();
        }
    }
}
