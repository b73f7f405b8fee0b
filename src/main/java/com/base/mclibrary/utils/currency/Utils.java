/*
 * Screen size helpers: dp to pixels and the display width in pixels.
 */
package com.base.mclibrary.utils.currency;

import android.content.Context;

public class Utils {

    public static int dp2Px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
