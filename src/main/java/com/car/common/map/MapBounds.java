/*
 * A plain box of four doubles with an emptiness test; every field defaults to 0.
 */
package com.car.common.map;

/**
 * A latitude/longitude box given by its north-east and south-west corners.
 */
public class MapBounds {
    public double northeastLat;
    public double northeastLng;
    public double southwestLat;
    public double southwestLng;

    /**
     * A box whose corners coincide (also one never filled) covers no area.
     */
    public boolean isEmpty() {
        // Exact equality: 0,0 to 0,0 is empty. Corners that differ in latitude only count as not
        // empty, though such a box spans no area.
        return northeastLat == southwestLat && northeastLng == southwestLng;
    }

    @Override
    public String toString() {
        return "MapBounds{ne=" + northeastLat + "," + northeastLng + ", sw=" + southwestLat + ","
                + southwestLng + "}";
    }
}
