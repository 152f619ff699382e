/*
 * Both checks defer to whether external storage is ready; downloads are allowed exactly when it
 * is.
 */
package com.valrotra.ahmednufays;

/**
 * Whether the storage that downloads go to can be used.
 */
public class NetworkUtils {

    static boolean isAvailable() {
        return StorageUtils.isExternalStorageReady();
    }

    static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
