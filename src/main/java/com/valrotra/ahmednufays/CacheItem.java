/*
 * Plain holder for one cached entry's download flag, file names, state and progress, with an enum
 * of states that each map to an optional status string resource.
 */
package com.valrotra.ahmednufays;

import android.content.Context;

/**
 * What the audio cache knows of one uri: its file, its state and the saved play position.
 */
public class CacheItem {

    enum CacheState {
        NONE(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(0), PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming), PAUSED(R.string.status_paused), STOPPED(0),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        /**
         * Zero means the state has no text to show, as for NONE, READY and STOPPED.
         */
        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        CharSequence getLabel(Context context) {
            // Those states give an empty string instead of a resource lookup, so callers can
            // always show the label.
            return label != 0 ? context.getString(label) : "";
        }
    }

    boolean downloaded;
    String fileName, path;
    CacheState state = CacheState.NONE;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
