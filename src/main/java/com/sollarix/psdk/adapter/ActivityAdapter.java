/*
 * Gives all eleven IActivity hooks empty bodies, so whatever forwards the game activity's
 * callbacks can call each one on an adapter without effect.
 */
package com.sollarix.psdk.adapter;

import android.content.Intent;
import android.content.res.Configuration;

import com.sollarix.psdk.plugin.IActivity;

/**
 * Every lifecycle hook is a no-op here, so a subclass overrides only the callbacks its channel
 * needs.
 */
public class ActivityAdapter implements IActivity {

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Results are dropped here; an adapter that starts activities for a result has to override
     * this to see them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
