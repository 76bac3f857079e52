// Stand-in for the Google Maps API (com.google.android.gms.maps): the map view. It draws a plain
// background; its GoogleMap keeps what the app puts on it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xffe8e4dc;
    private GoogleMap map;
    private boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
    }

    /** Answers onMapReady on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map != null) {
                callback.onMapReady(map);
            }
        });
    }

    public void onResume() {
        // Only sets the flag read by isResumed(), which the real MapView lacks; nothing starts or
        // stops drawing.
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /** Stops my-location updates and drops the map. */
    public void onDestroy() {
        if (map != null) {
            map.setMyLocationEnabled(false);
            map = null;
        }
        resumed = false;
    }

    public boolean isResumed() {
        return resumed;
    }
}
