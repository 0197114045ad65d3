/*
 * Runs the game engine inside an Android activity: onCreate builds the player and makes it the
 * whole window, and the other callbacks forward intent, pause, resume, memory, configuration,
 * focus and destroy events to that one player.
 */
package com.pelvero.jz3d;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the engine's view: creates mUnityPlayer, makes it the content view and passes the
 * lifecycle on to it.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate must run before any other callback here, since each one dereferences
        // mUnityPlayer.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus goes to the player view so that key input reaches the engine.
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent would keep returning the intent that first started the
        // activity.
        super.onNewIntent(intent);
        // The engine reads the launch intent from the activity.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unlike the other callbacks, which call super first, the player is destroyed before the
        // base class runs its own teardown.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
}
