package com.car.control.dvr;

/**
 * Holds the duration format of the about page.
 */
public class AboutFragment {

    /** "mm:ss" below an hour, "h:mm:ss" from an hour on. */
    public static String formatDuration(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        }
        return String.format("%02d:%02d", m, s);
    }
}
