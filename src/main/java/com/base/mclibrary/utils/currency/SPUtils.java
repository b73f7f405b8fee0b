/*
 * Static string storage in one SharedPreferences file; saving uses the application from LApp.
 */
package com.base.mclibrary.utils.currency;

import android.content.Context;

import com.yl.vlibrary.app.LApp;

public class SPUtils {

    private static final String FILE_NAME = "sp_utils";

    public static void saveString(String key, String value) {
        LApp.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
