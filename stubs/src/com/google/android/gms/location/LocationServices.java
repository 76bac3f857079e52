// Stand-in for Google Play services (com.google.android.gms.location): the location API (c) and its
// fused provider (d), which passes on Android LocationManager fixes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    /** API */
    public static final Api c = new Api("LocationServices.API");
    /** FusedLocationApi */
    public static final FusedLocationProviderApi d = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
