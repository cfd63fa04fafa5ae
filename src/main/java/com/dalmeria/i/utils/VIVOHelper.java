/*
 * Checks the floating-window app-op and opens vivo's per-app permission screen, started from the
 * fragment's activity so the result reaches that activity.
 */
package com.dalmeria.i.utils;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

/**
 * Floating-window permission on vivo phones.
 */
public class VIVOHelper {

    public static boolean checkPermission(Context context) {
        return RomHelper.checkFloatWindowOp(context);
    }

    /**
     * Opens vivo's permission screen for this package; the activity gets the result.
     */
    public static void applyPermission(Fragment fragment, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
        // The key is all lower case, unlike the one in OPPOHelper; it is passed exactly as
        // written.
        intent.putExtra("packagename", fragment.getActivity().getPackageName());
        fragment.getActivity().startActivityForResult(intent, requestCode);
    }
}
