/*
 * Holds one satellite's GSV values as public mutable fields.
 */
package com.car.control.remotetest;

/**
 * One satellite in view. GPS PRNs are 1-32, BeiDou PRNs are given as 201 and up.
 */
public class Satellite {
    public int prn;
    public int elevation;
    public int azimuth;
    /** Signal to noise ratio in dB-Hz; 0 when the satellite is not tracked. */
    public int snr;

    public Satellite(int prn, int elevation, int azimuth, int snr) {
        this.prn = prn;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.snr = snr;
    }

    @Override
    public String toString() {
        // Prints PRN and SNR only, e.g. "205/38", which also shows in SatelliteStatus.toString.
        return prn + "/" + snr;
    }
}
