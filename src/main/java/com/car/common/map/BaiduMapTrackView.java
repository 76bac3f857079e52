/*
 * Draws car tracks on a Baidu TextureMapView for the base MapTrackView. It inflates the map, hands
 * its buttons and info views to the base class, and turns the base class's drawing and camera
 * requests into Baidu overlays and map-status updates. Points in GPS or common coordinates are
 * converted to Baidu coordinates first. drawTrack replaces the map with one polyline per point
 * list and fits the camera to them, while drawMarkers appends one live step, moving a single car
 * marker and optionally rotating the map. The host forwards the lifecycle calls, and after
 * onDestroy the drawing and camera calls skip the map.
 */
package com.car.common.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carassist.control.R;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.util.ActivityUtil;
import com.media.tool.MediaSegment;

import java.util.ArrayList;

public class BaiduMapTrackView extends MapTrackView implements OnGetGeoCoderResultListener, BaiduMap.OnMapTouchListener {
    /**
     * Shared by all instances. Each initViews call takes the next number for its log tag, so the
     * first view appends Baidu_1 to TAG and the second appends Baidu_2.
     */
    private static int instanceCount = 1;

    private BaiduMap baiduMap;
    private TextureMapView mapView;
    /**
     * Its geocode results arrive at this view's listener methods, which store the last known city.
     * It is separate from the inherited geoCoder, and onDestroy destroys both.
     */
    private GeoCoder cityGeoCoder;

    /**
     * The default car icon. onCreate swaps it for an alternate drawable when ActivityUtil reports
     * the alternate style, which affects only markers created after that.
     */
    private BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(
            R.drawable.ic_my_car_location);
    /**
     * Polylines from the last drawTrack call, one per point list, cleared at the start of every
     * drawTrack.
     */
    private ArrayList<PolylineOptions> routeOptions = new ArrayList<>();
    /**
     * The single car marker. It is null until drawMarkers creates it and is reset to null whenever
     * the map is cleared, because clearing removes the overlay it points to.
     */
    private Marker carMarker;

    public BaiduMapTrackView(Context context) {
        super(context);
        initViews();
    }

    public BaiduMapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaiduMapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    // Converts GPS or common coordinates to Baidu coordinates; other types are used as they are
    private static final LatLng convertCoord(int type, double lat, double lon) {
        LatLng latlng = new LatLng(lat, lon);
        if (type == MediaSegment.COORD_TYPE_GPS) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(latlng);
            latlng = converter.convert();
        } else if (type == MediaSegment.COORD_TYPE_COMMON) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(latlng);
            latlng = converter.convert();
        }
        return latlng;
    }

    private static LatLng toLatLng(CoordPoint point) {
        return convertCoord(point.coordType, point.latitude, point.longitude);
    }

    private LatLng toLatLng(MediaSegment data) {
        return convertCoord(data.coordType, data.latitude, data.longitude);
    }

    /**
     * Builds the box from its two corners exactly as given, without conversion, so the MapBounds
     * corners are used as Baidu coordinates.
     */
    private static LatLngBounds toLatLngBounds(MapBounds bounds) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(new LatLng(bounds.northeastLat, bounds.northeastLng));
        builder.include(new LatLng(bounds.southwestLat, bounds.southwestLng));

        return builder.build();
    }

    /**
     * The inverse of toLatLngBounds, copying both corners back. drawTrack uses it to hand the
     * bounds of already converted points to the base class.
     */
    private static MapBounds toMapBounds(LatLngBounds bounds) {
        MapBounds mapBounds = new MapBounds();
        LatLng corner = bounds.northeast;
        mapBounds.northeastLat = corner.latitude;
        mapBounds.northeastLng = corner.longitude;
        corner = bounds.southwest;
        mapBounds.southwestLat = corner.latitude;
        mapBounds.southwestLng = corner.longitude;
        return mapBounds;
    }

    /**
     * Runs from every constructor. The layout must be inflated into this view before findViewById
     * can find the map and buttons. Zoom is limited to levels 4 through 18, and the SDK's own zoom
     * controls are hidden.
     */
    private void initViews() {
        TAG += "Baidu_" + (instanceCount++);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.baidumap_track_view, this);
        mapView = (TextureMapView) findViewById(R.id.baidumap_tarck_bmapView);
        baiduMap = mapView.getMap();
        baiduMap.setOnMapTouchListener(this);

        baiduMap.setMyLocationEnabled(true);
        mapView.showZoomControls(false);
        baiduMap.setMaxAndMinZoomLevel(18.0f, 4.0f);
        // Map loading completes asynchronously, and this callback forwards the result to the base
        // class's onMapLoaded2.
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                onMapLoaded2();
            }
        });

        cityGeoCoder = GeoCoder.newInstance();
        cityGeoCoder.setOnGetGeoCodeResultListener(this);

        // The follow, car, zoom-in and zoom-out buttons and the time and compass views reach the
        // base class together in one MapViews.
        MapViews views = new MapViews();
        views.myLocationButton = findViewById(R.id.baidumap_tarck_follow_button);
        views.carLocationButton = findViewById(R.id.baidumap_tarck_car_button);
        views.zoomInButton = findViewById(R.id.baidumap_tarck_zoom_in);
        views.zoomOutButton = findViewById(R.id.baidumap_tarck_zoom_out);
        views.infoView = (TextView) findViewById(R.id.baidumap_track_time);
        views.compassView = (ImageView) findViewById(R.id.ivCarAngle);
        super.bindViews(views);
    }

    @Override
    public void setMapType(int visibility) {
        findViewById(R.id.llCarAngle).setVisibility(visibility);
    }

    @Override
    public void setLocationEnabled(boolean enable) {
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (ActivityUtil.isAlternateStyle(getContext())) {
            this.carIcon = BitmapDescriptorFactory.fromResource(
                    R.drawable.ic_my_car_location1);
        }
    }

    /**
     * Releases the map view and both geocoders, turns off the my-location layer and drops the map
     * references. Afterwards drawMarkers, calculateZoom and setSnapshotListener find baiduMap null
     * and return without touching the map.
     */
    @Override
    public void onDestroy() {
        if (this.mapView != null) {
            mapView.onDestroy();
        }
        cityGeoCoder.destroy();
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        baiduMap.setMyLocationEnabled(false);
        mapView = null;
        baiduMap = null;
    }

    @Override
    protected void clearOverlays() {
        if (mapView != null) {
            mapView.getMap().clear();
        }
        // The cleared map no longer holds the marker, so the next drawMarkers call must create a
        // new one.
        carMarker = null;
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
    }

    /**
     * A failed or empty lookup is only logged. A city that is found is saved in the default
     * SharedPreferences under last_location_city, and apply() writes it in the background without
     * blocking the caller.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Log.d(TAG, "Can not get the detail of this address from video");
        } else {
            ReverseGeoCodeResult.AddressComponent address = result.getAddressDetail();
            if (address != null && address.city != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("last_location_city", address.city);
                editor.apply();
            }
        }
    }

    /**
     * Draws one live step. The car marker is created on first use and then only moved. When
     * lastData is given, a segment from lastData to data is added in the first track color at
     * width 10. Earlier segments stay on the map, so a live route builds up step by step until the
     * overlays are cleared.
     */
    @Override
    protected void drawMarkers(MediaSegment data, MediaSegment lastData) {
        if (baiduMap == null) {
            Log.w(TAG, "mMap is not ready.");
            return;
        }

        // mark the end point
        Log.v(TAG, "draw car marker :" + data.timestamp + ",corrdtype:" + data.coordType);
        LatLng latLng = toLatLng(data);
        if (carMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(
                    carIcon).zIndex(9).draggable(true);
            carMarker = (Marker) baiduMap.addOverlay(markerOptions);
        }

        if (lastData != null) {
            ArrayList<LatLng> options = new ArrayList<LatLng>();
            options.add(toLatLng(lastData));
            options.add(latLng);
            PolylineOptions polylineOpts = new PolylineOptions()
                    .width(10).color(COLORS[0]).points(options);
            baiduMap.addOverlay(polylineOpts);
        }

        carMarker.setPosition(latLng);
        // In heading mode, the map turns to data.heading only when it differs from the last
        // heading applied, so repeated headings cause no status update. Otherwise, a pending
        // northUp request turns the map back to 0 once and clears the flag.
        if (headingMode) {
            float heading = data.heading;
            if (heading != this.heading) {
                this.heading = heading;
                MapStatusUpdate update_new = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder(baiduMap.getMapStatus()).rotate(heading).build());
                baiduMap.setMapStatus(update_new);
            }
        } else if (northUp) {
            northUp = false;
            MapStatusUpdate update_new = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder(baiduMap.getMapStatus()).rotate(0).build());
            baiduMap.setMapStatus(update_new);
        }
    }

    /**
     * While a finger is on the map, parents are asked not to intercept touches, so drags pan the
     * map instead of scrolling an enclosing view. The request is lifted on up or cancel.
     */
    @Override
    public void onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                requestDisallowInterceptTouchEvent(false);
                break;
        }
    }

    /**
     * Handles one camera request by priority: bounds first, then center, then a bare zoom level.
     * With a center, zoomLevel 0 keeps the current zoom, while center with 15 moves there at level
     * 15. With nothing given and zoomLevel 0, no animation runs. The result is the zoom read from
     * the map status just after the animation starts, or 0 once the map is destroyed.
     */
    @Override
    protected float calculateZoom(MapBounds bounds, CoordPoint center, float zoomLevel) {
        if (baiduMap == null) {
            return 0;
        }

        MapStatusUpdate update;
        if (bounds != null) {
            Log.v(TAG, "doAnimateMapStatus," + bounds);
            update = MapStatusUpdateFactory.newLatLngBounds(toLatLngBounds(bounds));
            baiduMap.animateMapStatus(update);
            return baiduMap.getMapStatus().zoom;
        } else if (center != null) {
            Log.v(TAG, "doAnimateMapStatus," + center + ",zoom:" + zoomLevel);
            if (zoomLevel == 0) {
                update = MapStatusUpdateFactory.newLatLng(toLatLng(center));
            } else {
                update = MapStatusUpdateFactory.newLatLngZoom(toLatLng(center), zoomLevel);
            }
            baiduMap.animateMapStatus(update);
            return baiduMap.getMapStatus().zoom;
        } else if (zoomLevel != 0) {
            Log.v(TAG, "doAnimateMapStatus, zoom:" + zoomLevel);
            // 1000 and 2000 request a single zoom-in or zoom-out step
            if (zoomLevel == 1000.0f) {
                update = MapStatusUpdateFactory.zoomIn();
            } else if (zoomLevel == 2000.0f) {
                update = MapStatusUpdateFactory.zoomOut();
            } else {
                update = MapStatusUpdateFactory.zoomTo(zoomLevel);
            }
            baiduMap.animateMapStatus(update);
        }
        return baiduMap.getMapStatus().zoom;
    }

    /**
     * Replaces the whole map: it clears the map and resets the marker and polylines, then turns
     * each inner list of info.trackpoints into one polyline. Colors cycle through COLORS by line
     * index, so with three colors the fourth line reuses COLORS[0]. Every kept point widens one
     * bounds builder, and animateMapStatus receives those bounds so the camera can fit all lines.
     */
    @Override
    protected void drawTrack(DrawInfo info) {
        if (this.mapView != null) {
            mapView.getMap().clear();
        }
        this.carMarker = null;
        this.routeOptions.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        ArrayList<LatLng> options;

        for (ArrayList<MediaSegment> points : info.trackpoints) {
            // ts restarts at 0 for each line, so a first point with timestamp 0 matches ts but is
            // still kept because the line is empty.
            int ts = 0;
            options = new ArrayList<LatLng>();
            for (MediaSegment data : points) {
                // skip repeated timestamps once the line has some points
                if (ts == data.timestamp && options.size() > 2) {
                    continue;
                }

                ts = data.timestamp;
                Log.v(TAG, "onDrawInfoReady: data=" + data);
                LatLng latlng = toLatLng(data);
                options.add(latlng);
                builder.include(latlng);
            }
            PolylineOptions polylineOpts = new PolylineOptions()
                    .width(10).color(COLORS[routeOptions.size() % COLORS.length]).points(options);
            this.routeOptions.add(polylineOpts);
        }

        // Overlays are added only when at least one line was built and the map is still alive. Any
        // exception from adding them or building the bounds is logged and ends drawing at that
        // point.
        try {
            if (!this.routeOptions.isEmpty() && this.baiduMap != null) {
                for (PolylineOptions routeOpts : this.routeOptions) {
                    baiduMap.addOverlay(routeOpts);
                }
                MapBounds mapBounds = toMapBounds(builder.build());
                animateMapStatus(null, mapBounds);
            }
        } catch (Exception err) {
            Log.w(TAG, "onDrawInfoReady err:" + err);
        }
    }

    /**
     * Asks the map for a snapshot right away and forwards the bitmap to listener when the SDK
     * delivers it. After onDestroy, the listener is never called.
     */
    @Override
    public void setSnapshotListener(final OnSnapshotReadyListener listener) {
        if (this.baiduMap == null) {
            return;
        }
        this.baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                listener.onSnapshotReady(bitmap);
            }
        });
    }
}
