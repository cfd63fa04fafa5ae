/*
 * Exercises the core utilities under Robolectric: the repeating toast against the main looper
 * clock, file copy and asset extraction into a temporary folder, shared-preference round trips,
 * file creation with parent folders, line-joined text reads and writes, stream closing and the XOR
 * transform. ASSET is used both as an asset path and as a relative path under the temporary
 * folder.
 */
package com.dalmeria.core.utils;

import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Read as an asset whose content is the text data payload plus a newline, and also created
     * under the temporary root at the same relative path.
     */
    private static final String ASSET = "sdcard/Android/data/com.example.game/files/save.dat";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Writes UTF-8 text into the rule's folder, replacing any file of that name.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void toastShowsAgainEveryTwoSecondsUntilTheDurationPasses() throws Exception {
        ToastUtils.showToast(mContext, "hello", 60000);
        // The first toast appears on the first idle; each two-second advance adds one more, so two
        // advances give three.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ShadowToast.shownToastCount());

        // The duration is measured on the wall clock, the repeats on the main looper's.
        ToastUtils.showToast(mContext, "short", 50);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        // The 50 ms have passed by now, so the next scheduled repeat cancels instead of showing;
        // the count stays at four, and the latest toast ends cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void copies() throws Exception {
        File source = file("a.txt", "source bytes");
        File target = file("b.txt", "an older and longer target");
        // The target is longer than the source, so a pass also shows the old tail is cut away.
        assertTrue(FileUtils.nioTransferCopy(source, target));
        assertEquals("source bytes", read(target));
        // A missing source returns false instead of throwing.
        assertFalse(FileUtils.nioTransferCopy(new File(mFolder.getRoot(), "missing"), target));

        File copy = new File(mFolder.getRoot(), "c.txt");
        assertTrue(FileUtils.copyFile(source.getPath(), copy.getPath()));
        assertEquals("source bytes", read(copy));
        assertFalse(FileUtils.copyFile(new File(mFolder.getRoot(), "missing").getPath(), copy.getPath()));
    }

    @Test
    public void extractsAssets() throws Exception {
        // The asset's folders must be there already.
        String root = mFolder.getRoot().getPath();
        new File(root, ASSET).getParentFile().mkdirs();
        // The extracted content matches the packaged asset exactly, trailing newline included.
        assertTrue(FileUtils.extractTo(mContext, ASSET, root));
        assertEquals("data payload\n", read(new File(root, ASSET)));

        file(ASSET, "kept");
        // With false an existing file is left alone; with true it is overwritten.
        assertTrue(FileUtils.extractTo(mContext, ASSET, root, false));
        assertEquals("kept", read(new File(root, ASSET)));
        assertTrue(FileUtils.extractTo(mContext, ASSET, root, true));
        assertEquals("data payload\n", read(new File(root, ASSET)));
        // An asset that does not exist returns false.
        assertFalse(FileUtils.extractTo(mContext, "missing.bin", root));
    }

    @Test
    public void preferences() {
        // The default comes back until a value is written; after that the stored value wins.
        assertEquals(-1, FileUtils.readIntFromXml(mContext, "version", -1));
        FileUtils.writeIntToXml(mContext, "version", 7);
        assertEquals(7, FileUtils.readIntFromXml(mContext, "version", -1));
        assertEquals("none", FileUtils.readStringFromXml(mContext, "name", "none"));
        FileUtils.writeStringToXml(mContext, "name", "1.0");
        assertEquals("1.0", FileUtils.readStringFromXml(mContext, "name", "none"));
    }

    @Test
    public void createsFilesWithTheirFolders() {
        // Both missing folders, x and y, are made along the way.
        File created = FileUtils.createFile(new File(mFolder.getRoot(), "x/y").getPath(), "z.txt");
        assertTrue(created.isFile());
        assertEquals(new File(mFolder.getRoot(), "x/y/z.txt"), created);
        // A folder that can't be made leaves a file that can't be created.
        File blocker = new File(mFolder.getRoot(), "blocker");
        FileUtils.createFile(mFolder.getRoot().getPath(), "blocker");
        // The file named blocker stands where a folder is needed, so null comes back.
        assertNull(FileUtils.createFile(blocker.getPath() + "/sub", "z.txt"));
    }

    @Test
    public void jsonTextJoinsLines() throws Exception {
        // Lines are joined with nothing between them, so the asset's trailing newline disappears;
        // a missing asset gives an empty string, not null.
        assertEquals("data payload", FileUtils.jsonFromAssetsFile(mContext, ASSET));
        assertEquals("", FileUtils.jsonFromAssetsFile(mContext, "missing.json"));

        File json = file("a.json", "{\n\"a\":1\n}");
        // The three lines {, "a":1 and } join to {"a":1}.
        assertEquals("{\"a\":1}", FileUtils.jsonFromFile(json.getPath()));
        assertEquals("", FileUtils.jsonFromFile(new File(mFolder.getRoot(), "missing").getPath()));

        // The file is read back as UTF-8, so the non-ASCII key shows the text was written as
        // UTF-8.
        assertTrue(FileUtils.saveJsonToFile(json.getPath(), "{\"名\":2}"));
        assertEquals("{\"名\":2}", read(json));
        // null content is refused with false.
        assertFalse(FileUtils.saveJsonToFile(json.getPath(), null));

        FileInputStream stream = new FileInputStream(json);
        FileUtils.close(stream);
        // close accepts null without throwing.
        FileUtils.close(null);
        try {
            // Reading a closed FileInputStream throws IOException, which is how the test passes.
            stream.read();
            throw new AssertionError("stream still open");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void xorWithTheKeyTwiceGivesTheInputBack() {
        byte[] data = "some obb bytes, longer than the sixteen-byte key".getBytes();
        byte[] encrypted = XORUtils.encrypt(data);
        // Positions 0 and 16 are combined with the same key byte, so the sixteen-byte key wraps
        // around.
        assertEquals(data[0] ^ 's', encrypted[0]);
        assertEquals(data[16] ^ 's', encrypted[16]);
        // Applying the XOR twice cancels out and returns the input.
        assertArrayEquals(data, XORUtils.encrypt(encrypted));
        assertEquals(0, XORUtils.encrypt(new byte[0]).length);
        // Empty input gives an empty array; null gives null.
        assertNull(XORUtils.encrypt(null));
    }
}
