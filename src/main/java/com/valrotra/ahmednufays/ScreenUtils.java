/*
 * Static helpers that read the configuration, display metrics and theme attributes of a given
 * Context; getPrimaryColor builds on getAttrColor.
 */
package com.valrotra.ahmednufays;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Screen size and theme colours.
 */
public class ScreenUtils {

    static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device gets the same answer in
        // both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references yields the final colour even when the attribute points at a colour
        // resource; an attribute that is not found leaves data at 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Without resolving references, data holds the referenced resource id; the result is 0
        // when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The colour at half its opacity, for controls that are off.
     */
    static int getDimmedColor(Context context, int color) {
        // Integer halving: alpha 255 becomes 127, so 0xFF3366CC turns into 0x7F3366CC.
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }
}
