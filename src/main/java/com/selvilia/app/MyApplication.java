/*
 * Application subclass whose analytics pause and resume hooks, called from MainActivity, do
 * nothing.
 */
package com.selvilia.app;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void pauseAnalytics() {

    }

    public static void resumeAnalytics() {

    }

}
