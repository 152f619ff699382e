/*
 * Looks up a screen's title by its position in activity_000_titles, and gives an empty string for
 * any index outside that array.
 */
package com.valrotra.ahmednufays;

import android.content.Context;

/**
 * Titles of the screens named in activity_000_classes.
 */
public class ActivityInfo {

    static String describe(Context context, int classIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return classIndex >= 0 && classIndex < titles.length ? titles[classIndex] : "";
    }
}
