/*
 * Process-wide singleton that appends timestamped lines to one log file on external storage, while
 * logging is switched on. setFileName must run before the first write, because the lazy init in
 * writeLog builds the file from mFileName. The byte count kept in mFileLength decides when the
 * file is deleted and started again, so no size check touches the disk on each write.
 */
package com.dalmeria.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdLogHelper {

    /**
     * writeLog returns at once while this is false, so nothing is written and init is never
     * reached.
     */
    private boolean SD_LOG_SWITCH = false;

    private String mFileName;
    private File mSdLogFile;
    private FileOutputStream mFileOutputStream;


    /**
     * Bytes in the current file, starting from its length when opened and raised by each write.
     */
    private long mFileLength = 0;

    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes.
     */
    private static final int FILE_MAX_SIZE = 200 * 1024 * 1024; // 文件最大200M

    private volatile static SdLogHelper sInstance;


    private SdLogHelper() {
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static SdLogHelper getInstance() {
        if (sInstance == null) {
            synchronized (SdLogHelper.class) {
                if (sInstance == null) {
                    sInstance = new SdLogHelper();
                }
            }
        }
        return sInstance;
    }

    public void setFileName(Context context) {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The name includes time down to the second, so each call made in a different second
        // points later writes at a new file.
        mFileName = context.getPackageName() + "_" + formatter.format(currentTime) + ".log";
    }

    private void init() {
        try {
            mSdLogFile = new File(Environment.getExternalStorageDirectory() + "/lionMarket/log", mFileName);
            if (!mSdLogFile.getParentFile().exists()) {
                mSdLogFile.getParentFile().mkdirs();
            }
            if (!mSdLogFile.exists()) {//不存在时新建log文件
                mSdLogFile.createNewFile();
            }
            // A file left over at more than the limit is deleted, and the File object is rebuilt
            // so that length() reads 0 and the stream creates it again.
            if (mSdLogFile.length() > FILE_MAX_SIZE) {//旧的log文件超过200M 删掉
                mSdLogFile.delete();
            }
            mSdLogFile = new File(Environment.getExternalStorageDirectory() + "/lionMarket/log", mFileName);
            mFileLength = mSdLogFile.length();
            // Opened in append mode, so entries add to an existing file of the same name.
            mFileOutputStream = new FileOutputStream(mSdLogFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeLog(String log) {
        if (!SD_LOG_SWITCH) {
            return;
        }
        if (mSdLogFile == null) {
            init();
        }
        // Checked before writing, so a file can grow past the limit by one entry before it is
        // replaced.
        if (mFileLength > FILE_MAX_SIZE) {//文件大于200M时，删除后，在新建
            Logger.d("pzl", "SdLogHelper delete sdLogFile, because length more than FILE_MAX_SIZE");
            mSdLogFile.delete();
            mSdLogFile = new File(Environment.getExternalStorageDirectory() + "/lionMarket/log", mFileName);
            try {
                mSdLogFile.createNewFile();
                mFileLength = mSdLogFile.length();
                mFileOutputStream = new FileOutputStream(mSdLogFile, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        // Each entry begins with CRLF, so the file starts with a blank line; for example
        // "\r\n2024-01-01 10:00:00: started".
        String endLog = "\r\n" + dateString + ": " + log;

        try {
            byte[] buffer = endLog.getBytes("utf-8");
            mFileOutputStream.write(buffer);
            mFileOutputStream.flush();

            // Adds the UTF-8 byte count, not the character count, so multi-byte text is measured
            // correctly against the limit.
            mFileLength += buffer.length;
            Logger.i(endLog);
        } catch (IOException e) {
            Logger.i(e.toString());
        }
    }


    /**
     * Joins the values with " , " after each one, trailing separator included: ("a", 1) gives "a ,
     * 1 , ", and null values become "null".
     */
    public void writeLog(Object... logs) {
        if (SD_LOG_SWITCH) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Object log : logs) {
                stringBuffer.append(String.valueOf(log));
                stringBuffer.append(" , ");
            }
            writeLog(String.valueOf(stringBuffer));
        }
    }


    public void close() {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getFileName() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return "obb_" + formatter.format(currentTime) + ".log";
    }

}
