/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. The playlist is either built at once from four
 * resource arrays or supplied by a playlist manager service, which answers LOAD, EXPAND and SAVE
 * requests with local broadcasts and passes the list through its static current-playlist slot.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the playlist, audioService and audioCacheService fields are shared state that
 * may be null between those calls. Row context menus lead to sharing, a track-info dialog filled
 * by background metadata tasks, downloads, and setting a track as ringtone, notification or alarm
 * sound after a chain of permission steps.
 */
package com.valrotra.ahmednufays;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for every control button and the adapter's item-click
 * and context-menu listener, so onClick, onItemClick and onItemContextMenu receive those events
 * directly. It also declares the playlist picker callbacks.
 */
public class Audio270714 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener, PlaylistPickerListener.OnPickedListener, PlaylistPickerListener.OnCancelledListener {
    /**
     * Shared by all instances. Its only use here is isParentReachable, which passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentHelper sThemeHelper = new AndromoActivity.ParentHelper();

    private static boolean enabled = true;

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop. Both branches of onReceive leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valrotra.ahmednufays.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valrotra.ahmednufays.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Null means not registered. onStart tests it so a second onStart without an onStop does not
     * register a second receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Mirrors the audio service's playback broadcasts into the seek bar, time labels, title and
     * play/pause buttons. It is registered in onStart and removed in onStop, so it only sees
     * events while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is shared by every playlist, so events from a different list playing in
            // it are dropped here. Without this check they would overwrite this screen's seek bar
            // and title.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.valrotra.ahmednufays.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no AudioService.State constant. Either
                // exception propagates out of onReceive.
                String sState = intent.getStringExtra("com.valrotra.ahmednufays.extra.STATE");
                int playerType = intent.getIntExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 0);
                AudioService.State newState = AudioService.State.valueOf(sState);
                switch (newState) {
                    // A new track is loading: the pause button shows, blinking stops, and position
                    // and label reset to 0 and "0:00" before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopLabelBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopLabelBlinking();
                        // The title is blanked unless it already holds the "no track" text, so
                        // that placeholder is kept after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi rereads duration and position from the service and
                    // schedules progressUpdater again, because progressUpdater stops posting
                    // itself once playback pauses or stops.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopLabelBlinking();
                        break;
                    // The current-time label blinks while paused. Preparing, Stopped and Playing
                    // all call stopLabelBlinking, which ends the blinking and leaves the label
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (labelBlinker != null)
                            labelBlinker.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn so the adapter can show the new state on the current row.
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.valrotra.ahmednufays.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, for example between onStop
                // and the next lookup.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valrotra.ahmednufays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.valrotra.ahmednufays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" string. If the service is
                // stopped and the title is not already that placeholder, the title is blanked
                // instead, which matches the Stopped branch above.
                String status = intent.getStringExtra("com.valrotra.ahmednufays.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.valrotra.ahmednufays.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valrotra.ahmednufays.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.valrotra.ahmednufays.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of LOAD, EXPAND and SAVE requests sent to the playlist manager with
     * startService. The list itself is not in the broadcast; it is read from the manager's static
     * current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing ends up true when the service exists and either holds no list or holds
                // this same playlist. For example, a bound service with a null list keeps playing
                // true, so the loaded list is pushed to it below. A service playing another list,
                // or a missing service, makes it false.
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playing = false;
                // The modes are read before the field is replaced, so the new list takes the modes
                // in effect on this screen rather than whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio270714_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the new list to the service and move
                    // its current index to the track the service is playing. The later setPlaylist
                    // call repeats the handover when playing is true.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through a SAVE request, which publishes it
                    // in the manager's static slot first.
                    savePlaylist();
                    // playing can only be true when audioService was non-null at the check above,
                    // which is what makes this dereference possible.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist restarts the time-label blink that a UI
                    // refresh would otherwise leave static.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (labelBlinker != null) {
                            labelBlinker.start();
                        }
                    }
                }
            } else if ("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
            } else if ("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as PLAYLIST_LOADED, without a save (the EXPAND request already
                // asks the manager to save after expanding) and without a playback UI refresh.
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playing = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio270714_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner is hidden whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf, which throws on an
                // unknown name. Only ERROR_EXPANDING hides the spinner; other error statuses leave
                // it running.
                String sStatus = intent.getStringExtra("com.valrotra.ahmednufays.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and,
     * when the audio service is bound, with what the service is playing. doInBackground returns
     * Boolean true when any entry was changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by startCacheSync before execute; the background pass reads the activity's
         * playlist and service fields through it.
         */
        Audio270714 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // No pass is made unless both a playlist and the cache service are present; the task
            // then returns false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once per pass and used for every row.
                boolean available = NetworkUtils.isAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                // With the audio service bound, the loop also starts queued downloads and sets
                // play states. Without it, only the downloaded flags are reconciled.
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead of the service's current item, and alreadyPlaying is false, so the
                    // state block after the cache checks is skipped.
                    boolean alreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = alreadyPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int iCount = activity.playlist.size();
                    // The loop checks isCancelled each row, so a pass cancelled by a newer
                    // startCacheSync or by onStop stops early.
                    for (int i = 0; i < iCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemPlaying = item.sameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A downloaded entry is kept only if the network is available, the
                                // entry has a file name and that file exists. Because available is
                                // part of the test, a pass while NetworkUtils.isAvailable() is
                                // false marks each downloaded entry it reaches as not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = available && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(itemUri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        result = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // if its file exists, else its state is reset to NONE. Either
                                    // way the pass counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = available && activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(itemUri)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start a download only when downloading is
                                // allowed, and live streams or non-downloadable items are left
                                // queued.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else {
                                    // An entry still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the item the service is playing from this same
                                    // list.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!alreadyPlaying || !itemPlaying) {
                                            activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The item playing from this list gets STREAMING or PLAYING to match
                            // the service, or PAUSED when paused. A stopped service leaves its
                            // state as it is.
                            if (alreadyPlaying && itemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the two downloaded-flag checks run;
                    // queued and play states are left untouched.
                    final int iCount = activity.playlist.size();
                    for (int i = 0; i < iCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = available && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(itemUri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = available && activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(itemUri)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean because the raw AsyncTask returns Object; onPostExecute casts it
            // back.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw. onPostExecute runs on the main thread, so
            // touching the adapter is allowed here.
            if (!isCancelled()) {
                Boolean status = (Boolean) result;
                if (status) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * At most one pass is kept; startCacheSync cancels the previous one, and onStop cancels and
     * clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Checks the rows against the cache once the cache service is bound and whenever the list
     * changes.
     */
    private void startCacheSync() {
        // cancel(true) makes the old pass's loop stop at its next isCancelled check, so two passes
        // do not keep changing the same entries.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        // An AsyncTask instance can only be executed once, so each sync needs a new task.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog, and read by
     * onSaveInstanceState to record the scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the description in the info dialog. It is saved in onSaveInstanceState,
     * restored in onCreate, and applied in onPrepareDialog after layout through ScrollView.post.
     */
    int trackInfoScrollY;

    /**
     * Filled before showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog, and saved and restored
     * through the bundle. An empty or null field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    /**
     * Row whose info is being fetched while the progress dialog is up. It is parcelled into the
     * bundle, so onCreate treats a recreated activity as still having track info pending.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata task. The progress dialog's cancel and onDestroy cancel it; callbacks
     * set it to null when a result arrives.
     */
    AsyncTask pendingTrackTask;

    /**
     * Compared with an item's URI in isNewHtml; a live stream whose URI equals it skips the
     * Shoutcast fetch. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the resource arrays need the playlist manager to expand
     * them, and it gates saving in onStop and reloading in onRestart. startPlayPending asks for
     * track 0 to be played once a playlist and service are both present. retainingConfig is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, startPlayPending, retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu keeps the refresh item. progressRequested
     * remembers a spinner asked for before that; needRefreshAction decides whether the refresh
     * item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRequested, needRefreshAction;

    /**
     * True while the info dialog should show; its OK button and cancel clear it, and it is saved
     * in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the adapter. After onServiceConnected it can be the same object the
     * service holds, so index and mode changes then reach both.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheOperations activeLoader;

    /**
     * Looked up lazily, refreshed in refreshPlaybackUi and set to null in onStop.
     */
    private SeekBar seekBar;

    /**
     * These views are looked up on first use and cached; onStop and playTrackAt set trackTitleView
     * to null so it is looked up again.
     */
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId.
     */
    int themeId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode podcastMode = PlayMode.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects and cleared in onStop after unbinding.
     */
    private AudioCacheService audioCacheService;

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and type is passed on as the
     * row position to setRingtoneFor. The pair is stored first so onRequestPermissionsResult and
     * the rationale dialog can resume the request. With the storage permission already granted the
     * sound is set at once and the pair cleared.
     */
    private void requestStoragePermissionFor(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user confirms in a dialog before
            // the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission with the stored request code; Cancel,
                                // or any other button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio270714.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult with the same request code,
                // which maps it back to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 set nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen that lets this app modify system settings.
     * The result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues
     * into the storage permission step with the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.valrotra.ahmednufays"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing the age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes
     * one day or 0, and onRestart passes one day.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.valrotra.ahmednufays.Audio270714.PlaylistManager.action.LOAD",
                null, this, Audio270714_PlaylistManager.class);
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.FILENAME",
                "Audio270714_playlist.json");
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Builds the title and Shoutcast text for the info dialog and shows it on the main thread
     * through handler. Pending fields are cleared first, so cancelling the wait dialog afterwards
     * has no task to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title, shoutcast;
                    // TrackInfo.none() is compared by reference; that value, or null, gives a
                    // dialog with only the item's title and no Shoutcast section.
                    if (info != null && info != TrackInfo.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For item title "Radio" and song title "Song" the title becomes "Radio",
                        // two line separators, then "Song"; an empty song title leaves just
                        // "Radio".
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator +
                                    lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The Shoutcast section lists online or offline status (online when status
                        // is non-zero), current and unique listeners, peak and maximum listeners,
                        // and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        shoutcast = "";
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-level entry that shows the dialog for an item and its fetched info, exactly as
     * showTrackInfo does.
     */
    void setTrackInfo(AudioItem item, TrackInfo info) {
        showTrackInfo(item, info);
    }

    /**
     * The wait for track info is over, so the wait dialog's cancel has no fetch left to cancel.
     */
    void cancelWaitTimer() {
        pendingTrackTask = null;
        pendingTrackItem = null;
    }

    /**
     * removeDialog also discards the dialog, so the next showDialog rebuilds it through
     * onCreateDialog and onPrepareDialog.
     */
    void dismissWaitDialog() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * The fields are set; the info dialog built from them opens scrolled to the top.
     */
    void buildTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive colour, and SHUFFLE keeps the icon in
     * the active colour. The two colours come from applyToolbarTheme.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's list and the service's list, shuffling each when turning
     * shuffle on, then persists the mode under PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // servicePlaylist is null when no service is bound or the service holds no list; only the
        // local list changes then.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is only reshuffled when it isn't the list shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // mode.
                editor.commit();
            }
        }
        // Menu items pass null, so changing the mode from the options menu shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ScreenUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local list and the REPEAT_MODE preference all get the new mode, so
     * getRepeatMode agrees with the player afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each menu item's id is the row position and its group id is the action, which is how
     * onContextItemSelected gets both back. An invalid position gives an empty menu; a null item
     * gets a generic header and no track-info entry.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENUGROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtoneFor.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENUGROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENUGROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENUGROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENUGROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument. Back or
     * touching outside calls onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only when playing and
     * the service holds this playlist; a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value counts as not new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text for an item. For title "T", album "A", artist "R" and year "Y" it
     * gives "T (A, R, Y)"; artist alone gives "T (R)". A remote item appends a space and its URI,
     * an item without title falls back to its URI, and the result is wrapped in the listening_to
     * format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                status = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(status);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    status = sb.toString();
                }
                if (item.isRemote()) {
                    if (status.length() > 0)
                        status += " ";
                    status += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                status = item.uri;
            }
        }
        status = getString(R.string.listening_to, status);
        return status;
    }

    /**
     * -1 takes the active colour from the toolbar theme attribute; any other value is used as the
     * colour. The inactive colour is a dimmed version when the theme attribute exists, else equal
     * to the active one.
     */
    private void applyToolbarTheme(int theme) {
        if (theme == -1) {
            // This local themeId holds the toolbar theme resource and is separate from the themeId
            // field.
            int themeId = ScreenUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ScreenUtils.getPrimaryColor(ScreenUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = theme;
        }
        inactiveColor = activeColor;
        int themeId = ScreenUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ScreenUtils.getDimmedColor(ScreenUtils.getThemedContext(this, themeId), activeColor);
        }
        // Play, pause, prev, next and the time and title labels get the active colour; shuffle and
        // repeat start inactive until their indicator methods recolour them.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeColor);
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(activeColor);
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null)
            totalText.setTextColor(activeColor);
    }

    /**
     * position is the row index and type a RingtoneManager type. The request goes to
     * SetRingtoneService with the item, the playlist folder and the type only after checking
     * external storage, the playlist, the index, that the item is not a live stream and the phone
     * requirement; each failed check shows its own toast.
     */
    private void setRingtoneFor(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean hasService = hasPhoneService();
                        // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds
                        // are allowed on devices without one.
                        if (hasService || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valrotra.ahmednufays.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valrotra.ahmednufays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valrotra.ahmednufays.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use and cached.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Marks the row current, gives the service this list with auto-advance off and sends its play
     * action with the row as TRACK_INDEX. Nothing is sent when the adapter has no item at that
     * position or no service is bound.
     */
    private void playTrackAt(int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null)
            selected = (AudioItem) adapter.getItem(pos);
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoAdvance(false);
                String action = audioService.getPlayAction();
                final Intent intent = new Intent(action, null,
                        this, audioService.getClass());
                intent.putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", pos);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // When the service connection is not yet up, a bind is requested and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private static String getEventKey() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);

        String eventKey = getEventKey();
        String eventValue = getActivityTitleForAnalytics();
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value. Callers pass only the three constants chosen from request codes 1 to 3.
     */
    private String getRingtoneTypeName(int type) {
        String status;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                status = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                status = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                status = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return status;
    }

    /**
     * Last text put in the title. It is compared with the "no track" string to decide whether to
     * overwrite the title, and it is saved in the bundle.
     */
    private String statusText;

    /**
     * statusText is updated even when the view cannot be found, so it still holds the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Publishes a new playlist shell with this screen's name, modes and owner class, then asks the
     * manager to fill it from the four resource arrays and save it to the JSON file. The spinner
     * shows until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.valrotra.ahmednufays.Audio270714.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio270714_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio270714/playlist_0";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is set in the manager's static slot before the request is sent.
        Audio270714_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270714_track_files);
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270714_track_titles);
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270714_track_descriptions);
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270714_track_types);
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.FILENAME", "Audio270714_playlist.json");
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the list into it, restores the scroll
     * position and starts a cache sync when the cache service is bound. A pending autoplay runs
     * only when both a playlist and a service are present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio270714);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (audioCacheService != null)
            startCacheSync();

        if (playlist != null && audioService != null) {
            // autoPlayTrack plays only when the service is stopped, or paused on another list, so
            // a running track is not interrupted. It is reset to -1 even when it did not play.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayPending){
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Without a pending play, startPlayPending is left unchanged.
                return;
            }
            startPlayPending = false;
        }
    }

    // Hands a newly loaded list to the service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // A service without a list gets the new one directly.
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // At the call sites playlist already refers to newList, so this compares the
                // service's list with the new one. A different playlist in the service is left
                // alone and the method returns without handing over.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The playing item is looked up in the new list by item and then by URI. For
                    // example, a track at index 3 of the old list that sits at index 5 in the new
                    // one makes 5 the new current index; an invalid result leaves the index as it
                    // was.
                    int pos = currentList.getCurrentIndex();
                    if (pos == -1 ||
                            !AudioItem.areSame(currentList.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            pos = newList.indexOf(playingItem);
                            if (pos == -1)
                                pos = newList.indexOfUri(playingItem.uri);
                        } else {
                            pos = -1;
                        }
                    }
                    if (newList.isValidIndex(pos))
                        newList.setCurrentIndex(pos);
                }
                // The new list records the service's player state before the handover.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes; the scroll position uses
     * getPreferences, a separate file for this activity.
     */
    private static final String PREFS_NAME = "com.valrotra.ahmednufays.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults a missing key to OFF, the
     * playlist and service fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL,
     * with the fallbacks reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        String sMode;
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            sMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(sMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        String sMode;
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            sMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(sMode);
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition, or to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            LinearLayoutManager manager = layoutManager;
            if (manager != null)
                manager.scrollToPosition(firstVisibleItem);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // The player state and current index are stored alongside the scroll position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState
                                .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null)
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * -1 means no request is pending. The pair carries a ringtone request across the rationale
     * dialog, the settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;

    /**
     * Before API 23 (M) there is no separate write-settings permission, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists, refreshMenuItem is null and the request is remembered in
     * progressRequested so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
        if (refreshMenuItem != null) {
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressRequested = false;
    }

    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white at alpha 0xDF, 223 of 255.
     * applyToolbarTheme replaces both.
     */
    private int activeColor = android.graphics.Color.WHITE & 0xDFFFFFFF,
            inactiveColor = android.graphics.Color.WHITE & 0xDFFFFFFF;

    /**
     * bindRequested is set when bindService is called, before the connection arrives, so onStart
     * does not bind twice; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean cacheServiceBound;

    /**
     * On connection it adopts the service's list when it is this same playlist, or gives the
     * service this list when it holds none. Any autoplay request then runs and the indicators are
     * refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the reference that LocalBinder carries.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (labelBlinker != null)
                    labelBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                // A service list with no items is treated like no list and replaced with this
                // screen's list.
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSamePlaylist(newList)) {
                        // From here on both sides share one list object, so the adapter is pointed
                        // at it as well.
                        playlist = newList;
                        audioService.errorCount = 0;
                        audioService.setAutoAdvance(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoAdvance(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrackAt(0);
                    startPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it sets the cache's working file, merges this screen's own cache file into it,
     * then runs a cache sync against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio270714_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeLoader = null;
        }
    };

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * toolbar share icon.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareIconEnabled = true;

    /**
     * Toggled by each blink step; the next step sets the time label to the opposite visibility.
     */
    private boolean timeLabelVisible = false;

    /**
     * Each step sets the time label's visibility from timeLabelVisible and then flips the flag, so
     * steps alternate between visible and invisible. Steps do nothing before currentTimeView is
     * looked up.
     */
    private LabelBlinker labelBlinker = new LabelBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeLabelVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and label, then reposts itself on the seek bar
     * after 1000 ms while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    final int delayMs = 1000;
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, delayMs);
                }
            }
        }
    };

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops blinking and
     * leaves the label visible.
     */
    private void stopLabelBlinking() {
        if (labelBlinker != null && currentTimeView != null) {
            labelBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws all playback controls from the service. With the service on this playlist it enables
     * seeking and shows duration, position and title; otherwise it resets every control to the
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only overwritten when there is none or it is the "no track"
                    // placeholder, so an error or now-playing text already shown stays.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second polling; progressUpdater stops reposting when
                    // playback stops.
                    final int delayMs = 1000;
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, delayMs);
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. fromUser filters out the progress set
                // by code, so only a drag seeks, and it seeks only when the service still plays
                // this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is unbound or plays another list, so seeking is disabled and every
                // label is reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopLabelBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this list in the manager's static slot, then sends SAVE with the same JSON file
     * name that LOAD reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.valrotra.ahmednufays.Audio270714.PlaylistManager.action.SAVE",
                null, this, Audio270714_PlaylistManager.class);
        intent.putExtra("com.valrotra.ahmednufays.PlaylistManager.extra.FILENAME",
                "Audio270714_playlist.json");

        Audio270714_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
     * by refreshPlaylistAdapter or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * The item id is the row position and the group id the action, as set in onItemContextMenu. A
     * handled group returns true; id -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENUGROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String text = getNowPlayingText(shareItem);
                                // Falls back to the listening_to text built from the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;
                // The row is stored first because onPrepareDialog for the wait dialog reads
                // pendingTrackItem and starts the fetch.
                case MENUGROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Without write-settings access the settings screen comes first; onActivityResult
                // then continues into the storage permission step. Codes 1, 2 and 3 stand for
                // ringtone, notification and alarm here and in onRequestPermissionsResult.
                case MENUGROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case MENUGROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case MENUGROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Wraps a play intent for this row in a PendingIntent so the cache can start
                // playback when the download finishes. It carries the playlist id, the manager's
                // action prefix, the title and a second PendingIntent that reloads the playlist
                // file.
                case MENUGROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // PendingIntentIds.next(), so the play and reload intents do not match
                            // each other or earlier ones.
                            int requestCode = PendingIntentIds.next();
                            Playlist playlistObj = playlist;
                            String trackName = cacheItem.title;
                            Intent intent = new Intent("com.valrotra.ahmednufays.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX", position);
                            intent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 0);
                            if (playlistObj != null) {
                                intent.putExtra("com.valrotra.ahmednufays.extra.PLAYLIST_ID",
                                        playlistObj.id);
                            }
                            intent.putExtra("com.valrotra.ahmednufays.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio270714_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                intent.putExtra("com.valrotra.ahmednufays.extra.TITLE", trackName);
                            }
                            Intent loadIntent = Audio270714_PlaylistManager.createLoadIntent(this,
                                    "Audio270714_playlist.json");
                            intent.putExtra("com.valrotra.ahmednufays.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the cache service is started with a DOWNLOAD intent that carries
                                // the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(cacheItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.app.extra.FROM_URI",
                                            cacheItem.uri);
                                    downloadIntent.putExtra("com.example.app.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                String eventKey = getEventKey();
                                String eventValue = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENUGROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Download only, with autoplay false when going through the service
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(cacheItem.uri, false);
                            } else {
                                final Intent intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.app.extra.FROM_URI",
                                    cacheItem.uri);
                                intent.putExtra("com.example.app.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENUGROUP_PLAY:
                case MENUGROUP_PLAY_STREAM:
                    playTrackAt(position);
                    String eventKey = getEventKey();
                    String eventValue = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and this row is its
                // current track; other rows are ignored.
                case MENUGROUP_PAUSE_STREAM:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENUGROUP_STOP_STREAM:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENUGROUP_ACTION_SEEK: {
                    if (audioService != null && playlist != null) {
                        boolean refreshAdapter = false;
                        // The current track is rewound in the service. Any other row only has its
                        // stored progress set to 0 through setProgress.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String fromUri =
                                        playlist.getItemUri(position);
                                audioCacheService.setProgress(fromUri, 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            String fromUri =
                                    playlist.getItemUri(position);
                            audioCacheService.setProgress(fromUri, 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Without a bound cache service there is no intent fallback, so nothing is
                // cancelled.
                case MENUGROUP_STOP_CACHE_ACTION: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                }
                break;
                // Deletes the cached file directly when bound, else through a DELETE intent to the
                // cache service.
                case MENUGROUP_DELETE_ACTION: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                final Intent intent = new Intent("com.example.app.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.app.extra.FROM_URI", cacheItem.uri);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids that onContextItemSelected switches on; the item id in each group is
     * the row position.
     */
    private static final int MENUGROUP_RINGTONE = 1, MENUGROUP_NOTIFICATION = 2,
            MENUGROUP_ALARM = 3, MENUGROUP_SHARE = 4, MENUGROUP_TRACK_INFO = 6,
            MENUGROUP_DOWNLOAD_AND_PLAY = 11, MENUGROUP_DOWNLOAD = 12,
            MENUGROUP_STOP_CACHE_ACTION = 13, MENUGROUP_PLAY = 14,
            MENUGROUP_PLAY_STREAM = 15, MENUGROUP_PAUSE_STREAM = 16, MENUGROUP_STOP_STREAM = 17,
            MENUGROUP_ACTION_SEEK = 18, MENUGROUP_DELETE_ACTION = 19;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270714_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, a grant resumes the stored ringtone request at the storage
     * permission step; no grant drops it. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionFor(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    int displayRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons by view id. Prev and next move the service when it plays this
     * playlist, else only the local current index, and show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this list and starts the current row, or row 0 when there
                // is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valrotra.ahmednufays.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventKey = getEventKey();
                    String eventValue = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen in order: controls bar, button listeners and list, saved state, the
     * launching intent, then the playlist. The playlist step sends a manager request only when
     * none is running; otherwise the existing request's broadcasts deliver the list after onStart
     * registers the receiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio270714_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize is set because content changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppInfo.getThemeId(this);
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A restored fetch in progress counts as pending info, which makes the playlist load
            // below pass an age of 0.
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressRequested = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;
        // While the manager is already loading, no new request is sent.
        if (!Audio270714_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270714_track_types,
                    R.array.Audio270714_track_files);
            if (playlistExpandable) {
                // A max age of 0 is passed while track info is showing or pending.
                needRefreshAction = true;
                // A day-old saved list is reused unless track info is being shown
                schedulePlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Resource arrays that need no expanding are turned into the playlist here,
                // without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio270714/playlist_0";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio270714_track_files,
                        R.array.Audio270714_track_titles,
                        R.array.Audio270714_track_descriptions,
                        R.array.Audio270714_track_types);
                loaded.type = Playlist.Type.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while loading, the expandable flags are computed here; after
            // recreation they come from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio270714_track_types,
                        R.array.Audio270714_track_files);
            }
            // An expansion already running shows the spinner, or defers it until the menu exists.
            if (Audio270714_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // Colours come from the theme until onToolbarSwatchReady supplies the toolbar's colour.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are built once per id until removeDialog discards them. Closing the info
     * dialog with OK or cancel clears showingTrackInfo; cancelling the wait dialog cancels a
     * running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action shows as an icon when enabled, else it is removed. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running fetch is cancelled and the service reference dropped so no callback uses them
     * after destruction.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also gets the item: the shuffle entries return false
     * after setting the mode, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before a refresh so the rebuilt list can return to
                // it.
                saveScrollPosition();
                expandPlaylist();
                String eventKey = getEventKey();
                String eventValue = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries only apply when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Prefers the service's now-playing text plus the remote URI, then the playlist's
                // current item, then the listening_to text with the app name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position and current track when the activity is left.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each section from the track-info fields and hides empty ones. For
     * the wait dialog, starts the fetch that fits the pending item: Shoutcast for live streams,
     * asset metadata for assets, otherwise URI metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll happens after the description has been
                                    // laid out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml skips the Shoutcast fetch and shows
                // basic info right away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio270714_ShoutcastCallback(this, item),
                                new Audio270714_TrackInfoFailed(this));
                        pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.none());
                    return;
                }
                pendingTrackItem = item;
                TrackMetadataListener listener = new TrackMetadataListener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist,
                                           final String year) {
                        // The metadata callback clears the pending fields, then posts to the main
                        // thread to swap the wait dialog for the info dialog.
                        pendingTrackTask = null;
                        pendingTrackItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTrackTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Folder "audio" and file "a.mp3" give "audio/a.mp3"; an empty or null
                        // folder leaves just the file name.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio270714_ShowBasicTrackInfo(this, item));
                        }
                        return;
                    }
                }
                UriMetadataTask task = new UriMetadataTask(new Audio270714_ShowTrackDetails(this, item));
                pendingTrackTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the wait dialog is removed, posted so it happens after this
            // preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the stored row as ringtone, notification or alarm when the first
     * permission was granted; an empty result array, as from an interrupted request, sets nothing.
     * The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio270714_PlaylistManager.getStatus(this);
            // An expanded list is rebuilt again. A saved one is reloaded if under a day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info and menu state under the keys onCreate reads. The description scroll
     * offset is read from the live dialog view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRequested);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action unless already bound or binding, binds the
     * cache service, registers the three receivers, and draws the no-service state until the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.valrotra.ahmednufays.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valrotra.ahmednufays.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.example.app.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.ahmednufays.broadcast.STATE_CHANGED");
            filter.addAction("com.valrotra.ahmednufays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valrotra.ahmednufays.broadcast.POSITION_CHANGED");
            filter.addAction("com.valrotra.ahmednufays.broadcast.TRACK_CHANGED");
            filter.addAction("com.valrotra.ahmednufays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.ahmednufays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valrotra.ahmednufays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager reports it saved, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so the next onStart
     * starts fresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && Audio270714_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED)
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // A binding still on its way is released too, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour was found, so only the foreground colours are applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the screen's layout, audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
