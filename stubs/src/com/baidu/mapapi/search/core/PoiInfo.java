// Stand-in for the Baidu map SDK (com.baidu.mapapi.search.core): a named place near a searched point.
package com.baidu.mapapi.search.core;

public class PoiInfo {
    /**
     * Only the name is held, while the SDK class also carries fields such as the address and
     * location.
     */
    public String name;
}
