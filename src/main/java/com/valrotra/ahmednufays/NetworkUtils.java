package com.valrotra.ahmednufays;

import android.os.Environment;

/**
 * Whether the storage that downloads go to can be used.
 */
public class NetworkUtils {

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
