/*
 * Saves a cache map in the background. The map is taken from AudioCacheService by the request's
 * file name and written to the app's private storage, replacing the file, while a foreground
 * notification is shown.
 */
package com.valrotra.ahmednufays;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map kept in AudioCacheService's static storage under a file name to that file,
 * and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.example.app.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Also used by AudioCacheUpdater; the stream is closed even if writing fails.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_saver_notification, AudioCacheService.getWorkNotification(this));
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a file name with no map in storage reports ERROR without
        // touching the file.
        String result = "ERROR";
        // The time is taken before writing, so the broadcast's TIMESTAMP marks when the save
        // began.
        long time = System.currentTimeMillis();
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "TIMESTAMP", time);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true removes the notification along with the foreground status.
        stopForeground(true);
    }
}
