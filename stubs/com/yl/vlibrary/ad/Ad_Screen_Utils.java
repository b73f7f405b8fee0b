/*
 * Stand-in for the ad library's full-screen ad helper: shows no ad.
 */
package com.yl.vlibrary.ad;

import android.app.Activity;

public class Ad_Screen_Utils {

    public void init(Activity activity) {
    }
}
