/*
 * Reads the app's label and theme resource id from its ApplicationInfo; getAppName ignores its
 * themeId argument.
 */
package com.valrotra.ahmednufays;

import android.content.Context;

/**
 * The app's name and theme.
 */
public class AppInfo {

    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
