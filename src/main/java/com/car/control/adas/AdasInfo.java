/*
 * Plain holder for one report: whoever parses the report fills it through the setters,
 * AdasManager.update takes it and SVDraw reads it. toString feeds AdasManager's draw log.
 */
package com.car.control.adas;

import data.adas.bean.AdasConfig;
import data.adas.bean.FcwInfo;
import data.adas.bean.LdwInfo;

/**
 * One ADAS report of the device: calibration, lane departure and forward collision parts, each
 * null when the report lacks it.
 */
public class AdasInfo {
    /**
     * Any part may be null; SVDraw skips the lane or collision drawing whose part is missing.
     */
    private AdasConfig config;
    private LdwInfo ldwInfo;
    private FcwInfo fcwInfo;

    public AdasConfig getConfig() {
        return config;
    }

    public void setConfig(AdasConfig config) {
        this.config = config;
    }

    public LdwInfo getLdwInfo() {
        return ldwInfo;
    }

    public void setLdwInfo(LdwInfo ldwInfo) {
        this.ldwInfo = ldwInfo;
    }

    public FcwInfo getFcwInfo() {
        return fcwInfo;
    }

    public void setFcwInfo(FcwInfo fcwInfo) {
        this.fcwInfo = fcwInfo;
    }

    @Override
    public String toString() {
        return "AdasInfo{config=" + config + ", ldw=" + ldwInfo + ", fcw=" + fcwInfo + "}";
    }
}
