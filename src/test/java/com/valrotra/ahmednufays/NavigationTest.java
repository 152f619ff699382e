/*
 * Checks navigation between the audio and podcast screens and the size of their views. The drawer
 * must start the podcast screen, Up from an episode must start the episode list and finish, the
 * artwork must take its height from its width, and a tablet configuration must lay the episode
 * list in two columns.
 */
package com.valrotra.ahmednufays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void theDrawerOpensThePodcastFromTheAudioScreen() throws Exception {
        // The Host is built only to reset static state and set up the media shadows, so the
        // instance is not kept.
        new Host();
        Audio270714 audio = Robolectric.buildActivity(Audio270714.class).setup().get();
        // The drawer must be laid out so that getChildAt(1) is a real row to click.
        Host.layout(audio, 360, 640);
        ListView drawer = audio.findViewById(R.id.drawer_list);
        assertEquals(2, drawer.getCount());
        // The start is read from the activity's shadow queue and is not opened.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        Intent started = shadowOf(audio).getNextStartedActivity();
        assertEquals(Podcast30573.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromTheEpisodeReturnsToTheEpisodeList() throws Exception {
        new Host();
        Podcast30573_Episode episode = Robolectric.buildActivity(Podcast30573_Episode.class).setup().get();
        ActionBar bar = episode.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Podcast30573.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void theArtworkTakesTheRatioOfItsImage() throws Exception {
        new Host();
        Activity podcast = Robolectric.buildActivity(Podcast30573.class).setup().get();
        Host.layout(podcast, 320, 480);
        View artwork = podcast.findViewById(R.id.artwork);
        // At a width of 320 the artwork is 180 high, so its height is 0.5625 times its width.
        assertEquals(320, artwork.getWidth());
        assertEquals(180, artwork.getHeight());

        // Capped by a view that is not its ancestor, it keeps the size that it is given.
        AspectRatioImageView capped = new AspectRatioImageView(podcast, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        // The view is added beside the content, so the recycler is not its ancestor, and the 0.5
        // width ratio must not shrink it from 100.
        podcast.addContentView(capped, new android.view.ViewGroup.LayoutParams(100, 100));
        Host.layout(podcast, 320, 480);
        assertEquals(100, capped.getWidth());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void theEpisodeListTakesColumnsOnATablet() throws Exception {
        Host host = new Host();
        Activity podcast = Robolectric.buildActivity(Podcast30573.class).setup().get();
        RecyclerView list = podcast.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        int width = podcast.getResources().getDisplayMetrics().widthPixels;
        Host.layout(podcast, width, 1280);
        // settle runs the work posted during layout before the span count is read.
        host.settle();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
