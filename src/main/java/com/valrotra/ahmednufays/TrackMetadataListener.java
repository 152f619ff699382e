/*
 * Takes tags in the order title, album, artist, year, the same order UriMetadataTask.tags returns.
 */
package com.valrotra.ahmednufays;

interface TrackMetadataListener {
    void onMetadata(String title, String album, String artist, String year);
}
