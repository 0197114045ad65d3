package com.quicksdk;

import android.app.Application;
import android.content.Context;

/*
 * Stand-in for the Quick channel SDK's Application (the app's base class): it keeps the
 * application context, which Extend reads the channel's settings from.
 */
public class QuickSdkApplication extends Application {

    private static volatile Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
    }

    static Context getContext() {
        return appContext;
    }
}
