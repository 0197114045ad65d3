/*
 * Acts as the concrete launcher activity: it supplies the SDK bridge built around the
 * UserSystemImpl singleton. It forwards each lifecycle, result, permission and configuration
 * callback to the ChannelApi singleton, and some of them to sdkApi as well. Each override calls
 * super first, except onSaveInstanceState and onRestoreInstanceState, where sdkApi runs before
 * super.
 */
package com.pelvero.jz3d;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.pelvero.jz3d.sdk.api.SdkApiBase;
import com.junhai.api.ChannelApi;

public class GYMainActivity extends GYBaseActivity {
    @Override
    protected SdkApiBase initSdkApi() {
        // Called from GYBaseActivity.onCreate, which stores the result in the static sdkApi.
        return new SdkApiBase(this, UserSystemImpl.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so sdkApi has already been assigned when ChannelApi is told
        // about creation.
        ChannelApi.getInstance().onCreate(this);

        // On recreation the restored bundle is handed to sdkApi here already; the framework restores
        // it again after onStart.
        if (savedInstanceState!=null) {
            // sdkApi.onRestoreInstanceState therefore sees the same bundle twice on recreation and
            // has to cope with that.
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChannelApi.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelApi.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelApi.getInstance().onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelApi.getInstance().onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the static sdkApi, so it relies on initSdkApi having returned non-null.
        sdkApi.onDestroy();
        ChannelApi.getInstance().onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ChannelApi.getInstance().onStart(this);
        // Reports focus to ChannelApi on every start, in addition to the framework's own focus
        // callbacks.
        onWindowFocusChanged(true);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChannelApi.getInstance().onNewIntent(this,intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkApi.onActivityResult(requestCode, resultCode, data);
        ChannelApi.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ChannelApi.getInstance().onWindowFocusChanged(this,hasFocus);
    }

    /**
     * 内存不足调用
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * 保存当前状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // sdkApi writes into the bundle before super saves the view state, and ChannelApi adds its
        // data afterwards, so all three end up in the same bundle.
        sdkApi.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
        ChannelApi.getInstance().onSaveInstanceState(this,outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        sdkApi.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 配置变化（如屏幕旋转）调用
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChannelApi.getInstance().onConfigurationChanged(this, newConfig);
    }

    /**
     * 权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChannelApi.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
