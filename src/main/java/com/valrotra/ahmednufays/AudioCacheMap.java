/*
 * Keeps per-uri records of download progress, state, downloaded flag and file path in an
 * access-ordered map, so every read or write of a key makes it the most recent. Adding a key past
 * the size limit evicts the least recent entries, deletes their downloaded files and tells the
 * delete listener. Access is synchronized on the map. minimize merges a newer map in, and write
 * and read turn the map into a stream and back for AudioCacheSaver and AudioCacheLoader.
 */
package com.valrotra.ahmednufays;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri, least recently used first. Past its size the oldest items go, and
 * their files are deleted.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void deleted(String filename, String path, boolean success);
    }

    /**
     * With size 0, any key written to this map is evicted at once by trim.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every state change by setState, outside the map's lock.
     */
    CacheOperations.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int size;
    /**
     * The true flag orders entries by access, so iteration starts at the least recently used key.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Unknown keys give 0 without creating an entry, but a lookup of an existing key still counts
     * as a use and moves it to the newest end.
     */
    synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    void setState(String key, CacheItem.CacheState state) {
        // Only the update is locked; the listener is called after the lock is released.
        synchronized (this) {
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.downloadStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Never null: a missing entry or path gives an empty string, which getSavePath tests by its
     * length.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    synchronized void setFilePath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * A file name of its own for the uri, keeping the uri's last segment for its extension.
     */
    String newFilePath(String key) {
        // Example: a key ending in "/Song #1.mp3" gives the name "Song__1.mp3", and the file
        // becomes the key's hash in hex, an underscore, then that name, inside the AudioCache
        // folder. A key with no slash uses the whole key.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    String getSavePath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path : newFilePath(key);
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes over the other map's items, which are newer than this one's, and drops the items
     * that hold nothing worth keeping.
     */
    synchronized void minimize(AudioCacheMap other) {
        // The other map is locked too while its entries are copied. Copied keys become the newest
        // here, and the same CacheItem objects are then held by both maps.
        synchronized (other) {
            items.putAll(other.items);
        }
        for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
            CacheItem item = it.next();
            // An item is kept if it is downloaded, has progress above zero, or has a state other
            // than NONE.
            if (!item.downloaded && item.progress <= 0 && item.state == CacheItem.CacheState.NONE) {
                it.remove();
            }
        }
        // Trimming after the merge applies this map's size, so the oldest kept items can still be
        // evicted.
        trim();
    }

    /**
     * Callers hold the map's lock, except read, which works on a map nothing else holds yet;
     * creating a key may evict older ones at once.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Eviction walks from the least recently used entry; entries without a downloaded file are
        // simply dropped.
        while (items.size() > size && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            // Only downloaded items with a path lose their file, and the listener learns whether
            // the delete succeeded.
            if (eldest.getValue().downloaded && eldest.getValue().path != null) {
                boolean deleted = new File(eldest.getValue().path).delete();
                if (deleteListener != null) {
                    deleteListener.deleted(eldest.getKey(), eldest.getValue().path, deleted);
                }
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: an item count, then for each item its key, path ("" for none), downloaded flag,
        // state name and progress; read must take them in this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Items come back oldest first, which restores the access order. A file with more items
        // than the default size loses its earliest items as later ones are added.
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF(), path = in.readUTF();
            CacheItem item = map.item(key);
            // An empty path is left unset, so a null path written as "" comes back as null.
            if (path.length() > 0) {
                map.setFilePath(key, path);
            }
            item.downloaded = in.readBoolean();
            // valueOf needs the exact enum name that write stored.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }
}
