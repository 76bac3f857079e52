/*
 * Keeps its own copy of the latest report's satellites behind the instance lock; update replaces
 * the whole list, and readers get copies.
 */
package com.car.control.remotetest;

import java.util.ArrayList;
import java.util.List;

/**
 * The latest satellites in view and whether they are enough for a position fix.
 */
public class SatelliteStatus {
    private static final int MIN_FIX_SATELLITES = 4;
    private final List<Satellite> satellites = new ArrayList<Satellite>();

    public synchronized void clear() {
        satellites.clear();
    }

    public synchronized void update(SatelliteReport report) {
        satellites.clear();
        satellites.addAll(report.getSatellites());
    }

    /**
     * True when at least four satellites are tracked (SNR above 0) with an SNR of at least
     * minSnr; a minSnr of -1 accepts every tracked satellite.
     */
    public synchronized boolean isAvailable(int minSnr) {
        int count = 0;
        for (Satellite s : satellites) {
            // With SNRs 0, 12, 25, 30, 41 and minSnr 20, three count, so the result is false; with
            // minSnr -1 four count, so it is true.
            if (s.snr > 0 && s.snr >= minSnr) {
                count++;
            }
        }
        return count >= MIN_FIX_SATELLITES;
    }

    public synchronized List<Satellite> getSatellites() {
        // Returns a copy, so callers can keep or change it without holding the lock.
        return new ArrayList<Satellite>(satellites);
    }

    @Override
    public synchronized String toString() {
        return "SatelliteStatus" + satellites;
    }
}
