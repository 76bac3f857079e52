// Stand-in for Google Play services (com.google.android.gms.location): how often and how exactly fixes
// are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long intervalMs = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Not checked here, nor is the interval; the real setters throw IllegalArgumentException
        // on bad values.
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }
}
