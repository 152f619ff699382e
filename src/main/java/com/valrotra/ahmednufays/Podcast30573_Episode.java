/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download
 * and delete it. The activity binds to AudioService for playback and to AudioCacheService for
 * download state and saved positions, and it registers three local broadcast receivers in onStart;
 * onStop undoes all of these. The shown episode is trackIndex into playlist, and most helpers
 * decide whether the service is on this episode by checking that the service holds the same
 * playlist and that its playingIndex equals trackIndex. showTrack fills the header and then syncs
 * the seek bar, status text and menus, and the connection callbacks and receivers keep them
 * current afterwards. Playback requests all go through play(PlayMode), which plays a local or
 * downloaded copy, streams, or queues a download that autoplays.
 */
package com.valrotra.ahmednufays;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail activity built on AndromoActivity. The overrides further down supply its analytics title
 * and type, parent class names, toolbar flags and content layout, and the rest of the class drives
 * the episode screen.
 */
public class Podcast30573_Episode extends AndromoActivity {
    /**
     * Shared by every instance. isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentHelper reachability = new AndromoActivity.ParentHelper();

    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu. While it is false, the
     * download entries are not added to the context menu and the download, cancel and delete
     * options are hidden.
     */
    private static boolean downloadsEnabled;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set just before bindService so that a second onStart does not bind again before the
     * connection arrives. onStop unbinds when either this flag or cacheBound is set, then clears
     * both.
     */
    private boolean cacheBindRequested;
    private boolean bindRequested;
    /**
     * Position of this activity's parent in the activity_000_classes array. It stays -1 until
     * onCreate finds a match, and showTrack passes it to ActivityInfo.describe.
     */
    int classIndex = -1;
    private ImageButton playButton;
    private boolean serviceBound;
    /**
     * Flipped on each tick of labelBlinker. It decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean labelVisible;
    private boolean cacheBound;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Index in playlist of the episode on screen, or -1 when none is shown. Almost every helper
     * reads it, showTrack sets it, and it is saved across recreation under the "Track" key.
     */
    private int trackIndex = -1;
    private TextView statusView;
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and by the play context item. onStart replaces it with the
     * user's default from PodcastPreferences, so STREAM applies only until then.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the time, status, track and date texts. It is used
     * until applyColors replaces it with a theme or swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int swatchColor;
    private ProgressBar downloadProgress;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Playlist that trackIndex points into. It can be replaced by the service's own Playlist
     * object when both describe the same playlist, so that the current index and player state are
     * shared.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * References taken in onCreateOptionsMenu. They stay null until the options menu is inflated,
     * which is why every update method checks them before use.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The same listener instances are put on the buttons and on the buttons container.
     * updateControls swaps which one the container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Connection to AudioService. Its callbacks set audioService and serviceBound, which the rest
     * of the class uses as the signal that the player is available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles this screen's playlist with the one the service holds. If the service has
        // none, ours is handed over with player type 2. If both are the same playlist, we adopt
        // the service's object. If they differ and the service is idle, ours replaces it. If the
        // service is preparing, playing or paused on another list, that list is left alone.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands back the service through serviceReference, and get() can return
            // null, so everything after this depends on the check below.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                refreshSeekBar();
                Playlist servicePlaylist;
                if (Podcast30573_Episode.this.playlist != null) {
                    servicePlaylist = audioService.getPlaylist();
                    // An empty service playlist is treated like a missing one, so the screen's
                    // playlist is installed in both cases.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(Podcast30573_Episode.this.playlist);
                        audioService.playerType = 2;
                    } else if (Podcast30573_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast30573_Episode.this.playlist = servicePlaylist;
                    } else if (!(servicePlaylist.playerState == AudioService.State.Preparing
                            || servicePlaylist.playerState == AudioService.State.Playing)) {
                        // Reached only when the service playlist differs and is not Preparing or
                        // Playing. A Paused playlist is also kept, so only a Stopped or other idle
                        // playlist is replaced.
                        if (servicePlaylist.playerState != AudioService.State.Paused) {
                            audioService.setPlaylist(Podcast30573_Episode.this.playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // Rebuilds the options menu, because the go-to-current-track and download
                    // items depend on the service being available.
                    supportInvalidateOptionsMenu();
                    // If the service is paused on exactly this episode, the time label starts
                    // blinking, so the paused state shows as soon as the screen binds.
                    if (audioService != null && Podcast30573_Episode.this.playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.State.Paused) {
                            AudioItem item = Podcast30573_Episode.this.playlist.getCurrentItem();
                            if (item != null && item.sameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                } else {
                    // With no playlist of its own, for example after the activity is recreated,
                    // the screen can take over the service's playlist and show whatever track the
                    // service is on.
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String name = getClass().getName();
                        // The service playlist is adopted only when it belongs to this class,
                        // either by exact class name or by containing its ownerClassName, and only
                        // for player type 2.
                        if (name.equals(servicePlaylist.ownerClassName) || name.contains(servicePlaylist.ownerClassName)) {
                            Podcast30573_Episode.this.playlist = servicePlaylist;
                            showTrack(Podcast30573_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // After disconnection audioService is null, so every helper that checks it treats the
        // player as absent until the next bind.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it loads the cache files, then shows the cache
     * status and the saved position of the shown episode, and finally refreshes the download menu
     * items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            // The flag is set even if the weak reference returned null. onStart then skips
            // rebinding, and its reload branch checks cacheService before using it.
            cacheBound = true;
            if (cacheService != null) {
                // The current file is set before the podcast-specific file is merged in. A LOADED
                // broadcast naming either file later makes AudioCacheServiceReceiver refresh the
                // download menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast30573_cache.dat");
                if (Podcast30573_Episode.this.playlist != null) {
                    AudioItem item = Podcast30573_Episode.this.playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // When the service is playing this very episode, the seek bar already
                        // follows the live position through refreshSeekBar and progressRunnable.
                        // Applying the saved cache position would overwrite it.
                        boolean playingThisTrack = false;
                        if (audioService != null && Podcast30573_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
                            playingThisTrack = true;
                        }
                        if (!playingThisTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private LabelBlinker labelBlinker = new LabelBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label if labelVisible is true and hides it otherwise, then flips
            // the flag. Starting from false, the first tick hides the label, the second shows it,
            // and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays this episode, copying the position into the
     * seek bar and the time label. It reposts itself only while the service is playing, so a pause
     * or stop ends the loop, and refreshSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            boolean isActiveTrack = false;
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistActive) {
                            if (audioService.playingIndex == trackIndex) {
                                isActiveTrack = true;
                            }
                        }
                        if (isActiveTrack) {
                            int position = audioService.getPosition();
                            // A position of 0 or less is shown as 0:00 with an empty bar, not as a
                            // formatted negative time.
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.formatTime(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        // The fields are checked again before reposting, because a pending run can
                        // outlive onStop, which clears seekBar, and a service disconnect, which
                        // clears audioService.
                        if (seekBar != null && audioService != null && audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Finds the seek bar on first use and caches it. onStop clears the field, so the view is
     * looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Any cache state other than NONE takes priority over the fallback. For example, a DOWNLOADED
     * episode shows DOWNLOADED even when the caller passes PLAYING. With no cache service bound,
     * the fallback is returned.
     */
    private CacheItem.CacheState resolveState(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState cachedState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cachedState = cacheService.getState(url);
        }
        if (cachedState != CacheItem.CacheState.NONE) {
            return cachedState;
        }
        return fallback;
    }

    /**
     * A color of -1 asks for the toolbar theme's primary color. If the theme attribute is missing
     * (id 0), accentColor keeps its current value and the views are re-tinted with it. Any other
     * value is used as is.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ScreenUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ScreenUtils.getPrimaryColor(ScreenUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // Each view is optional in the layout, so a missing one is skipped and the rest are still
        // tinted.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The service is always started, so it keeps playing after this activity unbinds in onStop. It
     * is bound only if not already bound. When it is bound, refreshSeekBar at once picks up the
     * new state.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (serviceBound) {
            refreshSeekBar();
        } else {
            this.bindRequested = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Adds the item only if its id is not already in the menu, so calling this twice with the same
     * id leaves a single entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label from
     * CacheItem.CacheState.getLabel.
     */
    private void setStatusText(CacheItem.CacheState cacheState) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                this.statusView.setText("");
            } else {
                this.statusView.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Starts the shown episode, returning without doing anything when there is no playlist or
     * trackIndex is out of range. Local files and resources go straight to a PLAY intent. Remote
     * items go on only if they are downloadable and not live streams. Downloaded copies play from
     * the cache, and STREAM mode streams. Any other mode queues a download that starts playback
     * when it finishes.
     */
    private void play(PlayMode playMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // The service gets this playlist with auto-advance before any intent is sent. Its
                // playlist then matches ours in the isSamePlaylist checks that follow.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoAdvance(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    Intent intent;
                    // Only items that are neither local files nor resources enter this chain.
                    // Those two kinds skip it and reach the generic PLAY intent at the end.
                    if (!item.isLocalFile()) {
                        if (!item.isResource()) {
                            if (!item.type.isLiveStream()) {
                                // Only downloadable remote items can be played from here. A live
                                // stream or a non-downloadable remote item makes the method return
                                // without sending an intent.
                                if (item.isDownloadable()) {
                                    // Both the downloaded and the streaming paths need the cache
                                    // service, to check the download and to save the start
                                    // position. Without it the user only gets the cache error
                                    // toast.
                                    if (cacheService != null) {
                                        int seekPosition;
                                        CacheItem.CacheState status;
                                        // A downloaded copy plays from the seek bar position, and
                                        // that position is saved to the cache first.
                                        if (cacheService.isDownloaded(item.uri)) {
                                            intent = new Intent("com.valrotra.ahmednufays.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                            intent.putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", trackIndex);
                                            intent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 2);
                                            seekPosition = getSeekPosition();
                                            intent.putExtra("com.valrotra.ahmednufays.extra.SEEK_TO", seekPosition);
                                            cacheService.setProgress(item.uri, seekPosition);
                                            // The label is STREAMING only when the service already
                                            // plays this URL as a stream. Otherwise it is PLAYING.
                                            status = (audioService == null || !isNowPlaying(audioService.getCurrentItem().uri) || !audioService.isStreaming()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                            setStatusText(status);
                                            startAndBind(intent);
                                        } else if (playMode == PlayMode.STREAM) {
                                            intent = new Intent("com.valrotra.ahmednufays.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                            intent.putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", trackIndex);
                                            intent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 2);
                                            seekPosition = getSeekPosition();
                                            intent.putExtra("com.valrotra.ahmednufays.extra.SEEK_TO", seekPosition);
                                            cacheService.setProgress(item.uri, seekPosition);
                                            status = (audioService == null || !isNowPlaying(audioService.getCurrentItem().uri) || !audioService.isCachedPlayback()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                            setStatusText(status);
                                            startAndBind(intent);
                                        } else if (canDownload(item.uri)) {
                                            String url = item.uri;
                                            if (url != null && url.length() > 0) {
                                                if (StorageUtils.isExternalStorageReady()) {
                                                    // The seek position is saved before queueing, so
                                                    // that playback resumes from it once the download
                                                    // finishes.
                                                    cacheService.setProgress(item.uri, getSeekPosition());
                                                    // The pending intent from createAutoplayIntent, with
                                                    // a fresh id from PendingIntentIds.next, is handed
                                                    // to the cache service for when the download
                                                    // completes. A false return from enqueueDownload
                                                    // gives the unable-to-start toast.
                                                    if (cacheService.enqueueDownload(url, false, true, Podcast30573.createAutoplayIntent(this, playlist, trackIndex, item.title, PendingIntentIds.next()))) {
                                                        return;
                                                    }
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            return;
                                        } else {
                                            return;
                                        }
                                        return;
                                    }
                                    // The item is downloadable but the cache service is not bound,
                                    // so nothing plays and the user sees the cache access error.
                                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    }
                    // Path for local files and resources: play at the seek bar position. The
                    // position is saved to the cache only if the cache service is bound.
                    intent = new Intent("com.valrotra.ahmednufays.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.valrotra.ahmednufays.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                }
            }
        }
    }

    /**
     * Shows the pause button while playing and the play button otherwise. The container's click
     * listener is swapped the same way, so a tap on the container always does the opposite of the
     * current state.
     */
    private void updateControls(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            // pauseClickListener and playClickListener are the same instances set on the buttons
            // in onCreate.
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when no cache service is bound, or when the episode is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. States such as NONE, STREAMING or CANCELLED allow a new download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(url);
        // PLAYING is included, so a download is not offered while the cache already reports this
        // URL as playing.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Shows the episode at index. If playlist.getItem returns null, the method returns and the
     * screen and trackIndex stay as they were. Otherwise trackIndex is set first, because the
     * status, progress and menu helpers called at the end all read it.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item == null) {
                return;
            }
            // Everything after this line uses the new index, including getCurrentUrl in the menu
            // and status updates.
            this.trackIndex = index;
            String title = item.title;
            String description = item.description;
            String dateText = item.date;
            // An empty or null date hides the date line. A date DateParser can read becomes a
            // relative span such as "5 min. ago". An unreadable date is shown as the raw text.
            if (dateText == null || dateText.length() <= 0) {
                dateText = "";
            } else {
                // Relative to the current wall-clock time, so the same episode reads differently
                // later.
                Date parsedDate = DateParser.parse(dateText);
                Date now = new Date();
                if (parsedDate != null) {
                    // The relative time is rounded to whole minutes against the current time.
                    dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    // Falls back to the stored text rather than hiding the date.
                    dateText = item.date;
                }
            }
            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }
            textView = (TextView) findViewById(R.id.track_text);
            // The track counter is hidden without a valid index.
            if (this.trackIndex == -1 || playlist == null) {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                // The counter is 1-based: trackIndex 2 in a playlist of 10 produces x_of_y with 3
                // and 10.
                String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                if (textView != null) {
                    textView.setText(trackText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            textView = (TextView) findViewById(R.id.date_text);
            if (dateText == null || dateText.length() <= 0) {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }

            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null) {
                // A null description shows the no_description placeholder. An empty string is
                // shown as it is.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                textView.setText(description);
            }
            textView = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            if ("".length() > 0) {
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText("");
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            // Cache state, progress-bar visibility and the saved position are refreshed for the
            // new URL. The download progress bar stays visible only if that URL is currently
            // downloading.
            updateStatus(item.uri);
            if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                hideProgress();
            }
            restoreProgress(item.uri);
            // The total time and the seek bar maximum change only when the item knows its
            // duration. The value is multiplied by 1000, so a duration of 90 gives a maximum of
            // 90000. With a duration of 0 the previous values stay.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(item.duration));
                if (getSeekBar() != null) {
                    this.seekBar.setMax(item.duration * 1000);
                }
            }
            // The menus and the service-driven state come last, after trackIndex and the views
            // have been set.
            updateGotoMenu();
            updateDownloadMenu();
            updateFromService();
            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ActivityInfo.describe(this, classIndex)).append(")");
        }

    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's playingIndex, with the shown
     * track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The strictest check: same playlist, and the service's playingIndex is the shown track.
     * Pause, stop and the blink logic depend on it.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.playingIndex == this.trackIndex;
    }

    /**
     * Matches only a non-empty URL equal to the shown episode's URL. A null or empty argument
     * never matches, and neither does anything while no episode is shown.
     */
    private boolean isNowPlaying(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    private CacheItem.CacheState getCacheState(String url) {
        if (cacheService != null) {
            return cacheService.getState(url);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Pauses only when the service is on this episode, so the pause button cannot pause a
     * different track. The cache state is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.playingIndex == this.trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.valrotra.ahmednufays.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The seek bar position is used as the start point for every PLAY intent and as the saved
     * cache progress. It is 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String message) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(message);
        }
    }

    /**
     * Returns the shown episode's URI, or an empty string when there is no playlist or trackIndex
     * has no item. The cache and receiver checks compare against this value.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a bound cache service the status text keeps whatever it showed before.
     */
    private void updateStatus(String url) {
        if (cacheService != null) {
            setStatusText(cacheService.getState(url));
        }
    }

    private void hideProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. A saved 0 leaves the seek bar and time label
     * unchanged.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The go-to-current-track item is shown only when the service is bound, a track is shown, the
     * service has this playlist, and the playlist's current track is a different one. The menu is
     * rebuilt only when visibility actually changes.
     */
    private void updateGotoMenu() {
        if (this.gotoItem != null) {
            boolean isVisible = this.gotoItem.isVisible();
            boolean shouldShow = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != shouldShow) {
                this.gotoItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache state of the shown
     * episode. Without a cache service or playlist all three are hidden. The changed flag limits
     * supportInvalidateOptionsMenu, which runs onPrepareOptionsMenu again, to calls that really
     * changed something.
     */
    private void updateDownloadMenu() {
        boolean changed = false;
        if (this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            // An item counts as downloadable only if it supports downloading and is not already in
            // the cache.
            String currentUrl = getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.isDownloaded(currentUrl);
            if (this.downloadItem != null) {
                boolean isVisible = this.downloadItem.isVisible();
                boolean shouldShow = downloadable && canDownload(currentUrl);
                // Only a real difference sets the flag. Repeated calls from receivers therefore do
                // not rebuild the menu each time.
                if (isVisible != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean isVisible = this.cancelDownloadItem.isVisible();
                boolean shouldShow = downloadable && isDownloading(currentUrl);
                if (isVisible != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean isVisible = this.deleteItem.isVisible();
                boolean shouldShow = downloadable && this.cacheService.isDownloaded(getCurrentUrl());
                if (isVisible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps the service's state onto the play and pause buttons, the seek bar, the blinking label
     * and the status line. Preparing can show a buffering message and returns before
     * setStatusText, as does any state not listed.
     */
    private void updateFromService() {
        if (audioService != null) {
            CacheItem.CacheState status;
            // The pause button appears only if the service is playing this very episode.
            updateControls(audioService.isPlaying() && isPlayingCurrent());
            AudioService.State state = audioService.getState();
            // Another track or playlist playing or paused in the service leaves this screen's
            // own position and cache state shown, with no blinking.
            if (state == AudioService.State.Playing || (state == AudioService.State.Paused && !isPlayingCurrent())) {
                refreshSeekBar();
                stopBlinking();
                // isPlayingCurrent picks the fallback. For a non-current episode, STOPPED is used
                // unless the cache reports something else.
                status = resolveState(getCurrentUrl(), isPlayingCurrent() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.State.Paused) {
                startBlinking();
                status = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.State.Stopped) {
                resetSeekBar();
                stopBlinking();
                status = resolveState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.State.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
            setStatusText(status);
        }
    }

    /**
     * Resets the bar to 0 and the label to 0:00. The label is reset even when the seek bar view is
     * missing.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar with the service and installs the drag listener. When the service is
     * prepared and on this episode, the maximum, position and total time come from the service,
     * and polling starts if it is playing. Otherwise the cache's saved position is shown. Nothing
     * happens while the seek bar or the service is missing.
     */
    private void refreshSeekBar() {
        // The view is looked up again on every call, not through getSeekBar, so a seek bar cleared
        // in onStop is picked up again here.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!(this.seekBar == null || this.audioService == null)) {
            boolean isPlaylistActive = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            boolean isActiveTrack = isPlaylistActive && this.audioService.playingIndex == this.trackIndex;
            // The service's duration replaces the maximum showDuration set from item.duration
            // while this episode is the one loaded in the player.
            if (this.audioService.isPrepared() && isActiveTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The total time shows 0:00 when the service does not yet report a duration.
                position = this.audioService.getDuration();
                setTotalTime(position > 0 ? TimeFormatter.formatTime(position) : "0:00");
                // Starts the one-second poll only while actually playing. A paused service shows a
                // fixed position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                // Not on this episode: the bar shows the saved cache position for the shown item,
                // or 0 when there is none or no cache.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService == null || item == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            // A new listener replaces the previous one on each call. Only its progress callback
            // does anything.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls have fromUser false, so they never seek or
                    // save. Only drags by the user do.
                    if (fromUser && audioService != null) {
                        // The service seeks only when it is on this episode. Otherwise the drag
                        // just moves the start point that the next play uses.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // The dragged position is saved for the shown URL even when not playing,
                        // so play and restoreProgress later resume from it.
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });
            // The buttons are set in every case where the service is bound, using the same
            // this-episode check as above.
            updateControls(this.audioService.isPlaying() && isActiveTrack);
        }
    }

    /**
     * Starts the pause blink. stopBlinking is the counterpart that ends it and leaves the label
     * visible.
     */
    private void startBlinking() {
        if (this.labelBlinker != null) {
            this.labelBlinker.start();
        }
    }

    /**
     * Works only once the time view has been found. The label is then forced visible, so a blink
     * that ended on a hidden tick does not leave it invisible.
     */
    private void stopBlinking() {
        if (this.labelBlinker != null && this.currentTimeView != null) {
            this.labelBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30573_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array is searched in onCreate to compute classIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Tells AndromoActivity this is a detail screen rather than a top-level one.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Up navigation depends on the shared ParentHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The activity is finished before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context-menu ids added in onCreateContextMenu: 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     * Cases that break fall through to the bottom and return true. Unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // With the cache bound, the download is queued directly with an autoplay pending
            // intent. Otherwise AudioCacheService is started with a DOWNLOAD intent carrying the
            // URL, the autoplay flag and the same pending intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Each request takes a new id from PendingIntentIds, which is passed to
                        // createAutoplayIntent with the playlist, track and title.
                        int nextId = PendingIntentIds.next();
                        PendingIntent autoplayIntent = Podcast30573.createAutoplayIntent(this, playlist, trackIndex, item.title, nextId);
                        // cacheService is checked even though the pending intent was already
                        // built, because both branches need it.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentUrl(), false, true, autoplayIntent);
                            break;
                        }
                        Intent intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.app.extra.FROM_URI", getCurrentUrl());
                        intent.putExtra("com.example.app.extra.AUTOPLAY", true);
                        intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                        break;
                    } else {
                        return true;
                    }
                }
                return true;
            // A plain download without autoplay, done directly or through a DOWNLOAD service
            // intent, depending on whether the cache is bound.
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(getCurrentUrl(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.example.app.extra.FROM_URI", getCurrentUrl());
                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            // Cancelling needs the bound cache service. Without it the selection is consumed and
            // does nothing.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Stream always streams, whatever the user's default play mode. Play, id 15, uses that
            // default.
            case 14:
                play(PlayMode.STREAM);
                break;
            case 15:
                play(playMode);
                break;
            // Pause and stop act only on this episode or this playlist. Otherwise they are
            // consumed silently.
            case 16:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            // Stop sends the STOP action only when the service has this playlist, even if it is on
            // another track of it.
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.valrotra.ahmednufays.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                    return true;
                }
                return true;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item. The on-screen bar resets only when the service is on the shown
            // episode.
            case 18:
                if (isPlaylistActive()) {
                    // isPlaylistActive already checked that audioService is not null.
                    audioService.seekTo(0);
                    if (!(cacheService == null || playlist == null)) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            // Delete goes to the cache service directly when it is bound, and otherwise through a
            // DELETE service intent with the URL.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                    return true;
                }
                Intent deleteIntent = new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.example.app.extra.FROM_URI", getCurrentUrl());
                startService(deleteIntent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only by the cases that break: download-and-play, stream and play.
        getActivityTitleForAnalytics();
        return handled;
    }

    /**
     * Inflates the episode controls, wires the play, pause and container views to their click
     * listeners and the context menu, and finds classIndex. It also restores trackIndex from a
     * saved bundle, loads the content ad, routes the volume keys and applies the theme colors.
     * Bound services and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30573_activity_title);
        // The controls come from a ViewStub. If inflation returns null, the stub is hidden
        // instead.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the ids from the controls layout, so the play, pause and seek bar lookups
            // below find their views.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The same views are registered for the context menu, so a long press on play, pause or
        // the container opens the same episode menu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // Runs only while classIndex is unset. It stops at the first array entry equal to
        // "Podcast30573", so with entries like {"X", "Podcast30573"} classIndex becomes 1, and
        // without a match it stays -1.
        if (this.classIndex == -1) {
            // Position of the parent podcast activity in the parent class list, or -1.
            int[] classArrays = new int[]{R.array.activity_000_classes};
            // The labelled break leaves both loops at the first match.
            int foundIndex = -1;
            search:
            for (int arrayIndex = 0; arrayIndex < classArrays.length; arrayIndex++) {
                String[] classNames = getResources().getStringArray(classArrays[arrayIndex]);
                String prefix = getPackageName() + ".";
                for (int nameIndex = 0; nameIndex < classNames.length; nameIndex++) {
                    // Both sides carry the same package prefix, so this is a plain comparison of
                    // the entry with "Podcast30573".
                    if ((prefix + "Podcast30573").equals(prefix + classNames[nameIndex])) {
                        foundIndex = nameIndex;
                        break search;
                    }
                }
            }
            this.classIndex = foundIndex;
        }
        // A recreated activity gets its trackIndex back from the "Track" key that
        // onSaveInstanceState wrote. onStart then shows that track.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        // On first launch the track comes from the TRACK_INDEX extra, with -1 when it is absent,
        // and the playlist comes from Podcast30573_PlaylistManager.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast30573_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyColors(-1);
    }

    /**
     * Builds the long-press menu only when both the cache service and the playlist are available.
     * Items that are local, not downloadable or already downloaded get play, pause and stop.
     * Remote items not yet downloaded get download, cancel, stream, pause and stop. Rewind and
     * delete are added in both cases when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without a cache service or playlist the menu has only its header title.
            if (this.cacheService != null && this.playlist != null) {
                boolean canStream = false;
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // A null item also takes this branch, so a missing episode still offers play.
                if (item == null || !item.isDownloadable() || this.cacheService.isDownloaded(getCurrentUrl())) {
                    boolean playingNow;
                    // With no audio service, isPlayingCurrent is false and the && stops before
                    // audioService is used, so only Play is added.
                    if (this.audioService == null) {
                        playingNow = isPlayingCurrent() && this.audioService.isPlaying();
                        if (!playingNow) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        playingNow = isPlayingCurrent() && this.audioService.isPlaying();
                        if (!playingNow) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                        playingNow = isPlayingCurrent() && this.audioService.isPlaying();
                        if (playingNow) {
                            addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                        playingNow = isPlayingCurrent() && (this.audioService.isPlaying() || this.audioService.isPaused());
                        if (playingNow) {
                            addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    boolean playingNow;
                    // Download and download-and-play appear only when downloads are enabled and
                    // canDownload allows it.
                    if (downloadsEnabled && canDownload(getCurrentUrl())) {
                        addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    // Cancel is offered for both queued and running downloads.
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the episode is already STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED. For example, QUEUED or NONE allows it.
                    if (this.cacheService != null) {
                        CacheItem.CacheState state = this.cacheService.getState(getCurrentUrl());
                        if (!(state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED)) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    // isPlayingCurrent checks audioService first, so isPlaying and isPaused are
                    // reached only with a bound service.
                    playingNow = isPlayingCurrent() && this.audioService.isPlaying();
                    if (playingNow) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    playingNow = isPlayingCurrent() && (this.audioService.isPlaying() || this.audioService.isPaused());
                    if (playingNow) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered whenever the seek bar is past 0, whether or not the service is
                // playing.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete depends only on the file being in the cache, not on downloadsEnabled.
                if (this.cacheService.isDownloaded(getCurrentUrl())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the episode options and keeps references to the go-to, download, cancel and delete
     * items for the update methods. Share is pinned to the toolbar with its icon when shareEnabled
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        MenuItem shareItem;
        if (this.shareEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // With shareEnabled false, the share item is taken out of the menu entirely.
            menu.removeItem(R.id.share);
        }
        // The superclass overload receives the inflater and the menu to finish building it.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent for the running activity switches to the manager's current playlist, if there
     * is one. It shows the requested track only when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // A null playlist from the manager keeps the existing playlist instead of clearing it.
            Playlist currentPlaylist = Podcast30573_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            // Without the extra the screen keeps showing the same track.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Options that build an intent, preferences and share, break to the startActivity call at the
     * bottom. All other handled options return directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.app.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.app.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.example.app.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current track. A toast appears when no track is current or
            // there is no playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same as the rewind context item: seek the service to 0, clear the current item's
            // saved position, and reset the bar only if the service is on the shown episode.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (!(this.cacheService == null || this.playlist == null)) {
                        AudioItem item = this.playlist.getCurrentItem();
                        if (item != null) {
                            this.cacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts. For example,
            // title "Ep 5" with artist "Host" and a readable date gives "Ep 5 (Host, <date>)
            // <uri>". With none of the three it is "Ep 5 <uri>".
            case R.id.share:
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        Date parsedDate;
                        // The parentheses are added only when at least one of artist, album or
                        // date is present.
                        if (hasArtist || hasAlbum || hasDate) {
                            String text = title + " (";
                            if (hasArtist) {
                                text = text + artist;
                                if (hasAlbum) {
                                    text = text + ", " + album;
                                }
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                text = text + album;
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    text = text + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = text + ")";
                        }
                        // The episode URI always follows the title text.
                        shareText = title + " " + item.uri;
                    }
                    // With a playlist, the share text replaces the activity title even if the item
                    // was missing. The activity title is used only when there is no playlist.
                    listeningTo = shareText;
                }
                // A plain-text ACTION_SEND carrying the text wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.valrotra.ahmednufays.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        // Shared exit for the preferences and share intents.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Works out the visibility of every tracked item again on each menu preparation, independent
     * of what updateDownloadMenu set last.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to is visible only when the service has this playlist and its current track exists
        // and differs from the shown one.
        if (this.gotoItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoItem.setVisible(false);
            } else {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoItem.setVisible(isSame && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        // The download options are hidden when downloads are disabled or the cache service or
        // playlist is missing.
        if (!downloadsEnabled || this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String currentUrl = getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.isDownloaded(currentUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && canDownload(currentUrl));
            }
            if (this.cancelDownloadItem != null) {
                // Cancel is visible for queued as well as running downloads of a
                // not-yet-downloaded episode.
                this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUrl));
            }
            if (this.deleteItem != null) {
                // Delete is visible for any downloadable episode that is already in the cache.
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.isDownloaded(getCurrentUrl()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The key "Track" must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Loads the playlist if needed and shows the track, reads the default play mode, starts the
     * bind to both services, registers the three local receivers, and refreshes the seek bar. The
     * bindRequested flags keep a second onStart from binding twice while a connection is still
     * pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The manager's current playlist is used only when none is set, so a playlist adopted from
        // the service is kept.
        if (this.playlist == null) {
            this.playlist = Podcast30573_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A restored trackIndex takes priority over the intent's TRACK_INDEX extra.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a change made on the preferences screen applies when the user
        // returns.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        Intent serviceIntent;
        // The audio service is only bound here with a START intent, not started. It is started by
        // startAndBind when the user plays.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            serviceIntent = new Intent("com.valrotra.ahmednufays.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it outlives the unbind in onStop, and
        // BIND_IMPORTANT is added to the binding.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            serviceIntent = new Intent("com.example.app.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The same START intent is used for startService and bindService.
            startService(serviceIntent);
            bindService(serviceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast30573_cache.dat");
        }
        IntentFilter intentFilter;
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so each start registers exactly once.
        if (this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.valrotra.ahmednufays.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valrotra.ahmednufays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valrotra.ahmednufays.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valrotra.ahmednufays.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valrotra.ahmednufays.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            intentFilter = new IntentFilter("com.example.app.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.example.app.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.example.app.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        // With no service connected yet this only finds the seek bar. onServiceConnected calls
        // refreshSeekBar again once the service is bound.
        refreshSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters the receivers, and drops the cached
     * status and seek bar views so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save request runs first, while cacheService still refers to the bound service.
        AudioCacheService.requestSave(this, this.cacheService);
        // Unbinds even when only the request was made and no connection arrived yet, then resets
        // both flags so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The seek bar and status views are cleared, so getSeekBar, refreshSeekBar and
        // setStatusText find them again after the next onStart.
        this.statusView = null;
        this.seekBar = null;
    }

    /**
     * A background color of -1 leaves the controls and header backgrounds alone. The foreground
     * color is always passed to applyColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // The same swatch color is used for both the music controls and the episode header
        // backgrounds.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles AudioService broadcasts. STATE_CHANGED updates the controls and status for this
     * episode, POSITION_CHANGED moves the seek bar and saves the position, TRACK_CHANGED follows
     * the service to a new track, and ERROR shows the error state. NOW_PLAYING_TEXT_CHANGED is
     * received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CacheItem.CacheState status;
            String action = intent.getAction();
            // A state change applies to this screen only for player type 2, with a playlist and
            // current item, where the playlist's current index is the shown track and the
            // broadcast item is the same as the current one. Any other change resets the screen to
            // not playing.
            if ("com.valrotra.ahmednufays.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valrotra.ahmednufays.extra.STATE");
                int playerType = intent.getIntExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.valrotra.ahmednufays.extra.CURRENT_ITEM");
                // For example, a state change from another player type, or for a different
                // episode, clears the bar, shows the play button and stops blinking.
                if (playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex || !audioItem.sameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                } else {
                    // The STATE extra must name an AudioService.State constant. Enum.valueOf
                    // throws on an unknown name or on null.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    // The pause button shows only for Playing. Every other state shows play.
                    updateControls(state == AudioService.State.Playing);
                    if (state == AudioService.State.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        status = resolveState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.State.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        status = resolveState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.State.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusText(status);
                    // After a Playing state the go-to item is checked again, since the playlist's
                    // current track may have moved.
                    if (AudioService.State.valueOf(stateName) == AudioService.State.Playing) {
                        updateGotoMenu();
                    }
                }
            } else if ("com.valrotra.ahmednufays.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown episode's URL are applied, and each one is also
                // saved as that URL's cache progress.
                String file = intent.getStringExtra("com.valrotra.ahmednufays.extra.FILE");
                if (isNowPlaying(file)) {
                    int position = intent.getIntExtra("com.valrotra.ahmednufays.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if (!"com.valrotra.ahmednufays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The screen follows the service to its new track. A missing extra gives -1, and
                // the current index does nothing.
                if ("com.valrotra.ahmednufays.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", -1);
                    if (index != trackIndex) {
                        showTrack(index);
                    }
                } else if ("com.valrotra.ahmednufays.broadcast.ERROR".equals(action) && audioService != null) {
                    // An ERROR broadcast marks the status as ERROR only while the service is
                    // bound.
                    status = CacheItem.CacheState.ERROR;
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. All of them except LOADED apply only when the
     * broadcast URL or file equals the shown episode's URL. DOWNLOADED and ALREADY_IN_CACHE share
     * the branch at the end.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            String string;
            // LOADED matters only for the two cache files this screen loads, and then the download
            // items are refreshed.
            if ("com.example.app.AudioCache.broadcast.LOADED".equals(action)) {
                stringExtra = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (stringExtra != null && (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast30573_cache.dat"))) {
                    updateDownloadMenu();
                }
            } else if ("com.example.app.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                stringExtra = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(getCurrentUrl())) {
                    updateDownloadMenu();
                }
            } else if (!"com.example.app.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // After a delete, a "deleted" status and a toast are shown. The status line is
                // then restored from the service or cache 4.5 seconds later.
                if ("com.example.app.AudioCache.broadcast.DELETED".equals(action)) {
                    stringExtra = intent.getStringExtra("com.example.app.extra.FROM_URI");
                    if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(getCurrentUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Replace the "deleted" message with the current status after a short delay.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentUrl()));
                                    }
                                    updateDownloadMenu();
                                }
                            }, 4500L);
                        }
                        // The toast is shown whether or not the handler was there to schedule the
                        // status reset.
                        Toast.makeText(Podcast30573_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.example.app.AudioCache.broadcast.CANCELLED".equals(action)) {
                    stringExtra = intent.getStringExtra("com.example.app.extra.FROM_URI");
                    if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(getCurrentUrl())) {
                        // A cancelled download shows the CANCELLED status and refreshes the
                        // download items.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenu();
                    }
                } else if ("com.example.app.AudioCache.broadcast.ERROR".equals(action)) {
                    stringExtra = intent.getStringExtra("com.example.app.extra.FROM_URI");
                    if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(getCurrentUrl())) {
                        string = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        // With no error message the generic ERROR label is shown. Otherwise the
                        // message is put into the error_message string.
                        if (string == null || string.length() <= 0) {
                            setStatusText(CacheItem.CacheState.ERROR);
                        } else {
                            setStatusMessage(context.getString(R.string.error_message, string));
                        }
                        updateDownloadMenu();
                    }
                } else if ("com.example.app.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    stringExtra = intent.getStringExtra("com.example.app.extra.FILE");
                    if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(getCurrentUrl())) {
                        string = intent.getStringExtra("com.example.app.extra.STATUS");
                        if (string != null) {
                            // The STATUS extra must name a CacheItem.CacheState constant, because
                            // Enum.valueOf throws on an unknown name.
                            setStatusText(CacheItem.CacheState.valueOf(string));
                            updateDownloadMenu();
                        }
                    }
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE both land here. The progress bar is hidden, the
                // status becomes DOWNLOADED, and the state is also written to the cache.
                stringExtra = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(getCurrentUrl())) {
                    hideProgress();
                    updateDownloadMenu();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    String url = stringExtra;
                    CacheItem.CacheState cacheState = CacheItem.CacheState.DOWNLOADED;
                    // The cache update needs the URL, the cache service and a playlist. Without
                    // them, only the views change.
                    if (!(url == null || cacheService == null || playlist == null)) {
                        int position;
                        // When the service plays this episode, its current position is stored
                        // together with the DOWNLOADED state. Otherwise only the state is set, and
                        // -1 marks that no position is available.
                        if (isPlayingCurrent()) {
                            position = audioService.getPosition();
                        } else {
                            position = -1;
                        }
                        if (position != -1) {
                            cacheService.setProgressAndState(url, position, cacheState);
                        } else {
                            cacheService.setState(url, cacheState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for the shown episode's URL: PROGRESS updates the status
     * text and progress bar, CANCELLED and ERROR set the status and hide the bar, and each
     * refreshes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            // Progress is shown as "x of y" with a bar when the total is known. When the total is
            // 0 or missing, only the downloaded amount is shown and the bar is left as it was.
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The bar works in the units returned by formatBytes, for both the
                        // progress and the maximum.
                        int progressKb = TimeFormatter.formatBytes(progressBytes);
                        int totalKb = TimeFormatter.formatBytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // The bar stays visible until progress reaches the total. For example,
                            // 512 of 1024 is visible at half, and 1024 of 1024 hides it.
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // A total of 0 means the size is unknown, so the alternative
                        // downloading_x_bytesize text is used.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideProgress();
                    updateDownloadMenu();
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        setStatusText(CacheItem.CacheState.ERROR);
                    } else {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    hideProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Click handler for the pause button and, while playing, for the buttons container. It only
     * pauses if the service is on this episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button and, while not playing, for the buttons container. It
     * plays in the mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            play(playMode);
            getActivityTitleForAnalytics();
        }
    }
}
