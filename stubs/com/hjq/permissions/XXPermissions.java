/*
 * Small replacement for the XXPermissions library (not served by the registries here): only the
 * isGranted check this app calls, on top of ContextCompat.checkSelfPermission.
 */
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class XXPermissions {

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
