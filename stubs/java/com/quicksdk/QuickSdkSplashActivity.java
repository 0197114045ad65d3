package com.quicksdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/*
 * Stand-in for the Quick channel SDK's splash screen: shows a plain screen in
 * getBackgroundColor() and, after a short delay on the main looper, calls onSplashStop(), where
 * the subclass goes on to the game.
 */
public abstract class QuickSdkSplashActivity extends Activity {

    /** How long the splash stays before onSplashStop(), in milliseconds. */
    static final long SPLASH_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable splashStop = new Runnable() {
        @Override
        public void run() {
            onSplashStop();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View splash = new View(this);
        splash.setBackgroundColor(getBackgroundColor());
        setContentView(splash);
        handler.postDelayed(splashStop, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(splashStop);
        super.onDestroy();
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    public abstract void onSplashStop();
}
