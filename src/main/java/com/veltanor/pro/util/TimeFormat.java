package com.veltanor.pro.util;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {}

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on, with partial seconds dropped, so 65000
     * gives "1:05" and 3723000 gives "1:02:03". Any negative value, such as the -1 used for an
     * unknown length, gives "--:--".
     */
    public static String duration(long millis) {
        if (millis < 0) return "--:--";
        long seconds = millis / 1000L, hours = seconds / 3600L, minutes = seconds / 60L % 60L;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60L)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60L);
    }
}
