/*
 * Tests the playlist managers through the started intents they receive and the local broadcasts
 * they send, with Host delivering each start. One screen's playlist is followed from its first
 * expansion and save, to a reload of the saved file, to a new expansion once the file is stale.
 * Other tests check the refresh spinner, run load, expand, save and cancel against all three
 * managers, map each failure to its status, and step Playlist's next, previous and shuffle through
 * the modes.
 */
package com.valrotra.ahmednufays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The standalone manager's action prefix; the screen managers' prefixes are given in each
     * test.
     */
    private static final String XPM = "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.";
    /**
     * The extra-name prefix used for the Audio270714 and standalone managers; the podcast manager
     * has its own.
     */
    private static final String EXTRA = "com.valrotra.ahmednufays.PlaylistManager.extra.";

    /**
     * Every broadcast that any receiver registered by this test caught, in order of arrival;
     * receivers are never unregistered.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    private void listen(Context context, String prefix) {
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if the filter lists every category the broadcast carries, so
        // DEFAULT is added in case it is there.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private String last() {
        // Returns the last word of the latest action, such as PLAYLIST_SAVED, and fails if nothing
        // has been received.
        String action = received.get(received.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static PlaylistStatus status(Context context) {
        // The manager needs a ContextWrapper, which an activity is.
        return Audio270714_PlaylistManager.getStatus((android.content.ContextWrapper) context);
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsThenStaleExpandsAgain() throws Exception {
        Host host = new Host();
        Audio270714 first = Robolectric.buildActivity(Audio270714.class).setup().get();
        RecyclerView list = first.findViewById(R.id.recycler);
        // SAVED ends a first start: the list was expanded and then written to the file.
        host.until(() -> status(first) == PlaylistStatus.SAVED);
        assertEquals(5, list.getAdapter().getItemCount());
        // The playlist file entry was fetched and replaced by its two songs.
        assertEquals("http://localhost:8765/audio/song2.wav", ((PlaylistAdapter) list.getAdapter()).getItem(3) == null
                ? null : ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).uri);

        Audio270714 second = Robolectric.buildActivity(Audio270714.class).setup().get();
        // The second screen finds a recent file, so its status is FRESH, or SAVED once it has
        // saved again.
        host.until(() -> status(second) == PlaylistStatus.FRESH || status(second) == PlaylistStatus.SAVED);
        RecyclerView secondList = second.findViewById(R.id.recycler);
        host.until(() -> secondList.getAdapter() != null && secondList.getAdapter().getItemCount() == 5);

        // Settling first lets pending work finish before the file is edited.
        host.settle();
        File file = first.getFileStreamPath("Audio270714_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A savedTime of 1000 ms after the epoch is long past, so the next load finds the file
            // STALE.
            out.write(json.replaceFirst("\"savedTime\":\\d+", "\"savedTime\":1000").getBytes("UTF-8"));
        }
        // The receiver is registered before the third screen opens, so the first two broadcasts
        // are NOT_LOADED with STALE, then EXPANDED.
        listen(first, "com.valrotra.ahmednufays.Audio270714.PlaylistManager.");
        Robolectric.buildActivity(Audio270714.class).setup();
        host.until(() -> received.size() >= 2);
        assertTrue(received.get(0).getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(received.get(1).getAction().endsWith("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() throws Exception {
        Host host = new Host();
        Audio270714 activity = Robolectric.buildActivity(Audio270714.class).setup().get();
        host.until(() -> status(activity) == PlaylistStatus.SAVED);
        android.view.Menu menu = shadowMenu(activity);
        // Refresh shows its spinner as an action view at once, and the action view is cleared when
        // expansion ends.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.until(() -> menu.findItem(R.id.refresh).getActionView() == null);
    }

    private static android.view.Menu shadowMenu(Audio270714 activity) {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu();
    }

    @Test
    public void theStandaloneManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        Host host = new Host();
        Context app = host.app;
        // The list has only a name and is made current before the manager expands it.
        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(app);
        pending.name = "standalone";
        Playlist list = pending.build();
        Audioplayer_1585685471_97331a3e01_PlaylistManager.setCurrentPlaylist(list);
        expand(host, XPM, EXTRA, Audioplayer_1585685471_97331a3e01_PlaylistManager.class, list);
        assertEquals(5, Audioplayer_1585685471_97331a3e01_PlaylistManager.getCurrentPlaylist().size());

        app.startService(new Intent(XPM + "action.SAVE", null, app, Audioplayer_1585685471_97331a3e01_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "standalone.json"));
        // Two broadcasts so far: EXPANDED from expand, then this SAVED.
        host.until(() -> received.size() == 2);
        assertEquals("PLAYLIST_SAVED", last());

        app.startService(new Intent(XPM + "action.LOAD", null, app, Audioplayer_1585685471_97331a3e01_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "standalone.json"));
        host.until(() -> received.size() == 3);
        assertEquals("PLAYLIST_LOADED", last());
        // Loading the saved file must bring back the name set above as the playlist id.
        assertEquals("standalone", received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));

        expandAfterCancel(host, XPM, EXTRA, Audioplayer_1585685471_97331a3e01_PlaylistManager.class);
    }

    @Test
    public void theScreensManagersHandTheExpandedListToTheServiceAndEndACancelledExpansionCancelled() throws Exception {
        Host host = new Host();
        // The same list is handed to each screen's manager in turn.
        Playlist list = new Playlist.PlaylistExpander("screens", "Screens").build();
        Audio270714_PlaylistManager.setCurrentPlaylist(list);
        String audio = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.";
        expand(host, audio, EXTRA, Audio270714_PlaylistManager.class, list);
        expandAfterCancel(host, audio, EXTRA, Audio270714_PlaylistManager.class);

        Podcast30573_PlaylistManager.setCurrentPlaylist(list);
        String podcast = "com.example.podcasts.Podcast30573.PlaylistManager.", extra = "com.example.podcasts.PlaylistManager.extra.";
        expand(host, podcast, extra, Podcast30573_PlaylistManager.class, list);
        expandAfterCancel(host, podcast, extra, Podcast30573_PlaylistManager.class);
    }

    private static Intent expandIntent(Host host, String prefix, String extra, Class<?> manager) {
        // Whichever manager is addressed, the extras name the Audio270714 arrays, so every
        // expansion gives the same five items.
        return new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio270714_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio270714_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio270714_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio270714_track_types);
    }

    /**
     * The stopped service holds the list that is expanded, and takes the expanded one.
     */
    private void expand(Host host, String prefix, String extra, Class<?> manager, Playlist list) {
        // The service must hold the very list being expanded; after the broadcast and settle it
        // must hold five items.
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(list);
        // Clearing first makes the wait below a wait for this expansion's first broadcast.
        received.clear();
        listen(host.app, prefix);
        host.app.startService(expandIntent(host, prefix, extra, manager));
        host.until(() -> !received.isEmpty());
        assertEquals("PLAYLIST_EXPANDED", last());
        host.settle();
        assertEquals(5, service.getPlaylist().size());
    }

    /**
     * An expansion after a cancel reports CANCELLED_EXPANDING, and nothing after it.
     */
    private void expandAfterCancel(Host host, String prefix, String extra, Class<?> manager) {
        int before = received.size();
        // CANCEL is queued before EXPAND, and Host delivers starts in order, so the expansion
        // begins already cancelled.
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
        host.app.startService(expandIntent(host, prefix, extra, manager));
        host.until(() -> received.size() > before);
        host.settle();
        // settle gives any later broadcast time to arrive, so exactly one must follow the cancel.
        assertEquals(before + 1, received.size());
        assertTrue(received.get(before).getAction().endsWith("ERROR"));
        assertEquals("CANCELLED_EXPANDING", received.get(before).getStringExtra(extra + "STATUS"));
    }

    @Test
    public void errorsGiveTheirStatus() throws Exception {
        Host host = new Host();
        Context app = host.app;
        String prefix = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.";
        listen(app, prefix);
        // A missing file gives NOT_FOUND, JSON cut short gives ERROR_LOADING, and a save with no
        // current playlist gives ERROR_SAVING.
        app.startService(new Intent(prefix + "action.LOAD", null, app, Audio270714_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "missing.json"));
        host.until(() -> received.size() == 1);
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        app.startService(new Intent(prefix + "action.LOAD", null, app, Audio270714_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "broken.json"));
        host.until(() -> received.size() == 2);
        assertEquals("ERROR_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));

        Audio270714_PlaylistManager.setCurrentPlaylist(null);
        app.startService(new Intent(prefix + "action.SAVE", null, app, Audio270714_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "none.json"));
        host.until(() -> received.size() == 3);
        assertEquals("ERROR_SAVING", received.get(2).getStringExtra(EXTRA + "STATUS"));

        File m3u = new File(Host.WWW, "playlist.m3u"), away = new File(Host.WWW, "playlist.m3u.away");
        // With the served playlist file moved aside, the screen's expansion fails; finally moves
        // it back for later tests.
        assertTrue(m3u.renameTo(away));
        try {
            Audio270714 activity = Robolectric.buildActivity(Audio270714.class).setup().get();
            // Waits for the three errors above and at least two broadcasts from the new screen;
            // the last must be ERROR_EXPANDING, and the spinner must be gone.
            host.until(() -> received.size() >= 5);
            assertEquals("ERROR_EXPANDING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
            android.view.Menu menu = shadowMenu(activity);
            assertNull(menu.findItem(R.id.refresh).getActionView());
        } finally {
            away.renameTo(m3u);
        }
    }

    @Test
    public void nextPreviousAndShuffleFollowTheModes() throws Exception {
        // Each Host resets static state, and only its app context is used.
        Playlist list = new Playlist.PlaylistExpander(new Host().app)
                .fromResources(new Host().app, R.array.Audio270714_track_files, R.array.Audio270714_track_titles,
                        R.array.Audio270714_track_descriptions, R.array.Audio270714_track_types).build();
        // Built from the resource arrays without expansion, the list has four items, so index 3 is
        // the last one, and an automatic next with repeat OFF returns false and stays there.
        list.setCurrentIndex(3);
        assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 3; ALL_TRACKS then wraps to 0, and previous from 0 wraps back to
        // 3.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        AudioItem current = list.getItem(2);
        list.setCurrentIndex(2);
        // After Playlist.prepare, shuffling must keep item 2 current by identity and keep all four
        // items.
        Playlist.prepare();
        list.shuffle();
        assertTrue(current == list.getCurrentItem());
        assertEquals(4, list.size());
    }
}
