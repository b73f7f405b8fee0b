/*
 * Converts sizes given in pixels of a 750 px wide design to pixels of this screen.
 */
package com.yl.vlibrary.view;

import android.content.Context;

public class ScreenUtils {

    private static final int DESIGN_WIDTH = 750;

    public static int getPxWithPcScale(Context context, int designPx) {
        return designPx * context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
    }
}
