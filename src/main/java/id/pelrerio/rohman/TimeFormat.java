/*
 * Formats a duration in whole seconds; leftover milliseconds are dropped.
 */
package id.pelrerio.rohman;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormat {
    public static String format(long ms) {
        // Minutes are not capped at 59: 3,725,000 ms is 3725 s, which gives "62:05".
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
