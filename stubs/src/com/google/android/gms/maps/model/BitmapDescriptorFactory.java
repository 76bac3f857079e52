// Stand-in for the Google Maps API (com.google.android.gms.maps.model): makes marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        // Works without the map initialization that the Maps API factory needs before use.
        return new BitmapDescriptor(resId);
    }
}
