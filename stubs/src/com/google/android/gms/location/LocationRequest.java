// Stand-in for Google Play services (com.google.android.gms.location): how often and how exactly fixes
// are wanted, under the one-letter names the app calls.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long intervalMs = 3600000L;

    /** create() */
    public static LocationRequest l() {
        return new LocationRequest();
    }

    /** setPriority(int) */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** setInterval(long) */
    public LocationRequest e(long intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }
}
