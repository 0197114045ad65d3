/*
 * Hooks for lifecycle, new intents, activity results, configuration changes and permission
 * results, with the platform's argument lists; none is given the Activity itself.
 */
package com.sollarix.psdk.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * 接收游戏 Activity 的生命周期回调，由 SollaRix 转发
 */
public interface IActivity {

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onRestart();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
