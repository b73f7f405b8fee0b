/*
 * Reads the system status bar height in pixels (0 when the system gives none).
 */
package com.base.mclibrary.utils.currency;

import android.content.Context;

public class DensityUtil {

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
