/*
 * A result holder for thinning a track. Both lists are final and start empty, so producers fill
 * them in place.
 */
package com.car.common.map;

import com.media.tool.MediaSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * A thinned track: the lines to draw (one list of points per line) and every kept point.
 */
public class DrawInfo {
    /**
     * Each inner list is one separate line; points in different inner lists are not joined.
     */
    public final ArrayList<ArrayList<MediaSegment>> trackpoints = new ArrayList<>();
    public final List<MediaSegment> segments = new ArrayList<>();

    @Override
    public String toString() {
        return "DrawInfo{lines=" + trackpoints.size() + ", points=" + segments.size() + "}";
    }
}
