/*
 * Checks the floating-window app-op and opens the ColorOS floating-window list for this package,
 * started from the fragment's activity with the caller's request code.
 */
package com.dalmeria.i.utils;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

/**
 * Floating-window permission on OPPO phones.
 */
public class OPPOHelper {

    public static boolean checkPermission(Context context) {
        return RomHelper.checkFloatWindowOp(context);
    }

    /**
     * Opens OPPO's floating-window list for this package; the activity gets the result.
     */
    public static void applyPermission(Fragment fragment, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
        // The extra key is spelled packageName here and packagename in VIVOHelper; each is passed
        // exactly as written.
        intent.putExtra("packageName", fragment.getActivity().getPackageName());
        fragment.getActivity().startActivityForResult(intent, requestCode);
    }
}
