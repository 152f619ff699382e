/*
 * Runs on the IntentService worker thread. The request names a file in the app's private file
 * area; its map is read and stored in AudioCacheService under that name. The outcome is broadcast
 * locally, and the request's MERGE_AND_DELETE flag is passed through unchanged, or false when it
 * is absent.
 */
package com.valrotra.ahmednufays;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map file into AudioCacheService's static storage and reports LOADED,
 * FILE_NOT_FOUND or ERROR with the file name and the merge flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.example.app.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater. The stream is closed even when reading fails, and a missing
     * file raises an IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(context.getFileStreamPath(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        // Checked first so that a missing file is reported separately from a read error.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, load(this, filename));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word ends the action name, so receivers tell the outcome apart by action.
        Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // The flag is only echoed; nothing here merges or deletes.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
