/*
 * Turns a millisecond count into a clock-style string.
 */
package com.mivorio.dev657132.app931897;

import java.util.Locale;

/**
 * Formats play positions and durations.
 */
final class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from one hour up; a negative time gives "0:00". */
    static String format(int millis) {
        // Negative input is clamped to 0 and partial seconds are dropped: 3725000 gives 1 hour, 2
        // minutes, 5 seconds, so "1:02:05", and 59999 gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
