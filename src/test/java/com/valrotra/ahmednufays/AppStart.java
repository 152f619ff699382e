/*
 * Drives the app through one scripted session under Robolectric with native graphics. Host opens
 * Audio270714, then the test taps the first track, opens the drawer, picks its second entry, waits
 * for the podcast list and opens the first episode. After each step, show lays out the activity at
 * screen size, writes the drawn decor view as a PNG under target/ and prints the text of the named
 * views. Each step depends on the one before it, because each new activity is the one that the
 * previous click started.
 */
package com.valrotra.ahmednufays;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start: boots Audio270714 under Robolectric with the stubs/ server running, plays a
 * track, opens the podcast through the drawer and then an episode, and for each screen writes a
 * screenshot to target/ and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio270714 audio = host.openAudio().get();
        RecyclerView tracks = audio.findViewById(R.id.recycler);
        show(audio, "1-audio", R.id.recycler, R.id.track_title, R.id.time_current, R.id.time_total);

        // The first row exists only because the show call above laid the list out; before layout,
        // getChildAt(0) is null.
        tracks.getChildAt(0).performClick();
        // Waits for the player screen to show the first track's title, "Intro".
        host.until(() -> "Intro".equals(text(audio, R.id.track_title)));
        host.advance(1500);
        show(audio, "2-audio-playing", R.id.track_title, R.id.time_current, R.id.time_total);

        ((DrawerLayout) audio.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        host.settle();
        show(audio, "3-drawer", R.id.drawer_list);
        ListView drawer = audio.findViewById(R.id.drawer_list);
        // Position and id 1 select the drawer's second entry, which starts the podcast screen.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        Activity podcast = host.openStartedActivity();
        RecyclerView episodes = podcast.findViewById(R.id.recycler);
        // The list fills in later, after the manager's broadcast, so the test polls for a
        // non-empty adapter.
        host.until(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() > 0);
        show(podcast, "4-podcast", R.id.recycler);

        // Lays the screen out again so the newly bound episode rows exist before the first one is
        // tapped.
        Host.layout(podcast, podcast.getResources().getDisplayMetrics().widthPixels, podcast.getResources().getDisplayMetrics().heightPixels);
        episodes.getChildAt(0).performClick();
        Activity episode = host.openStartedActivity();
        host.settle();
        show(episode, "5-episode", R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text, R.id.status_text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void show(Activity activity, String name, int... ids) throws IOException {
        // A decor view that has not been laid out has zero size, and a zero-sized bitmap can't be
        // created.
        Host.layout(activity, activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist for the file to open.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getTitle() + " (target/" + name + ".png)");
        // A text view prints its text; a group prints each row's title_text, or the row's own
        // text, joined by " | ".
        for (int id : ids) {
            View view = activity.findViewById(id);
            StringBuilder shown = new StringBuilder();
            if (view instanceof TextView) {
                shown.append(((TextView) view).getText());
            } else if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View row = group.getChildAt(i);
                    TextView title = row.findViewById(R.id.title_text);
                    shown.append(i > 0 ? " | " : "").append(title != null ? title.getText()
                            : row instanceof TextView ? ((TextView) row).getText() : "");
                }
            }
            System.out.println("   " + activity.getResources().getResourceEntryName(id) + ": " + shown);
        }
    }
}
