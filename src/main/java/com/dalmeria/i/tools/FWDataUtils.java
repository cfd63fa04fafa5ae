/*
 * Saves one window position as two ints in a private preferences file, and reads it back.
 */
package com.dalmeria.i.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class FWDataUtils {
    private static final String NAME = "FW_POINT";

    public static void setLocation(Context context, int x, int y) {
        SharedPreferences shared = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Both coordinates go in one edit, so they are stored together; commit writes
        // synchronously.
        shared.edit().putInt("x", x).putInt("y", y).commit();
    }

    public static int[] getLocation(Context context) {
        int[] location = new int[2];
        SharedPreferences shared = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Missing keys, such as before any save or after clearLocation, read as 0, giving the
        // top-left origin.
        location[0] = shared.getInt("x", 0);
        location[1] = shared.getInt("y", 0);
        return location;
    }

    public static void clearLocation(Context context) {
        SharedPreferences shared = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        shared.edit().remove("x").remove("y").commit();
    }
}
