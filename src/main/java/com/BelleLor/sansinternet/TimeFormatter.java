package com.BelleLor.sansinternet;

import java.util.Locale;

/** Player times. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** millis as m:ss, or h:mm:ss from one hour up; 0:00 for values of 0 or less. */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
