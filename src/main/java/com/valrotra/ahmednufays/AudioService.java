/*
 * Holds one MediaPlayer at a time for the current Playlist. Commands arrive as start intents. PLAY
 * picks a track and may first ask a screen to reload a list. play() releases the old player,
 * chooses the source and prepares it asynchronously. onPrepared then seeks and starts,
 * onCompletion advances by the list's rules, and failures go through fail(). Every state change
 * passes through setState, which copies it into the list, the audio_cache.dat map entry and a
 * local broadcast. A static instance and a main-looper Handler let the static list callbacks reach
 * the live service on the main thread.
 */
package com.valrotra.ahmednufays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one list with MediaPlayer: assets, local files, downloaded copies from the
 * audio cache, and remote files and streams. Screens bind it and drive it with the actions below;
 * it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.valrotra.ahmednufays.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so the
     * static callbacks find no service once it is gone.
     */
    private static AudioService instance;

    /**
     * Counts failures in a row; onPrepared resets it, and fail() stops advancing once it reaches
     * the list's size.
     */
    int errorCount;
    int playerType;
    /**
     * -1 until a track has been played; stop() keeps the last index.
     */
    int playingIndex = -1;
    State state = State.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared, streaming, autoAdvance = true;
    /**
     * Milliseconds to seek to once prepared; used once, then reset to 0.
     */
    private int seekOnPrepared;
    private String nowPlayingText = "";
    /**
     * Set while a list reload is awaited; onPlaylistLoaded plays pendingIndex when the list with
     * this id arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcasts;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends on its first run after the state leaves Playing; otherwise it repeats
            // every 1000 ms.
            if (state == State.Playing) {
                broadcastPosition(getPosition());
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A list that a manager loaded; the one an autoplay was waiting for is played.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread so service fields change on the same thread as the commands; a
        // list whose id is not the awaited one is ignored.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A list was replaced by its expansion; a stopped service holding it takes the expansion.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service swaps its list; while preparing, playing or paused it
                // keeps the list it has.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)
                        && service.isStopped()) {
                    service.playlist = expanded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent, or an intent without an action, does nothing, and the
        // service never asks to be restarted.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // The player type changes only when the extra is present, and it is sent with every state
        // broadcast.
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        if (action.equals(getPlayAction())) {
            // Without TRACK_INDEX the list's current track plays, or index 0 when there is no
            // list.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            seekOnPrepared = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A reload is requested only when there is both a load intent and an id that differs
            // from the held list's id.
            if (load != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is gone with its screen: it is loaded again, and onPlaylistLoaded plays.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load clears the wait, so nothing plays.
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && index == playingIndex) {
                resume();
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            // Ignored unless playing, so during Preparing it has no effect and the track still
            // starts once prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // MANUAL is the advance reason; when next() declines, the current track goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null) {
                // Plays whatever index previous() leaves as current.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Releasing first keeps a single player and also removes the old position loop.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No list, or no item returned for the index, ends in stop().
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        playingIndex = index;
        // The title is shown if it is non-empty, otherwise the uri.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The map is fetched by file name and may be absent, which skips the cached-copy
            // branch.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; an empty
                // folder opens "a.mp3".
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                // Only this branch can set streaming, and only for an http or https uri.
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast, and the new text and index are sent, before prepareAsync, so
            // screens update while the player loads.
            setState(State.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void resume() {
        player.start();
        setState(State.Playing);
        // Removing before posting keeps a single position loop even when resume runs twice.
        mainHandler.removeCallbacks(positionUpdater);
        mainHandler.post(positionUpdater);
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        // currentItem is kept, so the cache entry of the track just played is marked STOPPED.
        setState(State.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared so that position, duration and seekTo treat the player as not ready.
        prepared = false;
    }

    /**
     * The failed track stops playback; with auto-advance on, the next track is tried until every
     * track of the list has failed.
     */
    private void fail(AudioItem item) {
        errorCount++;
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.title != null ? item.title : item.uri)));
        // Example: with three tracks that all fail, the first two failures advance, and the third,
        // at count 3, stops.
        if (autoAdvance && playlist != null && errorCount < playlist.size()
                && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepared > 0) {
            // Seeking happens before start, so playback begins at the requested point.
            mp.seekTo(seekOnPrepared);
            seekOnPrepared = 0;
        }
        // A track that prepares ends the run of failures.
        errorCount = 0;
        resume();
    }

    /**
     * At a track's end the list's repeat mode picks what plays next.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The state goes to the list, to the audio cache's entry for the track, and out as a broadcast.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Preparing is not written to the cache, and nothing is written before a first track.
        if (cache != null && currentItem != null && newState != State.Preparing) {
            // Playing maps to STREAMING for a remote source and PLAYING otherwise; Paused maps to
            // PAUSED and Stopped to STOPPED.
            cache.setState(currentItem.uri, newState == State.Playing ? streaming ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING : newState == State.Paused ? CacheItem.CacheState.PAUSED
                    : CacheItem.CacheState.STOPPED);
        }
        // The current item travels as a Parcelable extra and is null before any track.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position)
                .putExtra(EXTRA + "FILE", currentItem != null ? currentItem.uri : null));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    State getState() {
        return state;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The empty item, which matches no track, before anything has played.
     */
    AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    int getPosition() {
        // -1 until prepareAsync has finished.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    int getPlayerType() {
        return playerType;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return prepared && streaming;
    }

    boolean isCachedPlayback() {
        // True for any prepared source that is not streamed, assets and local files included.
        return prepared && !streaming;
    }

    boolean isPrepared() {
        return prepared;
    }

    void seekTo(int ms) {
        if (prepared) {
            // Ignored until prepared; the broadcast carries the requested position, not one read
            // back from the player.
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a list these give OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
