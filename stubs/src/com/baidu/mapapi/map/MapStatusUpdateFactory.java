// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): makes status changes. Zoom levels are the
// usual web-mercator ones (256 px world at level 0); BaiduMap keeps them inside its zoom limits.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(final MapStatus status) {
        return new MapStatusUpdate((from, w, h) -> status);
    }

    public static MapStatusUpdate newLatLng(final LatLng target) {
        return new MapStatusUpdate((from, w, h) -> new MapStatus(target, from.zoom, from.rotate));
    }

    public static MapStatusUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new MapStatusUpdate((from, w, h) -> new MapStatus(target, zoom, from.rotate));
    }

    /** Centres on the bounds with the largest zoom that shows them in the view. */
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds) {
        return new MapStatusUpdate((from, w, h) -> {
            double lngFraction = Math.max(1e-9, (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0);
            double latFraction = Math.max(1e-9,
                    (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI));
            double zoom = Math.min(log2(Math.max(1, w) / 256.0 / lngFraction), log2(Math.max(1, h) / 256.0 / latFraction));
            return new MapStatus(bounds.getCenter(), (float) zoom, from.rotate);
        });
    }

    public static MapStatusUpdate zoomIn() {
        return new MapStatusUpdate((from, w, h) -> new MapStatus(from.target, from.zoom + 1, from.rotate));
    }

    public static MapStatusUpdate zoomOut() {
        return new MapStatusUpdate((from, w, h) -> new MapStatus(from.target, from.zoom - 1, from.rotate));
    }

    public static MapStatusUpdate zoomTo(final float zoom) {
        return new MapStatusUpdate((from, w, h) -> new MapStatus(from.target, zoom, from.rotate));
    }

    private static double mercatorY(double latDeg) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, latDeg)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
