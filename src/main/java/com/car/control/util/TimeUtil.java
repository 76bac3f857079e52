/*
 * Formats a second count as clock text, with Locale.US fixing the digit style.
 */
package com.car.control.util;

import java.util.Locale;

public class TimeUtil {

    /** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int seconds) {
        int h = seconds / 3600;
        // Example: 3725 gives 1, 2 and 5, so the result is "1:02:05".
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
