/*
 * Truncates to whole seconds: 3,725,000 ms is 3725 s, giving "1:02:05", and 65,999 ms is 65 s,
 * giving "1:05".
 */
package com.evlazo.yosi;

import java.util.Locale;

public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from one hour on; negative times read "0:00". */
    static String format(int millis) {
        if (millis < 0) {
            millis = 0;
        }
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
