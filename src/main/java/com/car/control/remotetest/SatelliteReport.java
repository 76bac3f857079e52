/*
 * A source of satellite lists that SatelliteStatus.update copies from.
 */
package com.car.control.remotetest;

import java.util.List;

/**
 * One snapshot of the satellites in view.
 */
public interface SatelliteReport {
    List<Satellite> getSatellites();
}
