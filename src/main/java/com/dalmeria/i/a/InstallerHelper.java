/*
 * Checks whether the device is ready to install the game and reports each check to a listener:
 * storage permissions, folder grants for Android/obb and Android/data, and free space.
 * checkInstallEnv calls the listener in a fixed order: onCheckPermission once or twice, then
 * onCheckInstallPermission, then onCheckStorage, then onCheckEnv with all three results. init
 * walks the app's assets under "sdcard" and fills the shared static list sObbAssetPath. Helpers
 * also format byte counts and build the per-package target path.
 */
package com.dalmeria.i.a;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.dalmeria.core.utils.Logger;
import com.dalmeria.core.utils.PermissionsHelper;
import com.dalmeria.core.utils.StorageUtils;
import com.dalmeria.i.p.DocumentFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstallerHelper {
    public static void init(Context context) {
        initObbAssetPath(context);
    }
    public static long getTotalSize(Context context) {
        long obbSize = 0;
        try {
            // "99513388" parses to 99513388. If parsing fails the exception is swallowed and 0 is
            // returned, which makes needSize 0 in checkInstallEnv.
            obbSize = Long.valueOf(I.getITotalSize());
        } catch (Exception e) {
        }
        Logger.d("pzl", "getTotalSize obbSize:" +obbSize );
        return obbSize;
    }
    /**
     * Public, static and shared; it holds asset-relative paths such as "sdcard/..." and is filled
     * only through init or collect.
     */
    public static List<String> sObbAssetPath = new ArrayList<String>();
    private static void initObbAssetPath(Context context) {
        // Clearing first keeps a repeated init from adding every path twice.
        if(!sObbAssetPath.isEmpty()) sObbAssetPath.clear();
        collect(context.getAssets(), "sdcard");
    }

    /**
     * Adds the path of every file in the assets below rootPath; a path that lists children is a
     * folder and is walked.
     */
    public static void collect(AssetManager am, String rootPath){
        try {
            for (String name : am.list(rootPath)) {
                String path = rootPath + "/" + name;
                // A folder with no entries also lists nothing, so it is added as if it were a
                // file.
                if (am.list(path).length > 0) {
                    collect(am, path);
                } else {
                    sObbAssetPath.add(path);
                }
            }
        } catch (IOException e) {
            // Only the walk below rootPath stops here; paths already added remain in the list.
            Logger.d("InstallerHelper", "collect " + rootPath + ": " + e);
        }
    }

    /**
     * Each step divides by 1024. 1536 gives 1.5, so "1.5K". 99513388 is integer-divided to 97181
     * and then divided by 1024F to 94.9, so "94.9M". Negative sizes fall through to the G branch,
     * and the decimal separator follows the default locale.
     */
    public static String formatSize(long size) {
        if(size >= 0 && size < 1024) {
            return String.format(Locale.getDefault(),"%sB",size);
        } else if (size >= 1024 && size < 1024 * 1024) {
            return String.format(Locale.getDefault(),"%.1fK",size / 1024F);
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(),"%.1fM",size / 1024 / 1024F);
        } else {
            return String.format(Locale.getDefault(),"%.1fG",size / 1024 / 1024 / 1024F);
        }

    }
    public static boolean isAndroidT() {
        // From Android 13 on, obb/data grants are checked per package rather than on the shared
        // directories.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
    public static void checkInstallEnv(Context context, OnCheckInstallEnvListener listener) {
        boolean isPermissionOk = false;
        boolean isInstallPermissionOk = false;
        boolean isStorageOk = false;
        if(PermissionsHelper.checkPermissions(context,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})){
            isPermissionOk = true;
            // On Android 11 and above a second onCheckPermission call follows, so listeners should
            // treat the last call as final.
            listener.onCheckPermission(true);
        }else{
            listener.onCheckPermission(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(PermissionsHelper.checkStorage(context)){
                // This only ever sets the flag, so isPermissionOk ends true if either the runtime
                // permissions or the storage check passed.
                isPermissionOk = true;
                listener.onCheckPermission(true);
            }else{
                listener.onCheckPermission(false);
            }
        }
        // The installer's own package, and any system below Android 11, count as permitted without
        // checking folder grants.
        if (isSelfApk(context)) {
            isInstallPermissionOk = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            isInstallPermissionOk = true;
        } else {
            boolean[] androidDirInfo = CopyObbHelper.checkAndroid11File(context);
            boolean isObbOK = isDirGranted(context, true);
            boolean isDataOK = isDirGranted(context, false);
            // Index 0 is paired with the obb grant and index 1 with the data grant. [true,false]
            // uses isObbOK, [false,true] uses isDataOK, and [false,false] gives true. When both
            // are set, both grants are required.
            if (!androidDirInfo[0] || !androidDirInfo[1]) {
                if (androidDirInfo[0]) {
                    isInstallPermissionOk = isObbOK;
                } else {
                    isInstallPermissionOk = true;
                }
                if (androidDirInfo[1]) {
                    isInstallPermissionOk = isDataOK;
                }
            } else {
                if (isObbOK && isDataOK) {
                    isInstallPermissionOk = true;
                }
            }
        }
        listener.onCheckInstallPermission(isInstallPermissionOk);

        long needSize = getTotalSize(context);
        long availableSize = StorageUtils.getExternalStorageAvailableSize();
        // The comparison is inclusive, so a required size equal to the available space passes.
        if(needSize <= availableSize) {
            isStorageOk = true;
            listener.onCheckStorage(true, needSize, availableSize);
        } else {
            listener.onCheckStorage(false, needSize, availableSize);
        }
        listener.onCheckEnv(isPermissionOk, isStorageOk, isInstallPermissionOk);
    }
    /**
     * The grant that the copy needs on the game's obb or data folder: from Android 13 on the
     * package's own folder, on 11 and 12 the shared Android/obb or Android/data.
     */
    public static boolean isDirGranted(Context context, boolean isObb) {
        if (isAndroidT()) {
            File dir = new File(Environment.getExternalStorageDirectory(), formatTargetPath(I.APK_PACKAGE_NAME, isObb));
            return DocumentFileUtils.isGrant(context, DocumentFileUtils.buildTreeSDCardUri(dir.getAbsolutePath()).toString());
        }
        return DocumentFileUtils.isGrant(context, isObb ? DocumentFileUtils.OBB_URI_STR : DocumentFileUtils.DATA_URI_STR);
    }
    public static boolean isSelfApk(Context context) {
        return context.getPackageName().equals(I.APK_PACKAGE_NAME);
    }
    /**
     * For example, ("com.x.y", true) gives "Android/obb/com.x.y", which isDirGranted resolves
     * under external storage.
     */
    public static String formatTargetPath(String _package, boolean isObbFile) {
        return String.format("Android/%s/%s", isObbFile ? "obb" : "data", _package);
    }
    /**
     * checkInstallEnv calls these in a fixed order, ending with onCheckEnv.
     */
    public interface OnCheckInstallEnvListener{
        void onCheckPermission(boolean result);
        void onCheckStorage(boolean result, long needSize, long availableSize);
        void onCheckEnv(boolean permissionOk, boolean storageOk, boolean installPermissionOk);
        void onCheckInstallPermission(boolean result);

    }
}
