/*
 * Shows a recorded trip on a Google map and follows live position while the map is open.
 * Construction inflates the layout, hands its buttons and time label to the base class, and starts
 * a GoogleApiClient for fused location. The owner must forward onCreate, onResume, onPause and
 * onDestroy; onCreate requests the map asynchronously, and until onMapReady stores it every
 * drawing, camera and snapshot call does nothing. Track segments become coloured polylines, a
 * single rotated car marker follows playback, and camera changes pass through updateCamera, which
 * moves at once the first time and animates afterwards.
 */
package com.car.common.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import cn.carassist.control.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.media.tool.MediaSegment;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapTrackView extends MapTrackView
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Shared by all instances and never reset, so each new view gets the next number for its log
     * tag.
     */
    private static int instanceCount = 1;

    private MapView mapView;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;
    /**
     * Holds the last requested state even while googleMap is null, so onMapReady can apply it once
     * the map exists.
     */
    private boolean locationEnabled;

    // 最新位置标记
    private BitmapDescriptor carIcon;
    /**
     * The one car marker, created lazily by drawMarkers; set back to null whenever the map is
     * cleared, because clear() also removes the marker.
     */
    private Marker carMarker;
    /**
     * Polyline options for the track currently shown; drawTrack empties and rebuilds this list on
     * each call.
     */
    private List<PolylineOptions> polylines = new ArrayList<>();

    public GoogleMapTrackView(Context context) {
        super(context);
        init(context);
    }

    public GoogleMapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GoogleMapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Appends a per-instance suffix so logs from several views can be told apart: the first
        // view gets "Google_1", the second "Google_2".
        TAG = TAG + "Google_" + instanceCount++;

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.googlemap_track_view, this);
        mapView = (MapView) findViewById(R.id.map);

        Log.d(TAG, "google api client connect...");
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        // Connecting is asynchronous; the result comes later through onConnected or
        // onConnectionFailed.
        apiClient.connect();

        MapViews views = new MapViews();
        views.myLocationButton = findViewById(R.id.my_location);
        views.carLocationButton = findViewById(R.id.car_location);
        views.zoomInButton = findViewById(R.id.tarck_zoom_in);
        views.zoomOutButton = findViewById(R.id.tarck_zoom_out);
        views.infoView = (TextView)findViewById(R.id.googlemap_track_time);
        // The base class takes over the location, car, zoom buttons and info label from here.
        super.bindViews(views);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        mapView.onCreate((Bundle) null);
        Log.d(TAG, "getMapAsync");
        // onMapReady runs later with the map; drawing calls made before then are ignored because
        // googleMap is still null.
        mapView.getMapAsync(this);
    }

    @Override
    public void onResume() {
        // mapView is null after onDestroy, so a late lifecycle call only logs a warning.
        if (mapView != null) {
            Log.d(TAG, "onResume");
            mapView.onResume();
        } else {
            Log.w(TAG, "onResume but mMapView not ready");
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            Log.d(TAG, "onPause");
            mapView.onPause();
        } else {
            Log.w(TAG, "onPause but mMapView not ready");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        try {
            if (googleMap != null) {
                // Wrapped in a try because setMyLocationEnabled throws a SecurityException when
                // location permission is missing.
                googleMap.setMyLocationEnabled(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "setMyLocationEnable false error:" + e);
        }

        if (mapView != null) {
            mapView.onDestroy();
        }
        // Fixes stop coming to the destroyed view, and the client lets go of it.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        // Runs whether or not the client ever connected.
        apiClient.disconnect();
        if (geoCoder != null) {
            geoCoder.destroy();
        }

        // Clearing both references makes later drawing, camera and location calls fall through
        // their null checks.
        mapView = null;
        googleMap = null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "GoogleApiClient connected");
        LocationRequest locationRequest = LocationRequest.create();
        // High accuracy with a 1000 ms interval asks for a fix about once per second.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000L);

        try {
            // Without location permission this throws SecurityException; it is logged and no
            // updates are started.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch (SecurityException e) {
            Log.d(TAG, "requestLocationUpdates:" + e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleApiClient connection has failed");
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Fixes arriving before the map is ready, or after onDestroy, are dropped; the rest are
        // passed to the base class tagged as GPS coordinates.
        if (location != null && googleMap != null) {
            super.updateLocation(new CoordPoint(MediaSegment.COORD_TYPE_GPS, location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void setLocationEnabled(boolean enableLocation) {
        locationEnabled = enableLocation;
        if (googleMap != null) {
            Log.i(TAG, "setLocationEnabled(" + enableLocation + ")");
            if (enableLocation) {
                // From API 23, permissions are granted at runtime; if either one is missing the
                // method returns and the layer keeps its previous state.
                if (Build.VERSION.SDK_INT >= 23) {
                    // both location permissions are required
                    if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            || getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                googleMap.setMyLocationEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        // The icon is made here rather than in init because BitmapDescriptorFactory needs the maps
        // library to be initialised, which is the case once a map is ready.
        carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        this.googleMap = googleMap;

        // The built-in button is hidden; the layout's own my_location view, bound in init, is used
        // instead.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Applies whatever state was requested before the map existed.
        setLocationEnabled(locationEnabled);
        // Fixes from the map's own location layer go through the same path as fused updates, so
        // both sources reach updateLocation.
        this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                onLocationChanged(location);
            }
        });
        // Tells the base class the map can now be drawn on.
        super.onMapLoaded2();
    }

    @Override
    protected void clearOverlays() {
        Log.d(TAG, "map clear");
        if (googleMap != null) {
            googleMap.clear();
        }

        // clear() has removed the marker, so the next drawMarkers call must add a new one.
        carMarker = null;
    }

    @Override
    protected void drawTrack(DrawInfo track) {
        if (googleMap != null) {
            googleMap.clear();
        }

        carMarker = null;
        polylines.clear();
        // Collects every point of every segment so the camera can fit the whole trip.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        // Each inner list is one segment and becomes one polyline.
        for (ArrayList<MediaSegment> tk : track.trackpoints) {
            ArrayList<LatLng> coords = new ArrayList<LatLng>();

            for (MediaSegment dot : tk) {
                LatLng coord = new LatLng(dot.latitude, dot.longitude);
                coords.add(coord);
                bounds.include(coord);
            }

            PolylineOptions line = new PolylineOptions();
            line.width(10.0F);
            // Colours cycle by segment index: with three colours, the fourth segment (index 3)
            // gets COLORS[3 % 3] = COLORS[0].
            line.color(COLORS[polylines.size() % COLORS.length]);
            line.addAll(coords);

            polylines.add(line);
        }

        try {
            // An empty track draws nothing and leaves the camera alone; if segments exist but all
            // are empty, bounds.build() throws IllegalStateException and the catch swallows it.
            if (!polylines.isEmpty() && googleMap != null) {
                for (PolylineOptions poly : polylines) {
                    googleMap.addPolyline(poly);
                }

                // The fitted bounds are converted to MapBounds and passed to the base class's
                // animateMapStatus.
                animateMapStatus(null, toBoundsData(bounds.build()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void drawMarkers(MediaSegment dot, MediaSegment previous) {
        if (googleMap == null) {
            Log.w(TAG, "mMap is not ready.");
            return;
        }

        Log.v(TAG, "draw car marker :" + dot.timestamp + ",corrdtype:" + dot.coordType);
        LatLng carLatlng = new LatLng(dot.latitude, dot.longitude);
        // The marker is added once, at the first point, and only moved afterwards.
        if (carMarker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(carLatlng);
            markerOption.icon(carIcon);
            markerOption.flat(true);
            carMarker = googleMap.addMarker(markerOption);
        }

        // With a previous point, a two-point line in COLORS[0] is added, so the path grows step by
        // step during playback.
        if (previous != null) {
            LatLng prevLatlng = new LatLng(previous.latitude, previous.longitude);
            ArrayList<LatLng> coords = new ArrayList<LatLng>();
            coords.add(prevLatlng);
            coords.add(carLatlng);

            PolylineOptions line = new PolylineOptions();
            line.width(10.0F);
            line.color(COLORS[0]);
            line.addAll(coords);
            googleMap.addPolyline(line);
        }

        carMarker.setPosition(carLatlng);
        // Java's remainder keeps the sign: a heading of 370 becomes 10 and -30 stays -30.
        carMarker.setRotation(dot.heading % 360);
    }

    @Override
    protected float calculateZoom(MapBounds bound, CoordPoint center, float zoom) {
        if (googleMap == null) {
            // 0 is returned when there is no map to move.
            return 0;
        }

        // Bounds take priority over a center, and a center over a zoom value; with all three
        // empty, only the current zoom is returned.
        if (bound != null) {
            Log.v(TAG, "doAnimateMapStatus bound:" + bound);
            // 100 pixels of padding keep the track away from the map's edges.
            updateCamera(CameraUpdateFactory.newLatLngBounds(toLatLngBounds(bound), 100));
        } else if (center != null) {
            Log.v(TAG, "doAnimateMapStatus latlng:" + center + ",zoom:" + zoom);
            // A zoom of 0 means centre only and keep the current zoom level.
            if (zoom == 0.0F) {
                updateCamera(CameraUpdateFactory.newLatLng(toLatLng(center)));
            } else {
                updateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(center), zoom));
            }
        } else if (zoom != 0.0F) {
            Log.v(TAG, "doAnimateMapStatus, zoom:" + zoom);
            // 1000 and 2000 are used as markers for a one-step zoom in or out rather than as zoom
            // levels.
            if (zoom == 1000.0F) {
                updateCamera(CameraUpdateFactory.zoomIn());
            } else if (zoom == 2000.0F) {
                updateCamera(CameraUpdateFactory.zoomOut());
            } else {
                updateCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }
        // Animated updates have only started at this point, so this may be the zoom before the
        // animation reaches its target.
        return googleMap.getCameraPosition().zoom;
    }

    @Override
    public void setSnapshotListener(final OnSnapshotReadyListener snapshotListener) {
        // With no map the listener is never called; otherwise the bitmap arrives later on the
        // map's callback.
        if (googleMap == null) {
            return;
        }

        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                snapshotListener.onSnapshotReady(bitmap);
            }
        });
    }

    private static MapBounds toBoundsData(LatLngBounds bounds) {
        MapBounds data = new MapBounds();
        data.northeastLat = bounds.northeast.latitude;
        data.northeastLng = bounds.northeast.longitude;
        data.southwestLat = bounds.southwest.latitude;
        data.southwestLng = bounds.southwest.longitude;
        return data;
    }

    private static LatLng toLatLng(CoordPoint coord) {
        return new LatLng(coord.latitude, coord.longitude);
    }

    /**
     * The builder works out the southwest and northeast corners from the two points itself, rather
     * than trusting the stored fields.
     */
    private static LatLngBounds toLatLngBounds(MapBounds bounds) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(bounds.northeastLat, bounds.northeastLng));
        builder.include(new LatLng(bounds.southwestLat, bounds.southwestLng));
        return builder.build();
    }

    private boolean firstCameraMove = true;
    /**
     * The update whose animation has not yet finished or been cancelled; null when no animation is
     * running.
     */
    private CameraUpdate pendingCamera;

    /**
     * The first camera change is applied at once with googleMap.moveCamera and never animated;
     * later changes are animated. firstCameraMove only ever goes from true to false.
     */
    private final void updateCamera(final CameraUpdate update) {
        if (firstCameraMove) {
            Log.v(TAG, "updateCamera: first move camera");
            googleMap.moveCamera(update);
            firstCameraMove = false;
            return;
        }

        // An update still pending from an unfinished animation is passed to googleMap.moveCamera
        // before the next animation starts, so a target that was cut short is not simply dropped.
        if (pendingCamera != null) {
            googleMap.moveCamera(pendingCamera);
            Log.v(TAG, "updateCamera: move pending camera:" + pendingCamera);
        }
        pendingCamera = update;
        Log.v(TAG, "updateCamera: animate camera:" + pendingCamera);

        googleMap.animateCamera(update, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                Log.v(TAG, "updateCamera: onfinish:" + String.valueOf(update) + "/" + pendingCamera);
                // Comparing by identity means a late callback from an older animation finds a
                // newer pendingCamera and leaves it in place.
                if (pendingCamera == update) {
                    pendingCamera = null;
                }
            }

            @Override
            public void onCancel() {
                Log.v(TAG, "updateCamera: oncancel:" + String.valueOf(update) + "/" + pendingCamera);
                // A cancelled animation is treated like a finished one: its own pending entry is
                // cleared, and a newer one is left alone.
                if (pendingCamera == update) {
                    pendingCamera = null;
                }
            }
        });
    }
}
