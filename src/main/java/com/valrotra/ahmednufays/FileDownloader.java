/*
 * An IntentService worker downloads each queued request's uri into a '.part' file beside the
 * target, renames it into place on success, and reports each stage as a local broadcast that
 * carries the request's extras. Cancel requests are handled in two places: onStartCommand marks
 * the uri in a shared set straight away, and a running or later download of that uri takes the
 * mark and stops. IntentService runs requests one at a time in arrival order, so the cancel intent
 * itself reaches onHandleIntent only after every earlier request has finished.
 */
package com.valrotra.ahmednufays;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri a request into the path it is given, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key that is read from requests and written into broadcasts.
     */
    private static final String EXTRA = "com.example.app.extra.";
    private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, which is why it
     * is a concurrent set; each mark is removed by whichever check sees it first.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel reaches a download already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel intent is still queued, so it later reaches onHandleIntent and clears any
        // mark that no download used.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The requests before it have ended: a mark that none of them took is dropped.
            cancelled.remove(uri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to the '.part' file means the target path appears only when a complete download
        // is renamed onto it.
        File part = new File(target.getPath() + ".part");
        // A mark left by a cancel sent before this request started ends the request before any
        // network use.
        if (cancelled.remove(uri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Connecting and each read are limited to 15 s. A timeout surfaces as an IOException
            // and an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // For example, a 404 reply broadcasts ERROR with 'HTTP 404' followed by the server's
            // reason text, and no file is written.
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters after ';' are dropped before the check, so 'text/html; charset=UTF-8' is
            // compared as 'text/html'.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                broadcast("ERROR", intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength(), done = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[16384];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The mark is checked once per chunk, so a cancel takes effect before the next
                    // buffer of up to 16384 bytes is written, and the partial file is removed.
                    if (cancelled.remove(uri)) {
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast goes out per chunk, with the bytes written so far and
                    // the total.
                    Intent progress = new Intent("com.example.app.FileDownloader.broadcast.PROGRESS");
                    progress.addCategory(Intent.CATEGORY_DEFAULT);
                    progress.putExtras(intent);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename goes through the catch below, which deletes the partial file and
            // reports ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the action from the stage name and copies every extra of the request, so receivers
     * can tell which download it concerns. ERROR_MESSAGE is added only when a message is given.
     */
    private void broadcast(String what, Intent request, String message) {
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
