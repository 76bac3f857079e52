/*
 * Hosts a MapTrackView that fills this layout and forwards the host's lifecycle calls to it. The
 * map is created in the constructor, so its owner must call onResume, onPause and onDestroy at the
 * matching times. onPreviewStarted empties the map, and each located stream frame then extends the
 * track through setVideoLocation.
 */
package com.car.control.dvr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.car.common.map.MapTrackView;
import com.media.tool.MediaSegment;

/**
 * The small map of the preview page: it follows the GPS points carried by the LAN preview stream
 * and joins them into the track driven since the preview started.
 */
public class QuickTrackFragment extends FrameLayout {
    private static final String TAG = "Car_QuickTrackFragment";
    private final MapTrackView mapView;

    public QuickTrackFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapView = MapTrackView.create(context);
        addView(mapView);
        // No saved state is passed, so the map starts fresh every time this view is created.
        mapView.onCreate(null);
    }

    public void onPreviewStarted() {
        Log.d(TAG, "onPreviewStarted");
        // Clearing here makes the track start at the first point of this preview instead of
        // continuing the previous one.
        mapView.clear();
    }

    /**
     * Moves the car to the stream's GPS point; the parser gives null for a frame without one.
     */
    public void setVideoLocation(MediaSegment segment) {
        if (segment != null) {
            mapView.setGpsData(segment, false, true);
        }
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }
}
