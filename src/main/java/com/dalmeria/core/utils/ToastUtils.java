/*
 * Keeps a toast visible for a chosen number of milliseconds by showing it again every 2 seconds
 * until that time has passed. The toast, the main-thread handler and the pending runnable are
 * static and shared, so each call cancels the previous toast and its pending re-show before it
 * starts a new cycle.
 */
package com.dalmeria.core.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;
    private static Handler handler;
    private static Runnable runnable;

    /**
     * @param text     显示的文字
     * @param duration 显示的时间
     */
    public static void showToast(Context context, String text, final int duration) {
        if (toast != null) {
            toast.cancel();
        }
        if (handler == null) {
            // Bound to the looper of the first context passed; later calls reuse it.
            handler = new Handler(context.getMainLooper());
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        final long time = System.currentTimeMillis();

        runnable = new Runnable() {
            @Override
            public void run() {
                // Elapsed time is measured from the call: with duration 5000 the toast is shown at
                // 0, 2000 and 4000 ms, and at 6000 ms it is cancelled.
                if (System.currentTimeMillis() - time < duration) {
                    toast.show();
                    handler.postDelayed(this, 2000);
                } else {
                    toast.cancel();
                    handler.removeCallbacks(this);
                }
            }
        };

        handler.post(runnable);
    }
}
