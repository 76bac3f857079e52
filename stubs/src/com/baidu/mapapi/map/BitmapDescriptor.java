// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): an icon for a marker.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
