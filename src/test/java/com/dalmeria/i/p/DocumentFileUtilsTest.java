/*
 * Exercises DocumentFileUtils: building tree and document URIs for card paths and mapping them
 * back, and recording picker grants. It also covers finding or creating package folders, and
 * collecting a package's obb or data tree into a map keyed by absolute path that getFos then uses
 * to open outputs. Each test starts from a fresh card with the external storage provider
 * registered, so document calls reach the files under mSdcard; ProviderOnlyRoot instead points
 * provider queries at a separate root.
 */
package com.dalmeria.i.p;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentFileUtilsTest {
    private static final String GAME = "com.example.game";
    /**
     * The prefix of every tree URI under the external storage provider's authority.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mSdcard;

    @Before
    public void setUp() {
        mSdcard = TestDevice.reset(1L << 30);
        Robolectric.setupContentProvider(ExternalStorageProvider.class, DocumentFileUtils.AUTHORITY);
    }

    private String path(String relative) {
        return new File(mSdcard, relative).getAbsolutePath();
    }

    @Test
    public void urisAndPaths() throws Exception {
        // A card path becomes the document id primary:<relative path>, with : and / escaped in the
        // URI as %3A and %2F.
        assertEquals(TREE + "primary%3AAndroid%2Fobb%2F" + GAME, DocumentFileUtils.buildTreeSDCardUri(path("Android/obb/" + GAME)).toString());
        assertEquals("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata",
                DocumentFileUtils.buildDocumentSDCardUri(path("Android/data")).toString());
        assertEquals(DocumentFileUtils.DATA_URI, DocumentFileUtils.buildSDCardUri(new File(mSdcard, "Android/data")));
        // changeUriToPath maps a URI back to the absolute card path.
        assertEquals(path("Android/data"), DocumentFileUtils.changeUriToPath(DocumentFileUtils.DATA_URI));
        assertEquals("data", DocumentFileUtils.getName(DocumentFileUtils.DATA_URI));
        // A path is taken as it is: "+" and "%" are no escapes.
        assertEquals("primary:Android/obb/a+b", DocumentsContract.getTreeDocumentId(DocumentFileUtils.buildTreeSDCardUri(path("Android/obb/a+b"))));
        assertEquals("primary:Android/obb/100%", DocumentsContract.getTreeDocumentId(DocumentFileUtils.buildSDCardUri(new File(mSdcard, "Android/obb/100%"))));
        // The tree part and the document part both name the package's obb folder.
        assertEquals(TREE + "primary%3AAndroid%2Fobb%2F" + GAME + "/document/primary%3AAndroid%2Fobb%2F" + GAME,
                DocumentFileUtils.getDocumentUri(GAME, true).toString());

        // The file has no parent; its URI is the package tree prefix plus the encoded path of a
        // file inside it.
        DocumentFile file = new TreeDocumentFile(null, mContext, Uri.parse(DocumentFileUtils.OBB_PKG_STR + Uri.encode("Android/obb/" + GAME + "/a.obb")));
        assertEquals("Android/obb/" + GAME + "/a.obb", DocumentFileUtils.getRelativePath(file, true));
        assertEquals(path("Android/obb/" + GAME + "/a.obb"), DocumentFileUtils.getAbsolutePath(file, true));
        // isExists reads the disk each time: the same object reports false now and true once the
        // file is written.
        assertFalse(DocumentFileUtils.isExists(file, true));
        // Files.write does not create folders, so the package folder is made first.
        new File(mSdcard, "Android/obb/" + GAME).mkdirs();
        Files.write(new File(mSdcard, "Android/obb/" + GAME + "/a.obb").toPath(), "obb".getBytes());
        assertTrue(DocumentFileUtils.isExists(file, true));
    }

    @Test
    public void pickerResultIsPersistedOnlyForItsRequest() {
        final int[] runs = new int[1];
        Runnable runnable = new Runnable() {
            public void run() {
                runs[0]++;
            }
        };
        Intent result = new Intent().setData(DocumentFileUtils.OBB_URI).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 1 is ignored, and so is request 3000 with no data; neither grants anything
        // nor runs the runnable.
        DocumentFileUtils.onActivityResult(mContext, 1, result, runnable);
        DocumentFileUtils.onActivityResult(mContext, 3000, null, runnable);
        assertFalse(DocumentFileUtils.isGrant(mContext, DocumentFileUtils.OBB_URI));
        assertEquals(0, runs[0]);

        // Only request 3000 with data persists the grant and runs the runnable, exactly once.
        DocumentFileUtils.onActivityResult(mContext, 3000, result, runnable);
        assertTrue(DocumentFileUtils.isGrant(mContext, DocumentFileUtils.OBB_URI));
        // isGrant accepts either the URI or its string form, and a grant on obb says nothing about
        // data.
        assertTrue(DocumentFileUtils.isGrant(mContext, DocumentFileUtils.OBB_URI_STR));
        assertFalse(DocumentFileUtils.isGrant(mContext, DocumentFileUtils.DATA_URI_STR));
        assertEquals(1, runs[0]);
    }

    @Test
    public void packageFolderIsCreatedWhenAbsentAndFoundWhenThere() {
        // Only the parent Android/data exists, and getAndroidData makes the package folder beneath
        // it.
        new File(mSdcard, "Android/data").mkdirs();
        DocumentFile created = DocumentFileUtils.getAndroidData(mContext, GAME);
        assertTrue(new File(mSdcard, "Android/data/" + GAME).isDirectory());
        assertEquals(GAME, created.getName());
        assertTrue(created.isDirectory());
        // A second call finds the folder already there and returns the same URI rather than making
        // another.
        assertEquals(created.getUri(), DocumentFileUtils.getAndroidData(mContext, GAME).getUri());
    }

    @Test
    public void existingFilesAreCollectedAndMissingLevelsCreatedOnTheWayDown() throws Exception {
        new File(mSdcard, "Android/obb/" + GAME + "/old").mkdirs();
        Files.write(new File(mSdcard, "Android/obb/" + GAME + "/old/a.obb").toPath(), "old".getBytes());
        HashMap<String, DocumentFileBean> map = new HashMap<>();
        DocumentFileUtils.checkAndCollectAndroidRF(mContext, map, true, GAME);
        // The three entries are the package folder, old and old/a.obb.
        assertEquals(3, map.size());
        DocumentFileBean collected = map.get(path("Android/obb/" + GAME + "/old/a.obb"));
        // Files already on the card are marked as existing.
        assertTrue(collected.isExists);
        assertFalse(collected.isDir);
        assertTrue(map.get(path("Android/obb/" + GAME + "/old")).isDir);

        // getFos creates the absent new and new/deep folders on its way down and registers them in
        // the map.
        FileOutputStream fos = DocumentFileUtils.getFos(mContext, map, path("Android/obb/" + GAME + "/new/deep/b.obb"), true, false);
        fos.write("new".getBytes());
        fos.close();
        assertEquals("new", new String(Files.readAllBytes(new File(mSdcard, "Android/obb/" + GAME + "/new/deep/b.obb").toPath())));
        DocumentFileBean created = map.get(path("Android/obb/" + GAME + "/new/deep/b.obb"));
        // A file made by getFos is marked as copied, not as existing.
        assertTrue(created.isCopy);
        assertFalse(created.isExists);
        assertTrue(map.get(path("Android/obb/" + GAME + "/new")).isDir);

        // Appending keeps what is there; plain files are used off the SAF path.
        fos = DocumentFileUtils.getFos(mContext, map, path("Android/obb/" + GAME + "/old/a.obb"), true, false, true);
        // Append mode keeps "old", so writing "er" at position 3 gives "older".
        fos.getChannel().position(3).write(java.nio.ByteBuffer.wrap("er".getBytes()));
        fos.close();
        assertEquals("older", new String(Files.readAllBytes(new File(mSdcard, "Android/obb/" + GAME + "/old/a.obb").toPath())));
        fos = DocumentFileUtils.getFos(mContext, map, path("plain/c.txt"), false, false);
        fos.close();
        assertTrue(new File(mSdcard, "plain/c.txt").isFile());
    }

    /** The provider, here alone, sees the folders under the given root, as on Android 11+ with other apps' data. */
    public static class ProviderOnlyRoot extends ExternalStorageProvider {
        static File sRoot;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Remembers the card the rest of the test sees and restores it in finally, so only
            // this query uses sRoot.
            File sdcard = Environment.getExternalStorageDirectory();
            ShadowEnvironment.setExternalStorageDirectory(sRoot.toPath());
            try {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            } finally {
                ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
            }
        }
    }

    @Test
    public void foldersOnlyTheProviderSeesAreWalked() throws Exception {
        ProviderOnlyRoot.sRoot = Files.createTempDirectory("provider").toFile();
        // These files exist only under sRoot, not on mSdcard, so only provider queries can find
        // them.
        new File(ProviderOnlyRoot.sRoot, "Android/data/" + GAME + "/files").mkdirs();
        new File(ProviderOnlyRoot.sRoot, "Android/data/" + GAME + "/files/a.dat").createNewFile();
        // Replaces the provider registered in setUp.
        Robolectric.setupContentProvider(ProviderOnlyRoot.class, DocumentFileUtils.AUTHORITY);
        HashMap<String, DocumentFileBean> map = new HashMap<>();
        DocumentFileUtils.checkAndCollectAndroidRF(mContext, map, false, GAME);
        // The entries are keyed by mSdcard paths although the files sit under sRoot, so the walk
        // went through the provider.
        assertTrue(map.get(path("Android/data/" + GAME + "/files")).isDir);
        assertFalse(map.get(path("Android/data/" + GAME + "/files/a.dat")).isDir);
    }

    @Test
    public void missingPackageFolderIsCreatedAndRegistered() {
        new File(mSdcard, "Android/data").mkdirs();
        HashMap<String, DocumentFileBean> map = new HashMap<>();
        DocumentFileUtils.checkAndCollectAndroidRF(mContext, map, false, GAME);
        assertTrue(new File(mSdcard, "Android/data/" + GAME).isDirectory());
        DocumentFileBean bean = map.get(path("Android/data/" + GAME));
        // The folder was created by this call, so it is registered as a directory but not as
        // existing.
        assertFalse(bean.isExists);
        assertTrue(bean.isDir);
    }
}
