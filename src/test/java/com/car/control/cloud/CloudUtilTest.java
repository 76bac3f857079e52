/*
 * Exercises the device menu on the main screen. The test commits a session, puts two devices in
 * cloud storage and taps the device button; the resulting dialog's second row leads to the
 * bonded-device list. Choosing the second device must make it current. After the session is reset
 * and the same uid is committed again, the account's storage must still hold that choice, and the
 * check mark must follow it. Dialog lists are located by walking each shown dialog's view tree,
 * starting with the newest dialog.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStorage;
import com.car.control.CarControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Choosing a bonded device from the main screen's device menu. */
@RunWith(RobolectricTestRunner.class)
public class CloudUtilTest {

    /**
     * Always commits the same uid, so logging in a second time reopens the same account storage.
     */
    private static void login() {
        CloudSession.SessionBuilder session = CloudSession.getSession();
        session.uid = "ph:13800002222";
        session.token = "token";
        session.nickname = "tester";
        session.avatarUrl = "";
        session.commit();
    }

    private static CloudDevice device(String sn) {
        CloudDevice device = new CloudDevice();
        device.sn = sn;
        device.nickname = sn;
        return device;
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if the tree holds
     * none.
     */
    private static ListView listOf(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listOf(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The list of the newest dialog that shows one (a data-card notice may come up meanwhile). */
    private static ListView dialogList() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Goes from the end of the list, which is kept in the order the dialogs were shown, so the
        // newest open dialog that has a list is chosen.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            ListView list = listOf(dialogs.get(i).getWindow().getDecorView());
            // isShowing skips dialogs that have already been dismissed, such as the menu once an
            // item in it has been chosen.
            if (list != null && dialogs.get(i).isShowing()) {
                return list;
            }
        }
        return null;
    }

    private static void choose(int position) {
        ListView list = dialogList();
        // The dialog is never laid out, so the row view is built from the adapter and the position
        // doubles as the id. Idling the main looper afterwards runs the work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static String rowName(int position) {
        ListView list = dialogList();
        View row = list.getAdapter().getView(position, null, list);
        // Reads the row's name text; the row of the current device carries a leading check mark.
        return ((TextView) row.findViewById(R.id.app_item_name)).getText().toString();
    }

    @Test
    public void anotherBondedDeviceBecomesCurrentAndStaysAfterARestart() {
        CloudSession.getSession().reset();
        login();
        ArrayList<CloudDevice> devices = new ArrayList<>();
        devices.add(device("DVR0000001A"));
        devices.add(device("DVR0000002B"));
        CloudSession.getCloudStorage().setDevices(devices);
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        activity.findViewById(R.id.app_device_button).performClick();
        choose(1); // the menu: bonded devices
        // Before any choice is made, the first device is current, so its row carries the mark.
        assertEquals("\u2713 DVR0000001A", rowName(0));
        choose(1); // the second bonded device

        assertEquals("DVR0000002B", CloudSession.getCloudStorage().getCurrentDevice().sn);

        // Log out and in again: the account's storage is read back from its database.
        CloudSession.getSession().reset();
        login();
        CloudStorage storage = CloudSession.getCloudStorage();
        // Checked straight after logging in again, before any activity exists, so the value must
        // come from the account's saved storage.
        assertEquals("DVR0000002B", storage.getCurrentDevice().sn);
        CarControlActivity restarted = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        restarted.findViewById(R.id.app_device_button).performClick();
        choose(1);
        // After the restart, the mark has moved: row 0 is plain and row 1 carries it.
        assertEquals("DVR0000001A", rowName(0));
        assertEquals("\u2713 DVR0000002B", rowName(1));
    }
}
