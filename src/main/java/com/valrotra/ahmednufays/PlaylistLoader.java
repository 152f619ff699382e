/*
 * Declares only the callback through which ShoutcastInfoTask reports a stream's status on the main
 * thread.
 */
package com.valrotra.ahmednufays;

interface PlaylistLoader {

    /**
     * Results of a stream status fetch. onError gets the stream's uri and a code: -1 for a page
     * that is not a status page, -2 for a server that can't be reached, -3 for an empty page.
     */
    interface PlaybackCallback {
        void onTrackInfo(TrackInfo info);

        void onError(String uri, int code);
    }
}
