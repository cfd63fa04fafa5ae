/*
 * Sends debug lines under the caller's tag, and joins any number of values into one info line
 * under a fixed tag.
 */
package com.dalmeria.core.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The parts are joined with spaces into one info line.
     */
    public static void i(Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object msg : msgs) {
            // A space is added only once text exists, so ("", "x") logs "x" and ("a", 1, null)
            // logs "a 1 null".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(msg);
        }
        Log.i(TAG, builder.toString());
    }
}
