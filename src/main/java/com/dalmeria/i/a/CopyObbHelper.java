/*
 * Extracts entries bundled under the host APK's assets onto device storage on a background thread,
 * and reports progress to a listener on the main thread. startCopy opens the installed APK
 * (sourceDir) as a zip and sorts its headers into one embedded apk entry, a general list of
 * "assets/sdcard/" entries and, in original-game installer mode on Android 11 and above, separate
 * obb and data lists. The apk goes to a cache folder, general entries to external storage, the
 * app's obb dir or its data dir, and the Android 11 lists are written through DocumentFile with a
 * plain File fallback. The worker writes mCurrentSize, mTotalSize and unZipType, the main-thread
 * handler reads them, and mIsRunning is polled in each copy loop so stopCopy can cancel.
 */
package com.dalmeria.i.a;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.core.utils.FileUtils;
import com.dalmeria.core.utils.Logger;
import com.dalmeria.core.utils.SdLogHelper;
import com.dalmeria.i.p.DocumentFile;
import com.dalmeria.i.p.DocumentFileBean;
import com.dalmeria.i.p.DocumentFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class CopyObbHelper {
    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the constructed
     * instance visible to other threads. The constructor is public, so other instances with their
     * own handler, listener and counters can also exist.
     */
    private static volatile CopyObbHelper sInstance = null;
    /**
     * Message codes posted by the worker and dispatched by the handler built in the constructor;
     * the progress message carries no values.
     */
    private static final int WHAT_ID_COPY_PROGRESS = 100;
    private static final int WHAT_ID_COPY_END = 101;
    private static final int WHAT_ID_COPY_FAIL = 102;


    /**
     * onCopyStart is called on the thread that calls startCopy, and the other callbacks on the
     * main thread through mMainHandler.
     */
    private onCopyProgressListener mOnCopyProgressListener;

    /**
     * Bytes copied so far in the current run, reset in startCopy and rolled back by
     * copyObbOrDataByAndroidR before its fallback. The handler reads it when a message is handled,
     * so a callback may report a value newer than the chunk that posted it.
     */
    private long mCurrentSize = 0;
    private long mTotalSize = 0;
    /**
     * Label for the kind of data being copied, used only in the progress log line.
     */
    private String unZipType = "";

    /**
     * volatile so a stopCopy call from another thread is seen by the worker's loops without
     * locking.
     */
    private volatile boolean mIsRunning = false;

    /**
     * Bound to the main looper, so listener callbacks other than onCopyStart run on the UI thread.
     */
    private Handler mMainHandler;


    public static CopyObbHelper getInstance() {
        if (sInstance == null) {
            synchronized (CopyObbHelper.class) {
                if (sInstance == null) {
                    sInstance = new CopyObbHelper();
                }
            }
        }
        return sInstance;
    }


    public CopyObbHelper() {
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_ID_COPY_PROGRESS:
                        // The listener is checked per message, so messages posted before a
                        // listener is set or after it is cleared are dropped.
                        if (mOnCopyProgressListener != null) {
                            Logger.d("CopyObbHelper", "正在复制 " + unZipType);
                            mOnCopyProgressListener.onCopyProgress(mCurrentSize, mTotalSize);
                        }
                        break;
                    case WHAT_ID_COPY_END:
                        if (mOnCopyProgressListener != null) {
                            // Stays empty when the message has no String payload; startCopy also
                            // sends an empty path when no apk entry was found or the run was
                            // stopped.
                            String apkPath = "";
                            if (msg.obj instanceof String) {
                                apkPath = (String) msg.obj;
                            }
                            mOnCopyProgressListener.onCopyEnd(apkPath);
                        }
                        break;
                    case WHAT_ID_COPY_FAIL:
                        if (mOnCopyProgressListener != null) {
                            mOnCopyProgressListener.onCopyFail();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Replaces any earlier listener and returns this for chaining; passing null silences all
     * callbacks.
     */
    public CopyObbHelper setOnCopyProgressListener(onCopyProgressListener listener) {
        mOnCopyProgressListener = listener;
        return this;
    }

    /**
     * Only clears the flag: the copy loops test it before and after each read, so a chunk read
     * after the stop is not written, partly written files are left in place, and the worker then
     * posts an end message with an empty apk path.
     */
    public void stopCopy() {
        mIsRunning = false;
    }


    /**
     * 检查安卓11一下资源文件是否存在
     */
    public static boolean[] checkAndroid11File(Context context)  {
        ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
        boolean isExistsObbDir = false;
        boolean isExistsDataDir = false;
        // Errors while reading headers are swallowed, so a flag set before the error stays true
        // and the rest stay false.
        try{
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            for (FileHeader fileHeader : fileHeaders) {
                String name = fileHeader.getFileName();
                if (name.startsWith("assets/sdcard/Android/obb")) {
                    isExistsObbDir = true;
                } else if (name.startsWith("assets/sdcard/Android/data")) {
                    isExistsDataDir = true;
                }
            }
        }catch (Exception e){


        }


        return new boolean[]{isExistsObbDir, isExistsDataDir};
    }

    /**
     * Maps each "assets/sdcard/" entry by its last path segment only, so two entries with the same
     * file name in different folders share a key and the later one in header order wins.
     */
    public static Map<String, FileHeader> getOBBFiles(Context context) throws ZipException{
        ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
        List<FileHeader> fileHeaders = zipFile.getFileHeaders();
        Map<String, FileHeader> fileHeaderMap = new HashMap<String, FileHeader>();
        File cacheFile;
        for (FileHeader fileHeader : fileHeaders) {
            String name = fileHeader.getFileName();
            if (name.startsWith("assets/sdcard/") ) {
                // For example "assets/sdcard/Android/obb/a/main.obb" is stored under the key
                // "main.obb".
                cacheFile = new File(name);
                fileHeaderMap.put(cacheFile.getName(), fileHeader);
            }
        }
        return fileHeaderMap;
    }


    /**
     * 开始复制
     */
    public void startCopy(final Context context, final boolean isOrgGameInstaller) {


        // A call made while a run is active, or before stopCopy after one, returns without any
        // callback.
        if (mIsRunning) {
            return;
        }

        mIsRunning = true;
        mCurrentSize = 0;
        // Used as the denominator of every progress callback and, in copyObbOrDataByAndroidN, as
        // the threshold for sending progress without waiting.
        mTotalSize = InstallerHelper.getTotalSize(context);
        // Runs synchronously on the caller's thread before the worker thread is started.
        if (mOnCopyProgressListener != null) {
            mOnCopyProgressListener.onCopyStart(mTotalSize);
        }

        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // One 16 KiB buffer serves every copy step, including the Android 11 helpers,
                    // which also wrap it in a ByteBuffer.
                    byte[] buf = new byte[16384];
                    int len;
                    FileHeader apkFileHeader = null;
                    List<FileHeader> obbFileHeaders = new ArrayList<FileHeader>();
                    List<FileHeader> androidRObbFileHeaders = new ArrayList<FileHeader>();
                    List<FileHeader> androidRDataFileHeaders = new ArrayList<FileHeader>();
                    ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);

                    // If reading headers fails, the error is only printed and copying goes on with
                    // whatever lists were built, possibly none, which ends in an end message
                    // rather than a fail.
                    try {
                        List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                        for (FileHeader fileHeader : fileHeaders) {
                            String name = fileHeader.getFileName();
                            Logger.i("ZipFile", "fileName:", name);
                            // 找到assets/infoplay-xxx.apk
                            if (name.startsWith("assets/infoplay") && !name.endsWith("idsig")) {
                                // When several entries match, the last one in header order is
                                // copied; names ending in "idsig" are skipped.
                                apkFileHeader = fileHeader;
                            } else if (name.startsWith("assets/sdcard/")) {
                                // Entries are split out for the DocumentFile path only in
                                // installer mode on Android 11 and above; in every other case obb
                                // and data entries stay in the general list.
                                if (isOrgGameInstaller && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R  //Android 11手机
                                        && (name.contains("Android/obb/") || name.contains("Android/data/"))) {
                                    // An entry containing both markers counts as obb.
                                    if (name.contains("Android/obb/")) {
                                        androidRObbFileHeaders.add(fileHeader);
                                    } else {
                                        androidRDataFileHeaders.add(fileHeader);
                                    }
                                } else {
                                    obbFileHeaders.add(fileHeader);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Stays empty when there is no apk entry, and is cleared again if the run was
                    // stopped.
                    String targetApkPath = "";
                    // 拷贝apk
                    Logger.d("CopyObbHelper", "copy infoplay " +apkFileHeader);
                    if (apkFileHeader != null) {
                        SdLogHelper.getInstance().writeLog("CopyObbHelper", "copy infoplay");
                        // 将InfoPlayXXX.apk, 拷贝到缓存目录下的APK目录
                        String apkPath = getDiskCacheDir(context);
                        // The old copy is deleted first because RandomAccessFile in "rw" mode does
                        // not truncate, so a shorter new file would keep a stale tail from the old
                        // one.
                        File apkFile = new File(apkPath + "/APK", "infoplay.apk");
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }

                        // Creates the APK folder under the cache dir so the RandomAccessFile can
                        // be opened.
                        apkFile.getParentFile().mkdirs();

                        targetApkPath = apkFile.getAbsolutePath();

                        InputStream is = zipFile.getInputStream(apkFileHeader);

                        RandomAccessFile raf = new RandomAccessFile(apkFile, "rw");
                        try {
                            // The flag is tested before the read so a stop skips further reads,
                            // and after it so a chunk read after the stop is not written.
                            while (mIsRunning && (len = is.read(buf)) > -1 && mIsRunning) {
                                raf.write(buf, 0, len);
                                // Counts uncompressed bytes as they come from the zip stream,
                                // matching how the total is compared in the progress callbacks.
                                mCurrentSize += len;

                                unZipType = "infoplay";

                                SdLogHelper.getInstance().writeLog("CopyObbHelper", "infoplay read size:" + len);
                                // At most one progress message per chunk; the handler reads the
                                // fields when it runs, so several queued messages may report the
                                // same numbers.
                                mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            }
                        } finally {
                            is.close();
                            raf.close();
                        }
                    }

                    Logger.d("CopyObbHelper", "copy obb data, size：" + obbFileHeaders.size());
                    SdLogHelper.getInstance().writeLog("CopyObbHelper", "copy obb data");
                    // The whole general list is skipped if the run was stopped during the apk
                    // copy.
                    if (mIsRunning && !obbFileHeaders.isEmpty()) {
                        String packageName = context.getPackageName();

                        String obbPath = "Android/obb/";
                        String gamePath = "Android/data/";

                        // Prefix of this app's own data folder, for example "Android/data/" plus
                        // the host package name.
                        String dataPathPre = gamePath + packageName;

                        for (FileHeader fileHeader : obbFileHeaders) {
                            if (!mIsRunning) {
                                break;
                            }
                            String assetsObbFilePath = fileHeader.getFileName();
                            Logger.d("CopyObbHelper", "open filePath:" + assetsObbFilePath);
                            SdLogHelper.getInstance().writeLog("CopyObbHelper", "open filePath:" + assetsObbFilePath);
                            InputStream is = zipFile.getInputStream(fileHeader);

                            // For example "assets/sdcard/Android/obb/x/y.obb" becomes
                            // "Android/obb/x/y.obb", a path relative to the external storage root.
                            String filePath = assetsObbFilePath.substring("assets/sdcard/".length());
                            File file = null;

                            // In installer mode an entry keeps its path under external storage;
                            // otherwise obb entries are redirected to this app's obb dir and
                            // entries under this app's data prefix to its own data folder.
                            if (isOrgGameInstaller) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // 针对Android11手机，单独处理OBB和data目录
                                    if ((filePath.contains(obbPath) || filePath.contains(gamePath))) {
                                        copyObbOrDataByAndroidR(context, zipFile, I.APK_PACKAGE_NAME, filePath.contains(obbPath), obbFileHeaders, buf);
                                        continue;
                                    } else {
                                        file = new File(Environment.getExternalStorageDirectory(), filePath);
                                    }
                                } else { // 针对非Android11手机
                                    file = new File(Environment.getExternalStorageDirectory(), filePath);
                                }
                            } else {
                                // Default target for non-installer mode, kept for entries that are
                                // neither obb nor under this app's data prefix.
                                file = new File(Environment.getExternalStorageDirectory(), filePath);
                                if (filePath.contains(obbPath)) {
                                    // Unless the name already holds the host package, the text
                                    // between the second dot and ".obb" is replaced by it:
                                    // "main.12.com.game.obb" gives pn "com.game" and becomes
                                    // "main.12.<package>.obb". With fewer than two dots or no
                                    // ".obb" the name is kept.
                                    String fileName = file.getName();
                                    if (!fileName.contains(packageName)) {
                                        int index = fileName.indexOf(".");
                                        if (index > -1) {
                                            index = fileName.indexOf(".", index + 1);
                                            if (index > -1) {
                                                int lastIndex = fileName.lastIndexOf(".obb");
                                                if (lastIndex > -1) {
                                                    String pn = fileName.substring(index + 1, lastIndex);
                                                    if (!TextUtils.isEmpty(pn)) {
                                                        // String.replace swaps every occurrence of pn in the
                                                        // name, not only the one found between the dots.
                                                        fileName = fileName.replace(pn, packageName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Any folders from the zip path are dropped; the file lands
                                    // directly in getObbDir.
                                    file = new File(context.getObbDir(), fileName);
                                } else if (filePath.contains(dataPathPre)) {
                                    // The part after the prefix, such as "/files/save.dat", is
                                    // resolved against this app's data folder; if it is empty the
                                    // external-storage default target is kept.
                                    int index = filePath.indexOf(dataPathPre);

                                    if (index > -1) {
                                        String tempPath = filePath.substring(index + dataPathPre.length());
                                        if (!TextUtils.isEmpty(tempPath)) {
                                            // Android/data/包名/files/files
                                            File tempFile = context.getExternalFilesDir("files");
                                            // Android/data/包名/
                                            tempFile = tempFile.getParentFile().getParentFile();

                                            Logger.d("CopyObbHelper", "dataFile: " + tempFile.getAbsolutePath());
                                            Logger.d("CopyObbHelper", "tempPath: " + tempPath);

                                            file = new File(tempFile, tempPath);

                                        }
                                    }
                                }
                            }


                            if (file != null) {
                                // Deleting first avoids a stale tail, since "rw" does not truncate
                                // an existing file.
                                if (file.exists()) {
                                    file.delete();
                                }

                                File parentFile = file.getParentFile();
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs();
                                } else if (parentFile.isFile()) {
                                    parentFile.delete();
                                    parentFile.mkdirs();
                                }
                                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                                try {
                                    while (mIsRunning && (len = is.read(buf)) > -1 && mIsRunning) {
                                        raf.write(buf, 0, len);
                                        mCurrentSize += len;

                                        // The label is chosen from the relative path: obb folder,
                                        // data folder, or anything else.
                                        if (filePath.contains(obbPath)) {
                                            unZipType = "OBB";
                                        } else if (filePath.contains(gamePath)) {
                                            unZipType = "DATA";
                                        } else {
                                            unZipType = "其他文件";
                                        }

                                        Logger.d("CopyObbHelper", "read size:" + len);
                                        Logger.d("CopyObbHelper", "mCurrentSize:" + mCurrentSize);
                                        Logger.d("CopyObbHelper", "copy obb:" + file.getAbsolutePath());

                                        // Sent once per chunk, unlike copyObbOrDataByAndroidN,
                                        // which throttles its progress messages.
                                        mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                                    }
                                } finally {
                                    is.close();
                                    raf.close();
                                }
                            }
                        }
                    }

                    // The Android 11 lists are copied last, obb before data, into paths derived
                    // from their entry names; any exception they throw goes to the outer catch.
                    if (mIsRunning && !androidRObbFileHeaders.isEmpty()) {
                        copyObbOrDataByAndroidR(context, zipFile, I.APK_PACKAGE_NAME, true, androidRObbFileHeaders, buf);
                    }
                    if (mIsRunning && !androidRDataFileHeaders.isEmpty()) {
                        copyObbOrDataByAndroidR(context, zipFile, I.APK_PACKAGE_NAME, false, androidRDataFileHeaders, buf);
                    }

                    // A stop is reported as an end with an empty path, not as a failure.
                    if (!mIsRunning) {
                        targetApkPath = "";
                    }
                    mMainHandler.obtainMessage(WHAT_ID_COPY_END, targetApkPath).sendToTarget();

                } catch (Exception e) {
                    // Any exception in the worker, including a failure that escapes the
                    // DocumentFile fallback, ends the run with a fail message and clears
                    // mIsRunning.
                    Log.i("CopyObbHelper", "startCopy", e);
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())) {
                        Logger.d("CopyObbHelper", "startCopy Exception:" + e.toString());
                        SdLogHelper.getInstance().writeLog("CopyObbHelper", "startCopy Exception:" + e.toString());
                    }
                    mMainHandler.obtainMessage(WHAT_ID_COPY_FAIL).sendToTarget();
                    mIsRunning = false;
                }
            }
        }.start();
    }


    /**
     * onCopyStart gets the byte total before work begins; onCopyEnd gets the extracted apk path,
     * empty when there was none or the copy was stopped.
     */
    public interface onCopyProgressListener {
        void onCopyStart(long total);

        void onCopyProgress(long progress, long total);

        void onCopyEnd(String apkPath);

        void onCopyFail();
    }

    /**
     * 获取APP自身我们自己管理的缓存目录
     */
    private static String getDiskCacheDir(Context context) {
        // Returns an empty string when external storage is chosen but the external cache dir is
        // null or missing; the internal cache dir is used only when external storage is neither
        // mounted nor non-removable.
        String cachePath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            //外部存储可用则优选选择！
            File exCacheFile = context.getExternalCacheDir();
            if (null != exCacheFile && exCacheFile.exists()) {
                cachePath = exCacheFile.getPath();
            }
        } else {
            File file = context.getCacheDir();
            cachePath = file.getPath();
        }
        return cachePath;
    }

    /**
     * 通过DocumentFile写入obb或data目录，同一数据块写入失败三次后改用copyObbOrDataByAndroidN
     */
    public void copyObbOrDataByAndroidR(Context context, ZipFile zipFile, String packageName, boolean isObb, List<FileHeader> fileHeaders, byte[] buf) throws Exception {
        InputStream is = null;
        int len;
        boolean isFail = false;
        // Wraps the same array that is.read fills, so the bytes just read are what the channel
        // writes; position and limit are reset each chunk to write exactly len bytes, such as
        // limit 5000 for a 5000-byte last chunk.
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        // Snapshot taken so the finally block can roll progress back before the fallback copies
        // the list again.
        long startSize = mCurrentSize;
        try {
            HashMap<String, DocumentFileBean> fileMap = new HashMap<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                DocumentFileUtils.checkAndCollectAndroidTF(context, fileMap, isObb, packageName);
            } else {
                DocumentFileUtils.checkAndCollectAndroidRF(context, fileMap, isObb, packageName);
            }
            if (mIsRunning && !fileHeaders.isEmpty()) {
                for (FileHeader fileHeader : fileHeaders) {
                    if (!mIsRunning) {
                        return;
                    }
                    is = zipFile.getInputStream(fileHeader);

                    String filePath;
                    // Both forms give a path starting with "Android/", which is then placed under
                    // the external storage root.
                    if (fileHeader.getFileName().startsWith("assets/Android/")) {
                        filePath = fileHeader.getFileName().substring("assets/".length());
                    } else {
                        filePath = fileHeader.getFileName().substring("assets/sdcard/".length());
                    }

                    File file = new File(Environment.getExternalStorageDirectory(), "/" + filePath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    Iterator<DocumentFileBean> it;
                    // Android 13上通过DocumentFile删除同名的旧文件
                    if (InstallerHelper.isAndroidT()) {
                        it = fileMap.values().iterator();
                        while (it.hasNext()) {
                            DocumentFileBean documentFileBean = it.next();
                            if (documentFileBean.documentFile.isDirectory()) {
                                DocumentFile[] sonFiles = documentFileBean.documentFile.listFiles();
                                for (DocumentFile documentFile : sonFiles) {
                                    if (documentFile.getName().contentEquals(file.getName())) {
                                        documentFile.delete();
                                    }
                                }
                            } else {
                                DocumentFile documentFile = documentFileBean.documentFile;
                                if (documentFile.getName().contentEquals(file.getName())) {
                                    documentFile.delete();
                                }
                            }
                        }
                    } else {
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // The output is opened lazily on the first chunk, so no stream is opened for
                    // an entry with no bytes; offSize restarts at zero for each entry.
                    long offSize = 0;
                    FileOutputStream fos = null;
                    FileChannel fileChannel = null;
                    while (mIsRunning && ((len = is.read(buf)) != -1) && mIsRunning) {
                        // The count resets per chunk, so a file may see many failures in total as
                        // long as no single chunk fails three times.
                        int retryCount = 0; //当前数据块的重试次数
                        // 写入失败时重新打开文件并重写当前数据块
                        while (true) {
                            try {
                                if (fos == null) {
                                    // 写入文件数据
                                    fos = DocumentFileUtils.getFos(context, fileMap, file.getAbsolutePath(), true, false, true);
                                    fileChannel = fos.getChannel();
                                }
                                buffer.position(0);
                                buffer.limit(len);
                                // Seeking to offSize lets a reopened stream continue exactly where
                                // the last good write ended: after two full chunks it resumes at
                                // 32768.
                                fileChannel.position(offSize);
                                fileChannel.write(buffer);
                                offSize += len;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Nulling fos makes the next try open a fresh stream and channel;
                                // offSize is not advanced for the failed chunk.
                                FileUtils.close(fos);
                                FileUtils.close(fileChannel);
                                fos = null;
                                retryCount++;
                                if (retryCount == 3) {
                                    isFail = true;
                                    // Returning with isFail set lets the finally block hand over
                                    // to copyObbOrDataByAndroidN. That fallback restarts from the
                                    // first header in the list, not from the failed one, so the
                                    // progress counted here is taken back first.
                                    // Exceptions outside the write loop are rethrown without any
                                    // fallback.
                                    return;
                                }
                            }
                        }

                        // Progress is counted only after the chunk is written, once per chunk.
                        mCurrentSize += len;
                        unZipType = isObb ? "OBB" : "DATA";
                        mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                    }
                    // Closed per entry so the next entry opens its own stream and channel.
                    FileUtils.close(fos);
                    FileUtils.close(fileChannel);
                    FileUtils.close(is);
                }
            }
        } finally {
            // Runs on normal completion, on a stop, on the three-failure return and on other
            // exceptions; only the failure case starts the fallback, whose own exceptions
            // propagate.
            FileUtils.close(is);
            if (isFail) {
                mCurrentSize = startSize;
                copyObbOrDataByAndroidN(zipFile, fileHeaders, buf);
            }
        }
    }

    /**
     * 通过File直接写入文件，作为DocumentFile写入失败时的备用方式
     */
    public void copyObbOrDataByAndroidN(ZipFile zipFile, List<FileHeader> fileHeaders, byte[] buf) throws Exception {
        InputStream is = null;
        RandomAccessFile raf = null;
        int len;
        try {
            if (mIsRunning && !fileHeaders.isEmpty()) {
                for (FileHeader fileHeader : fileHeaders) {
                    if (!mIsRunning) {
                        return;
                    }
                    Logger.i("open filePath:" + fileHeader.getFileName());
                    is = zipFile.getInputStream(fileHeader);
                    String filePath;
                    if (fileHeader.getFileName().startsWith("assets/Android/")) {
                        filePath = fileHeader.getFileName().substring("assets/".length());
                    } else {
                        filePath = fileHeader.getFileName().substring("assets/sdcard/".length());
                    }
                    File targetFile = new File(Environment.getExternalStorageDirectory(), "/" + filePath);

                    if (!targetFile.getParentFile().exists()) { //初次进入目录或文件夹不存在，先做目录文件夹创建处理
                        targetFile.getParentFile().mkdirs();
                    }

                    // 删除已存在的同名文件
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }

                    // Opened only after any old file is deleted, since "rw" keeps the length of an
                    // existing file.
                    raf = new RandomAccessFile(targetFile, "rw");
                    // The timer restarts per entry, so a progress message is first sent 750 ms
                    // into each file unless the total is already reached.
                    long nowTime = System.currentTimeMillis();
                    while (mIsRunning && ((len = is.read(buf)) > -1) && mIsRunning) {
                        raf.write(buf, 0, len);
                        mCurrentSize += len;
                        // 至少间隔750ms或拷贝完成时才通知进度
                        long nowTime2 = System.currentTimeMillis();
                        // With chunks every 100 ms, messages go out roughly every 800 ms; once
                        // mCurrentSize reaches mTotalSize, every chunk sends one.
                        if (nowTime2 - nowTime >= 750) {
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            nowTime = nowTime2;
                        } else if (mCurrentSize >= mTotalSize) {
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            nowTime = nowTime2;
                        }

                    }
                    // Logs whether the target exists and its length after the copy, for checking
                    // that data reached the disk.
                    Logger.i("check obb exits =" + targetFile.exists() + ",size = " + targetFile.length());
                    is.close();
                    raf.close();
                }
            }
        } finally {
            // Closes whatever is still open after a stop-return or an exception; streams closed in
            // the loop are closed again here.
            FileUtils.close(raf);
            FileUtils.close(is);
        }
    }
}
