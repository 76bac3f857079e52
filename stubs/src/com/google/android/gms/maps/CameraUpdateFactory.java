// Stand-in for the Google Maps API (com.google.android.gms.maps): makes camera changes. Zoom levels are
// the usual web-mercator ones (256 px world at level 0), kept between 2 and 21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate("newLatLng " + target, (from, w, h) -> new CameraPosition(target, from.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate("newLatLngZoom " + target + " " + zoom,
                (from, w, h) -> new CameraPosition(target, clamp(zoom)));
    }

    /** Centres on the bounds with the largest zoom that shows them inside padding px of each edge. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate("newLatLngBounds " + bounds.southwest + " " + bounds.northeast + " " + padding, (from, w, h) -> {
            LatLng target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            // An unmeasured map (0 px) still gets a zoom here, as at least 1 px is assumed; the
            // real update throws IllegalStateException for a map with no size.
            double usableW = Math.max(1, w - 2 * padding);
            double usableH = Math.max(1, h - 2 * padding);
            double lngFraction = Math.max(1e-9, (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0);
            double latFraction = Math.max(1e-9, (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI));
            double zoom = Math.min(log2(usableW / 256 / lngFraction), log2(usableH / 256 / latFraction));
            return new CameraPosition(target, clamp((float) zoom));
        });
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate("zoomIn", (from, w, h) -> new CameraPosition(from.target, clamp(from.zoom + 1)));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate("zoomOut", (from, w, h) -> new CameraPosition(from.target, clamp(from.zoom - 1)));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate("zoomTo " + zoom, (from, w, h) -> new CameraPosition(from.target, clamp(zoom)));
    }

    private static double mercatorY(double latDeg) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, latDeg)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
