/*
 * Holds two ad hooks with empty bodies, so calling them changes nothing on screen or in the
 * layout.
 */
package com.valrotra.ahmednufays;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: content ads are not loaded, so the ad layouts stay empty.
 */
public class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
