package com.valrotra.ahmednufays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles the background tasks associated with loading,
 * expanding and saving the playlist.
 *
 * Use the {@link #ACTION_LOAD} intent to load a playlist.
 * Use the {@link #ACTION_EXPAND} intent to expand the currently loaded playlist.
 * Use the {@link #ACTION_SAVE} intent to save the currently loaded playlist.
 */
public class Audioplayer_1585685471_97331a3e01_PlaylistManager extends IntentService
{
    // Actions the IntentService can perform
    public static final String ACTION_LOAD =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.action.LOAD";
    /**
     * ACTION_CANCEL is acted on in onStartCommand() on the main thread, so it takes effect even
     * while another intent is being handled. The other actions are queued and run one at a time on
     * the worker thread.
     */
    public static final String ACTION_EXPAND =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.action.CANCEL";

    // Defines intent keys
    static final String EXTRA_KEY_PREFIX = "com.valrotra.ahmednufays.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
    /**
     * This value is in milliseconds. An ACTION_LOAD intent without it uses one day. Zero or a
     * negative value skips the age check.
     */
    static final String EXTRA_MAX_AGE = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * This flag is ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this app process get
     * them. Each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager.broadcast.ERROR";

    // Shared preferences holding the service status
    private static final String SHARED_PREFERENCES =
            "com.valrotra.ahmednufays.Audioplayer_1585685471_97331a3e01.PlaylistManager";
    /**
     * This prefix is only returned by getKeyPrefix(). The status itself is stored under KEY_STATUS
     * without it.
     */
    private static final String KEY_STATUS_PREFIX = SHARED_PREFERENCES + ".";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The playlist is static so it outlives the service instance, which stops once its queue is
     * empty. LOAD, EXPAND and SAVE hand the playlist on through this field.
     */
    private static Playlist loadedPlaylist;

    /**
     * This flag is written on the main thread in onStartCommand() and read on the worker thread,
     * hence volatile. Once set, it stays true for this instance, and a new instance starts with
     * false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field is replaced by each load and save. It is read from the main thread to signal
     * cancellation.
     */
    private volatile Playlist.PlaylistFileIo playlistFileIo;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a new instance of this IntentService task with a name called
     * "Audioplayer_1585685471_97331a3e01_PlaylistManager"
     */
    public Audioplayer_1585685471_97331a3e01_PlaylistManager()
    {
        super("Audioplayer_1585685471_97331a3e01_PlaylistManager");
    }

    /**
     * Creates and returns an Intent to load a playlist
     *
     * @param context An Android context
     * @param filename The name of the file
     * @return The Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1585685471_97331a3e01_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero disables the staleness check, so the
        // playlist file is loaded whatever its age
        i.putExtra(EXTRA_MAX_AGE, 0L);

        return i;
    }

    /**
     * Loads a playlist from a file called {@code filename} if it exists and is not
     * older than {@code maxAge} milliseconds.
     *
     * @param filename
     * @param maxAge
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns null when the playlist is stale, not found, failed to read or cancelled. If
        // playlistFileIo.read reports failure or cancellation, no status is set here, so the
        // status stays LOADING.
        Playlist playlist = null;

        playlistFileIo = new Playlist.PlaylistFileIo();

        if(playlistFileIo != null)
            try
            {
                // The time is taken before the header is read, so reading time does not count
                // toward the age.
                long current = System.currentTimeMillis();

                playlistFileIo.read(this, filename);

                if(!playlistFileIo.isCancelled() && !playlistFileIo.hasFailed())
                {
                    // A zero or negative age argument means that the age is not checked
                    long difference = current - playlistFileIo.savedTime;

                    // A negative difference means savedTime is in the future and is treated as
                    // stale. Example: maxAge 86400000 with the file saved 25 h ago gives a
                    // difference of 90000000, so STALE.
                    if(maxAge > 0L && (difference < 0 || difference > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFileIo.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException. Its catch must come first, or it would
                // not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * A static helper method for activities to access the status of
     * the intent service.
     *
     * @param contextWrapper An object from which to call getSharedPreferences()
     * @return A PlaylistStatus value
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has been stored yet. valueOf throws
        // IllegalArgumentException for a stored name that is not a constant, so renaming
        // PlaylistStatus constants breaks reading existing preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);

        if(sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Returns the prefix used for the preference keys.
     *
     * @return The prefix used for the preference keys.
     */
    public static String getKeyPrefix()
    {
        return KEY_STATUS_PREFIX;
    }

    /**
     * Set the static playlist used by the service
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // This replaces the playlist that later EXPAND and SAVE intents work on.
        loadedPlaylist = playlist;
    }

    /**
     * Returns true if the PlaylistManager is currently expanding
     *
     * @param wrapper An object from which to call getSharedPreferences()
     * @return True if the PlaylistManager is currently expanding
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * This reads the last persisted status. After an operation finishes, the status stays at its
     * final value until the next setStatus().
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy runs after the queue is empty or after stopSelf() from a cancel. A save in
     * progress is not marked cancelled here.
     */
    @Override
    public void onDestroy()
    {
        // A running load is cancelled unless the service is saving
        if(status != PlaylistStatus.SAVING && playlistFileIo != null
                && (playlistFileIo.isPending() || playlistFileIo.isRunning()))
            playlistFileIo.loadState = Playlist.PlaylistFileIo.LoadState.CANCELLED;

        // The expander is cancelled whatever the status is.
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        Intent broadcastIntent;

        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so a null or empty filename ends
                // as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result. A playlist that did load is still
                    // dropped if a cancel arrived meanwhile.
                    if(cancelled ||
                            (playlistFileIo != null && playlistFileIo.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // The load or the expansion process has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist() see it.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is LOADING when
                        // the header read failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                boolean save;

                setStatus(PlaylistStatus.EXPANDING);

                // This takes one snapshot of the static field, so a concurrent
                // setCurrentPlaylist() does not change the playlist mid-expansion.
                Playlist currentPlaylist = loadedPlaylist;

                if(currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;

                    // Missing extras default to 0, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException. All four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename does not clear the flag. savePlaylist() then rejects it and
                    // reports ERROR_SAVING.
                    if("".equals(filename))
                        save = false;
                    else
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if(resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);

                            if(playlistExpander != null)
                            {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                playlistExpander.name = currentPlaylist.title;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.trackType = currentPlaylist.trackType;
                                playlistExpander.extra = currentPlaylist.extra;
                                playlist = playlistExpander.
                                        expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked after expansion, so a cancel during expand() wins over a
                    // built playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is replaced before the broadcast and before saving,
                            // so receivers and a later ACTION_SAVE use the expanded playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on the same worker thread. The status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if(save)
                        {
                            // Proceed with saving immediately
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever is current. With no playlist, the result is ERROR_SAVING.
                playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * {@inheritDoc}. Checks for the CANCEL action and, if it is received,
     * cancels the running load and expansion and stops the service.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. The CANCEL intent is still
        // passed to super, and it reaches the empty branch in onHandleIntent().
        if(intent != null)
        {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                // The cancel flag is set here, before the intent is queued,
                // and the loading and expansion processes are signalled.
                cancelled = true;

                if (playlistFileIo != null)
                    playlistFileIo.loadState = Playlist.PlaylistFileIo.LoadState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the {@code playlist} to a file called {@code filename}
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Invalid arguments and an IOException both end as ERROR_SAVING with an error broadcast.
        boolean ok = false;

        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces the field, so onDestroy() sees it. onDestroy() leaves it alone
            // while the status is SAVING.
            playlistFileIo = new Playlist.PlaylistFileIo(playlist);
            if(playlistFileIo == null)
                return;

            try
            {
                playlistFileIo.write(this, filename);

                // SAVED is set before the broadcast, so receivers reading getStatus() see it.
                setStatus(PlaylistStatus.SAVED);
                ok = true;

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if(!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Sets a local status field in the service to {@code status} and stores that in a
     * SharedPreference to make it accessible to UI components.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError() reads it. Callers must call setStatus()
        // before broadcastError().
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the Playlist that is currently used by the service
     *
     * @return The Playlist that is currently used by the service
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }
}
