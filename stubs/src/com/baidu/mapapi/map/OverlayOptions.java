// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): something to add to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay createOverlay();
}
