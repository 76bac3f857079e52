// Stand-in for the Google Maps API (com.google.android.gms.maps.model): a line to draw, under the
// one-letter setters the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;

    /** width(float) */
    public PolylineOptions a(float width) {
        this.width = width;
        return this;
    }

    /** color(int) */
    public PolylineOptions a(int color) {
        this.color = color;
        return this;
    }

    /** addAll(points) */
    public PolylineOptions a(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
