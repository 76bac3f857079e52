// Stand-in for the Google Maps API (com.google.android.gms.maps.model): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private float rotation;
    private final BitmapDescriptor icon;
    private final boolean flat;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        flat = options.flat;
    }

    public void setPosition(LatLng position) {
        // Only stored here; in the Maps API this moves the marker on the map.
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }
}
