/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change is also written to private
 * SharedPreferences, so other components can query progress through the static isLoading,
 * isExpanding and isSaving helpers. The static currentPlaylist links the steps: a load sets it, an
 * expand reads it and replaces it, and a save writes it, so an expand needs a playlist that was
 * loaded or set first. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the running loader or expander and stops the service.
 */
package com.valrotra.ahmednufays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270714_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; the action and broadcast strings start with it, but the extra
     * keys use a different prefix.
     */
    private static final String PREFIX = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.";
    /**
     * Name of the preferences file; its only key in this class is PREF_STATUS, stored as an enum
     * name.
     */
    private static final String PREFERENCES_NAME = "com.valrotra.ahmednufays.Audio270714.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.valrotra.ahmednufays.Audio270714.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.valrotra.ahmednufays.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valrotra.ahmednufays.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valrotra.ahmednufays.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valrotra.ahmednufays.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valrotra.ahmednufays.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valrotra.ahmednufays.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrotra.ahmednufays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrotra.ahmednufays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrotra.ahmednufays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy read and change these fields on the main
     * thread while onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFileIo loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request, and it remains set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
     * after the service stops.
     */
    private static Playlist currentPlaylist;
    
    public Audio270714_PlaylistManager() {
        super("Audio270714_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context packageContext, String name) {
    	Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio270714_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, name);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    public static String getActionPrefix() {
    	return PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * An expand in progress also counts as loading, just as isSaving below counts it as saving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; in the
     * last two cases no status is set, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistFileIo();
    	if (loader != null) {
    		try {
    			long startTime = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadTime = loader.savedTime;
					// Age is measured from the saved time to the start of the read. For example, a
					// maximum of 1000 ms with a playlist saved 5000 ms earlier is STALE, and a
					// negative age (a saved time later than now) is also STALE.
					long age = startTime - loadTime;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
   /**
    * A null or empty filename, or a failed write, ends with ERROR_SAVING and an error broadcast;
    * success broadcasts the filename instead.
    */
   private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistFileIo(playlist);
    		if (loader != null) {
    			try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Reads the persisted value rather than the instance field, so it reports the last status
     * written even after the service has stopped; UNKNOWN means nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		String playlistStatusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
    	}
    	return playlistStatus;
    }
    
    /**
     * Keeps the field, which the broadcasts read, and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, playlistStatus.name());
    			// commit writes synchronously, so a getStatus call made after this returns sees
    			// the new value.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent result = new Intent();
    	result.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    	result.addCategory(Intent.CATEGORY_DEFAULT);
    	result.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(result);
    }
        
    private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failure status before calling this.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
		// Must run before any broadcast, because every broadcast helper uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress; a running
		// expander is always cancelled.
		if (!status.equals(PlaylistStatus.SAVING) && (loader != null && (loader.isPending() || loader.isRunning()))) {
			loader.loadState = Playlist.PlaylistFileIo.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent, since createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancellation found after the load wins over any playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())
					) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    				return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed or was cancelled quietly.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
					return;
				}
				// Reached only when the filename extra is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist original = currentPlaylist;
            	Playlist expanded = null;
            	String playlistId = null;
        		int filesResId = 0;
        		int titlesResId = 0;
        		int descriptionsResId = 0;
        		int trackTypesResId = 0;
            	String filename;
            	boolean saveAfterExpanding = false;
            	if (original != null) {
            		playlistId = original.id;
            		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename turns off saving, but a null one is not filtered here and
            		// leads savePlaylist to report ERROR_SAVING.
            		saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, original.id);
    					return;
    				} else if (original != null) {
	                	final Resources resources = getResources();
	                	if (resources != null) {
	                		expander = new Playlist.PlaylistExpander(original.id, original.title);
	                		if (expander != null) {
	                    		// The four resource arrays are passed to the expander, which also
	                    		// copies folder, suffix, artwork and track type from the original.
	                    		String[] files = resources.getStringArray(filesResId);
	                    		String[] titles = resources.getStringArray(titlesResId);
	                    		String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    		expander.folder = original.folder;
	                    		expander.fileSuffix = original.fileSuffix;
	                    		expander.artwork = original.artwork;
	                    		expander.trackType = original.trackType;
	                    		expanded = expander.expand(files, titles, descriptions, trackTypes).build();
	                    	}
	                	}
	                }
	                // A cancel that arrives during expansion discards the expanded result.
	                if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				return;
	                }
	                if (expanded != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService is told before the broadcast and before currentPlaylist is
	        			// replaced.
	        			AudioService.onPlaylistExpanded(expanded);
	        			if (expanded != null) {
	        				Intent result = new Intent();
	        				result.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	        				result.addCategory(Intent.CATEGORY_DEFAULT);
	        				currentPlaylist = expanded;
	        				result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	        				broadcastManager.sendBroadcast(result);
	        			}
	        			// The save runs after the expanded broadcast and moves the status on to
	        			// SAVING, then SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding) {
	        				savePlaylist(expanded, filename);
	        			}
	                } else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
            	} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);    				
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or
            	// filename.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.loadState = Playlist.PlaylistFileIo.LoadState.CANCELLED;
				}
            	if (expander != null) {
            		expander.cancel();
            	}
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
