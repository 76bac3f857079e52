// Stand-in for the Google Maps API (com.google.android.gms.maps.model): the box around some points,
// with its corners under the one-letter names the app reads (b northeast, a_4 southwest).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    /** northeast */
    public final LatLng b;
    /** southwest */
    public final LatLng a_4;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.a_4 = southwest;
        this.b = northeast;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
            return this;
        }

        /** Throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
