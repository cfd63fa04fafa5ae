/*
 * Reports the bytes an app may still write on the primary external storage, read from file-system
 * stats for its root.
 */
package com.dalmeria.core.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    /**
     * Bytes free for this app on external storage.
     */
    public static long getExternalStorageAvailableSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }
}
