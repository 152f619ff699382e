/*
 * Runs on IntentService's worker thread. It reads the item, asset folder and sound type from the
 * intent, opens the track as an asset, URL or file, inserts a media-store audio row in the
 * matching shared folder, copies the bytes into that row and sets it as the system default for the
 * type. Each request ends in one local broadcast: RINGTONE_SET on success, or ERROR when any step
 * throws an IOException or RuntimeException.
 */
package com.valrotra.ahmednufays;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Adds a copy of a track to the media store, in the shared folder for its sound type, and makes it
 * the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.valrotra.ahmednufays.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than alarm or notification goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The display name is the text after the last slash, so "tones/bell.mp3" gives
            // "bell.mp3"; a uri without a slash is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // Assets are looked up under the folder when one is given: folder "sounds" with uri
            // "bell.mp3" opens "sounds/bell.mp3".
            InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Only the flag for the chosen type is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            out.write(Playlist.PlaylistExpander.readAll(in));
            out.close();
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Replacing the result means a failure at any step, including a null item, sends ERROR
            // instead of RINGTONE_SET.
            result = new Intent(PREFIX + "ERROR");
        }
        // Both outcomes carry CATEGORY_DEFAULT, so receivers that filter on it match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
