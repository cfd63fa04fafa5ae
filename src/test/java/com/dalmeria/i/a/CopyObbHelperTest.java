/*
 * Runs CopyObbHelper against APKs that TestDevice builds from entry/content pairs, then checks
 * where the APK, obb and data entries land on the fake card. The copy runs off the main thread, so
 * copy() starts it and polls, idling the main looper so the listener's callbacks are delivered.
 * Tests differ in I.APK_PACKAGE_NAME, which chooses between own-package renaming and copying into
 * the game's folders. They also differ in whether a document provider is registered under
 * DocumentFileUtils.AUTHORITY, and RecordingProvider's static list shows what went through it.
 */
package com.dalmeria.i.a;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.TestDevice;
import com.dalmeria.i.p.DocumentFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Copies from an APK made in each test, as CopyObbHelper reads its own APK.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyObbHelperTest {
    private static final String GAME = "com.example.game";
    /**
     * These are entry paths inside the APK: everything after assets/sdcard/ is the card path the
     * entry is copied to.
     */
    private static final String OBB = "assets/sdcard/Android/obb/" + GAME + "/main.7." + GAME + ".obb";
    private static final String DATA = "assets/sdcard/Android/data/" + GAME + "/files/save.dat";

    /** The stand-in provider, noting each file it opens. */
    public static class RecordingProvider extends ExternalStorageProvider {
        /**
         * The list is static, so it outlives a single test; setUp clears it.
         */
        static final List<String> sOpened = new ArrayList<>();

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Records the document id, of the form primary:Android/..., then opens the file as the
            // real provider does.
            sOpened.add(DocumentsContract.getDocumentId(uri));
            return super.openFile(uri, mode);
        }
    }

    private File mSdcard;
    private File mObbDir;
    private String mEndPath;

    @Before
    public void setUp() throws Exception {
        // TestDevice.reset sets up a fresh card and returns its root; the argument is the free
        // space the card reports.
        mSdcard = TestDevice.reset(1L << 30);
        // Passed to TestDevice.apk. The first test reads the renamed obb back from this folder, so
        // it serves as the app's own obb directory.
        mObbDir = Files.createTempDirectory("obb").toFile();
        RecordingProvider.sOpened.clear();
    }

    @After
    public void tearDown() {
        // I.APK_PACKAGE_NAME is static and every test sets it, so it is put back after each one.
        I.APK_PACKAGE_NAME = "";
    }

    private Context apk(String... entries) throws Exception {
        return TestDevice.apk(mObbDir, entries);
    }

    /** Runs one copy to its end and returns the APK path it reported. */
    private String copy(Context context, boolean isOrgGameInstaller) throws Exception {
        // Cleared first, so a value left by an earlier copy cannot end the wait at once.
        mEndPath = null;
        CopyObbHelper helper = new CopyObbHelper().setOnCopyProgressListener(new CopyObbHelper.onCopyProgressListener() {
            public void onCopyStart(long total) {
            }

            public void onCopyProgress(long progress, long total) {
            }

            public void onCopyEnd(String apkPath) {
                mEndPath = apkPath;
            }

            public void onCopyFail() {
                // A marker value, so a failed copy also ends the wait loop.
                mEndPath = "failed";
            }
        });
        helper.startCopy(context, isOrgGameInstaller);
        // Waits at most 250 × 20 ms = 5 seconds. Sleeping gives the copy thread time, and idling
        // runs the callbacks it posted; on timeout the result stays null.
        for (int i = 0; i < 250 && mEndPath == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mEndPath;
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(mSdcard, path).toPath());
    }

    @Test
    public void ownPackageRenamesObbIntoOwnObbDirAndDataIntoOwnDataDir() throws Exception {
        I.APK_PACKAGE_NAME = "com.dalmeria.app";
        Context context = apk("assets/infoplay-1.apk", "apk",
                OBB, "obb",
                "assets/sdcard/Android/data/com.dalmeria.app/files/own.dat", "own");

        // isSelfApk is true for com.dalmeria.app, so this passes false and takes the own-package
        // path.
        String apkPath = copy(context, !InstallerHelper.isSelfApk(context));

        // The entry infoplay-1.apk is saved as infoplay.apk in the APK folder of the external
        // cache dir.
        assertEquals(new File(context.getExternalCacheDir(), "APK/infoplay.apk").getAbsolutePath(), apkPath);
        // The obb keeps its main.7 prefix, but its package part becomes com.dalmeria.app.
        assertArrayEquals("obb".getBytes(), Files.readAllBytes(new File(mObbDir, "main.7.com.dalmeria.app.obb").toPath()));
        // On a phone getExternalFilesDir("files") is Android/data/<package>/files/files.
        File dataDir = context.getExternalFilesDir("files").getParentFile().getParentFile();
        assertArrayEquals("own".getBytes(), Files.readAllBytes(new File(dataDir, "files/own.dat").toPath()));
    }

    @Test
    public void otherPackageOnAndroid13CopiesThroughTheProviderAndReplacesOnASecondRun() throws Exception {
        Robolectric.setupContentProvider(RecordingProvider.class, DocumentFileUtils.AUTHORITY);
        I.APK_PACKAGE_NAME = GAME;
        // The user made the package folders in the picker.
        new File(mSdcard, "Android/obb/" + GAME).mkdirs();
        new File(mSdcard, "Android/data/" + GAME).mkdirs();

        // The first obb is longer than the second. The exact bytes after the second run therefore
        // show the file was replaced, not written over from the start with the old tail left
        // behind.
        copy(apk(OBB, "a longer first obb", DATA, "data"), true);
        assertArrayEquals("a longer first obb".getBytes(), read("Android/obb/" + GAME + "/main.7." + GAME + ".obb"));
        assertArrayEquals("data".getBytes(), read("Android/data/" + GAME + "/files/save.dat"));
        // The provider's log holds both document ids, so both files were written through it.
        assertTrue(RecordingProvider.sOpened.contains("primary:Android/obb/" + GAME + "/main.7." + GAME + ".obb"));
        assertTrue(RecordingProvider.sOpened.contains("primary:Android/data/" + GAME + "/files/save.dat"));

        copy(apk(OBB, "second"), true);
        assertArrayEquals("second".getBytes(), read("Android/obb/" + GAME + "/main.7." + GAME + ".obb"));
    }

    /** How many of this process's descriptors are open on the file. */
    private static int openDescriptors(File file) throws Exception {
        // The real path is compared because each /proc/self/fd entry is a symlink to a resolved
        // path; /proc/self/fd exists only on Linux.
        Path target = file.toPath().toRealPath();
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between the listing and reading its link, which throws
                // and is skipped.
                count += Files.readSymbolicLink(fd.toPath()).equals(target) ? 1 : 0;
            } catch (IOException e) {
                // closed while listed
            }
        }
        return count;
    }

    @Test
    public void copyThroughTheProviderLeavesNoFileOpen() throws Exception {
        Robolectric.setupContentProvider(ExternalStorageProvider.class, DocumentFileUtils.AUTHORITY);
        I.APK_PACKAGE_NAME = GAME;
        new File(mSdcard, "Android/obb/" + GAME).mkdirs();
        Context context = apk(OBB, "obb", "assets/sdcard/Android/obb/" + GAME + "/patch.7." + GAME + ".obb", "patch");
        copy(context, true);

        // The APK being read and both obb outputs must have no descriptor left once the copy has
        // reported its end.
        assertEquals(0, openDescriptors(new File(context.getApplicationInfo().sourceDir)));
        // Stripping assets/sdcard/ from the entry path gives the obb's path on the card.
        assertEquals(0, openDescriptors(new File(mSdcard, OBB.substring("assets/sdcard/".length()))));
        assertEquals(0, openDescriptors(new File(mSdcard, "Android/obb/" + GAME + "/patch.7." + GAME + ".obb")));
    }

    @Test
    public void withoutTheProviderTheFallbackStillLandsTheFiles() throws Exception {
        // No provider is registered in this test, so the helper must write the files by its other
        // route.
        I.APK_PACKAGE_NAME = GAME;
        String apkPath = copy(apk("assets/infoplay.apk", "apk", OBB, "obb", DATA, "data"), true);

        assertTrue(apkPath.endsWith("APK/infoplay.apk"));
        assertArrayEquals("obb".getBytes(), read("Android/obb/" + GAME + "/main.7." + GAME + ".obb"));
        assertArrayEquals("data".getBytes(), read("Android/data/" + GAME + "/files/save.dat"));
    }
}
