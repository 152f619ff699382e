/*
 * Reads tags with a MediaMetadataRetriever on a background thread and passes a TrackDetails, or
 * null, to the callback on the main thread. The static tags and release helpers work on any
 * retriever. doInBackground releases its own retriever in a finally block.
 */
package com.valrotra.ahmednufays;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a file or URL; no details when they can't be read.
 */
class UriMetadataTask extends AsyncTask<String, Void, TrackDetails> {
    private final TrackDetailsCallback callback;

    UriMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the title, album, artist and year in that order; a tag the file lacks is null.
     */
    static String[] tags(MediaMetadataRetriever retriever) {
        return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A uri starting with "http" uses the header-map overload, here with no headers; any
            // other uri is treated as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            String[] tags = tags(retriever);
            TrackDetails details = new TrackDetails();
            details.album = tags[1];
            details.artist = tags[2];
            details.year = tags[3];
            return details;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs after both success and failure; its IOException is ignored.
            UriMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
