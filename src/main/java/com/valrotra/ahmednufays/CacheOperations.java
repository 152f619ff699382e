/*
 * Lets callers look up a cached entry's progress and state by key, and be told when a file's state
 * changes.
 */
package com.valrotra.ahmednufays;

/**
 * Reading the cache's per-uri state and progress.
 */
public interface CacheOperations {

    interface StatusListener {
        void downloadStatusChanged(String filename, CacheItem.CacheState state);
    }

    int getProgress(String key);

    CacheItem.CacheState getState(String key);
}
