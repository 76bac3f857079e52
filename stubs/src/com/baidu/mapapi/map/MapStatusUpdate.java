// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a change of the map status, applied by BaiduMap.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    interface Change {
        MapStatus apply(MapStatus from, int widthPx, int heightPx);
    }

    private final Change change;

    MapStatusUpdate(Change change) {
        this.change = change;
    }

    MapStatus apply(MapStatus from, int widthPx, int heightPx) {
        return change.apply(from, widthPx, heightPx);
    }
}
