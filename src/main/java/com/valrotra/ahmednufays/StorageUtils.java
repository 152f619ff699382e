/*
 * Returns true only for the MEDIA_MOUNTED state, so a read-only mount gives false.
 */
package com.valrotra.ahmednufays;

import android.os.Environment;

/**
 * Whether external storage can be written.
 */
public class StorageUtils {

    static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
