/*
 * Freezes one list of satellites as a SatelliteReport.
 */
package com.car.control.remotetest;

import java.util.ArrayList;
import java.util.List;

/**
 * The satellites in view that NmeaParser collected from GSV sentences.
 */
public class NmeaSatelliteReport implements SatelliteReport {
    private final List<Satellite> satellites;

    public NmeaSatelliteReport(List<Satellite> satelliteData) {
        // Copies the list, so later changes to the caller's list do not reach this report; the
        // Satellite objects themselves are shared.
        satellites = new ArrayList<Satellite>(satelliteData);
    }

    @Override
    public List<Satellite> getSatellites() {
        return satellites;
    }
}
