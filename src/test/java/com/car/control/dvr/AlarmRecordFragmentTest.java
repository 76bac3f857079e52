/*
 * Tests the alarm list on the main screen's monitor tab, over messages inserted straight into the
 * account's CloudStorage. Before each test a session is committed and its storage is kept; store()
 * inserts alarm messages from one device with a chosen send time. The tests check that rows are
 * ordered by send time with the newest first, and that a tap opens AlarmDetailActivity with that
 * message's id. They also check that long presses toggle edit mode with a selection count, and
 * that the list shows 50 rows and loads the rest once its last row is selected.
 */
package com.car.control.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudStorage;
import com.car.control.CarControlActivity;
import com.car.control.cloud.CloudSession;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.control.monitor.AlarmMsgAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The alarm list on the main screen's alarm tab, over the messages stored for the account. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRecordFragmentTest {

    /**
     * Storage of the committed account; it is only set once login() has run.
     */
    private CloudStorage storage;

    @Before
    public void login() {
        CloudSession.getSession().reset();
        CloudSession.SessionBuilder session = CloudSession.getSession();
        session.uid = "ph:13800001111";
        session.token = "token";
        session.nickname = "tester";
        session.avatarUrl = "";
        session.commit();
        storage = CloudSession.getCloudStorage();
    }

    private long store(String content, long sendTime) {
        AlarmMessage msg = new AlarmMessage();
        msg.from = "DVR0000001A";
        msg.to = "ph:13800001111";
        msg.content = content;
        msg.sendTime = sendTime;
        msg.msgType = AlarmMsgAdapter.MSG_TYPE_ALARM;
        msg.download = "";
        // Returns the id from insertMessage, which the detail intent must carry.
        return storage.insertMessage(msg);
    }

    private ListView openAlarmTab(CarControlActivity activity) {
        activity.findViewById(R.id.app_tab_monitor).performClick();
        // Idles the looper so that the work posted by the tab switch has run before the list is
        // read.
        ShadowLooper.idleMainLooper();
        return (ListView) activity.findViewById(R.id.lvAlarmRecord);
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.app_alarm_content)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // Passes the adapter's own id, so the click handler gets the same id the list would
        // report.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void showsNewestFirstOpensTheDetailAndEditsOnLongPress() {
        store("parking collision", 1_700_000_000_000L);
        // The second insert has the largest send time, so it must be row 0 even though it wasn't
        // stored first.
        long newest = store("sharp braking", 1_700_000_900_000L);
        store("engine off", 1_699_000_000_000L);
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        ListView list = openAlarmTab(activity);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("sharp braking", rowText(list, 0));
        // "engine off" has the smallest send time, so it sorts last despite being inserted last.
        assertEquals("engine off", rowText(list, 2));

        tap(list, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent must carry the stored id under key_msg_id; the -1 default makes a
        // missing extra fail.
        assertEquals(newest, detail.getLongExtra("key_msg_id", -1));
        AlarmDetailActivity detailActivity = Robolectric.buildActivity(AlarmDetailActivity.class, detail).setup().get();
        assertEquals("sharp braking", ((TextView) detailActivity.findViewById(R.id.app_detail_content)).getText().toString());

        // A long press enters edit mode with the pressed row checked; taps then check rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // The long press on row 1 has already checked that row. In edit mode this tap checks row 2
        // instead of opening the detail, which gives two selected rows.
        tap(list, 2);
        AlarmMsgAdapter adapter = (AlarmMsgAdapter) list.getAdapter();
        assertTrue(adapter.isEditMode());
        // Null means the tap in edit mode started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_alarm_edit_bar).getVisibility());
        assertEquals("2 selected", ((TextView) activity.findViewById(R.id.app_alarm_selection)).getText().toString());

        // A second long press leaves edit mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertFalse(adapter.isEditMode());
    }

    @Test
    public void theEndOfAFullListLoadsTheNextPage() {
        for (int i = 1; i <= 60; i++) {
            // Send times rise with i, so alarm 60 is the newest and alarm 1 the oldest.
            store("alarm " + i, 1_700_000_000_000L + i * 1000L);
        }
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        ListView list = openAlarmTab(activity);
        assertEquals(50, list.getAdapter().getCount());
        // The first page is 50 rows, alarms 60 down to 11, so row 49 is alarm 11.
        assertEquals("alarm 11", rowText(list, 49));

        // Selecting the last row loads the next page: the remaining ten, alarm 10 down to alarm 1,
        // are appended as rows 50 to 59.
        list.setSelection(49);
        ShadowLooper.idleMainLooper();

        assertEquals(60, list.getAdapter().getCount());
        assertEquals("alarm 10", rowText(list, 50));
        assertEquals("alarm 1", rowText(list, 59));
    }
}
