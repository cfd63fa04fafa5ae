/*
 * Walks WelcomeActivity through its environment check and install flow, reading the status line
 * and button by their place in the layout. Each test starts the activity with start(), then drives
 * it with clicks, dialog buttons and results delivered for the activities it launched, such as
 * settings screens and the folder picker. A game package other than the app's own needs grants on
 * its obb and data folders; tests that set com.dalmeria.app skip them. Copies run in the
 * background and are awaited with waitFor.
 */
package com.dalmeria.i.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.TestDevice;
import com.dalmeria.i.p.DocumentFileUtils;
import com.dalmeria.i.tools.FWLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private static final String GAME = "com.example.game";
    /**
     * The status text shown once every check passes.
     */
    private static final String OK_TEXT = "Environment check is normal, please click the button below to install.";

    private File mSdcard;
    private ActivityController<WelcomeActivity> mController;
    private WelcomeActivity mActivity;

    @Before
    public void setUp() {
        mSdcard = TestDevice.reset(1L << 30);
        I.APK_PACKAGE_NAME = GAME;
        Robolectric.setupContentProvider(ExternalStorageProvider.class, DocumentFileUtils.AUTHORITY);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Takes a started activity through to its end, so nothing from it runs on into the
            // next test.
            mController.pause().stop().destroy();
        }
    }

    private void start() {
        mController = Robolectric.buildActivity(WelcomeActivity.class).setup();
        mActivity = mController.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View child(int index) {
        // The root layout is the first child of the content frame. Its children 0, 1 and 3 are the
        // title, status line and button that the helpers read.
        return ((ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private String status() {
        return ((TextView) child(1)).getText().toString();
    }

    private TextView button() {
        return (TextView) child(3);
    }

    /** The game's folders as the user makes and grants them in the picker on Android 13. */
    private Uri gameFolder(String folder) {
        // The folder is made on the card so the grant points at a real folder.
        File dir = new File(mSdcard, folder + "/" + GAME);
        dir.mkdirs();
        return DocumentFileUtils.buildTreeSDCardUri(dir.getAbsolutePath());
    }

    private void grantGameFolders() {
        for (String folder : new String[]{"Android/obb", "Android/data"}) {
            RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(gameFolder(folder),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /** The picker opened on that folder, and the grant it returns. */
    private void pick(String folder, Intent result) {
        // The picker is the next activity started for a result; its initial URI must name the
        // folder the activity asks for next.
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals("primary:" + folder, DocumentsContract.getDocumentId(picker.intent.<Uri>getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
        // A null result leaves the picker pending, for tests that only check it was opened.
        if (result != null) {
            shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK, result);
            idle();
        }
    }

    private void clickDialogButton(AlertDialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        idle();
    }

    private static boolean guideShown() {
        // The floating guide is an FWLayout added to the window manager, so its presence among the
        // manager's views shows whether it is up.
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof FWLayout) {
                return true;
            }
        }
        return false;
    }

    private void waitFor(String text) throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 seconds, idling so posted updates land. The loop stops
        // at the first prefix match, but the assertion then needs the whole text.
        for (int i = 0; i < 250 && !status().startsWith(text); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(text, status());
    }

    @Test
    public void environmentOkShowsAppNameAndInstallButton() {
        I.APK_PACKAGE_NAME = "com.dalmeria.app";
        start();
        assertEquals("Installer", ((TextView) child(0)).getText().toString());
        assertEquals(OK_TEXT, status());
        assertEquals("OK", button().getText().toString());
    }

    @Test
    public void missingStoragePermissionOpensAllFilesAccessAndChecksAgain() {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = app.getApplicationInfo().uid;
        // Denies the all-files access app op for this uid, so the storage check fails.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, "com.dalmeria.app", AppOpsManager.MODE_ERRORED);
        I.APK_PACKAGE_NAME = "com.dalmeria.app";
        start();
        assertEquals("Please enable read and write permissions on the SD card, otherwise the game cannot be decompressed and installed.", status());
        assertEquals("Go to Authorization", button().getText().toString());

        button().performClick();
        ShadowActivity.IntentForResult settings = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals("package:com.dalmeria.app", settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, "com.dalmeria.app", AppOpsManager.MODE_ALLOWED);
        // No idle follows, so the recheck has to run within the result callback itself.
        shadowOf(mActivity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(OK_TEXT, status());
    }

    @Test
    public void missingGrantOnAndroid13AsksForFloatingWindowThenCancelOpensPicker() {
        // Without overlay permission, the activity asks for it in a dialog before opening the
        // picker.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        assertTrue(status().startsWith("To decompress the package file, you need to obtain relevant permissions."));
        button().performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        clickDialogButton(dialog, "Cancel");

        assertFalse(dialog.isShowing());
        // Cancel skips the guide and opens the picker on the obb folder, which is asked for first.
        pick("Android/obb", null);
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The game package is put on the clipboard, for the user to paste as the new folder's
        // name.
        assertEquals(GAME, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("The package name has been copied for you, please paste the new folder directly", ShadowToast.getTextOfLatestToast());
        // The overlay is still not allowed, so no guide window appears.
        assertFalse(guideShown());
    }

    @Test
    public void backKeyOnFloatingWindowDialogAlsoOpensPicker() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        button().performClick();
        idle();
        // Pressing back on the dialog acts like Cancel.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        pick("Android/obb", null);
    }

    @Test
    public void floatingWindowConfirmGoesToOverlaySettingsThenGuideAndPicker() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        button().performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        clickDialogButton(dialog, "OK");

        ShadowActivity.IntentForResult overlay = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The request code is the one FloatingPermissionTransparentFragment defines, so the result
        // is routed back to it.
        assertEquals(FloatingPermissionTransparentFragment.REQUEST_CODE_APPLY_MI, overlay.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay now allowed, the returned result brings up the guide over the picker.
        shadowOf(mActivity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(guideShown());
        pick("Android/obb", null);
    }

    @Test
    public void pickedFoldersArePersistedAndTheCheckThenPasses() {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        button().performClick();
        // With overlay permission already held, no dialog comes first and the click shows the
        // guide at once.
        assertTrue(guideShown());
        Uri obbTree = gameFolder("Android/obb");
        // The persistable flag lets the activity keep the grant, so the persisted list then holds
        // the obb tree.
        pick("Android/obb", new Intent().setData(obbTree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(obbTree, mActivity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(guideShown());

        // The data folder is still missing: the next click goes to it.
        button().performClick();
        pick("Android/data", new Intent().setData(gameFolder("Android/data")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // With both folders granted, the check passes.
        assertEquals(OK_TEXT, status());
    }

    @Test
    public void shortStorageShowsNeedAndFreeAndOffersNoCopy() {
        // Only 1 << 20 bytes are free, shown as current remaining 1.0M, against the 94.9M the
        // install needs.
        TestDevice.reset(1 << 20);
        I.APK_PACKAGE_NAME = "com.dalmeria.app";
        start();
        assertEquals("The current storage space is insufficient.Please clean up the mobile phone space.\n"
                + "Storage space 94.9M\ncurrent remaining 1.0M", status());
        assertEquals("Recheck", button().getText().toString());

        // After space is freed, clicking Recheck runs the check again and it passes.
        TestDevice.reset(1L << 30);
        button().performClick();
        assertEquals(OK_TEXT, status());
    }

    @Test
    public void copyFromOwnApkShowsProgressAndStartsTheInstaller() throws Exception {
        // The game is another app's package here, so both folders are granted before start.
        grantGameFolders();
        start();
        assertEquals(OK_TEXT, status());

        button().performClick();
        assertEquals(View.GONE, button().getVisibility());
        waitFor("Installing the game, please wait...");

        File apk = new File(mActivity.getExternalCacheDir(), "APK/infoplay.apk");
        // The APK, obb and data entries of the test assets land in the external cache's APK folder
        // and in the game's obb and data folders.
        assertArrayEquals("test game apk bytes\n".getBytes(), Files.readAllBytes(apk.toPath()));
        assertArrayEquals("obb payload of the test game\n".getBytes(),
                Files.readAllBytes(new File(mSdcard, "Android/obb/" + GAME + "/main.1." + GAME + ".obb").toPath()));
        assertArrayEquals("data payload\n".getBytes(),
                Files.readAllBytes(new File(mSdcard, "Android/data/" + GAME + "/files/save.dat").toPath()));

        // The installer is started with a view intent for the APK type, on a content URI from the
        // app's file provider, with a read grant so the installer can open it.
        Intent install = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.dalmeria.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Manual Install", button().getText().toString());
    }

    @Test
    public void failedCopyOffersARetry() throws Exception {
        grantGameFolders();
        start();
        // A file where the APK folder goes makes the copy fail.
        File blocker = new File(mActivity.getExternalCacheDir(), "APK");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        button().performClick();
        waitFor("Decompression failed. Please try again");
        assertEquals("Re Unzip", button().getText().toString());

        // Removing the blocker and clicking Re Unzip restarts the copy, which then succeeds.
        blocker.delete();
        button().performClick();
        waitFor("Installing the game, please wait...");
    }
}
