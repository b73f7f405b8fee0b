/*
 * The storage permission to ask for on the running SDK: the media permissions from Android 13,
 * READ_EXTERNAL_STORAGE from Android 11 (where WRITE_EXTERNAL_STORAGE is no longer granted),
 * WRITE_EXTERNAL_STORAGE before.
 */
package com.yl.vlibrary.app;

import android.Manifest;
import android.os.Build;

public class LConstant {

    public static String getStoreReadPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static String getStoreWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_VIDEO;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }
}
