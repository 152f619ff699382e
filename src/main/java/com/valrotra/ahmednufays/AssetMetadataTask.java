/*
 * Reads an asset's four tags off the main thread and hands them to the listener back on the main
 * thread.
 */
package com.valrotra.ahmednufays;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an asset.
 */
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, String[]> {
    private final TrackMetadataListener listener;

    AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length limit reading to the
            // asset's own bytes within the file that the descriptor opens.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UriMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives four nulls, so onPostExecute can still index
            // all four tags.
            return new String[4];
        } finally {
            // Release and close run whether reading succeeded or failed.
            UriMetadataTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
