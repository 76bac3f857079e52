/*
 * Lets the user pick a point on a map and returns it to the caller. AppointmentView does the
 * picking, and this activity forwards back presses and the pause, resume and destroy lifecycle to
 * it. A point at exactly (0, 0) counts as no location: a toast is shown and the screen stays open.
 * Otherwise latitude, longitude and name go back under key_latitude, key_longitude and key_name
 * with RESULT_OK, and the activity finishes.
 */
package com.car.control.dvr;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import cn.carassist.control.R;

import com.car.control.BaseActivity;
import com.car.control.cloud.AppointmentView;

public class MapSelectActivity extends BaseActivity {
    private AppointmentView pointSelectView;

    @Override
    public void onBackPressed() {
        // The view handles back first, and the activity closes only when the view returns false.
        if (!pointSelectView.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_select);

        pointSelectView = (AppointmentView) findViewById(R.id.map_select_view);
        pointSelectView.setPointSelectListener(new AppointmentView.PointSelectListener() {
            @Override
            public void onPointSelected(String name, double latitude, double longitude) {
                // Both coordinates must be exactly zero for this branch. A point with only one
                // zero coordinate is returned normally.
                if (latitude == 0 && longitude == 0) {
                    Toast.makeText(MapSelectActivity.this, R.string.no_location_tip,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("key_latitude", latitude);
                    intent.putExtra("key_longitude", longitude);
                    intent.putExtra("key_name", name);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this,
                    getString(R.string.title_select_point));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is cleared before the view's own onDestroy runs.
        pointSelectView.setPointSelectListener(null);
        pointSelectView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so the view can consume it just like the back
        // key.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item, so each menu selection counts as handled here.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        pointSelectView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pointSelectView.onResume();
    }
}
