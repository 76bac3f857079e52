/*
 * A value holder for one geographic point, with a test that rejects out-of-range or unset
 * coordinates.
 */
package com.car.common.map;

/**
 * A latitude/longitude pair with the coordinate system it is given in (MediaSegment.COORD_TYPE_*).
 */
public class CoordPoint {
    public int coordType;
    public double latitude;
    public double longitude;

    public CoordPoint(int coordType, double latitude, double longitude) {
        this.coordType = coordType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A point is valid inside the latitude/longitude ranges and away from the unset value 0,0.
     */
    public boolean isValid() {
        // Bounds are inclusive, so 90,180 passes. 0,0 counts as unset and fails, and NaN fails too
        // because every comparison with it is false.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    @Override
    public String toString() {
        return "CoordPoint{type=" + coordType + ", lat=" + latitude + ", lng=" + longitude + "}";
    }
}
