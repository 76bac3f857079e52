/*
 * Checks that CloudStorage, keyed by an account string, brings back devices, the selected device,
 * messages, notifications and misc values after it is closed and opened again. A second account
 * key starts empty, so nothing written under one account shows up under another.
 */
package com.car.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    /**
     * Builds a device with only its sn, a nickname made from the sn, and its bond update time set.
     */
    private static CloudDevice device(String sn, long bondTime) {
        CloudDevice device = new CloudDevice();
        device.sn = sn;
        device.nickname = "car " + sn;
        device.bondUpdateTime = bondTime;
        return device;
    }

    @Test
    public void keepsDevicesMessagesAndSettingsAcrossRestartInOneFilePerAccount() {
        Context context = RuntimeEnvironment.getApplication();
        CloudStorage storage = new CloudStorage(context, "ph:13900000001");
        ArrayList<CloudDevice> devices = new ArrayList<>();
        devices.add(device("DVR000000001", 100));
        devices.add(device("DVR000000002", 200));
        storage.setDevices(devices);
        // Selects by sn; the reopened storage must report this second device as current, not the
        // first one in the list.
        storage.selectDevice("DVR000000002");
        AlarmMessage message = new AlarmMessage();
        message.from = "DVR000000002";
        message.content = "collision";
        message.sendTime = 1000;
        message.msgType = "alarm";
        storage.insertMessage(message);
        CloudNotification notification = new CloudNotification();
        notification.type = 3;
        notification.text = "card";
        storage.insertNotification(notification);
        storage.putMiscValue("volume", "1");
        // Writing the same key twice keeps only the last value, "7".
        storage.putMiscValue("volume", "7");
        // Closed before reopening, so the second instance has to read what this one wrote.
        storage.close();

        CloudStorage again = new CloudStorage(context, "ph:13900000001");
        assertEquals(2, again.getDevices().size());
        assertEquals("DVR000000002", again.getCurrentDevice().sn);
        assertEquals("collision", again.loadMessages("DVR000000002", -1, 10, "alarm").get(0).content);
        // Notifications come back grouped by type: get(3) holds the one inserted with type 3.
        assertEquals("card", again.loadNotifications().get(3).get(0).text);
        assertEquals("7", again.getMiscValue("volume"));

        CloudStorage other = new CloudStorage(context, "ph:13900000002");
        assertTrue(other.getDevices().isEmpty());
        assertNull(other.getMiscValue("volume"));
        again.close();
        other.close();
    }
}
