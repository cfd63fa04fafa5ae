/*
 * Identifies OPPO and vivo phones from the manufacturer string, and reads the floating-window
 * app-op that the vendor helpers in this package check.
 */
package com.dalmeria.i.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Tells the phone's vendor from Build, and reads the floating-window app-op that the vendor
 * helpers check.
 */
public class RomHelper {

    public static boolean isVivo() {
        // The manufacturer is lower-cased and searched for a substring, so OPPO, Oppo and oppo all
        // match.
        return Build.MANUFACTURER.toLowerCase().contains("vivo");
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER.toLowerCase().contains("oppo");
    }

    /**
     * Package-private, so only the helpers in this package use it.
     */
    static boolean checkFloatWindowOp(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; a default or ignored mode reads as no permission, and
        // checkOpNoThrow returns a mode where checkOp would throw.
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
