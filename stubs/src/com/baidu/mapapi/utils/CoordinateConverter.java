// Stand-in for the Baidu map SDK (com.baidu.mapapi.utils): converts GPS or common coordinates to the
// map's datum. There is no datum service here, so convert() gives back the same point, unshifted.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        GPS,
        COMMON
    }

    private CoordType from = CoordType.GPS;
    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        coord = latLng;
        return this;
    }

    /** The point given to coord(), not shifted (null when none was given). */
    public LatLng convert() {
        return coord == null ? null : new LatLng(coord.latitude, coord.longitude);
    }
}
