package com.valrotra.ahmednufays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists.
 */
public class Podcast30573_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name must start with the string returned by getActionPrefix(). The
   * EXTRA_ keys below use a different prefix, so that prefix does not cover them.
   */
  private static final String ACTION_LOAD = "com.example.podcasts.Podcast30573.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.example.podcasts.Podcast30573.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.example.podcasts.Podcast30573.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.example.podcasts.Podcast30573.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.example.podcasts.Podcast30573.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.podcasts.Podcast30573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.podcasts.Podcast30573.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.example.podcasts.Podcast30573.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.example.podcasts.Podcast30573.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.example.podcasts.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.example.podcasts.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.example.podcasts.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.example.podcasts.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.podcasts.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Status is kept in this preferences file so that the static helpers can read it without a
   * service instance. setStatus writes it and readStatus reads it.
   */
  private static final String PREFERENCES_NAME = "com.example.podcasts.Podcast30573.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so it outlives this service instance within the process. LOAD and EXPAND replace it,
   * and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
   * on the main thread. That is why these fields are volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFileIo storage;
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Only a CANCEL request sets this, and it is never cleared, so later intents handled by this
   * instance see it too.
   */
  private volatile boolean cancelled;

  /**
   * Constructor
   */
  public Podcast30573_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Podcast30573_PlaylistManager");
  }

  /**
   * Indicates whether the playlist is currently being expanded.
   *
   * @param context Context.
   * @return True, if PlaylistManager is currently expanding the playlist.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Helper method to check whether the PlaylistManager is currently busy expanding or loading
   * a playlist file.
   *
   * @param context Context.
   * @return True, if playlist is currently loading or expanding.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Helper method to check whether the PlaylistManager is currently busy expanding or saving
   * a playlist file.
   *
   * @param context Context.
   * @return True, if playlist is currently saving or expanding.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Allows querying the PlaylistManager's status.
   *
   * @param context Context.
   * @return The PlaylistManager's current status.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    // Defaults to UNKNOWN until a status has been stored. valueOf throws if the stored string is
    // not a PlaylistStatus name, so renaming a constant breaks reading of values stored earlier.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(STATUS_KEY)) {
        status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Creates the intent that can be used to start an "LOAD" action. The playlist file is
   * loaded regardless of its age.
   */
  static Intent createLoadIntent(final Context context, final String playlistName) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30573_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistName);
    // A max age of zero disables the age check, so the file loads however old it is. Without this
    // extra, onHandleIntent would fall back to a one-day limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the playlist from disk.
   *
   * @param filename Name of the playlist file to load.
   * @param maxAge   Maximum age of the playlist file in milliseconds. If older, the file
   *                 will not be loaded. Values of zero or less disable the age check.
   * @return The loaded playlist, or null if it was not loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {

    Playlist playlist = null;

    // Create playlist storage
    storage = new Playlist.PlaylistFileIo();
    if (storage != null) {
      try {
        // Get current time, load playlist, and compute age
        final long now = System.currentTimeMillis();
        // load can end cancelled or failed without throwing. In that case null is returned and the
        // status is left unchanged.
        storage.read(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed()) {
          // The age is measured from before loading. For example, a file stamped 90000000 ms
          // before now with maxAge 86400000 (24 h) is STALE. A future timestamp gives a negative
          // age, which also counts as STALE.
          final long age = now - storage.savedTime;

          // Never load playlist that is too old
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }

          // Create the playlist
          playlist = storage.toPlaylist(this);

          // Set playlist manager status
          setStatus(PlaylistStatus.FRESH);

          // Notify AudioService
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (final FileNotFoundException e) {
        // FileNotFoundException must be caught before IOException, because it is a subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns the prefix of all actions and broadcast messages of PlaylistManager.
   *
   * @return Prefix of all actions and broadcast messages.
   */
  public static String getActionPrefix() {
    // Must match the start of every ACTION_ and BROADCAST_ constant.
    return "com.example.podcasts.Podcast30573.PlaylistManager.";
  }

  /**
   * Sets the playlist to be worked on.
   *
   * @param playlist Playlist to be worked on.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the given Playlist to disk.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {

    // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

      // Set playlist manager status
      setStatus(PlaylistStatus.SAVING);

      // Create playlist storage
      storage = new Playlist.PlaylistFileIo(playlist);
      if (storage != null) {
        try {
          // Store playlist
          storage.write(this, filename);

          // Set playlist manager status
          setStatus(PlaylistStatus.SAVED);

          // Broadcast success
          broadcastPlaylistSaved(filename);
          // Only a completed save returns here. An IOException falls through to the failure
          // broadcast.
          return;

        } catch (final IOException e) {
          // Just fall through
          e.printStackTrace();
        }
      }
    }

    // Broadcast failure
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The status has to be set first, because broadcastError reports the status field.
    broadcastError(filename, null);
  }

  /**
   * Sets the PlaylistManager's status.
   *
   * @param status new status of the PlaylistManager.
   */
  private void setStatus(final PlaylistStatus status) {

    // Set local status field
    this.status = status;

    // Save status to preferences
    saveStatus(STATUS_KEY, this.status);
  }

  /**
   * Broadcasts a message indicating that the playlist has been saved.
   */
  private void broadcastPlaylistSaved(final String filename) {

    // Create the intent
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Report file name
    intent.putExtra(EXTRA_FILENAME, filename);

    // Broadcast it
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves the PlaylistManager's status to a Preferences store.
   *
   * @param key    preferences key to use for the property.
   * @param status new status of the PlaylistManager.
   */
  private void saveStatus(final String key, final PlaylistStatus status) {

    // Get a Preferences editor and store the status
    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus sees the new value as soon as this returns,
        // before any broadcast goes out.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error.
   *
   * @param filename   Name of the playlist.
   * @param playlistId Id of the playlist.
   */
  private void broadcastError(final String filename, final String playlistId) {

    // Create the intent
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Report status
    intent.putExtra(EXTRA_STATUS, status.name());

    // Report playlist name, if possible
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    // Report playlist id, if possible
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    // Broadcast it
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the current playlist.
   *
   * @return Current playlist. Null, if there is none.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {

    // Remember to call superclass first
    super.onCreate();

    // Create a local broadcast manager
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // Stop reading a playlist file, if we are still reading one
    if ((status != PlaylistStatus.SAVING) && (storage != null)
        && (storage.isPending() || storage.isRunning())) {
      // A save in progress is left to finish. Only a load is aborted, by marking its state.
      storage.loadState = Playlist.PlaylistFileIo.LoadState.CANCELLED;
    }

    // Stop expanding the playlist, if we are still expanding it
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    // Remember to call superclass last
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    // Anything to do?
    if (intent != null) {

      // Get action
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Set before validation, so even a request with no filename ends as ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms = 24 × 60 × 60 × 1000, one day. This applies only when the extra is absent;
        // createLoadIntent always passes 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // Filename is required
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Load the playlist
        final Playlist playlist = loadPlaylist(filename, maxAge);

        // Broadcast cancellation
        if (cancelled
            || ((storage != null) && storage.isCancelled())
            || ((expander != null) && expander.isCancelled())) {
          // Checked after loading, so a cancellation discards a playlist that did load, and the
          // current playlist is not replaced.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          // Broadcast playlist loaded
          if (playlist != null) {

            // Create the intent
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before broadcasting, so receivers calling getCurrentPlaylist() get the
            // new playlist.
            setCurrentPlaylist(playlist);

            // Report file name and playlist id for reference
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // Broadcast it
            broadcastManager.sendBroadcast(broadcastIntent);
          }

        } else {
          // Create the intent
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Report failure to broadcast listeners
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      // EXPAND current playlist
      else if (ACTION_EXPAND.equals(action)) {

        // Set playlist manager status
        setStatus(PlaylistStatus.EXPANDING);

        // Read currently held playlist
        final Playlist current = currentPlaylist;
        // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Read id of currently held playlist
        Playlist playlist = null;
        // Kept so the error broadcasts below can report the id.
        final String playlist_id = current.id;
        // Missing extras default to 0, which is not a valid resource id. getStringArray then
        // throws Resources.NotFoundException, so all four ids are required.
        final int files_res_id = intent
                .getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptions_res_id = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        // Read file name for optional storing of the expanded playlist back into
        // a file.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Read flag indicating whether expanded playlist should be stored back
        // into the disk-file it was loaded from
        boolean saveAfterExpansion = ((!"".equals(filename))
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        // Only expand playlist while PlaylistManager is not cancelled
        if (!cancelled) {

          if ((current != null)) {
            final Resources resources = getResources();
            if (resources != null) {

              // Merge with expanded playlist
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(files_res_id);
                final String[] titles = resources.getStringArray(titles_res_id);
                final String[] descriptions = resources
                        .getStringArray(descriptions_res_id);
                final String[] track_types = resources.getStringArray(track_types_res_id);
                // The expander is created with only id and title, so the remaining metadata is
                // copied across here.
                expander.description = current.description;
                expander.link = current.link;
                expander.imageUrl = current.imageUrl;
                expander.language = current.language;

                playlist = expander.expand(files, titles, descriptions, track_types).build();
              }
            }
          }
        } else {
          // Set playlist manager status
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          // Broadcast cancellation
          broadcastError(null, current.id);
          return;
        }

        // Broadcast cancellation
        if (((expander != null) && expander.isCancelled())) {
          // A cancellation during build discards the result, and the current playlist stays as it
          // was.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist_id);
          return;
        }

        // Stays null when the service was cancelled or resources were unavailable.
        if (playlist != null) {

          // Set playlist manager status
          setStatus(PlaylistStatus.EXPANDED);

          // Notify AudioService
          AudioService.onPlaylistExpanded(playlist);

          // Broadcast playlist expanded
          if (playlist != null) {

            // Create the intent
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Only now does the expanded playlist become current. AudioService above was given the
            // expanded playlist already.
            setCurrentPlaylist(playlist);

            // Report playlist id for reference
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // Broadcast it
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Check whether we should save the expanded playlist back into the
          // file system.
          if (saveAfterExpansion) {
            // Runs after the EXPANDED broadcast. The stored status ends as SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist_id);
        }
      } else if (ACTION_SAVE.equals(action)) {

        // Set playlist manager status
        setStatus(PlaylistStatus.SAVING);

        // Save the currently held playlist
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Save playlist
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
                            final int startId) {

    // Check whether intent is cancellation request
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      // Runs on the main thread before the intent is queued, so it reaches a load or expansion
      // already running on the worker thread.
      cancelled = true;

      // Cancel operation, if any
      if (storage != null) {

        // Mark loading as cancelled in order to abort loading process
        storage.loadState = Playlist.PlaylistFileIo.LoadState.CANCELLED;
      }

      // Cancel expansion, if any
      if (expander != null) {

        // Inform expander
        expander.cancel();
      }

      // Self terminate the service
      stopSelf();
    }

    // Let super do its work
    return super.onStartCommand(intent, flags, startId);
  }
}
