/*
 * Opens the audio screen once and checks its first state: five tracks listed with Intro first, the
 * title Audio, no track at 0:00, and the playlist file written to app storage.
 */
package com.valrotra.ahmednufays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void opensWithTitleAndTracks() throws Exception {
        // Host must exist before the activity, because it clears the app's static state and sets
        // up the media shadows.
        Host host = new Host();
        Audio270714 activity = Robolectric.buildActivity(Audio270714.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 5);
        assertEquals("Audio", activity.getTitle().toString());
        // Without a layout pass the RecyclerView has no child rows, so getChildAt(0) would be
        // null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        TextView first = recycler.getChildAt(0).findViewById(R.id.title_text);
        assertEquals("Intro", first.getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertTrue(activity.getFileStreamPath("Audio270714_playlist.json").exists());
    }
}
