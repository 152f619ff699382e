/*
 * Robolectric tests of the podcast screens: the feed list Podcast30573, the episode screen
 * Podcast30573_Episode, the preferences screen, the audio and cache services, and the feed parsing
 * in DateParser and Playlist.PlaylistExpander. The feed and its audio files come from the server
 * at localhost:8765, which serves two episodes. openEpisodes and openEpisode are the entry path
 * for most tests: build the list, wait for both rows, lay them out, then click one to start an
 * episode screen. The current playlist is static state held by Podcast30573_PlaylistManager, so
 * one test clears it on purpose to force a reload.
 */
package com.valrotra.ahmednufays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Waits until the adapter holds exactly two items, the episode count of the served feed. It
     * then measures and lays out the list at 480 by 1000 so that rows exist as child views;
     * without that, getChildAt in openEpisode finds no row to click.
     */
    private static Activity openEpisodes(Host host) {
        Activity podcast = Robolectric.buildActivity(Podcast30573.class).setup().get();
        RecyclerView list = podcast.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1000);
        return podcast;
    }

    /**
     * The index is the row position in feed order. Row 0 is "Episode Two" (episode2.wav) and row 1
     * is "Episode One" (episode1.wav).
     */
    private static Podcast30573_Episode openEpisode(Host host, int index) {
        Activity podcast = openEpisodes(host);
        ((RecyclerView) podcast.findViewById(R.id.recycler)).getChildAt(index).performClick();
        Podcast30573_Episode episode = (Podcast30573_Episode) host.openStartedActivity();
        host.settle();
        return episode;
    }

    /**
     * The ids of the entries that the play and pause buttons' context menu offers.
     */
    private static java.util.List<Integer> contextMenu(Podcast30573_Episode episode) {
        // A real ContextMenuBuilder is passed because onCreateContextMenu fills the menu it is
        // given; the menu info is null. The ids depend on the episode's state: only 14 before
        // playback, 16 to 18 while streaming, and 19 as well for cached playback.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedExpandsIntoEpisodesAndTheSavedListIsLoadedNextTime() throws Exception {
        Host host = new Host();
        Activity podcast = openEpisodes(host);
        // The list is read from the static manager, so openEpisodes must already have loaded it.
        Playlist list = Podcast30573_PlaylistManager.getCurrentPlaylist();
        assertEquals("The Stub Podcast", list.title);
        assertEquals("Talks recorded for testing.", list.description);
        assertEquals("http://localhost:8765/artwork.png", list.imageUrl);
        assertEquals("en-us", list.language);
        AudioItem first = list.getItem(0);
        assertEquals("Episode Two", first.title);
        assertEquals("http://localhost:8765/audio/episode2.wav", first.uri);
        // The date is kept as the feed's own text, not as a parsed Date.
        assertEquals("Mon, 14 Dec 2026 09:00:00 +0000", first.date);
        assertEquals(4, first.duration);
        assertEquals("Podcast Host", first.artist);
        assertEquals(5, list.getItem(1).duration);
        // The list is saved only after it is shown. Waiting for the JSON file ensures the second
        // open finds the saved copy and reports FRESH.
        host.until(() -> podcast.getFileStreamPath("Podcast30573_playlist.json").exists());
        host.settle();

        openEpisodes(host);
        // The cast is there because readStatus takes a ContextWrapper.
        assertEquals(PlaylistStatus.FRESH, Podcast30573_PlaylistManager.readStatus((android.content.ContextWrapper) podcast));
    }

    @Test
    public void anEpisodeStreamsPausesSeeksRewindsAndStops() throws Exception {
        Host host = new Host();
        Podcast30573_Episode episode = openEpisode(host, 0);
        assertEquals("Episode Two", text(episode, R.id.title_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        AudioService service = host.service(AudioService.class);
        assertEquals(java.util.Arrays.asList(14), contextMenu(episode));
        // Choosing entry 14, the only one offered before playback, starts streaming.
        RoboMenuItem stream = new RoboMenuItem(14);
        episode.onContextItemSelected(stream);
        host.until(() -> service.isPlaying());
        // After 1500 ms the clock shows "0:01", because whole seconds are shown and 1.5 s drops to
        // 1.
        host.advance(1500);
        assertEquals(java.util.Arrays.asList(16, 17, 18), contextMenu(episode));
        assertTrue(service.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("0:01", text(episode, R.id.time_current));
        assertEquals(android.view.View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // fromUser is true, as if dragged by hand. Progress is in milliseconds, so 3000 must move
        // the service to at least 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertTrue(service.getPosition() >= 3000);

        episode.findViewById(R.id.pause).performClick();
        host.until(() -> service.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        // Another episode is neither paused nor given the paused one's position when it downloads.
        Intent second = new Intent().putExtra("TRACK_INDEX", 1);
        // A second episode screen for track 1 is opened while track 0 is paused. newIntent
        // delivers the same intent again, as a relaunch would.
        org.robolectric.android.controller.ActivityController<Podcast30573_Episode> browse =
                Robolectric.buildActivity(Podcast30573_Episode.class, second).setup();
        host.settle();
        Podcast30573_Episode other = browse.newIntent(second).get();
        // Empty because this screen is not showing the track that plays.
        assertEquals("", text(other, R.id.status_text));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String otherUri = "http://localhost:8765/audio/episode1.wav";
        cache.downloadFile(otherUri, false);
        host.until(() -> cache.isDownloaded(otherUri));
        // A progress of 0 shows that the paused track's position of about 3000 ms was not applied
        // to this download.
        assertEquals(0, cache.getProgress(otherUri));

        // Rewind must reset the seek bar, the clock, the cached progress of the playing track and
        // the service position. The limit of 100 ms allows for a little drift.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        host.settle();
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, cache.getProgress("http://localhost:8765/audio/episode2.wav"));
        assertTrue(service.getPosition() < 100);

        assertEquals("Episode One", text(other, R.id.title_text));
        // goto_current_track switches this screen to the track the service is playing.
        other.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("Episode Two", text(other, R.id.title_text));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.until(() -> service.isStopped());
    }

    @Test
    public void inTheDownloadModeAnEpisodeIsDownloadedThenPlayedFromTheCacheAndCanBeDeleted() throws Exception {
        Host host = new Host();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // "Stream" is the summary of the default mode before any choice is made.
        assertEquals("Stream", mode.getSummary().toString());
        mode.setValue("DOWNLOAD");
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        Podcast30573_Episode episode = openEpisode(host, 1);
        AudioService service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:8765/audio/episode1.wav";
        // In download mode, playing fetches the file first, so by the time playback runs the file
        // is cached and playback is from the cache.
        episode.findViewById(R.id.play).performClick();
        host.until(() -> service.isPlaying());
        assertTrue(cache.isDownloaded(uri));
        assertTrue(service.isCachedPlayback());
        assertEquals(39, ((android.widget.ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        // Entry 19 appears only for cached playback.
        assertEquals(java.util.Arrays.asList(16, 17, 18, 19), contextMenu(episode));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.until(() -> service.isStopped());
        // The path is taken before deleting so the test can check afterwards that the file is
        // gone.
        File file = new File(cache.getFilePath(uri));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // Deletion finishes asynchronously; the toast marks when it is done.
        host.until(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
    }

    @Test
    public void theAutoplayIntentReloadsTheListWhenTheServiceHasNone() throws Exception {
        Host host = new Host();
        openEpisodes(host);
        host.settle();
        Playlist list = Podcast30573_PlaylistManager.getCurrentPlaylist();
        AudioService service = host.service(AudioService.class);
        // Clearing both the service's playlist and the manager's playlist leaves the autoplay
        // intent with nothing loaded, so it has to reload the list.
        service.setPlaylist(null);
        Podcast30573_PlaylistManager.setCurrentPlaylist(null);
        Podcast30573.createAutoplayIntent(host.app, list, 1, "Episode One", PendingIntentIds.next()).send();
        host.until(() -> service.isPlaying());
        // Playback starts at the index and title carried in the intent (1, "Episode One"), not at
        // the first item.
        assertEquals(1, service.playingIndex);
        assertEquals("Episode One", service.getNowPlayingText());
    }

    @Test
    public void feedDatesAndMissingFieldsAreRead() throws Exception {
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds and other fields, so the expected Date can equal the
        // parsed one exactly.
        expected.clear();
        expected.set(2026, Calendar.DECEMBER, 14, 9, 0, 0);
        Date day = expected.getTime();
        assertEquals(day, DateParser.parse("Mon, 14 Dec 2026 09:00:00 +0000"));
        assertEquals(day, DateParser.parse("Mon, 14 Dec 2026 09:00:00 GMT"));
        // No weekday is needed, and the offset is applied: 10:00 at +0100 is 09:00 UTC.
        assertEquals(day, DateParser.parse("14 Dec 2026 10:00:00 +0100"));
        assertEquals(day, DateParser.parse("2026-12-14T09:00:00Z"));
        assertTrue(DateParser.parse("2026-12-14") != null);
        // Text that is not a date gives null, and so does a date followed by extra words.
        assertNull(DateParser.parse("next Monday"));
        assertNull(DateParser.parse("2026-12-14 and more"));

        // A second server on port 8766 serves this feed, so the shared server on 8765 and its
        // files stay untouched.
        File folder = Files.createTempDirectory("feed").toFile();
        Files.write(new File(folder, "feed.xml").toPath(), ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Bare</title>"
                + "<item><title>No file</title></item>"
                + "<item><enclosure url=\"http://localhost:8766/a.wav\"/><itunes:duration>1:02:03</itunes:duration></item>"
                + "</channel></rss>").getBytes("UTF-8"));
        StubServer other = new StubServer(8766, folder);
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Podcast");
            // The feed has no image, so the value set in advance is kept.
            expander.imageUrl = "kept";
            Playlist list = expander.expand(new String[]{"http://localhost:8766/feed.xml"}, new String[]{""},
                    new String[]{""}, new String[]{"podcast"}).build();
            assertEquals("Bare", list.title);
            assertEquals("kept", list.imageUrl);
            // The item with no enclosure is dropped, so one item remains. That item has no title
            // or date, and both come back null.
            assertEquals(1, list.size());
            assertNull(list.getItem(0).title);
            assertNull(list.getItem(0).date);
            // "1:02:03" is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723.
            assertEquals(3723, list.getItem(0).duration);
            // A feed that does not exist gets a 404 response, and build then gives null.
            assertNull(new Playlist.PlaylistExpander("p", "Podcast").expand(new String[]{"http://localhost:8766/none.xml"},
                    new String[]{""}, new String[]{""}, new String[]{"podcast"}).build());
        } finally {
            // Stopped in finally so port 8766 is released even when an assertion fails.
            other.stop();
        }
    }
}
