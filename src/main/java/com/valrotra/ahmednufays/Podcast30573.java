/*
 * Shows the podcast's episode list by exchanging intents and local broadcasts with
 * Podcast30573_PlaylistManager. onCreate registers a receiver for the manager's three playlist
 * broadcasts and then starts a LOAD of the saved file. A PLAYLIST_NOT_LOADED reply makes
 * expandFeed install an empty named playlist and request an EXPAND from the resource arrays, with
 * saving. A loaded or expanded reply installs a new adapter over the manager's current playlist.
 * The receiver exists before the LOAD starts and is removed in onDestroy.
 */
package com.valrotra.ahmednufays;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * The podcast's episodes: the saved list, or the feed named in the Podcast30573_track_* arrays
 * expanded by Podcast30573_PlaylistManager. A tap opens the episode.
 */
public class Podcast30573 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener {
    /**
     * Prefix of this manager's actions and broadcasts; the receiver's filter and the service
     * intents must agree on it.
     */
    private static final String MANAGER = "com.example.podcasts.Podcast30573.PlaylistManager.";
    /**
     * Prefix of the extras that the manager reads.
     */
    private static final String EXTRA = "com.example.podcasts.PlaylistManager.extra.";
    /**
     * One file name serves the first LOAD, the save after expanding and the reload inside autoplay
     * intents.
     */
    private static final String FILENAME = "Podcast30573_playlist.json";

    private RecyclerView recyclerView;

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded reply leads to expanding, since then there is no list to show.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandFeed();
            } else {
                // LOADED and EXPANDED both land here and replace the adapter; the null menu
                // listener leaves rows without a long-press menu.
                recyclerView.setAdapter(new PlaylistAdapter(Podcast30573.this, Podcast30573.this, null,
                        Podcast30573_PlaylistManager.getCurrentPlaylist(), R.layout.audio_list_row_audio270714));
            }
        }
    };

    /**
     * Plays an episode once its download ends; the list is loaded again from its file when the
     * service no longer holds it.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // PendingIntent.getService with flag 0 returns an existing PendingIntent when the request
        // code and the intent (extras ignored) match, and keeps its old extras, so different
        // tracks need distinct requestCode values.
        Intent intent = new Intent("com.valrotra.ahmednufays.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", index);
        intent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 2);
        intent.putExtra("com.valrotra.ahmednufays.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.valrotra.ahmednufays.extra.PLAYLIST_MANAGER_PREFIX", Podcast30573_PlaylistManager.getActionPrefix());
        intent.putExtra("com.valrotra.ahmednufays.extra.TITLE", title);
        // The nested load intent lets AudioService restore the list from FILENAME; it gets its own
        // request code from PendingIntentIds.next().
        intent.putExtra("com.valrotra.ahmednufays.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                PendingIntentIds.next(), Podcast30573_PlaylistManager.createLoadIntent(context, FILENAME), 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30573_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Two columns when the smallest screen width is at least 600dp, otherwise one.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, ScreenUtils.isTablet(this) ? 2 : 1));
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // Broadcasts sent with CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        startService(new Intent(MANAGER + "action.LOAD", null, this, Podcast30573_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        super.onDestroy();
    }

    private void expandFeed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast30573/playlist_0";
        expander.ownerClassName = getClass().getName();
        // The empty named playlist becomes current before the EXPAND is requested.
        Podcast30573_PlaylistManager.setCurrentPlaylist(expander.build());
        // SAVE_AFTER_EXPANDING writes the result to FILENAME, the same file that onCreate asks to
        // LOAD.
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Podcast30573_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast30573_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast30573_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30573_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30573_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onItemClick(int position) {
        // The tapped row's position becomes the episode screen's TRACK_INDEX.
        startActivity(new Intent(this, Podcast30573_Episode.class).putExtra("TRACK_INDEX", position));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30573_activity_title);
    }
}
