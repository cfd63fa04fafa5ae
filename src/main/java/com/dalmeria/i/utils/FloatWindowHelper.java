/*
 * Checks and requests the overlay-window and background-activity-start permissions, choosing the
 * path by Android version and by which vendor RomHelper reports. On Marshmallow and later the
 * platform Settings API is used unless a vendor-specific helper applies, and on API 22 a second
 * vendor helper handles both the check and the request. Both request methods start the settings
 * screen from the fragment's activity so a later check can read the outcome, and they do nothing
 * while the fragment is detached.
 */
package com.dalmeria.i.utils;

import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public class FloatWindowHelper {
    // 检查悬浮窗权限
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && RomHelper.isOppo()) {
            return OPPOHelper.checkPermission(context);
        }
        return false;
    }

    /**
     * 悬浮窗权限
     */
    public static boolean checkPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RomHelper.isVivo()) {
                return VIVOHelper.checkPermission(context);
            } else {
                return Settings.canDrawOverlays(context);
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && RomHelper.isOppo()) {
            return OPPOHelper.checkPermission(context);
        }
        // Other pre-M devices are reported as granted, the opposite default to canDrawOverlays.
        return true;
    }

    /**
     * 申请悬浮窗权限
     */
    public static void applyPermission(Fragment fragment, int requestCode) {
        // Exceptions from the helpers or from a missing settings screen are swallowed, so the
        // caller learns the result only from a later check.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (RomHelper.isVivo()) {
                    VIVOHelper.applyPermission(fragment, requestCode);
                } else {
                    if (fragment.getActivity() != null) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + fragment.getContext().getPackageName()));
                        // Started from the activity, so the result arrives in the activity's
                        // onActivityResult with this requestCode.
                        fragment.getActivity().startActivityForResult(intent, requestCode);
                    }
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && RomHelper.isOppo()) {
                OPPOHelper.applyPermission(fragment, requestCode);
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public static boolean isAllowedBackgroundStart(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int OP_BACKGROUND_START_ACTIVITY = 10021;//后台弹出界面
        Class<?> localClass = appOpsManager.getClass();
        try {
            // The int-op overload is reached by reflection; any failure in the lookup or the call
            // falls into the catch and yields false.
            Method checkOpNoThrowMethod = localClass.getMethod("checkOpNoThrow",
                    int.class, int.class, String.class);
            int mode = (Integer) checkOpNoThrowMethod.invoke(appOpsManager,
                    OP_BACKGROUND_START_ACTIVITY, Binder.getCallingUid(), context.getPackageName());
            // Ignored, default and errored modes all count as not allowed.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("FloatWindowHelper", "not support", e);
            return false;
        }
    }

    public static void applyBackgroundStartPermission(Fragment fragment, int requestCode) {
        Intent intent = new Intent();
        // 跳转MIUI应用权限编辑界面
        intent.setAction("miui.intent.action.APP_PERM_EDITOR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("extra_pkgname", fragment.getContext().getPackageName());
        try {
            if (fragment.getActivity() != null) {
                fragment.getActivity().startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
