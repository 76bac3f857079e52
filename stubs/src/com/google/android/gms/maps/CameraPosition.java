// Stand-in for the Google Maps API (com.google.android.gms.maps.model.CameraPosition, kept in the maps
// package here): where the camera looks (a target) and its zoom level (b), as the app reads them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraPosition {
    /** target */
    public final LatLng a;
    /** zoom */
    public final float b;

    public CameraPosition(LatLng target, float zoom) {
        this.a = target;
        this.b = zoom;
    }
}
