/*
 * UriMetadataTask calls this on the main thread, passing null when no tags could be read.
 */
package com.valrotra.ahmednufays;

interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}
