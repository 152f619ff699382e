/*
 * Tries each pattern in turn with a US locale and returns the first date whose parse uses up the
 * whole trimmed text, or null when no pattern fits.
 */
package com.valrotra.ahmednufays;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 as RSS uses it, ISO 8601 and plain days.
 */
public class DateParser {
    private static final String[] FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            // Each pattern gets a fresh position and formatter, so no parse state carries over
            // from one attempt to the next.
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(text.trim(), position);
            // A pattern that matches only a prefix is rejected by comparing the end position with
            // the trimmed length, so a later pattern in the list still gets its chance.
            if (date != null && position.getIndex() == text.trim().length()) {
                return date;
            }
        }
        return null;
    }
}
