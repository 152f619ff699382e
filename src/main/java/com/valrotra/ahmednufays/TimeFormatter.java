/*
 * Static helpers that turn milliseconds, seconds and byte counts into display text, and parse
 * durations back into seconds.
 */
package com.valrotra.ahmednufays;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Times as "m:ss" (or "h:mm:ss") and download sizes for the screens.
 */
public class TimeFormatter {

    static String formatTime(int ms) {
        // A negative time shows as "0:00". 3723000 ms is 1 hour, 2 minutes and 3 seconds, giving
        // "1:02:03", while 65000 gives "1:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }

    static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    static String formatProgress(Context context, long done, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done));
    }

    /**
     * Kilobytes, so that a progress bar's int range holds any file size.
     */
    static int formatBytes(long bytes) {
        // Integer division: 1536000 bytes gives 1500.
        return (int) (bytes / 1024);
    }

    /**
     * Seconds from "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable.
     */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            // Each part multiplies the running total by 60: "1:02:03" gives (1×60+2)×60+3 = 3723
            // and "90" gives 90. An empty or non-numeric part makes the result 0.
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
