/*
 * Inflates a layout with a name field, a map and a confirm button, and wires them together. The
 * MapView is created at once and calls onMapReady when its map is loaded. Touches on the map
 * become taps that place the single marker through a projection computed here, and confirm reads
 * that marker. The host must forward onResume, onPause and onDestroy to the map and may route back
 * presses to handleBackPressed.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.carassist.control.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Map point picker: a tap on the map puts the marker there, the confirm button reports the point
 * with its name (typed, else its coordinates). Without a chosen point the report is 0,0.
 */
public class AppointmentView extends FrameLayout implements OnMapReadyCallback {
    private static final String TAG = "Car_AppointmentView";
    private final MapView mapView;
    private final EditText nameText;
    private GoogleMap googleMap;
    /**
     * The one marker; null until the first tap, and again after handleBackPressed.
     */
    private Marker marker;
    private PointSelectListener listener;
    private float downX, downY;

    public interface PointSelectListener {
        void onPointSelected(String name, double latitude, double longitude);
    }

    public AppointmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.appointment_view, this);
        nameText = (EditText) findViewById(R.id.appointment_name);
        mapView = (MapView) findViewById(R.id.appointment_map);
        // The MapView needs onCreate before getMapAsync; no saved state is passed, so the map
        // starts fresh each time.
        mapView.onCreate((Bundle) null);
        mapView.getMapAsync(this);
        mapView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press and release closer together than the touch slop count as a tap: with a
                // 16 px slop, a 10 px move still places the point.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    selectPoint(event.getX(), event.getY());
                }
                return true;
            }
        });
        findViewById(R.id.appointment_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                double lat = marker != null ? marker.getPosition().latitude : 0;
                double lng = marker != null ? marker.getPosition().longitude : 0;
                String name = nameText.getText().toString().trim();
                if (name.isEmpty()) {
                    // Locale.US keeps a dot as the decimal separator on any device, e.g.
                    // 12.500000,45.250000; with no marker the name is 0.000000,0.000000.
                    name = String.format(Locale.US, "%.6f,%.6f", lat, lng);
                }
                if (listener != null) {
                    listener.onPointSelected(name, lat, lng);
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // starts where the track maps last saw the phone
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        String lat = p.getString("last_location_latitude", "");
        String lng = p.getString("last_location_longitude", "");
        // Both coordinates are stored as strings and both are needed; without them the camera
        // stays at the map's default, otherwise it moves there at zoom 16.
        if (!lat.isEmpty() && !lng.isEmpty()) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), 16));
        }
    }

    /**
     * The tapped pixel to a point, by the web-mercator projection of the camera (256 px world at
     * zoom 0, the camera target at the view centre).
     */
    private void selectPoint(float x, float y) {
        if (googleMap == null) {
            return;
        }
        CameraPosition camera = googleMap.getCameraPosition();
        // World width in pixels at this zoom; at zoom 0 with the camera on 0,0, both cx and cy are
        // 128.
        double world = 256 * Math.pow(2, camera.zoom);
        double cx = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        // The tap's offset from the view centre is moved onto world pixels: at zoom 0, a tap 64 px
        // right of centre gives px 192, then longitude 192/256*360-180 = 90.
        double px = cx + x - mapView.getWidth() / 2.0;
        double py = cy + y - mapView.getHeight() / 2.0;
        double lng = px / world * 360 - 180;
        // Inverse mercator for latitude: py at the world's middle gives 0, and smaller py gives
        // northern latitudes.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        LatLng point = new LatLng(lat, lng);
        Log.d(TAG, "selectPoint " + point);
        if (marker == null) {
            marker = googleMap.addMarker(new MarkerOptions().position(point));
        } else {
            marker.setPosition(point);
        }
    }

    public void setPointSelectListener(PointSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Back first drops the chosen point; true when it did.
     */
    public boolean handleBackPressed() {
        if (marker == null) {
            return false;
        }
        // clear removes everything drawn on the map; with marker null, the next tap adds a new
        // one.
        googleMap.clear();
        marker = null;
        return true;
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onDestroy() {
        mapView.onDestroy();
        // Nulled so that taps after destroy do nothing in selectPoint.
        googleMap = null;
    }
}
