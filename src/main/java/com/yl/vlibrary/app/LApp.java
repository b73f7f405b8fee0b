/*
 * The application class: keeps its own instance and tracks the Activity now in front through
 * ActivityLifecycleCallbacks.
 */
package com.yl.vlibrary.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The class registers itself as its own lifecycle observer, so activityTop follows every Activity
 * of the process.
 */
public class LApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * The instance is null until onCreate runs. SPUtils.saveString reads it.
     */
    private static LApp instance;
    /**
     * The field is static, so it holds a strong reference to the Activity until another one
     * replaces it or it is destroyed.
     */
    private static Activity activityTop;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public static LApp getInstance() {
        return instance;
    }

    public static Activity getActivityTop() {
        return activityTop;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // activityTop is set on create as well as on resume, so code that runs during an
        // Activity's onCreate already finds that Activity.
        activityTop = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityTop = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is cleared only if the destroyed Activity is still the recorded one. If
        // another Activity resumed since, that one is kept.
        if (activityTop == activity) {
            activityTop = null;
        }
    }
}
