/*
 * Keeps an in-memory map of cached audio items for one named cache file, starts downloads into it
 * through FileDownloader, and hands loading and saving of whole maps to the AudioCacheLoader and
 * AudioCacheSaver services. Each worker reports back through local broadcasts. Four inner
 * receivers, registered in onCreate, catch these reports, update the current map, the pending-URI
 * set and the active-download count, and rebroadcast AudioCache events for the UI. Maps are shared
 * with the workers through a static table keyed by file name, so a worker intent carries only the
 * name. The map counts as dirty when lastChangeTime, stamped by status changes and loads, is later
 * than lastSaveTime from the saver's reply. Saves are started when active downloads drain to zero,
 * when the current file is switched, on destroy, or on request.
 */
package com.valrotra.ahmednufays;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This class provides access to a collection of cached audio files.
 */
public class AudioCacheService extends Service
    implements CacheOperations {
  /**
   * Capacity passed to every AudioCacheMap this service creates: in the constructor, in openFile
   * and in onCreate. What the number limits is decided inside AudioCacheMap.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  // The cache map in use and the name of the file it belongs to.
  private AudioCacheMap currentCache;
  /**
   * Empty until a file is chosen. setCurrentFile uses the empty value to open directly instead of
   * saving first, and the receivers compare incoming cache names against it.
   */
  private String currentFilename = "";

  /**
   * What AudioCacheSaver and AudioCacheUpdater show on this service's channel while they work in
   * the foreground that startForegroundService asks of them.
   */
  static Notification getWorkNotification(Context context) {
    // The channel id must match the "audio_cache" channel that onCreate creates on Android O and
    // later, or the notification has no channel to post to there.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download).build();
  }

  private void startForegroundNotification(Notification notification) {
    // Every enqueueDownload call that starts a download raises this count. The receivers
    // lower it once per finished, cancelled or failed download, and at zero they save if dirty and
    // leave the foreground. The same notification id is reused, so repeated calls update one
    // notification.
    activeDownloadCount++;
    // The same id is used by the PROGRESS handler's notificationManager.notify, so progress
    // updates replace this foreground notification rather than adding a second one.
    startForeground(R.id.audio_download_notification, notification);
  }

  /*
   * Starts saving the current cache. If the AudioCacheService instance
   * (cacheService parameter) is available, we perform a saveIfDirty() call,
   * otherwise we issue a startService() call with a SAVE_CACHE command.
   */
  static void requestSave(Context context, AudioCacheService cacheService) {
    // With a live instance the dirty check runs in-process. Otherwise this service is started with
    // SAVE_CACHE and ONLY_IF_CHANGED set, so onStartCommand saves only if isDirty. No file name is
    // put in the intent, so onStartCommand falls back to currentFilename.
    if (cacheService != null) {
      cacheService.saveIfDirty();
    } else {
      Intent intent = new Intent("com.example.app.AudioCache.action.SAVE_CACHE", null,
          context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.example.app.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /*
   * Static storage for AudioCacheMap objects, keyed by file name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * A null or empty name is ignored. A null map removes the entry instead of storing it, because
   * ConcurrentHashMap does not accept null values.
   */
  public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(filename, cacheMap);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  // Name of the file that is currently being saved.
  private String savingFilename;
  private AudioCacheSaverReceiver saverReceiver;

  // Name of the file that is currently being loaded.
  private String loadingFilename;
  private AudioCacheLoaderReceiver loaderReceiver;

  private AudioCacheUpdaterReceiver updaterReceiver;

  private FileDownloaderReceiver downloaderReceiver;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  // File to load once the save in progress has finished.
  private String pendingFilename = "";
  /**
   * Never left below zero: each receiver that lowers it clamps negative results back to 0 before
   * deciding to stop the foreground.
   */
  private int activeDownloadCount;

  /**
   * Sets a boolean flag named "notfound_" plus the file name in the private "AudioCacheService"
   * preferences; isNotFound reads the same key. A null or empty name writes nothing.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
          "AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          // apply updates the in-memory preferences at once and writes to disk later, so an
          // isNotFound call right after already sees the flag.
          editor.apply();
        }
      }
    }
  }

  /*
   * Tell the saver to save (or update) this cache map under the given file
   * name. The cache map stays in the static storage.
   */
  private void startSaving(String filename, AudioCacheMap cacheMap) {
    // A second request for the name already being saved is dropped, not queued. savingFilename is
    // cleared only by the saver receiver's SAVED, CANCELLED or ERROR handling. Changes made in the
    // meantime keep lastChangeTime ahead of lastSaveTime, so the next trigger still saves them.
    if (filename == null || filename.length() <= 0 || cacheMap == null ||
        filename.equals(savingFilename)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the file name, so the map must be in the static table under that
    // name before the saver starts.
    putCacheMap(filename, cacheMap);
    intent.putExtra("com.example.app.extra.FILENAME", filename);
    savingFilename = filename;
    // ContextCompat calls startForegroundService on Android O and later and plain startService on
    // earlier versions.
    ContextCompat.startForegroundService(this, intent);
  }

  /*
   * Get the cacheMap associated with this filename.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    // Returns null for a null or empty name, and also before any map has been stored.
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      AudioCacheMap cacheMap = cacheMaps.get(filename);
      return cacheMap;
    } else {
      return null;
    }
  }

  /*
   * Sets up to handle the specified file - finds the existing map, or if none
   * exists, creates it and asks a loader to load it.
   */
  private void openFile(String filename, boolean minimize) {
    // Two cases. If no map exists under the name, a new empty map is stored and the loader is
    // asked to fill it. When LOADED arrives for the current file, the loader receiver calls
    // openFile again; this time a map is found, and the second branch attaches this service's
    // listeners to it.
    AudioCacheMap pAudioCache = AudioCacheService.getCacheMap(filename);
    if (pAudioCache == null) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(),
          deleteListener);
      currentCache.statusListener = cacheListener;
      AudioCacheService.putCacheMap(filename, currentCache);
      loadFile(filename);
    } else {
      pAudioCache.deleteListener = deleteListener;
      pAudioCache.statusListener = cacheListener;
      // minimize is called on the found map, with the previous map as its argument, only when the
      // caller asks for it and the two maps are different objects.
      if (minimize && currentCache != null && pAudioCache != currentCache) {
        pAudioCache.minimize(currentCache);
      }
      currentCache = pAudioCache;
    }
    // Set in both branches. Downloads started after this point carry the new name in
    // AUDIO_CACHE_FILENAME, and the receivers use it to decide whether a broadcast is for this
    // cache.
    currentFilename = filename;
  }

  /*
   * Did we previously fail to find the cache file for this filename?
   */
  private static boolean isNotFound(Context context, String filename) {
    // A null or empty name, or a name with no stored flag, counts as found.
    boolean rc = false;
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
          "AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        rc = prefs.getBoolean(
            "notfound_" + filename, false);
      }
    }
    return rc;
  }

  // Time (in ms) when the currentCache was modified.
  private long lastChangeTime;

  // Time (in ms) when the currentCache was saved.
  private long lastSaveTime;

  // Set of URIs that have been requested to download, but haven't yet been
  // reported as downloaded.
  private Set<String> pendingDownloads;

  /*
   * Check if we should save yet.
   */
  private void saveIfDirty() {
    // If no file is chosen yet, currentFilename is empty and startSaving returns without doing
    // anything.
    if (isDirty()) {
      startSaving(currentFilename, currentCache);
    }
  }

  // This handles broadcasts to the UI when a file is already in the cache.
  private void broadcastAlreadyInCache(String fromUri, String localPath) {
    // Sent in place of DOWNLOADED when no download was needed. It does not change the pending set
    // or the active-download count.
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.app.extra.TO_PATH", localPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has been
   * sent.
   */
  private CacheOperations.StatusListener externalListener;

  /*
   * Save the current cache to persistent storage, if any.
   */
  private void saveCurrent() {
    // Puts the current map under the current name again before saving. startSaving then puts it
    // once more under the same key, which leaves the table unchanged.
    putCacheMap(currentFilename, currentCache);
    saveFile(currentFilename);
  }

  /*
   * Has the current map changed since last saved?
   */
  private boolean isDirty() {
    // Both times start at 0, so a new service is not dirty. A status change at time 5000 makes it
    // dirty, since 5000 > 0. A SAVED reply stamped 5200 clears it, since 5000 is not greater than
    // 5200.
    return (lastChangeTime > lastSaveTime);
  }

  /*
   * Request to save the specified file (keeps it in memory cache).
   */
  private void saveFile(String filename) {
    // Always passes currentCache, whatever the name. A SAVE_CACHE intent that names another file
    // therefore writes the current map under that other name.
    startSaving(filename, currentCache);
  }

  /**
   * Attached to every map this service creates or adopts. A successful delete becomes a DELETED
   * broadcast. A failed one becomes an ERROR broadcast that carries a localized message with the
   * path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
        @Override
        public void deleted(String filename, String path, boolean success) {
          if (success) {
            broadcastDeleted(filename, path);
          } else {
            String msg = getString(R.string.unable_to_delete_file, path);
            broadcastErrorMessage(filename, msg);
          }
        }
      };

  /**
   * Every status change counts as a modification. Stamping lastChangeTime here is what makes
   * isDirty true and lets the next trigger save the map.
   */
  private CacheOperations.StatusListener cacheListener =
      new CacheOperations.StatusListener() {
        @Override
        public void downloadStatusChanged(String filename,
            CacheItem.CacheState newStatus) {
          lastChangeTime = System.currentTimeMillis();
          Intent intent = new Intent();
          intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.example.app.extra.STATUS", newStatus.name());
          intent.putExtra("com.example.app.extra.FILE", filename);
          localBroadcastManager.sendBroadcast(intent);
          if (externalListener != null) {
            externalListener.downloadStatusChanged(filename, newStatus);
          }
        }
      };

  /**
   * Built once and reused. Callers change its content text and progress before each build, so
   * those values carry over into later builds until they are set again. setOnlyAlertOnce keeps
   * repeated notify calls with the same id from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
          getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so all
   * events stay inside this app's process.
   */
  LocalBroadcastManager localBroadcastManager;

  /*
   * Adds the specified URI to the pending-download list.
   */
  private void addPending(String uri) {
    // The set is recreated here after a receiver has reset it to null. Adding a URI that is
    // already present has no effect.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(uri);
  }

  /*
   * Local implementation of get progress directly to cacheMap.
   */
  @Override
  public final int getProgress(String key) {
    // -1 stands for "no map", for example after onDestroy has cleared currentCache.
    if (currentCache != null) {
      return currentCache.getProgress(key);
    } else {
      return -1;
    }
  }

  public final void setProgress(String key, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(key, progress);
    }
  }

  public final void setProgressAndState(String key, int progress,
      CacheItem.CacheState state) {
    if (currentCache != null) {
      currentCache.setProgressAndState(key, progress, state);
    }
  }

  public final void setState(String key, CacheItem.CacheState status) {
    if (currentCache != null) {
      currentCache.setState(key, status);
    }
  }

  /**
   * This map has no status listener yet; onCreate attaches cacheListener to it.
   */
  public AudioCacheService() {
    super();
    this.currentCache = new AudioCacheMap(
        getDefaultCacheSize(), deleteListener);
  }

  /*
   * Enqueues a notification that a file has been downloaded.
   */
  final void broadcastDownloaded(String fromUri, String localPath) {
    // Sent when a download that belongs to the current map finishes, and also when
    // AudioCacheUpdater reports a download recorded for another cache file.
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.app.extra.TO_PATH", localPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Request a download - uses FileDownloader service to download into the
   * cache.
   */
  public final boolean downloadFile(String uri, boolean autoPlay) {
    // Never overwrites an existing file and passes no autoplay intent.
    return enqueueDownload(uri, false, autoPlay, null);
  }

  /*
   * Queues a download of the URI into the cache through FileDownloader, unless
   * the file is already cached.
   */
  public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
    // A URI already in the pending set returns true without starting a second download. This keeps
    // a repeated request from raising activeDownloadCount twice.
    if (isPending(uri)) {
      return true;
    }

    // A null map or a null or empty URI skips everything and ends at return false.
    AudioCacheMap pMan = this.currentCache;
    if (pMan != null && uri != null && uri.length() > 0) {
      boolean fileExists = false;
      String targetFile = null;
      // The existence check also covers the case where the map says the item is downloaded but its
      // file is gone: such an entry falls through and is downloaded again.
      if (!overwrite && pMan.isDownloaded(uri)) {
        targetFile = pMan.getFilePath(uri);
        if (new File(targetFile).exists()) {
          fileExists = true;
          pMan.setState(uri, CacheItem.CacheState.READY);
        }
      }
      if (fileExists) {
        broadcastAlreadyInCache(uri, targetFile);
        return true;
      }
      // When NetworkUtils.isAvailable() is false, the method returns false before any state,
      // directory or notification change.
      if (!NetworkUtils.isAvailable()) {
        return false;
      }
      // Set before the downloader starts, so cancelDownload, which only acts on QUEUED or
      // DOWNLOADING entries, can cancel it at once.
      pMan.setState(uri, CacheItem.CacheState.QUEUED);

      // The result of mkdirs is not checked; an existing directory is left as it is.
      File cacheDir = new File(pMan.getDirectory());
      cacheDir.mkdirs();
      // The target path is stored in the map and read back, so the downloader gets exactly the
      // path the map holds for this URI.
      String savePath = pMan.newFilePath(uri);
      pMan.setFilePath(uri, savePath);

      Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
      fileDownloaderIntent.putExtra("com.example.app.extra.FROM_URI", uri);
      final String localPath = pMan.getFilePath(uri);
      fileDownloaderIntent.putExtra("com.example.app.extra.TO_PATH", localPath);
      fileDownloaderIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
      fileDownloaderIntent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
      // Tags the download with the cache it belongs to. If the current file changes before the
      // download ends, the DOWNLOADED handler sees a different name and routes the result to
      // AudioCacheUpdater.
      fileDownloaderIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
      fileDownloaderIntent.putExtra("com.example.app.extra.TIMESTAMP",
          System.currentTimeMillis());
      if (pendingIntent != null) {
        fileDownloaderIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
            pendingIntent);
      }
      fileDownloaderIntent.putExtra("com.example.app.extra.OVERWRITE", false);
      ArrayList<String> disallowedMimeTypes = new ArrayList<String>();
      disallowedMimeTypes.add("text/html");
      fileDownloaderIntent.putStringArrayListExtra(
          "com.example.app.extra.UNACCEPTABLE_MIME_TYPES", disallowedMimeTypes);
      // The content text is cleared so the label from a previous download's progress does not show
      // on the new one.
      Notification note = getNotificationBuilder()
          .setContentText("")
          .build();
      // Must run before startService: it raises activeDownloadCount and puts the service in the
      // foreground before the downloader can send its first broadcast.
      startForegroundNotification(note);
      startService(fileDownloaderIntent);
      addPending(uri);
      return true;
    }
    // Reached when there is no map or the URI is null or empty.
    return false;
  }

  @Override
  public final CacheItem.CacheState getState(String uri) {
    if (currentCache != null) {
      return currentCache.getState(uri);
    }
    // NONE is returned when there is no current map, for example after onDestroy.
    return CacheItem.CacheState.NONE;
  }

  /*
   * Returns the cache directory of the current map.
   */
  public final String getCacheDirPath() {
    AudioCacheMap pMan = this.currentCache;
    if (pMan != null) {
      String cacheDir = pMan.getDirectory();
      return cacheDir;
    }
    // An empty string, not null, when there is no map.
    return "";
  }

  /*
   * Notify UI that a cached file has been deleted.
   */
  final void broadcastDeleted(String fromUri, String localPath) {
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.app.extra.TO_PATH", localPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Ignored when there is no current map.
   */
  public final void setDownloaded(String downloadId, boolean downloaded) {
    if (currentCache != null) {
      currentCache.setDownloaded(downloadId, downloaded);
    }
  }

  /*
   * Notify UI that there was an error without a specific message.
   */
  final void broadcastError() {
    // FILE is an empty string, so listeners cannot tell which file failed. Used for saver errors,
    // loader errors and download errors that arrive without a message.
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Request to load the specified file into the service.
   */
  final void loadFile(String filename) {
    // A repeated request for the name already loading is dropped. loadingFilename is cleared when
    // the loader reports CANCELLED, FILE_NOT_FOUND or ERROR for that name, or LOADED for the
    // current file.
    if (filename == null || filename.length() <= 0 ||
        filename.equals(loadingFilename)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.example.app.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    // Clears the deferred name once its load has been requested, so the saver receiver does not
    // load it a second time.
    if (filename.equals(pendingFilename)) {
      pendingFilename = "";
    }
  }

  /*
   * Enqueues a notification to the UI with an error message.
   */
  final void broadcastErrorMessage(String filename, String message) {
    // Unlike broadcastError, this names the file and carries a readable message.
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.example.app.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Loads a source cache and merges into the current cache.
   */
  public final void loadAndMerge(String filename) {
    // Skips names already flagged as not found and the current file itself. MERGE_AND_DELETE tells
    // the loader receiver to adopt the loaded map and delete the source file instead of treating
    // it as a normal load.
    if (filename.length() > 0 && !isNotFound(this, filename) &&
        !filename.equals(currentFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.example.app.extra.FILENAME", filename);
      intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  // Broadcast receiver for downloaded files.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Each action is accepted when the download is tagged with the current file name, or when the
     * current map already has an entry for the URI.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      String receivedCacheFilename = intent.getStringExtra(
          "com.example.app.extra.AUDIO_CACHE_FILENAME");
      // Example: a download starts while "a" is current, then the service switches to "b". If the
      // map of "b" has no entry for the URI, the DOWNLOADING, PROGRESS, CANCELLED and ERROR
      // broadcasts for it are ignored, and DOWNLOADED is passed to AudioCacheUpdater.
      boolean isCurrentCache = (receivedCacheFilename != null &&
          receivedCacheFilename.equals(currentFilename));

      if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrentCache || currentCache.hasEntry(fromUri))) {
          final String localPath = intent.getStringExtra(
              "com.example.app.extra.TO_PATH");
          currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
          // Marking the URI pending here means its final broadcast will pass the isPending test
          // and lower activeDownloadCount.
          addPending(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.example.app.extra.TO_PATH", localPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }

      if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.hasEntry(fromUri)) {
            final String localPath = intent.getStringExtra(
                "com.example.app.extra.TO_PATH");
            // The downloaded flag is set before the state, so anything reacting to the DOWNLOADED
            // state already sees the item marked as downloaded.
            currentCache.setDownloaded(fromUri, true);
            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            // The autoplay intent is sent only when AUTOPLAY is set. A CanceledException, thrown
            // when the target has been cancelled, is swallowed.
            if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
              PendingIntent pendingIntent = (PendingIntent)
                  intent.getParcelableExtra(
                      "com.example.app.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                }
              }
            }
            // Computed before the URI is removed from the pending set, because isPending would be
            // false afterwards.
            boolean decrementCount = (isCurrentCache || isPending(fromUri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, localPath);
            if (decrementCount) {
              activeDownloadCount--;
              // When the last active download ends, the map is saved if dirty and
              // stopForeground(true) removes the download notification.
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfDirty();
                stopForeground(true);
              }
            }
          }
          // Runs independently of the block above. A download for another cache whose URI the
          // current map also holds updates both the current map and, through the updater, the
          // other cache.
          if (!isCurrentCache) {
            final String localPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
            if (receivedCacheFilename != null && !receivedCacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty()) {
              if (localPath != null && !localPath.isEmpty()) {
                // Queue this one for AudioCacheUpdater to handle.
                Intent updaterIntent = new Intent(
                    "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
                if (intent != null) {
                  // All of the downloader's extras are copied, including AUTOPLAY and
                  // AUTOPLAY_INTENT, so the updater receiver can send the autoplay intent later.
                  updaterIntent.putExtras(intent.getExtras());
                }
                updaterIntent.putExtra(
                    "com.example.app.extra.AUDIO_CACHE_FILENAME",
                    receivedCacheFilename);
                updaterIntent.putExtra("com.example.app.extra.KEY", fromUri);
                updaterIntent.putExtra("com.example.app.extra.PATH", localPath);
                // Started as a foreground service; getWorkNotification provides the notification
                // it can show on this service's channel.
                ContextCompat.startForegroundService(AudioCacheService.this,
                    updaterIntent);
              }
            }
          }
        }
        return;
      }

      if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrentCache || currentCache.hasEntry(fromUri))) {
          // A missing extra reads as 0. Sizes above Integer.MAX_VALUE bytes do not survive the
          // (int) casts below.
          long bytesRead =
              intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
          long totalBytes =
              intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
          String label = "";
          final String localPath = intent.getStringExtra(
              "com.example.app.extra.TO_PATH");
          if (localPath != null) {
            label = localPath;
            // Keeps only the last path segment: "/sdcard/cache/abc.mp3" becomes "abc.mp3". A
            // backslash is tried only when there is no forward slash.
            int slashIndex = label.lastIndexOf('/');
            if (slashIndex < 0) {
              slashIndex = label.lastIndexOf('\\');
            }
            if (slashIndex >= 0) {
              label = label.substring(slashIndex + 1);
            }
          }

          // With totalBytes of 0, setProgress(0, 0, false) shows no progress bar, so only the
          // label appears.
          Notification note = getNotificationBuilder()
              .setContentText(label)
              .setProgress((int)totalBytes, (int)bytesRead, false)
              .build();
          notificationManager.notify(R.id.audio_download_notification, note);
        }
        return;
      }

      if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrentCache || currentCache.hasEntry(fromUri))) {
          // The entry stays in the map in the CANCELLED state; only its state is changed.
          currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
          boolean decrementCount = (isCurrentCache || isPending(fromUri));
          if (decrementCount) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfDirty();
              stopForeground(true);
            }
          }
        }
        return;
      }

      if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra(
            "com.example.app.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrentCache || currentCache.hasEntry(fromUri))) {
          // The ERROR state is set before the broadcast, so a listener that asks getState while
          // handling it sees ERROR.
          currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
          final String errMessage = intent.getStringExtra(
              "com.example.app.extra.ERROR_MESSAGE");
          // A non-empty message is forwarded with the URI. Otherwise the generic broadcastError is
          // sent, which identifies neither the URI nor the file.
          if (errMessage != null && errMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
            errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errMessage);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();                // notify generic error message
          }
          boolean decrementCount = (isCurrentCache || isPending(fromUri));
          if (decrementCount) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfDirty();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  // Broadcast receiver for saved cache files.
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Each outcome is handled only for the name in savingFilename; replies for other names are
      // ignored. Every handled outcome clears savingFilename, which lets startSaving run again,
      // and then starts any deferred load.
      if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A change made while the saver wrote the map is after this time, so it stays dirty.
          lastSaveTime = intent.getLongExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
          // Listeners get AudioCache SAVED only after lastSaveTime is updated, so isDirty is
          // already current when they react.
          broadcastSaved(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            // The explicit clear after loadFile also covers the case where loadFile returns early
            // because the same name is already loading.
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }

      if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and is saved
          // again at the next trigger.
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }

      if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A failed save also leaves lastSaveTime unchanged, so the map remains dirty.
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }
    }
  }

  // Broadcast receiver for loaded cache files.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // A normal load of a name other than the current file is ignored here, and its
      // loadingFilename stays set.
      if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(
              "com.example.app.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // We were trying to load a set of cached items to merge with the
            // current file, then delete the saved file. Do this here.
            boolean deletePending = false;
            if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFilename)) {
              // The merge adopts the map loaded under the other name. minimize is called on it
              // with the previous current map as argument, and it then becomes the current map,
              // stored under currentFilename.
              AudioCacheMap pAudioCache = AudioCacheService.getCacheMap(filename);
              if (pAudioCache != null) {
                deletePending = true;
                if (pAudioCache != null) {
                  pAudioCache.deleteListener = deleteListener;
                  pAudioCache.statusListener = cacheListener;
                  if (pAudioCache != currentCache && currentCache != null) {
                    pAudioCache.minimize(currentCache);
                  }
                  currentCache = pAudioCache;
                  AudioCacheService.putCacheMap(currentFilename, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File cacheFile = getFileStreamPath(filename);
                final String localPath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                  // The delete result is ignored; the empty callback does nothing.
                  FileDeleteTask t = new FileDeleteTask(
                       new FileDeleteTask.DeleteCallback() {
                          @Override
                          public void onCompleted(boolean deleteSuccess) {
                          }
                        });
                        t.execute(localPath);
                }
                // Flagged as not found so later loadAndMerge calls skip this name, and removed
                // from the static table so the adopted map is reachable only under the current
                // name.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
              }
            }
            // Stamping lastChangeTime makes the merged map dirty, so it is written under
            // currentFilename at the next save trigger.
            if (deletePending) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // The current cache file has finished loading.
            openFile(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            // A fresh load is counted as a change, so the loaded map is treated as dirty until the
            // next SAVED reply.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
        return;
      }

      if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // Only the load in flight is reported; a late cancel for an older name is dropped.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
        return;
      }

      if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.example.app.extra.MERGE_AND_DELETE", false);
        // For a merge, a missing source only sets the not-found flag, without any broadcast. For a
        // normal load, an error is broadcast only when the name is the one loading.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }

      if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.example.app.extra.MERGE_AND_DELETE", false);
        // Merge failures are silent. A normal load error clears loadingFilename so the same name
        // can be requested again.
        if (!mergeAndDelete && filename != null &&
            filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }
    }
  }

  // Broadcast receiver for updated cache files.
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    /**
     * Handles the results of AudioCacheUpdater, which records downloads for cache files other than
     * the current one.
     */
    @Override
      public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
          String key = intent.getStringExtra("com.example.app.extra.KEY");
          if (key != null && key.length() > 0) {
            final String localPath = intent.getStringExtra(
                "com.example.app.extra.PATH");
            // The autoplay intent copied from the original download result is sent here, so
            // autoplay still happens after the current file has changed.
            if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
              PendingIntent pendingIntent = (PendingIntent)
                  intent.getParcelableExtra(
                      "com.example.app.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                }
              }
            }
            // Only a pending URI lowers activeDownloadCount. Either way DOWNLOADED is broadcast,
            // so the UI hears about it.
            if (isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              broadcastDownloaded(key, localPath);
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfDirty();
                stopForeground(true);
              }
            } else {
              broadcastDownloaded(key, localPath);
            }
          }
          return;
        }

        if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
          String key = intent.getStringExtra("com.example.app.extra.KEY");
          if (key != null && key.length() > 0) {
            // Cancelled or failed updates send no broadcast; they only release the pending entry
            // and the count.
            if (isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfDirty();
                stopForeground(true);
              }
            }
          }
          return;
        }

        if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
          String key = intent.getStringExtra("com.example.app.extra.KEY");
          if (key != null && key.length() > 0) {
            if (isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfDirty();
                stopForeground(true);
              }
            }
          }
          return;
        }
      }
  }

  /*
   * Fires a notification broadcast that a file has been saved.
   */
  private void broadcastSaved(String filename) {
    // FILENAME carries the name that was actually saved, which may differ from currentFilename.
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Fires a notification broadcast that a file has been loaded.
   */
  final void broadcastLoaded(String filename) {
    // Sent both after a normal load of the current file and after a merge.
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Fires a notification broadcast that a file load/save has been cancelled.
   */
  final void broadcastCancelled(String filename) {
    // Shared by cancelled saves and cancelled loads, so the payload does not say which of the two
    // was cancelled.
    Intent intent = new Intent();
    intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Client-facing local binder.
   */
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new LocalBinder wrapping this instance.
    return new LocalBinder<AudioCacheService>(this);
  }

  /*
   * Answer true if this item is on the pending-download list.
   */
  final boolean isPending(String item) {
    // Null-safe on both the set and the item, so a null URI is never pending.
    return (pendingDownloads != null && item != null &&
        pendingDownloads.contains(item));
  }

  /*
   * Cancel a pending download.
   */
  public final void cancelDownload(String uri) {
    // Only QUEUED or DOWNLOADING entries are forwarded to FileDownloader. The pending set and the
    // count are not touched here; they change when a CANCELLED or ERROR broadcast for the URI
    // arrives.
    if (currentCache != null &&
        uri != null && uri.length() > 0) {
      // Forward the cancel request to the FileDownloader.
      CacheItem.CacheState status = currentCache.getState(uri);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL",
            null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.app.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.extra.TIMESTAMP",
            System.currentTimeMillis());
        intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME",
            currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * Returns true once the entry is marked downloaded: the delete runs in the background, or the
   * state is reset at once when the file is missing, or nothing happens when the stored path is
   * empty. Returns false when there is no map, the key is empty, NetworkUtils.isAvailable() is
   * false, or the entry is not downloaded.
   */
  public final boolean deleteCachedFile(final String key) {
    if (currentCache != null && key != null && key.length() > 0) {
      // isAvailable() asks whether the external storage that holds the cache is mounted, not
      // whether there is a network: a file on it can't be deleted while it is not.
      if (!NetworkUtils.isAvailable()) {
        return false;
      }
      if (currentCache.isDownloaded(key)) {
        final String localPath = currentCache.getFilePath(key);
        if (localPath != null && localPath.length() > 0) {
          File f = new File(localPath);
          if (f.exists()) {
            // The callback may run after currentCache has been replaced, so it keeps a reference
            // to this map.
            final AudioCacheMap map = currentCache;
            FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onCompleted(boolean deleteSuccess) {
                // Runs after the delete task finishes and acts on the map that held the file.
                if (deleteSuccess) {
                  map.setDownloaded(key, false);
                  map.setState(key, CacheItem.CacheState.READY);
                  broadcastDeleted(key, localPath);
                } else {
                  String msg = getString(R.string.unable_to_delete_file, localPath);
                  broadcastErrorMessage(key, msg);
                }
              }
            });
            t.execute(localPath);
          } else {
            // A file that is already gone is reset at once, without a DELETED broadcast.
            currentCache.setDownloaded(key, false);
            currentCache.setState(key, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  public final CacheItem getItem(String uri) {
    if (currentCache != null) {
      return currentCache.getItem(uri);
    } else {
      // A missing map yields CacheItem.empty() rather than null.
      return CacheItem.empty();
    }
  }

  public final boolean hasEntry(String uri) {
    if (currentCache != null) {
      return currentCache.hasEntry(uri);
    } else {
      return false;
    }
  }

  public final boolean isDownloaded(String uri) {
    if (currentCache != null) {
      return currentCache.isDownloaded(uri);
    } else {
      return false;
    }
  }

  public final String getFilePath(String uri) {
    if (currentCache != null) {
      return currentCache.getFilePath(uri);
    } else {
      return "";
    }
  }

  public final String getSavePath(String uri) {
    if (currentCache != null) {
      return currentCache.getSavePath(uri);
    } else {
      return "";
    }
  }

  /*
   * Request to switch to a different cache.
   */
  public final void setCurrentFile(String filename) {
    // Traces. Same name as now: nothing happens. First choice with no current name: openFile(name,
    // true) against the map from the constructor or onCreate. Switch from "a" to "b": the map of
    // "a" is saved, then openFile("b", false), so no minimize call is made.
    if (filename.length() <= 0) {
      return;
    }
    if (currentCache != null) {
      if (filename.equals(currentFilename)) {
        return;
      }
      if (currentFilename != null && currentFilename.length() > 0) {
        saveCurrent();
      } else {
        // Without a current name there is nothing to save, so the file is opened at once, with
        // minimize requested against the map made at startup.
        openFile(filename, true);
        return;
      }
    }
    openFile(filename, false);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set first: the receiver registrations below and every broadcast helper use it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only on Android O and later. This one has low importance, is hidden on the
    // lock screen, and shows no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Make sure we have a cache map of our own.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(
          getDefaultCacheSize(), deleteListener);
    }
    // Without this listener, status changes would not stamp lastChangeTime and the map would never
    // become dirty.
    currentCache.statusListener = cacheListener;

    // Register downloader broadcast receiver.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.example.app.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    // Register saver broadcast receiver.
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.example.app.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save in flight, so startSaving is not blocked by a stale name.
        savingFilename = "";
      }
    }

    // Register loader broadcast receiver.
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.example.app.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.example.app.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save. A SAVED reply to that save therefore
    // reaches no receiver here.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfDirty();

    // The map may still be held in the static table, so its listeners are detached to stop it
    // calling back into this destroyed service.
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    // Only delegates to the superclass; no cache memory is released here.
    super.onLowMemory();
  }
 
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY: if the process is killed, the system does not restart the service unless
    // new start intents are pending.
    int rc = START_NOT_STICKY;
    final String action = intent.getAction();

    // START and SET_ITEM do nothing beyond starting the service, which runs onCreate on the first
    // start.
    if (action.equals("com.example.app.AudioCache.action.START")) {
    } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra(
          "com.example.app.extra.FILENAME");
      // A missing or empty name falls back to the current file.
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      boolean saveIfChanged = intent.getBooleanExtra(
          "com.example.app.extra.ONLY_IF_CHANGED", false);
      // requestSave sets ONLY_IF_CHANGED, so its saves are skipped when the map is clean. An
      // intent without the extra always saves.
      if (!saveIfChanged || isDirty()) {
        saveFile(filename);
      }
    } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // As with SAVE_CACHE, an empty name falls back to the current file. A name already loading
      // is dropped inside loadFile.
      loadFile(filename);
    } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
      // OVERWRITE and AUTOPLAY default to false, and a missing AUTOPLAY_INTENT is passed on as
      // null.
      enqueueDownload(
          intent.getStringExtra("com.example.app.extra.FROM_URI"),
          intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false),
          (PendingIntent) intent.getParcelableExtra(
              "com.example.app.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
      // The result is ignored; failures are reported only through broadcasts.
      deleteCachedFile(
          intent.getStringExtra("com.example.app.extra.FROM_URI"));
    }
    return rc;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Only delegates; removing the app task does not stop downloads or save the map.
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
    return true;
  }
}

// vim: set foldmethod=marker :
