/*
 * A mutable status record that ShoutcastInfoTask fills; none() returns one shared empty instance.
 */
package com.valrotra.ahmednufays;

/**
 * A SHOUTcast server's status: online (status != 0), listeners, bitrate and the current song.
 */
public class TrackInfo {
    /**
     * All none() callers share this one instance, so its fields must not be changed.
     */
    private static final TrackInfo NONE = new TrackInfo();

    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    static TrackInfo none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }
}
