// Stand-in for the media tool library (com.media.tool): one GPS/track sample, as carried in the
// location part of a record (see SegmentParser) or as read from a track file.
package com.media.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaSegment {
    public static final int COORD_TYPE_GPS = 0;
    public static final int COORD_TYPE_COMMON = 1;

    // Two samples further apart in time than this are not joined by a line (same gap as the track
    // splitting in MapTrackView).
    private static final int MAX_CONNECT_GAP_S = 30 * 60;
    // A sample closer than this to the last kept one adds nothing to a drawn track.
    private static final double MIN_DISTANCE_M = 5.0;
    private static final Pattern TIME_IN_NAME = Pattern.compile("(\\d{14})");

    public int id;
    public int timestamp; // epoch seconds
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed; // m/s
    public float heading; // degrees
    public int coordType;
    public String path;

    public MediaSegment() {
    }

    public MediaSegment(MediaSegment other) {
        id = other.id;
        timestamp = other.timestamp;
        latitude = other.latitude;
        longitude = other.longitude;
        altitude = other.altitude;
        speed = other.speed;
        heading = other.heading;
        coordType = other.coordType;
        path = other.path;
    }

    /** A media file as a segment: path set, timestamp taken from a yyyyMMddHHmmss stamp in the name. */
    public static MediaSegment fromPath(String path) {
        MediaSegment s = new MediaSegment();
        s.path = path;
        if (path != null) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            Matcher m = TIME_IN_NAME.matcher(name);
            if (m.find()) {
                try {
                    s.timestamp = (int) (new SimpleDateFormat("yyyyMMddHHmmss").parse(m.group(1)).getTime() / 1000);
                } catch (ParseException e) {
                    s.timestamp = 0;
                }
            }
        }
        return s;
    }

    public boolean isValid() {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return false;
        }
        return latitude != 0 || longitude != 0;
    }

    public boolean canConnect(MediaSegment next) {
        return next != null && isValid() && next.isValid()
                && Math.abs((long) next.timestamp - timestamp) <= MAX_CONNECT_GAP_S;
    }

    /** True when next is far enough from this sample to be kept as a new track point. */
    public boolean checkDistance(MediaSegment next) {
        return next != null && distanceTo(next) >= MIN_DISTANCE_M;
    }

    private double distanceTo(MediaSegment o) {
        double r = 6371000.0;
        double dLat = Math.toRadians(o.latitude - latitude);
        double dLng = Math.toRadians(o.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(o.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() {
        return "MediaSegment{id=" + id + ", ts=" + timestamp + ", lat=" + latitude + ", lng=" + longitude
                + ", speed=" + speed + ", heading=" + heading + ", coordType=" + coordType + "}";
    }
}
