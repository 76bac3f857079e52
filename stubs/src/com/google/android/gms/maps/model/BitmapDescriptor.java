// Stand-in for the Google Maps API (com.google.android.gms.maps.model): an icon for a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
