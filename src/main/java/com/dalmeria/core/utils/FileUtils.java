/*
 * Static helpers that move bytes between the app's assets, files on disk and the app's private
 * preferences. The copy and extract methods stream through 2 KB buffers, swallow exceptions and
 * report success as a boolean; the NIO copy uses channel transfers instead. The four preference
 * methods share one private store named "data", so a value saved by a write method is read back by
 * the read method of the same type and key. Most stream-opening methods clean up through close,
 * which skips null and prints close errors instead of throwing them.
 */
package com.dalmeria.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class FileUtils {

    private static final String key = "1m23r567i90ackEy";

    /**
     * Returns true only when every chunk was written and both streams closed; any exception leaves
     * f false, and a partly written target file may remain.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        boolean f = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            int byteread = 0;
            byte[] buffer = new byte[2048];
            fis = new FileInputStream(oldPath);
            fos = new FileOutputStream(newPath);
            while ((byteread = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, byteread);
            }
            fos.flush();
            fos.close();
            fis.close();
            f = true;
        } catch (Exception e) {
        } finally {
            // Runs on both paths, so on success the streams are closed a second time; closing an
            // already closed file stream has no effect.
            close(fis);
            close(fos);
        }
        return f;
    }

    /**
     * With isExistReWrite false, an existing dstPath/fileName counts as success without checking
     * its content; otherwise the asset is always copied over it.
     */
    public static boolean extractTo(Context pContext, String fileName, String dstPath, boolean isExistReWrite) {
        if (isExistReWrite) {
            return extractTo(pContext, fileName, dstPath);
        }

        File file = new File(dstPath + "/" + fileName);
        if (file.exists()) {
            return true;
        } else {
            return extractTo(pContext, fileName, dstPath);
        }
    }

    /**
     * fileName is both the asset path and the destination name, so an asset such as "a/b.txt" is
     * written to dstPath/a/b.txt, and that directory must already exist because FileOutputStream
     * does not create it. b starts true and only an IOException turns it false.
     */
    public static boolean extractTo(Context pContext, String fileName, String dstPath) {
        boolean b = true;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = pContext.getResources().getAssets().open(fileName);
            int cc;
            byte[] buff = new byte[2 * 1024];
            fos = new FileOutputStream(dstPath + "/" + fileName);
            while ((cc = is.read(buff)) != -1) {
                fos.write(buff, 0, cc);
            }
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            b = false;
        } finally {
            close(is);
            close(fos);
        }
        return b;
    }

    /**
     * @param pContext  上下文
     * @param key       键
     * @param versionId 值
     */
    public static void writeIntToXml(Context pContext, String key, int versionId) {
        // commit writes synchronously and its boolean result is ignored, so a failed save goes
        // unreported.
        SharedPreferences p = pContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(key, versionId);
        edit.commit();
    }

    public static int readIntFromXml(Context pContext, String key, int defaultValue) {
        SharedPreferences p = pContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        // If the key holds a non-int value, SharedPreferences.getInt throws ClassCastException
        // instead of returning defaultValue.
        return p.getInt(key, defaultValue);
    }

    /**
     * @param pContext    上下文
     * @param key         键
     * @param versionName 值
     */
    public static void writeStringToXml(Context pContext, String key, String versionName) {
        SharedPreferences p = pContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(key, versionName);
        edit.commit();
    }

    public static String readStringFromXml(Context pContext, String key, String defaultValue) {
        SharedPreferences p = pContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        return p.getString(key, defaultValue);
    }

    @SuppressLint("NewApi")
    public static boolean isExternalStorageEmulated() {
        // True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount or
        // a removed card gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates missing parent directories and an empty file if needed; the mkdirs result is not
     * checked, so a failure there surfaces as an IOException from createNewFile, and null is
     * returned only when the file still does not exist.
     */
    public static File createFile(String fileUrl, String fileName) {
        File fileDirectory = new File(fileUrl);
        if (!fileDirectory.exists()) {
            fileDirectory.mkdirs();
        }
        File file = new File(fileUrl, fileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return file.exists() ? file : null;
        }
        return file;
    }

    public static boolean nioTransferCopy(File source, File target) {
        FileChannel in = null;
        FileChannel out = null;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(target);
            in = inStream.getChannel();
            out = outStream.getChannel();
            // Copies the whole source from offset 0, in as many transfers as it takes. The
            // FileOutputStream has already truncated the target.
            long size = in.size();
            long position = 0;
            while (position < size) {
                // transferTo can move fewer bytes than asked, so position advances by the real
                // count each pass; a 10 MB source might take several passes before position
                // reaches size.
                position += in.transferTo(position, size - position, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing a stream also closes its channel, so the following channel closes have no
            // further effect.
            close(inStream);
            close(in);
            close(outStream);
            close(out);
        }
        return true;
    }

    public static final void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lines are appended without separators, so "{\n\"a\":1\n}" becomes "{\"a\":1}"; JSON still
     * parses because newlines are only whitespace between tokens. Bytes are decoded with the
     * platform default charset, and a failed open or read returns whatever was read so far,
     * possibly "".
     */
    public static String jsonFromAssetsFile(Context context, String path) {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(path));
            bufReader = new BufferedReader(inputReader);
            String line;
            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(bufReader);
        }
        return builder.toString();
    }

    /**
     * Open and read errors are caught and printed, so the method returns a partial or empty
     * string; only an exception from close leaves it through the throws clause.
     */
    public static String jsonFromFile(String path) throws Exception {
        StringBuilder builder = new StringBuilder();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(path);
            bufferedReader = new BufferedReader(fileReader);
            String line = "";
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (fileReader != null) {
                fileReader.close();
            }
        }
        return builder.toString();
    }

    /**
     * Truncates any existing file and writes value as UTF-8; a null value throws inside the try
     * and yields false.
     */
    public static boolean saveJsonToFile(String path, String value) {
        boolean result = false;
        try {
            FileOutputStream fOut = new FileOutputStream(path);
            fOut.write(value.getBytes("UTF-8"));
            fOut.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    
}
