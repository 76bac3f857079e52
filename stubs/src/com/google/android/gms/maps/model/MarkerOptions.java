// Stand-in for the Google Maps API (com.google.android.gms.maps.model): a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        // Null is accepted here; the Maps API throws IllegalArgumentException.
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
