/*
 * Drives AudioService from the audio screen and from started intents, while Host moves the main
 * looper's clock so that playback time passes. The tests cover play, pause, seek, next and stop
 * from the controls; what each repeat mode does at a track's end; how a source that cannot be
 * played is reported; and whether the shuffle and repeat modes show in the indicators and menu and
 * are still set when a second screen opens in the same Host.
 */
package com.valrotra.ahmednufays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static String text(Audio270714 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Host.openAudio waits for a non-empty list; the 2000-pixel-high layout then turns every row
     * into a child view that can be clicked.
     */
    private static Audio270714 open(Host host) {
        Audio270714 activity = host.openAudio().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return activity;
    }

    @Test
    public void playPauseSeekNextAndStopFromTheScreen() throws Exception {
        Host host = new Host();
        Audio270714 activity = open(host);
        AudioService service = host.service(AudioService.class);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.until(() -> service.isPlaying());
        // After 1200 ms the current time reads 0:01, against a total of 0:03 that Host derived
        // from the first track's WAV header.
        host.advance(1200);
        assertEquals("Intro", text(activity, R.id.track_title));
        assertEquals("0:01", text(activity, R.id.time_current));
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, asking for
        // 2000 ms; settle lets the service carry out the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertTrue(service.getPosition() >= 2000);

        activity.findViewById(R.id.pause).performClick();
        host.until(() -> service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time is expected to blink, so its visibility must differ from
        // one 500 ms slice to the next.
        host.advance(500);
        int seen = time.getVisibility();
        host.advance(500);
        assertNotEquals(seen, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.until(() -> service.isPlaying());
        // Resuming must leave the time visible, whatever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.next).performClick();
        host.until(() -> "Song".equals(text(activity, R.id.track_title)) && service.isPlaying());
        assertEquals(1, service.playingIndex);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.until(() -> service.isStopped());
        host.settle();
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("No track", text(activity, R.id.track_title));

        // The old list is kept: after the service is given another list, next on the screen still
        // moves the old one from index 1 to 2, and the service stays stopped.
        Playlist list = service.getPlaylist();
        service.setPlaylist(new Playlist.PlaylistExpander("another", "Another").build());
        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void theRepeatModeDecidesWhatPlaysAtATracksEnd() throws Exception {
        Host host = new Host();
        open(host);
        AudioService service = host.service(AudioService.class);
        Playlist list = service.getPlaylist();
        Context app = host.app;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The track index travels as an extra on the play action, and Host delivers the start on
        // its next step.
        app.startService(new android.content.Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", 4));
        host.until(() -> service.isPlaying());
        // 3300 ms runs past the end of track 4, and ALL_TRACKS wraps playback to index 0.
        host.advance(3300);
        assertEquals(0, service.playingIndex);

        // ONE_TRACK restarts track 0 when it ends, and playback continues.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        host.advance(3300);
        assertEquals(0, service.playingIndex);
        assertTrue(service.isPlaying());

        // With OFF, the end of the last track, index 4, stops the service.
        list.repeatMode = Playlist.RepeatMode.OFF;
        app.startService(new android.content.Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", 4));
        host.until(() -> service.playingIndex == 4 && service.isPlaying());
        host.advance(3300);
        assertTrue(service.isStopped());

        AudioItem current = list.getCurrentItem();
        // Shuffling must keep the same current item, compared by identity.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertTrue(current == list.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAsTitle() throws Exception {
        Host host = new Host();
        // Savings a fresh savedTime makes the screen load this file rather than treat it as stale;
        // its one URL is absent from the server, so Host reports no media info for it.
        try (FileOutputStream out = host.app.openFileOutput("Audio270714_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"savedTime\":" + System.currentTimeMillis() + ",\"id\":\"Audio270714/playlist_0\","
                    + "\"items\":[{\"uri\":\"http://localhost:8765/audio/missing.wav\",\"title\":\"Missing\",\"type\":\"URL\"}]}")
                    .getBytes("UTF-8"));
        }
        Audio270714 activity = open(host);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The failure is shown as Unable to play followed by the track title, and the service ends
        // stopped.
        host.until(() -> text(activity, R.id.track_title).equals("Unable to play Missing"));
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatModesShowAndAreKeptAcrossRestarts() throws Exception {
        Host host = new Host();
        Audio270714 activity = open(host);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        android.graphics.ColorFilter on = ((android.widget.ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        // The menu then sets repeat to all tracks, replacing the one-track mode the indicator
        // chose.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        // The second screen reaches the same service, whose playlist must still hold both modes,
        // and its menu must check the matching items.
        Audio270714 again = open(host);
        host.settle();
        Playlist list = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
        // Turning shuffle off must change the indicator's colour filter from the one it had while
        // on.
        assertNotEquals(on, ((android.widget.ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }
}
