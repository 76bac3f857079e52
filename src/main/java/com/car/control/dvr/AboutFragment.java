/*
 * Gives the about page its duration text by passing the seconds straight to
 * TimeUtil.formatDuration.
 */
package com.car.control.dvr;

import com.car.control.util.TimeUtil;

/**
 * Holds the duration format of the about page.
 */
public class AboutFragment {

    /** "mm:ss" below an hour, "h:mm:ss" from an hour on. */
    public static String formatDuration(int seconds) {
        return TimeUtil.formatDuration(seconds);
    }
}
