/*
 * Base map view that shows a vehicle's GPS track and its live position, leaving the map engine's
 * drawing, zooming and lifecycle to subclasses through abstract methods. bindViews restores a
 * per-class zoom and the last saved phone location and wires the buttons. Camera requests made
 * before the map is ready wait in mapStatus and are replayed when onMapLoaded2 runs. Tracks from a
 * file path or a list are thinned and split into polylines on an AsyncTask, then passed to
 * drawTrack; live points go through setGpsData, which draws markers, refreshes the info text and
 * can trigger a throttled reverse-geocode lookup. The flags needsInitialCenter, autoCenter and
 * fixSaved decide which source positions the map first.
 */
package com.car.common.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.carassist.control.R;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.PermissionDeniedAction;
import com.car.control.PermissionRequestAction;
import com.car.control.dvr.DeviceManager;
import com.car.control.util.ActivityUtil;
import com.media.tool.MediaSegment;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The create factory picks the concrete subclass, and the view fills its parent.
 */
public abstract class MapTrackView extends RelativeLayout {
    protected String TAG = "Car_TrackView";
    private boolean showCarInfo = true;
    protected static final int COLORS[] = { 0xff000000, 0xffff0000, 0xff9400d3 };
    /**
     * Most recent accepted phone location. It is seeded from preferences in bindViews and used by
     * the my-location button and by clear().
     */
    private CoordPoint lastLocation = null;
    /**
     * Set in bindViews. It is cleared by the first phone fix, by a loaded track with points, by
     * bounds in animateMapStatus, or by any valid setGpsData, so only the first of these centres
     * the map.
     */
    private boolean needsInitialCenter = false;
    /**
     * Once true, updateLocation stops writing the location to preferences.
     */
    private boolean fixSaved = false;
    /**
     * Created in bindViews, so animateMapStatus and the zoom buttons need bindViews to have run
     * first.
     */
    protected MapStatus2 mapStatus;
    /**
     * True until the first valid setGpsData or a bounds request, and set back to true by clear().
     * While true, the next GPS point recentres the map.
     */
    private boolean autoCenter = true;
    protected boolean headingMode = false;
    protected boolean northUp = false;
    protected float heading = 0f;
    private TextView infoView;
    private String infoText;
    private String addressText = "";
    /**
     * Together with distanceSinceAddress, this limits reverse geocoding in updateInfo to one
     * request per ten seconds and at least 100 m of travel.
     */
    private long lastAddressTime = 0;
    private float distanceSinceAddress = 0;
    private boolean geocodingEnabled = false;
    protected GeoCoder geoCoder;
    /**
     * Last valid point passed to setGpsData. It is used for joining lines, measuring travel
     * distance and redrawing after the map loads.
     */
    private MediaSegment lastGpsData;
    public String extraInfo = "";

    /**
     * Pending camera request: a centre, bounds and a zoom, plus whether the map can take it yet.
     */
    private static class MapStatus2 {
        public MapStatus2(float zoom) {
            super();
            this.zoom = zoom;
        }
        private CoordPoint center;
        private MapBounds bounds;
        /**
         * Passed as the zoom argument to calculateZoom when the request is applied, then reset to
         * 0.
         */
        private float zoom;
        private boolean ready;

        @Override
        public String toString() {
            String fmt = "";
            if (bounds != null) {
                fmt += bounds;
            } else if (center != null) {
                fmt += "center=" + center + ",zoom=" + zoom;
            }
            return fmt;
        }
    }

    /**
     * The key is the runtime class name plus "-zoom" in the private "map" preferences, so each
     * subclass keeps its own zoom. It falls back to 16 when the key is absent or reading fails.
     */
    private final float getMapZoomLevel() {
        String clsName = getClass().getName();
        SharedPreferences p;
        float defalutZoom = 16f;
        try {
            p = getContext().getSharedPreferences("map", Context.MODE_PRIVATE);
            defalutZoom = p.getFloat(clsName + "-zoom", 16f);
        } catch (Exception e) {
            Log.w(TAG, "getMapZoomLevel error" + e);
        }

        Log.v(TAG, "load " + clsName + " map zoom level:" + defalutZoom);
        return defalutZoom;
    }

    /**
     * Writes the key that getMapZoomLevel reads. apply() persists it asynchronously.
     */
    protected final void saveMapZoomLevel(float zoom) {
        String clsName = getClass().getName();

        try {
            SharedPreferences p = getContext().getSharedPreferences("map", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putFloat(clsName + "-zoom", zoom);
            editor.apply();
            Log.v(TAG, "save " + clsName + " map zoom level:" + zoom);
        } catch (Exception e) {
            Log.w(TAG, "saveMapZoomLevel error" + e);
        }
    }

    /**
     * Returns null when either coordinate string is empty or does not parse. The coordinate type
     * defaults to 0.
     */
    private final CoordPoint getMyLastLocation() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        int coordtype = p.getInt("last_location_coordtype", 0);
        String lat = p.getString("last_location_latitude", "");
        String lng = p.getString("last_location_longitude", "");
        try {
            if (!lat.isEmpty() && !lng.isEmpty()) {
                return new CoordPoint(coordtype, Double.parseDouble(lat), Double.parseDouble(lng));
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Coordinates are stored as their decimal string form, and getMyLastLocation parses them back.
     */
    private final void saveLastLocation(CoordPoint ll) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("last_location_coordtype", ll.coordType);
        editor.putString("last_location_latitude", "" + ll.latitude);
        editor.putString("last_location_longitude", "" + ll.longitude);
        editor.apply();
    }

    /**
     * Overwrites the stored type only when none is set (0) or when reset is true.
     */
    public static void setDefaultMap(Context context, int type, boolean reset) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (p.getInt("maptype", 0) == 0 || reset) {
            SharedPreferences.Editor editor = p.edit();
            editor.putInt("maptype", type);
            editor.apply();
        }
    }

    /**
     * Returns 2 whatever is stored, so isGoogleMap is true and create builds a GoogleMapTrackView.
     */
    public static int getMapType(Context context) {
        return 2;
    }

    public static boolean isGoogleMap(Context context) {
        return getMapType(context) == 2;
    }

    public static MapTrackView create(Context context) {
        MapTrackView mapView = null;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        if (getMapType(context) == 2) {
            mapView = new GoogleMapTrackView(context);
        } else {
            mapView = new BaiduMapTrackView(context);
        }
        mapView.setLayoutParams(lp);

        return mapView;
    }

    public MapTrackView(Context context) {
        super(context);
    }

    public MapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void bindViews(MapViews controll) {
        mapStatus = new MapStatus2(getMapZoomLevel());
        lastLocation = getMyLastLocation();
        if (lastLocation != null) {
            // The map is usually not ready at this point, so this request normally waits in
            // mapStatus until onMapLoaded2.
            animateMapStatus(lastLocation, null);
        }
        // The first fix still centres the map, unless something else positions it before.
        needsInitialCenter = true;

        controll.myLocationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // If either location permission is missing, it requests the location group and
                // returns. The granted callback does nothing, so the user has to press again
                // afterwards.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                        || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    AndPermission.with(getContext()).permission(Permission.Group.LOCATION).rationale(new PermissionRequestAction()).onGranted(grantedList -> {
                    }).onDenied(deniedList -> {
                        if (AndPermission.hasAlwaysDeniedPermission(getContext(), deniedList)) {
                            new PermissionDeniedAction(getContext()).showSettingDialog(deniedList);
                        }
                    }).start();
                    return;
                }

                if (lastLocation != null) {
                    // A position within 0.1 degree of (0,0) in both axes is treated as no fix.
                    if (!(Math.abs(lastLocation.latitude) <= 0.1 && Math.abs(lastLocation.longitude) <= 0.1)) {
                        calculateZoom(null, lastLocation, 0);
                    }
                }
            }
        });

        controll.carLocationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Does nothing until setGpsData has stored a valid point.
                if (lastGpsData == null)
                    return;

                CoordPoint ll = new CoordPoint(lastGpsData.coordType, lastGpsData.latitude, lastGpsData.longitude);
                calculateZoom(null, ll, 0);
            }
        });

        controll.zoomInButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The zoom that calculateZoom returns is persisted and also stored in mapStatus,
                // so a request still waiting for the map uses it.
                float zoom = calculateZoom(null, null, 1000);
                saveMapZoomLevel(zoom);
                mapStatus.zoom = zoom;
                Log.v(TAG, "zoom changed to " + zoom);
            }
        });
        controll.zoomOutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                float zoom = calculateZoom(null, null, 2000);
                saveMapZoomLevel(zoom);
                Log.v(TAG, "zoom changed to " + zoom);
                mapStatus.zoom = zoom;
            }
        });
        infoView = controll.infoView;
        final ImageView compass = controll.compassView;
        if (compass != null) {
            compass.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Toggles between heading mode (heading reset to -1, northUp off) and north-up
                    // mode, and swaps the compass icon to match.
                    if (headingMode == false) {
                        headingMode = true;
                        heading = -1f;
                        northUp = false;
                        compass.setImageResource(R.drawable.car);
                    } else {
                        headingMode = false;
                        northUp = true;
                        compass.setImageResource(R.drawable.ic_map_north);
                    }
                }
            });
        }
    }

    /**
     * Read on the UI thread by TrackLoadTask before and after each load.
     */
    protected TrackListener mapListener;

    public static interface TrackListener {
        public void onTrackLoadStart();

        public void onTrackLoaded(List<MediaSegment> points);
    }

    public void setMapListener(TrackListener listener) {
        mapListener = listener;
    }

    public final void setShowCarInfo(boolean value) {
        this.showCarInfo = value;
    }

    public final void setShowCarInfoTime(boolean show) {
    };

    /**
     * Near-(0,0) fixes are rejected and return false. Each accepted fix replaces lastLocation and,
     * if nothing has positioned the map yet, centres on it.
     */
    protected boolean updateLocation(CoordPoint myloc) {
        if (Math.abs(myloc.latitude) <= 0.1 && Math.abs(myloc.longitude) <= 0.1) {
            Log.w(TAG, "Ignore bad myloc:" + myloc);
            return false;
        }

        boolean first = false;
        // The location is saved only for the first fix since the view was bound, and only then
        // does this return true. A location stored by an earlier session does not count.
        if (!fixSaved) {
            saveLastLocation(myloc);
            fixSaved = true;
            first = true;
        }

        lastLocation = myloc;
        if (needsInitialCenter) {
            needsInitialCenter = false;
            animateMapStatus(myloc, null);
        }

        return first;
    }

    /**
     * Callers pass bounds, a centre or a zoom value. The zoom buttons persist the returned value
     * as the new zoom.
     */
    protected abstract float calculateZoom(MapBounds bounds, CoordPoint ll, float zoomLevel);

    /**
     * Loads the segments off the UI thread, then draws them and notifies the listener on the UI
     * thread. A non-null path wins over the given list.
     */
    private class TrackLoadTask extends AsyncTask<Void, Void, DrawInfo> {
        private final String path;
        private final List<MediaSegment> segments;

        public TrackLoadTask(String path, List<MediaSegment> segments) {
            this.path = path;
            this.segments = segments;
        }

        @Override
        protected DrawInfo doInBackground(Void... params) {
            List<MediaSegment> segs;
            if (path != null) {
                segs = DeviceManager.loadGpsData(path);
            } else {
                segs = segments;
            }
            if (segs == null) {
                // With no data, onPostExecute draws nothing and onTrackLoaded is not called, even
                // though onTrackLoadStart has already fired.
                return null;
            }

            return generateDrawInfo(segs);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TrackListener l = mapListener;
            if (l != null) {
                l.onTrackLoadStart();
            }
        }

        @Override
        protected void onPostExecute(DrawInfo di) {
            if (di == null) {
                return;
            }

            // A track with points takes over the initial centring, so a later phone fix does not
            // pull the map away from it.
            if (!di.trackpoints.isEmpty()) {
                needsInitialCenter = false;
            }

            drawTrack(di);
            TrackListener l = mapListener;
            if (l != null) {
                l.onTrackLoaded(di.segments);
            }
        }
    }

    public final void loadTrackFile(String path) {
        TrackLoadTask task = new TrackLoadTask(path, null);
        task.execute();
    }

    public final void setTrack(List<MediaSegment> segments) {
        // A null list clears the map instead of loading.
        if (segments == null) {
            clear();
        } else {
            TrackLoadTask task = new TrackLoadTask(null, segments);
            task.execute();
        }
    }

    /**
     * An invalid centre or empty bounds drops the request. Bounds take priority: they discard the
     * centre and stop auto-centring. Before the map is ready, later calls overwrite earlier ones;
     * for example, a centre followed by bounds leaves only the bounds to apply.
     */
    protected void animateMapStatus(CoordPoint center, MapBounds bounds) {
        if (center != null) {

            if (!center.isValid()) {
                Log.w(TAG, "animateMapStatus ingore latlng:" + center);
                return;
            }
            mapStatus.center = center;
        }

        if (bounds != null) {
            if (bounds.isEmpty()) {
                Log.w(TAG, "ignore empty bounds");
                return;
            }
            mapStatus.bounds = bounds;
            needsInitialCenter = false;
            autoCenter = false;
            mapStatus.center = null;
        }

        if (mapStatus.ready) {
            calculateZoom(mapStatus.bounds, mapStatus.center, mapStatus.zoom);
            // Applied fields are cleared so onMapLoaded2 or a later call does not replay them.
            mapStatus.bounds = null;
            mapStatus.center = null;
            mapStatus.zoom = 0;
        } else {
            Log.v(TAG, "Pend animateMapStatus:" + mapStatus);
        }
    }

    /**
     * Subclasses call this once their map is ready. It flushes the pending request and redraws the
     * last GPS point.
     */
    protected final void onMapLoaded2() {
        Log.d(TAG, "map loaded now");
        mapStatus.ready = true;
        animateMapStatus(null, null);

        if (lastGpsData != null) {
            setGpsData(lastGpsData, false, false);
        }
    }

    protected abstract void drawTrack(DrawInfo di);

    protected abstract void drawMarkers(MediaSegment cur, MediaSegment last);

    public final void setGpsData(MediaSegment gpsData) {
        setGpsData(gpsData, false, false);
    }

    public final void setGpsData(MediaSegment gpsData, boolean needCenter) {
        setGpsData(gpsData, needCenter, false);
    }

    /**
     * Invalid points are ignored completely. Because autoCenter turns off after the first point,
     * the map follows later points only when needCenter is true.
     */
    public final void setGpsData(MediaSegment gpsData, boolean needCenter, boolean withLastSpaceDrawLine) {
        if (!gpsData.isValid()) {
            return;
        }

        needsInitialCenter = false;
        if (autoCenter || needCenter) {
            animateMapStatus(new CoordPoint(gpsData.coordType, gpsData.latitude, gpsData.longitude), null);
        }

        // A line from the previous point is drawn only when asked for and when that point
        // canConnect to this one. Otherwise only the current marker is drawn.
        if (withLastSpaceDrawLine && lastGpsData != null && lastGpsData.canConnect(gpsData)) {
            drawMarkers(gpsData, lastGpsData);
        } else {
            drawMarkers(gpsData, null);
        }
        autoCenter = false;
        updateInfo(gpsData);
        // Updated after updateInfo, which measures travel from the previous point.
        lastGpsData = gpsData;
    }

    /**
     * A null point fades the info view out. A non-null point fades it in if it was hidden.
     */
    protected final void updateInfo(MediaSegment gpsData) {
        if (!showCarInfo || infoView == null) {
            return;
        }

        if (gpsData == null) {
            if (infoView.getVisibility() == View.VISIBLE) {
                infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
                infoView.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (infoView.getVisibility() != View.VISIBLE) {
            infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
            infoView.setVisibility(View.VISIBLE);
        }

        String info = "";
        // Timestamps are seconds. Values below this threshold count as unset, and the time is left
        // out.
        if (gpsData.timestamp >= 1325347200) {
            info += android.text.format.DateFormat
                    .format("yyyy-MM-dd HH:mm:ss", new Date(gpsData.timestamp * 1000L)).toString();
        }
        DecimalFormat myformat = new DecimalFormat();
        myformat.applyPattern("0.0");

        // Altitude is shown only when extraInfo is non-empty.
        if (!ActivityUtil.isEmpty(extraInfo)) {
            info += ("   " + getContext().getString(R.string.altitude) + ":" + gpsData.altitude
                    + "m");
        }
        // Speed is multiplied by 3.6 to give km/h with one decimal; for example, 10 becomes
        // "36.0km/h".
        info += ("   " + getContext().getString(R.string.speed) + ":"
                + myformat.format(gpsData.speed * 3.6f) + "km/h");
        if (geocodingEnabled) {
            infoText = info;
            // The first point counts as 100 m travelled, and lastAddressTime starts at 0, so the
            // first point triggers a lookup at once.
            if (lastGpsData == null) {
                distanceSinceAddress = 100;
            } else {
                float dist[] = new float[1];
                Location.distanceBetween(lastGpsData.latitude, lastGpsData.longitude,
                        gpsData.latitude, gpsData.longitude, dist);
                distanceSinceAddress += dist[0];
            }
            // Both limits must be met. For example, after 12 s and only 60 m there is no request,
            // and the distance keeps adding up until it reaches 100 m.
            if (System.currentTimeMillis() - lastAddressTime >= 10 * 1000
                    && distanceSinceAddress >= 100) {
                requestAddress(gpsData);
                lastAddressTime = System.currentTimeMillis();
                distanceSinceAddress = 0;
            }
            // The address from the last finished lookup is appended. The geocoder callback
            // refreshes the text again when a new address arrives.
            infoView.setText(String.format("%s%s", info, addressText));
        } else {
            infoView.setText(info);
        }

    }

    public abstract void setSnapshotListener(OnSnapshotReadyListener listener);

    public interface OnSnapshotReadyListener {
        public void onSnapshotReady(Bitmap snapShot);
    }

    /**
     * Resets autoCenter, so the next GPS point recentres the map.
     */
    public final void clear() {
        Log.d(TAG, "clear: ");
        lastGpsData = null;
        autoCenter = true;
        updateInfo(null);
        clearOverlays();

        // 清楚地图点时，重置为默认地图
        if (lastLocation != null && !(Math.abs(lastLocation.latitude) <= 0.1
                && Math.abs(lastLocation.longitude) <= 0.1)) {
            calculateZoom(null, lastLocation, 0);
            lastAddressTime = 0;
            addressText = "";
        }
    }

    protected abstract void clearOverlays();

    public void setMapType(int type) {
    }

    public void setGeocodingEnable(boolean enable) {
        this.geocodingEnabled = enable;
    }

    /**
     * The GeoCoder is created once and reused. Coordinates of GPS or COMMON type are converted
     * with Baidu's CoordinateConverter before the query, and other types are sent unchanged.
     */
    private void requestAddress(final MediaSegment gpsData) {
        Log.d(TAG, "requestAddress: gpsData=" + gpsData);
        if (geoCoder == null) {
            Log.d(TAG, "requestAddress: init GeoCoder");
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                    if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                        String title = "";
                        if (result.getPoiList() != null && result.getPoiList().size() > 0 && result.getPoiList().get(0) != null) {
                            title = result.getPoiList().get(0).name;
                        }
                        String address = result.getAddress();
                        Log.d(TAG, "address:" + address + ", title:" + title);
                        // The address starts with a newline so it shows on its own line, after the
                        // infoText saved by the latest updateInfo.
                        addressText = String.format("\n%s%s", address, title);
                        infoView.setText(String.format("%s%s", infoText, addressText));
                    } else {
                        Log.d(TAG, "onGetReverseGeoCodeResult: error:" + (result == null ? "null" : result.error));
                    }
                }

                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                    Log.d(TAG, "onGetGeoCodeResult: geoCodeResult=" + geoCodeResult);
                }
            });
        }

        double lat = gpsData.latitude;
        double lng = gpsData.longitude;
        LatLng ll = new LatLng(lat, lng);
        int coordType = gpsData.coordType;
        if (coordType == MediaSegment.COORD_TYPE_GPS) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(ll);
            ll = converter.convert();
        } else if (coordType == MediaSegment.COORD_TYPE_COMMON) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(ll);
            ll = converter.convert();
        }

        if (geoCoder != null) {
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        }
    }

    /**
     * The first pass accepts only GPS-type points. Any accepted point leaves at least one
     * polyline, so an empty result means the first pass took nothing and the second pass, which
     * accepts any coordinate type, starts from an empty DrawInfo.
     */
    private DrawInfo generateDrawInfo(List<MediaSegment> segments) {
        DrawInfo di = new DrawInfo();
        collectTrackPoints(segments, di, true);
        if (di.trackpoints.isEmpty()) {
            collectTrackPoints(segments, di, false);
        }

        Log.i(TAG, "generateDrawInfo " + di);
        return di;
    }

    /**
     * Caps a track at MAX_POINTS (36000) sampled points. For example, 100000 segments give
     * increase 2, realSize 50000, over 14000 and ignoreStep 3, so every third of the 50000 sampled
     * points is skipped and about 33334 remain.
     */
    private void collectTrackPoints(List<MediaSegment> segments, DrawInfo di, boolean mustGPS) {
        final int MAX_POINTS = 600 * 60;
        int increase = 1;
        int ignoreStep = 0;
        if (segments.size() > MAX_POINTS) {
            increase = segments.size() / MAX_POINTS;
            int realSize = segments.size() / increase;
            int over = realSize % MAX_POINTS;
            // nothing to skip when the sampled size is already a multiple of MAX_POINTS
            ignoreStep = over == 0 ? 0 : realSize / over;
        }

        Log.d(TAG, "gps count=" + segments.size() + ",increase = " + increase + ",interval = "
                + ignoreStep + ",mustGPS=" + mustGPS);

        // Counts sampled positions, including skipped ones, so skipping happens at a fixed rhythm.
        int n = 1;
        MediaSegment last = null;
        ArrayList<MediaSegment> lastLine = new ArrayList<MediaSegment>();
        for (int i = 0; i < segments.size(); i += increase) {
            if (ignoreStep != 0) {
                if (n % ignoreStep == 0) {
                    n++;
                    continue;
                }
            }
            n++;

            MediaSegment cur = segments.get(i);
            // Points at exactly (0,0) or with a zero timestamp are dropped.
            if (cur.latitude != 0 || cur.longitude != 0) {
                if (cur.timestamp != 0 && (!mustGPS || cur.coordType == MediaSegment.COORD_TYPE_GPS)) {
                    // A gap of more than 30 minutes (1800 s) starts a new polyline. The finished
                    // one is kept only if it has at least two points.
                    if (last != null && cur.timestamp - last.timestamp > 30 * 60) {
                        if (lastLine.size() >= 2)
                            di.trackpoints.add(lastLine);
                        lastLine = new ArrayList<MediaSegment>();
                    }
                    // A point that fails last.checkDistance(cur) is dropped and does not become
                    // the new reference point.
                    if (last == null || last.checkDistance(cur)) {
                        lastLine.add(cur);
                        di.segments.add(cur);
                        last = cur;
                    }
                }
            }
        }

        if (lastLine.size() >= 2) {
            di.trackpoints.add(lastLine);
            lastLine = new ArrayList<MediaSegment>();
        }

        // The final point is added again, together with a new MediaSegment built from it, as a
        // separate two-point line, so even a one-point track produces something to draw.
        if (last != null) {
            MediaSegment lastcopy = new MediaSegment(last);
            lastLine.add(last);
            lastLine.add(lastcopy);
            di.trackpoints.add(lastLine);
            di.segments.add(last);
            di.segments.add(lastcopy);
        }
    }
    /**
     * Abstract lifecycle hooks that each map implementation provides.
     */
    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onDestroy();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void setLocationEnabled(boolean enabled);
}
