// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): where the map looks, its zoom and rotation.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float rotate;

    MapStatus(LatLng target, float zoom, float rotate) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
    }

    /**
     * Sets only the rotation, unlike the Baidu builder, which also sets target, zoom and overlook.
     */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float rotate;

        public Builder(MapStatus from) {
            target = from.target;
            zoom = from.zoom;
            rotate = from.rotate;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, rotate);
        }
    }
}
