/*
 * Runs AudioCacheService, FileDownloader and AudioService under Robolectric against a local stub
 * server on port 8765, and checks downloads, cancels, deletes, persistence and error reports. Each
 * test builds a Host. cache() registers one receiver that appends every cache and progress
 * broadcast to received, sets the cache file and lets pending work settle. The assertions then
 * check the service state and the collected broadcast actions.
 */
package com.valrotra.ahmednufays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * A short WAV file on the stub server; the first test expects its cached copy to be 32172
     * bytes.
     */
    private static final String SONG = "http://localhost:8765/audio/song.wav";
    /**
     * Shared by every receiver that cache() registers, including the one on a second Host.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    private AudioCacheService cache(Host host) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS"}) {
            // Every broadcast action carries the com.example.app. prefix, and the filter also
            // needs CATEGORY_DEFAULT to match them.
            filter.addAction("com.example.app." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        host.settle();
        return cache;
    }

    private boolean got(String action) {
        for (Intent intent : received) {
            // Matching by suffix lets a short name such as "SAVED" stand for the full action; it
            // matches any broadcast received since the last clear.
            if (intent.getAction().endsWith(action)) {
                return true;
            }
        }
        return false;
    }

    private void download(Host host, AudioCacheService cache) {
        assertTrue(cache.downloadFile(SONG, false));
        // A true result only means the request was accepted; the state change to DOWNLOADED marks
        // completion.
        host.until(() -> cache.getState(SONG) == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void aDownloadEndsInTheCacheAndPlaysItsCopy() throws Exception {
        Host host = new Host();
        AudioCacheService cache = cache(host);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistExpander("cached", "Cached")
                .expand(new String[]{SONG}, new String[]{"Song"}, new String[]{""}, new String[]{"url"}).build());
        Intent play = new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", 0);
        // The PendingIntent plays track 0 when this download ends; the second, duplicate request
        // without one must also be accepted.
        assertTrue(cache.enqueueDownload(SONG, false, true, PendingIntent.getService(host.app, 7, play, 0)));
        assertTrue(cache.enqueueDownload(SONG, false, true, null));
        // Playback starting shows that the autoplay intent fired after the download.
        host.until(() -> player.isPlaying());
        assertTrue(got("DOWNLOADED") && got("PROGRESS"));
        assertEquals(32172, new File(cache.getFilePath(SONG)).length());
        assertTrue(cache.isDownloaded(SONG));
        // The player must use the cached copy, not the stream.
        assertTrue(player.isCachedPlayback());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        // Asking again for a finished file must report ALREADY_IN_CACHE and leave the foreground
        // state.
        assertTrue(cache.downloadFile(SONG, false));
        host.settle();
        assertTrue(got("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndALateOneNoOther() throws Exception {
        Host host = new Host();
        AudioCacheService cache = cache(host);
        String live = "http://localhost:8765/stream";
        // The live stream has no end, so its download keeps running until it is cancelled.
        cache.downloadFile(live, false);
        host.until(() -> cache.getState(live) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(live);
        host.until(() -> cache.getState(live) == CacheItem.CacheState.CANCELLED);
        // Cancelling must remove the partial file.
        assertFalse(new File(cache.getFilePath(live)).exists());

        // A cancel for SONG, which is not downloading, must not block a later download of it.
        host.app.startService(new Intent("com.example.app.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra("com.example.app.extra.FROM_URI", SONG));
        download(host, cache);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        Host host = new Host();
        AudioCacheService cache = cache(host);
        download(host, cache);
        File file = new File(cache.getFilePath(SONG));
        // Deleting goes through the service's DELETE action, with the uri as FROM_URI.
        host.app.startService(new Intent("com.example.app.AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra("com.example.app.extra.FROM_URI", SONG));
        host.until(() -> got("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SONG));
    }

    @Test
    public void theCacheIsSavedAndLoadedByANewInstanceAndAScreensFileIsMerged() throws Exception {
        Host host = new Host();
        AudioCacheService cache = cache(host);
        download(host, cache);
        host.settle();
        // A distinct progress value, 1500, marks this entry so the reloaded copy can be
        // recognised.
        cache.setProgressAndState(SONG, 1500, CacheItem.CacheState.DOWNLOADED);
        // Clearing first makes got("SAVED") match only this save.
        received.clear();
        AudioCacheService.requestSave(host.app, cache);
        host.until(() -> got("SAVED"));

        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setProgress("http://localhost:8765/audio/song2.wav", 700);
        // A second cache file, Audio270714_cache.dat, holds one other entry, song2 at progress
        // 700, to be merged in.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio270714_cache.dat", 0))) {
            older.write(out);
        }

        // A new Host gives a fresh service, which must read the saved state back from
        // audio_cache.dat.
        Host restarted = new Host();
        received.clear();
        AudioCacheService again = cache(restarted);
        restarted.until(() -> again.isDownloaded(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getState(SONG));
        assertEquals(1500, again.getProgress(SONG));

        // Merging must add song2, keep SONG downloaded and delete the merged file.
        again.loadAndMerge("Audio270714_cache.dat");
        restarted.until(() -> again.getProgress("http://localhost:8765/audio/song2.wav") == 700);
        restarted.settle();
        assertTrue(again.isDownloaded(SONG));
        assertFalse(host.app.getFileStreamPath("Audio270714_cache.dat").exists());
    }

    @Test
    public void refusedAndFailedDownloadsReportErrors() throws Exception {
        Host host = new Host();
        AudioCacheService cache = cache(host);
        // The status page is served as text/html, which the downloader refuses; the missing file
        // gets a 404.
        String page = "http://localhost:8765/7.html", missing = "http://localhost:8765/audio/none.wav";
        received.clear();
        cache.downloadFile(page, false);
        host.until(() -> cache.getState(page) == CacheItem.CacheState.ERROR);
        cache.downloadFile(missing, false);
        host.until(() -> cache.getState(missing) == CacheItem.CacheState.ERROR);
        List<String> messages = new ArrayList<String>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("AudioCache.broadcast.ERROR")) {
                // Each error's uri and message are joined, so both the order and the text of the
                // two reports can be checked.
                messages.add(intent.getStringExtra("com.example.app.extra.FROM_URI") + " "
                        + intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
            }
        }
        assertTrue(messages.get(0).startsWith(page + " Unacceptable content type text/html"));
        assertEquals(missing + " HTTP 404 Not Found", messages.get(1));
        // An entry that ended in error has no cached file to delete.
        assertFalse(cache.deleteCachedFile(missing));
    }

    @Test
    public void theAudioScreenClearsRowsWhoseFileIsGone() throws Exception {
        Host host = new Host();
        AudioCacheService cache = cache(host);
        download(host, cache);
        // The file is removed without the cache being told.
        assertTrue(new File(cache.getFilePath(SONG)).delete());
        // Opening the audio screen must lead the cache to drop the entry whose file is gone.
        Robolectric.buildActivity(Audio270714.class).setup();
        host.until(() -> !cache.isDownloaded(SONG));
    }
}
