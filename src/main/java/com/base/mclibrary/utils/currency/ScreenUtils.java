/*
 * Converts a size in sp to pixels of this screen.
 */
package com.base.mclibrary.utils.currency;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtils {

    public static int getPxWithPcSp(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
