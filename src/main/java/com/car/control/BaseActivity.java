/*
 * Gives activities a helper that replaces the action bar's own title with a centred custom
 * TextView and turns on the up arrow.
 */
package com.car.control;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adds no behaviour to Activity. Its only member is static, so any Activity can use it without
 * extending this class.
 */
public class BaseActivity extends Activity {

    /** Shows the title centred in the action bar, with the up arrow at its left. */
    public static void setActionBarMidtitleAndUpIndicator(Activity activity, String title) {
        ActionBar actionBar = activity.getActionBar();
        // An activity with no action bar, such as one whose theme has none, is left unchanged.
        if (actionBar == null) {
            return;
        }
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        // The size is in sp, the unit that setTextSize(float) uses.
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
        // Hides the built-in title so it does not appear beside the custom one.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
