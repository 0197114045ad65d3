/*
 * Bootstraps the SDK when the Android process starts. attachBaseContext reads the debug flag and
 * an optional proxy application class from meta-data. onCreate then works in the main process
 * only: it reads the game and channel ids, loads the channel params, sets up crash handling and
 * picks the channel, tracking and ads plugins. All of these values go into the SollaRix singleton.
 * A proxy IApplication, when one loads, gets the attach, create and configuration-change calls
 * after the base class has handled each one.
 */
package com.sollarix.psdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.plugin.IAdTracking;
import com.sollarix.psdk.plugin.IApplication;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.plugin.IMediation;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.ProcessUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.oaid.DeviceIdentifier;
import com.quicksdk.QuickSdkApplication;

import org.json.JSONObject;

/**
 * SDK Application
 *
 * <p>
 * 插件注册，配置插件所需的参数
 */
public class FFPApplication extends QuickSdkApplication {

    private static final String TAG = FFPApplication.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is attached before meta-data is read from it; this
        // is also where iApplication gets its value, before onCreate runs.
        onAppAttachBaseContext(base);
    }

    private void onAppAttachBaseContext(Context baseContext) {
        SollaRix.getInstance().setApplication(this);
        Bundle bundle = SDKUtils.getMetaData(baseContext);
        if (bundle.containsKey("FFP_DEBUG")) {
            // The meta-data value is cast to Boolean, so FFP_DEBUG must be declared as a boolean;
            // a string value would throw ClassCastException here.
            SDKLogger.setDebug((Boolean) bundle.get("FFP_DEBUG"));
        }
        if (bundle.containsKey("FFP_PLUGIN_PROXY_APP")) {
            String appClassName = bundle.getString("FFP_PLUGIN_PROXY_APP");
            // Stays null when the name is empty or the class can't be loaded or instantiated;
            // every later proxy call checks for null first.
            iApplication = newApplicationInstance(appClassName);
            if (iApplication != null) {
                SDKLogger.d(TAG, "load a plugin application: " + appClassName);
                iApplication.onProxyAttachBaseContext(baseContext);
            }
        }
    }

    private IApplication iApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        if (SDKUtils.isCallOnCreate("callApplicationOnCreate")) {
            SDKLogger.d(TAG, "app onCreate method was called!");
        }
        String currentProcessName = ProcessUtil.getCurrentProcessName(this);
        // Other processes of the app also create this Application; the check limits SDK setup and
        // the proxy's onCreate to the process named after the package.
        if (currentProcessName.equals(SDKUtils.getApkPackageName(this))) {
            onAppCreate();
            if (iApplication != null) {
                iApplication.onProxyCreate();
            }
        }
    }

    private void onAppCreate() {
        SollaRix.getInstance().setApplication(this);
        // 获取meta-data配置信息
        Bundle metaData = SDKUtils.getMetaData(this);
        // Only the game id is required and startup fails without it; like FFP_CHANNEL_ID it must
        // be an integer meta-data value because of the Integer cast, and an absent channel id
        // leaves the field at 0.
        if (!metaData.containsKey("FFP_GAME_ID")) {
            // 游戏方没有配置id，抛异常
            throw new IllegalArgumentException("The meta-data \"FFP_GAME_ID\" not configure!");
        }
        SollaRix.getInstance().setGameId((Integer) metaData.get("FFP_GAME_ID"));
        if (metaData.containsKey("FFP_CHANNEL_ID")) {
            SollaRix.getInstance().setChannelId((Integer) metaData.get("FFP_CHANNEL_ID"));
        }
        // Registers the device identifier at startup only if the privacy flag was saved in an
        // earlier session and the device runs Android 10 or higher; otherwise
        // SollaRix.agreedPrivacy registers it later.
        if (SDKUtils.getSP(this, "isAgreedPrivacy", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DeviceIdentifier.register(this);
            }
        }
        // 加载渠道参数
        JSONObject params = SDKUtils.loadChannelParams(this);
        SDKLogger.d(TAG, "channel params: " + params.toString());
        SollaRix.getInstance().setChannelParams(params);
        // 初始化异常处理 (after the channel params: the resent crash report carries them)
        CrashHandler.getInstance().init(this);
        // A missing ffpSDKId counts as 1002. For 1002 the built-in FunImpl is the channel and
        // ffpSDKClass, if set, names a tracking plugin. For any other id ffpSDKClass names the
        // channel plugin itself, so {"ffpSDKId":1005,"ffpSDKClass":"a.B"} makes a.B the channel
        // with no tracking plugin.
        if (params.optInt("ffpSDKId", 1002) == 1002) {
            SDKLogger.d(TAG, "channel sdk is FunSDK");
            // 初始化FFP实现
            SollaRix.getInstance().setChannelPlugin(new FunImpl());
            if (!TextUtils.isEmpty(params.optString("ffpSDKClass"))) {
                // 配置用户行为统计插件
                SollaRix.getInstance().setAdtPlugin((IAdTracking) SDKUtils.initPlugin(params.optString("ffpSDKClass")));
            }
        } else {
            SDKLogger.d(TAG, "channel sdk is third");
            SollaRix.getInstance().setChannelPlugin((IChannel) SDKUtils.initPlugin(params.optString("ffpSDKClass")));
        }
        if (metaData.containsKey("FFP_ADS_ADAPTER")) {
            // 初始化广告配置
            SollaRix.getInstance().setAdsPlugin((IMediation) SDKUtils.initPlugin(String.valueOf(metaData.get("FFP_ADS_ADAPTER"))));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (iApplication != null) iApplication.onProxyConfigurationChanged(newConfig);
    }

    private IApplication newApplicationInstance(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        Class<?> clz;
        try {
            clz = Class.forName(className);
            // Needs an accessible no-argument constructor; any failure, including a class that
            // does not implement IApplication, is logged and returns null.
            return (IApplication) clz.newInstance();
        } catch (Exception e) {
            SDKLogger.d(TAG, "newApplicationInstance exception: " + e.getLocalizedMessage());
        }
        return null;
    }
}
