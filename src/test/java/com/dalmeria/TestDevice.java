/*
 * Prepares the Robolectric device state the tests share. reset empties one fixed temp folder,
 * makes it the external storage and sets its free space through ShadowStatFs. apk builds a zip
 * with zip4j and returns a context that reports it as the app's APK and answers getObbDir with a
 * given folder.
 */
package com.dalmeria;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * The device the tests run on: one external storage folder for every test (DocumentFileUtils
 * keeps its path in statics from the first use on, as one process on a phone would), and APKs
 * made in a test.
 */
public final class TestDevice {
    /**
     * A fixed name under the temp dir, not a new folder per call, so the path stays the same
     * across tests.
     */
    private static final File SDCARD = new File(System.getProperty("java.io.tmpdir"), "dalmeria-test-sdcard");

    /** An empty external storage with the given free bytes. */
    public static File reset(long freeBytes) {
        delete(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // 1 << 20 blocks in total and 0 free; the available count is freeBytes divided by the
        // block size, rounded down to whole blocks, so less than one block reads as 0.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
        return SDCARD;
    }

    /**
     * The app's context with its own APK swapped for one holding the entries, name then content,
     * and the given obb folder.
     */
    public static Context apk(final File obbDir, String... entries) throws Exception {
        File file = new File(Files.createTempDirectory("apk").toFile(), "base.apk");
        ZipFile zip = new ZipFile(file);
        // Entries come in name, content pairs, so the array length must be even; a last unpaired
        // name would index past the end.
        for (int i = 0; i < entries.length; i += 2) {
            ZipParameters parameters = new ZipParameters();
            parameters.setFileNameInZip(entries[i]);
            zip.addStream(new ByteArrayInputStream(entries[i + 1].getBytes()), parameters);
        }
        // A copy of the application's info, so setting sourceDir leaves the shared application
        // unchanged.
        final ApplicationInfo info = new ApplicationInfo(RuntimeEnvironment.getApplication().getApplicationInfo());
        info.sourceDir = file.getAbsolutePath();
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }

            @Override
            public File getObbDir() {
                return obbDir;
            }
        };
    }

    /**
     * Deletes children first, since File.delete fails on a folder that still has entries;
     * listFiles is null for a plain or missing file, which ends the recursion.
     */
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
