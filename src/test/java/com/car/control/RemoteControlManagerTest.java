/*
 * Feeds raw device messages to RemoteControlManager.dispatch and checks the listener callbacks and
 * DeviceInfo updates they cause. The manager is a singleton, so tearDown removes the listener and
 * disconnects to leave nothing behind for later tests.
 */
package com.car.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.car.cloud.CloudUser;
import com.car.control.util.NetworkListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlManagerTest {
    private final RemoteControlManager manager = RemoteControlManager.getInstance();
    private final List<String> calls = new ArrayList<String>();
    /**
     * Records each callback as one string, so a single assertion can compare both the arguments
     * and the order of the calls.
     */
    private final RemoteControlManager.RemoteControlListener listener = new RemoteControlManager.RemoteControlListener() {
        @Override
        public void onUserList(String station, int cloudId, ArrayList<CloudUser> cloudUser) {
            calls.add("users " + station + " " + cloudId + " " + cloudUser.get(0).nickname);
        }

        @Override
        public void onCpuInfo(double cpuUsage, double cpuTemperature, int coreCount, int frequency, boolean isFull, boolean accPowered) {
            calls.add("cpu " + cpuUsage + " " + coreCount + " " + accPowered);
        }

        @Override
        public void onSdCardState(boolean isSdInserted) {
            calls.add("sd " + isSdInserted);
        }
    };

    @After
    public void tearDown() {
        manager.removeListener(listener);
        manager.disconnect();
    }

    @Test
    public void replySectionsBecomeCallbacksAndUpdateTheDevice() {
        NetworkListener.DeviceInfo device = new NetworkListener.DeviceInfo();
        device.ip = "localhost";
        device.port = 1; // nothing listens: the device is only the target of the updates
        manager.connect(device);
        manager.addListener(listener);

        // A message is a prefix followed by JSON: cpuinfo maps to onCpuInfo, bondlist to
        // onUserList, and the "Dvr.Sdcard.Status.Mount" entry of list to onSdCardState.
        manager.dispatch("0007{\"f\":\"get\",\"cpuinfo\":{\"usage\":0.25,\"temp\":45,\"cores\":4,\"freq\":1200,\"full\":false,\"acc\":true},"
                + "\"bondlist\":{\"station\":\"S1\",\"cloudid\":4321,\"users\":[{\"nickname\":\"owner\"}]},"
                + "\"mobile\":{\"imei\":\"861\",\"nettype\":13,\"login\":false},"
                + "\"list\":{\"Dvr.Sdcard.Status.Mount\":\"true\"}}");
        assertEquals("[cpu 0.25 4 true, users S1 4321 owner, sd true]", calls.toString());
        // The bond list's cloud id is also copied into the connected device.
        assertEquals(4321, device.cloudId);
        // a mobile link that is not logged in to the cloud does not make the device reachable there
        assertEquals(0, device.getNetType());

        // A later push with login true makes the mobile link count, so the net type becomes 13.
        manager.dispatch("0008{\"f\":\"push\",\"mobile\":{\"nettype\":13,\"login\":true}}");
        assertEquals(13, device.getNetType());

        calls.clear();
        manager.dispatch("{\"cpuinfo\":{}}"); // no prefix: not a device message
        assertTrue(calls.isEmpty());
        // Still false: dispatch updated the device without any working connection to it.
        assertFalse(manager.isConnected());
    }
}
