/*
 * Stand-in for the ad library's feed ad helper: shows no ad and leaves the container empty.
 */
package com.yl.vlibrary.ad;

import android.app.Activity;
import android.view.ViewGroup;

public class Ad_Feed_Utils {

    public void show_ad(Activity activity, ViewGroup container, String tag) {
    }

    public static void cancelTag(String tag) {
    }
}
