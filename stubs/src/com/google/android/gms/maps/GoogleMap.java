// Stand-in for the Google Maps API (com.google.android.gms.maps): the map behind a MapView. It keeps
// the polylines, markers and camera the app sets; "my location" passes on Android LocationManager
// fixes.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * No thread check: calls from any thread go through, whereas the real GoogleMap throws
 * IllegalStateException off the main thread.
 */
public class GoogleMap {
    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private CancelableCallback runningAnimation;
    private OnMyLocationChangeListener myLocationListener;
    private android.location.LocationListener locationUpdates;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** Enabling needs a location permission, as on the real map. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            if (locationUpdates != null) {
                lm.removeUpdates(locationUpdates);
                locationUpdates = null;
            }
            return;
        }
        if (view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (locationUpdates != null) {
            return;
        }
        locationUpdates = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (myLocationListener != null) {
                    myLocationListener.onMyLocationChange(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        String provider = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        lm.requestLocationUpdates(provider, 1000L, 0f, locationUpdates, Looper.getMainLooper());
    }

    public boolean isMyLocationEnabled() {
        return locationUpdates != null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /** Removes every polyline and marker. */
    public void clear() {
        polylines.clear();
        markers.clear();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Applied at once; a running animation is cancelled. */
    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        camera = update.apply(camera, view.getWidth(), view.getHeight());
    }

    /**
     * The camera takes the target at once; the callback hears onFinish() on the main looper, or
     * onCancel() when another camera change comes first.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        cancelAnimation();
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        runningAnimation = callback;
        mainHandler.post(() -> {
            if (runningAnimation == callback) {
                runningAnimation = null;
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private void cancelAnimation() {
        final CancelableCallback cancelled = runningAnimation;
        runningAnimation = null;
        if (cancelled != null) {
            mainHandler.post(cancelled::onCancel);
        }
    }

    /** Draws the map view into a bitmap and hands it over on the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }
}
