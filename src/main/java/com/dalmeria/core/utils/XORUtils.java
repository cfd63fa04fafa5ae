/*
 * XOR encoding with a fixed repeating key, where the same call both encodes and decodes, plus a
 * routine that encodes one block of a file on external storage into a copy. encrypt returns a new
 * array and leaves its input untouched; testEncrypt passes it only the first full 64 KB block it
 * reads and copies every other block unchanged.
 */
package com.dalmeria.core.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class XORUtils {

    private static final String KEY = "shiba_2019062118";

    // encode and decode
    public static byte[] encrypt(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int t = KEY.charAt(i % KEY.length());
            result[i] = (byte) (data[i] ^ t);
        }
        return result;
    }

    public static void testEncrypt() {
        String filePath = Environment.getExternalStorageDirectory() + File.separator + "patch.120.com.studiowildcard.wardrumstudios.ark.obb";
        String newFilePath = Environment.getExternalStorageDirectory() + File.separator + "patch.120.com.studiowildcard.wardrumstudios.ark2.obb";
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new File(filePath));
            fos = new FileOutputStream(new File(newFilePath));
            byte[] buffer = new byte[65536]; //64KB
            int length;
            int index = 1;

            boolean isEncrypt = false;

            while ((length = fis.read(buffer)) != -1) {
                Logger.d("pzl", "testEncrypt readd length:" + length);
                Logger.d("pzl", "testEncrypt index:" + index++);
                // Only the first read that fills the whole 64 KB buffer is encoded. A shorter read
                // before it is copied as is, so the encoded block need not start at offset 0, and
                // decoding must use the same block position with the key starting again at its
                // first character.
                if (!isEncrypt && length == buffer.length) {
                    Logger.d("pzl", "XORUtils encrypt");
                    isEncrypt = true;
                    byte[] data = encrypt(buffer);
                    Logger.d("pzl", "XORUtils encrypt data length:" + data.length);
                    fos.write(data, 0, data.length);
                } else {
                    fos.write(buffer, 0, length);
                }
            }
            // Both lengths are logged so the copy can be checked against the source size, which
            // XOR leaves unchanged.
            Logger.d("pzl", "testEncrypt filePath length:" + new File(filePath).length());
            Logger.d("pzl", "testEncrypt newFilePath length:" + new File(newFilePath).length());
            fis.close();
            fos.close();
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            FileUtils.close(fis);
            FileUtils.close(fos);
        }
    }
}
