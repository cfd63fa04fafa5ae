package com.dalmeria;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * One external storage folder for every test: DocumentFileUtils keeps its path in statics from
 * the first use on, as one process on a phone would.
 */
public final class TestStorage {
    private static final File SDCARD = new File(System.getProperty("java.io.tmpdir"), "dalmeria-test-sdcard");

    /** An empty external storage with the given free bytes. */
    public static File reset(long freeBytes) {
        delete(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
        return SDCARD;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
