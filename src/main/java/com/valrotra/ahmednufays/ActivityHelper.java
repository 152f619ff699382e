/*
 * Holds a hook that every screen calls from onStop; its body is empty, so it does nothing.
 */
package com.valrotra.ahmednufays;

import android.app.Activity;

/**
 * Stand-in for the analytics service: screen events are not sent anywhere.
 */
public class ActivityHelper {

    static void onActivityStopped(Activity activity) {
    }
}
