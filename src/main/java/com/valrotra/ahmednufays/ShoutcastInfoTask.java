/*
 * Fetches and parses a stream server's 7.html status page on a background thread and reports the
 * result on the main thread. doInBackground keeps the stream uri and an error code in fields,
 * builds the status URL from the stream's host, strips the markup and splits the seven fields into
 * a TrackInfo. onPostExecute then calls onTrackInfo, or calls onError with the kept uri and code
 * and then runs onFailure.
 */
package com.valrotra.ahmednufays;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page (7.html: current listeners, status, peak, max, unique
 * listeners, bitrate and song title, comma separated).
 */
class ShoutcastInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final PlaylistLoader.PlaybackCallback callback;
    private final Runnable onFailure;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread.
     */
    private String uri;
    private int error;

    ShoutcastInfoTask(PlaylistLoader.PlaybackCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast answers browsers with its HTML pages; 7.html needs another user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible)");
            page = new String(Playlist.PlaylistExpander.readAll(connection.getInputStream()), "UTF-8");
            connection.disconnect();
        } catch (IOException e) {
            error = -2;
            return null;
        }
        // Tags are removed first, so "<body>12,1,30,100,25,128,Song</body>" leaves only the bare
        // fields.
        String body = page.replaceAll("<[^>]*>", "").trim();
        if (body.length() == 0) {
            error = -3;
            return null;
        }
        // The limit of 7 keeps commas inside the title: "...,128,Song, Part 2" gives "Song, Part
        // 2" as the last field. Fewer than seven fields, or a non-number, throws and counts as -1.
        String[] fields = body.split(",", 7);
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (RuntimeException e) {
            error = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            callback.onError(uri, error);
            onFailure.run();
        }
    }
}
