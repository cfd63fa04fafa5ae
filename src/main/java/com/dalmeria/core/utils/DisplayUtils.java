/*
 * Converts dp to whole pixels by the screen density; at density 2.75, 24 dp gives 66.5, which
 * truncates to 66.
 */
package com.dalmeria.core.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
