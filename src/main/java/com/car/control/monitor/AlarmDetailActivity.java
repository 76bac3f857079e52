/*
 * Looks up one alarm message in the signed-in account's CloudStorage and shows its time, sender
 * and content. With no storage, or no message for the id, the activity finishes before any layout
 * is set. The time uses AlarmMsgAdapter.formatTime, so the list and this screen show the same
 * format.
 */
package com.car.control.monitor;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import cn.carassist.control.R;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.cloud.CloudSession;

/** Shows the alarm message whose t_msg id comes in the extra "key_msg_id". */
public class AlarmDetailActivity extends BaseActivity {

    private static final String TAG = "CarSvc_AlarmDetail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which goes to the lookup like any other id.
        long id = getIntent().getLongExtra("key_msg_id", -1);
        CloudStorage storage = CloudSession.getCloudStorage();
        // Null storage means no cloud session, and then no lookup is made.
        AlarmMessage msg = storage == null ? null : storage.getMessage(id);
        Log.d(TAG, "onCreate: id=" + id + ", found=" + (msg != null));
        // Finishing before setContentView leaves nothing on screen when the message cannot be
        // found.
        if (msg == null) {
            finish();
            return;
        }
        setContentView(R.layout.app_alarm_detail);
        setActionBarMidtitleAndUpIndicator(this, getString(R.string.app_alarm_detail_title));
        ((TextView) findViewById(R.id.app_detail_time)).setText(AlarmMsgAdapter.formatTime(msg));
        ((TextView) findViewById(R.id.app_detail_from)).setText(msg.from);
        ((TextView) findViewById(R.id.app_detail_content)).setText(msg.content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up indicator set in onCreate arrives as android.R.id.home and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
