/*
 * Checks InstallerHelper's size and path formatting, its own-package test, its asset scan and the
 * permission part of checkInstallEnv, plus two CopyObbHelper APK probes. setUp resets the card and
 * sets the game package, so the game counts as another app unless a test changes that; tearDown
 * resets the static. Contexts from TestDevice.apk carry only the listed entries, which is how each
 * test chooses which folders need a grant.
 */
package com.dalmeria.i.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.TestDevice;
import com.dalmeria.i.p.DocumentFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallerHelpersTest {
    private static final String GAME = "com.example.game";
    private static final String OBB = "assets/sdcard/Android/obb/" + GAME + "/main.7." + GAME + ".obb";
    private static final String DATA = "assets/sdcard/Android/data/" + GAME + "/files/save.dat";

    private File mSdcard;

    @Before
    public void setUp() {
        mSdcard = TestDevice.reset(1L << 30);
        I.APK_PACKAGE_NAME = GAME;
    }

    @After
    public void tearDown() {
        I.APK_PACKAGE_NAME = "";
    }

    private void grant(Context context, String folder) {
        // Builds a tree URI for folder/GAME in the form the picker returns, and persists a read
        // grant on it through the application's content resolver.
        Uri uri = DocumentFileUtils.buildTreeSDCardUri(new File(mSdcard, folder + "/" + GAME).getAbsolutePath());
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** What checkInstallEnv reports for the directory grants. */
    private static boolean installPermission(Context context) {
        // A one-element array lets the anonymous listener hand back a value. It is read right
        // after the call, so this counts on onCheckEnv running before checkInstallEnv returns;
        // otherwise the result stays false.
        final boolean[] result = new boolean[1];
        InstallerHelper.checkInstallEnv(context, new InstallerHelper.OnCheckInstallEnvListener() {
            public void onCheckPermission(boolean ok) {
            }

            public void onCheckStorage(boolean ok, long needSize, long availableSize) {
            }

            public void onCheckEnv(boolean permissionOk, boolean storageOk, boolean installPermissionOk) {
                result[0] = installPermissionOk;
            }

            public void onCheckInstallPermission(boolean ok) {
            }
        });
        return result[0];
    }

    @Test
    public void formats() {
        assertEquals("0B", InstallerHelper.formatSize(0));
        // Sizes step in units of 1024: 1023 stays bytes, 1024 is 1.0K, and 69507864 / 1048576 ≈
        // 66.29 rounds to 66.3M.
        assertEquals("1023B", InstallerHelper.formatSize(1023));
        assertEquals("1.0K", InstallerHelper.formatSize(1024));
        assertEquals("66.3M", InstallerHelper.formatSize(69507864));
        assertEquals("3.0G", InstallerHelper.formatSize(3L << 30));
        // true picks the obb tree and false the data tree.
        assertEquals("Android/obb/" + GAME, InstallerHelper.formatTargetPath(GAME, true));
        assertEquals("Android/data/" + GAME, InstallerHelper.formatTargetPath(GAME, false));
        // This total comes from the test assets the app ships, so it changes whenever those assets
        // change.
        assertEquals(99513388L, InstallerHelper.getTotalSize(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void selfApkIsTheGamesOwnPackage() {
        // isSelfApk holds only when the configured package is the running app's own,
        // com.dalmeria.app.
        assertFalse(InstallerHelper.isSelfApk(RuntimeEnvironment.getApplication()));
        I.APK_PACKAGE_NAME = "com.dalmeria.app";
        assertTrue(InstallerHelper.isSelfApk(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void initCollectsEveryAssetFileUnderSdcardOnce() {
        InstallerHelper.init(RuntimeEnvironment.getApplication());
        // A second init must not add the entries again. Paths are relative to the assets root and
        // keep the sdcard/ prefix.
        InstallerHelper.init(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("sdcard/Android/data/" + GAME + "/files/save.dat",
                        "sdcard/Android/obb/" + GAME + "/main.1." + GAME + ".obb"),
                InstallerHelper.sObbAssetPath);
    }

    @Test
    public void apkEntriesTellWhichFoldersItCarries() throws Exception {
        Context context = TestDevice.apk(null, OBB, "obb", "assets/sdcard/Android/obb/other/main.7." + GAME + ".obb", "same name");
        // One flag per folder: the APK carries obb entries but no data entries.
        assertArrayEquals(new boolean[]{true, false}, CopyObbHelper.checkAndroid11File(context));
        // Keyed by base name: the later of two same-name entries stays.
        assertEquals("assets/sdcard/Android/obb/other/main.7." + GAME + ".obb",
                CopyObbHelper.getOBBFiles(context).get("main.7." + GAME + ".obb").getFileName());
    }

    @Test
    public void onlyTheFoldersTheApkCarriesNeedAGrant() throws Exception {
        Context obbOnly = TestDevice.apk(null, OBB, "obb");
        assertFalse(installPermission(obbOnly));
        grant(obbOnly, "Android/obb");
        assertTrue(installPermission(obbOnly));

        Context both = TestDevice.apk(null, OBB, "obb", DATA, "data");
        // The obb grant taken above still counts, because both contexts share the application's
        // persisted grants; only the data grant is missing.
        assertFalse(installPermission(both));
        grant(both, "Android/data");
        assertTrue(installPermission(both));

        // An APK with neither obb nor data entries needs no grant at all.
        assertTrue(installPermission(TestDevice.apk(null, "assets/infoplay.apk", "apk")));
    }
}
