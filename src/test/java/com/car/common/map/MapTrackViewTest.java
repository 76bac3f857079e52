/*
 * Exercises MapTrackView on a real activity: drawing tracks read from a file or set in memory,
 * centring on saved and live locations, and showing a moving car. setUp creates the view, forwards
 * onCreate, captures the GoogleMap from getMapAsync and installs a listener that stores the points
 * reported on load; the tests then wait on that field. Tracks are split into coloured lines at
 * long time gaps, and points close to the previous one are dropped.
 */
package com.car.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.TextView;

import cn.carassist.control.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.media.tool.MediaSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapTrackViewTest {
    private Activity activity;
    private MapTrackView view;
    private GoogleMap map;
    /**
     * Null until onTrackLoaded runs; awaitLoaded waits for it to become non-null.
     */
    private List<MediaSegment> loaded;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = MapTrackView.create(activity);
        activity.setContentView(view);
        view.onCreate(null);
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) view.findViewById(R.id.map)).getMapAsync(gm -> m[0] = gm);
        // getMapAsync delivers through the main looper, so m[0] stays null until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        map = m[0];
        view.setMapListener(new MapTrackView.TrackListener() {
            @Override
            public void onTrackLoadStart() {
            }

            @Override
            public void onTrackLoaded(List<MediaSegment> points) {
                loaded = points;
            }
        });
    }

    /**
     * Builds a GPS-typed segment with only time and position set; id, speed and heading stay as
     * MediaSegment constructs them.
     */
    private static MediaSegment point(int timestamp, double lat, double lng) {
        MediaSegment s = new MediaSegment();
        s.timestamp = timestamp;
        s.latitude = lat;
        s.longitude = lng;
        s.coordType = MediaSegment.COORD_TYPE_GPS;
        return s;
    }

    /**
     * Advances the main looper in 50 ms steps until the listener has fired, and fails after 10 s
     * of wall time.
     */
    private void awaitLoaded() {
        long end = System.currentTimeMillis() + 10000;
        while (loaded == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** A track file: location-only records ('L') in the SegmentParser layout. */
    private File writeTrack(List<MediaSegment> points) throws Exception {
        File file = new File(activity.getCacheDir(), "drive.gps");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (MediaSegment p : points) {
                // Each record is a 24-byte header (two tag bytes, a short, the id, the timestamp
                // in milliseconds, the body length 44 and an int 0) followed by the 44-byte body:
                // id, timestamp in seconds, latitude, longitude, a zero double, speed, heading and
                // coordinate type.
                ByteBuffer b = ByteBuffer.allocate(24 + 44);
                b.put((byte) 'L').put((byte) 'F').putShort((short) 0).putInt(p.id).putLong(p.timestamp * 1000L)
                        .putInt(44).putInt(0);
                b.putInt(p.id).putInt(p.timestamp).putDouble(p.latitude).putDouble(p.longitude).putDouble(0)
                        .putFloat(p.speed).putFloat(p.heading).putInt(p.coordType);
                out.write(b.array());
            }
        }
        return file;
    }

    @Test
    public void aTrackFileWithAGapDrawsTwoLinesAndFitsTheCamera() throws Exception {
        List<MediaSegment> points = new ArrayList<>();
        int t0 = 1700000000;
        for (int i = 0; i < 300; i++) {
            // 150 points, then 45 minutes parked, then 150 more; about 55 m apart
            int t = t0 + i * 5 + (i >= 150 ? 45 * 60 : 0);
            points.add(point(t, 22.50 + i * 0.0005, 113.90 + i * 0.0002));
        }
        view.loadTrackFile(writeTrack(points).getPath());
        awaitLoaded();

        // two lines in the first two colours (and the end point as a third, one-point line)
        List<Polyline> lines = map.getPolylines();
        // Each side of the gap keeps all 150 of its points, so none were near enough to be
        // dropped.
        assertEquals(3, lines.size());
        assertEquals(150, lines.get(0).getOptions().getPoints().size());
        assertEquals(MapTrackView.COLORS[0], lines.get(0).getOptions().getColor());
        assertEquals(150, lines.get(1).getOptions().getPoints().size());
        assertEquals(MapTrackView.COLORS[1], lines.get(1).getOptions().getColor());
        assertEquals(302, loaded.size());

        // the camera looks at the middle of the track
        CameraPosition camera = map.getCameraPosition();
        // Midpoint of the first and last latitude: (22.50 + 22.6495) / 2 = 22.57475; the longitude
        // works the same way, (113.90 + 113.9598) / 2 = 113.9299.
        assertEquals((22.50 + 22.50 + 299 * 0.0005) / 2, camera.target.latitude, 1e-6);
        assertEquals((113.90 + 113.90 + 299 * 0.0002) / 2, camera.target.longitude, 1e-6);
    }

    @Test
    public void nearPointsAreDroppedAndALonePointBeforeAGapDrawsNoLine() {
        List<MediaSegment> points = new ArrayList<>();
        points.add(point(1000, 22.5000, 113.9));
        points.add(point(1005, 22.50001, 113.9)); // about 1 m on: dropped
        points.add(point(1010, 22.5010, 113.9));
        // The times run 1010, then 2870, then 4730, so the fourth point is 31 minutes from both
        // neighbours, which counts as a gap on each side.
        points.add(point(1010 + 31 * 60, 22.6000, 113.9)); // alone between two gaps
        points.add(point(1010 + 62 * 60, 22.7000, 113.9));
        points.add(point(1015 + 62 * 60, 22.7010, 113.9));
        view.setTrack(points);
        awaitLoaded();

        List<Polyline> lines = map.getPolylines();
        assertEquals(3, lines.size());
        // The second point of the first line is the third input, which shows the 1 m neighbour was
        // dropped.
        assertEquals(22.5010, lines.get(0).getOptions().getPoints().get(1).latitude, 1e-9);
        // The second line starts after the lone point, which drew nothing.
        assertEquals(22.7000, lines.get(1).getOptions().getPoints().get(0).latitude, 1e-9);
        assertEquals(7, loaded.size());
    }

    @Test
    public void aFixAfterAnEarlierSessionIsSavedAndCentresTheMapAndDestroyEndsTheUpdates() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A location from an earlier session, stored as strings together with its coordinate type.
        prefs.edit().putInt("last_location_coordtype", MediaSegment.COORD_TYPE_GPS)
                .putString("last_location_latitude", "30.0").putString("last_location_longitude", "120.0").commit();
        // Granted before the new view is created, so its location updates can be registered.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MapTrackView next = MapTrackView.create(activity);
        activity.setContentView(next);
        next.onCreate(null);
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) next.findViewById(R.id.map)).getMapAsync(gm -> m[0] = gm);
        ShadowLooper.idleMainLooper();
        GoogleMap nextMap = m[0];
        // Before any fix arrives, the new map centres on the saved latitude.
        assertEquals(30.0, nextMap.getCameraPosition().target.latitude, 1e-9);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.543);
        fix.setLongitude(113.941);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The fix is written back to the same preference as a string, and the camera follows it.
        assertEquals("22.543", prefs.getString("last_location_latitude", ""));
        assertEquals(22.543, nextMap.getCameraPosition().target.latitude, 1e-9);

        next.onDestroy();
        // onDestroy must unregister every location listener the view added.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsDataMovesTheCarAndShowsTimeAndSpeed() {
        MediaSegment s = point(1700000000, 22.543, 113.941);
        s.speed = 10f;
        // A 370° heading becomes a 10° marker rotation, and speed 10 shows as 36.0 km/h, so speed
        // is taken as metres per second times 3.6.
        s.heading = 370f;
        view.setGpsData(s);
        Marker car = map.getMarkers().get(0);
        assertEquals(22.543, car.getPosition().latitude, 1e-9);
        assertEquals(10f, car.getRotation(), 1e-6);
        String info = ((TextView) view.findViewById(R.id.googlemap_track_time)).getText().toString();
        assertTrue(info, info.startsWith(DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(1700000000 * 1000L)).toString()));
        assertTrue(info, info.endsWith(activity.getString(R.string.speed) + ":36.0km/h"));

        MediaSegment next = point(1700000005, 22.544, 113.942);
        view.setGpsData(next);
        // The second fix moves the existing marker rather than adding one, so the same car
        // reference shows the new position.
        assertEquals(1, map.getMarkers().size());
        assertEquals(22.544, car.getPosition().latitude, 1e-9);

        // zooming in steps the camera and is remembered for this map kind
        float zoom = map.getCameraPosition().zoom;
        view.findViewById(R.id.tarck_zoom_in).performClick();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 1e-6);
        // The new zoom is stored in the "map" preferences under GoogleMapTrackView's class name
        // plus "-zoom".
        assertEquals(zoom + 1, activity.getSharedPreferences("map", Context.MODE_PRIVATE)
                .getFloat(GoogleMapTrackView.class.getName() + "-zoom", 0), 1e-6);
    }
}
