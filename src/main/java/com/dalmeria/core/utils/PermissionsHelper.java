/*
 * Answers whether this process holds a set of runtime permissions, and whether it has all-files
 * access to the primary external storage.
 */
package com.dalmeria.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

public class PermissionsHelper {

    /**
     * True only when every permission is granted to this process.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted; an empty array has nothing to fail
        // and returns true.
        for (String permission : permissions) {
            // Checks against this process's own pid and uid.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * All-files access on the primary external storage, API 30 and up.
     */
    public static boolean checkStorage(Context context) {
        return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }
}
