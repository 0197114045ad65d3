/*
 * Stand-in for the Junhai channel SDK's entry point (com.junhai.api.ChannelApi): a sign-in and
 * billing service that is not available here. It reads the channel's ids from the app's asset
 * xc_jh_sdk/xc_channel_config.json, answers on the main looper as the SDK does, shows a sign-in
 * screen that signs in a user whose id is derived from this device and app (or is cancelled), and
 * answers every payment unpaid (payFail).
 */
package com.junhai.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.junhai.base.bean.Order;
import com.junhai.base.bean.Role;
import com.junhai.base.bean.UserInfo;
import com.junhai.core.callback.ExitListener;
import com.junhai.core.callback.InitListener;
import com.junhai.core.callback.LoginListener;
import com.junhai.core.callback.LogoutListener;
import com.junhai.core.callback.PayListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class ChannelApi {
    private static final String TAG = "ChannelApi";
    private static final String CONFIG_ASSET = "xc_jh_sdk/xc_channel_config.json";
    private static ChannelApi sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private boolean mInited;
    private String mUserId;
    private LogoutListener mLogoutListener;

    public static synchronized ChannelApi getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelApi();
        }
        return sInstance;
    }

    // Lifecycle: the SDK only needs to know its current activity.
    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        mActivity = activity;
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Reads the channel config; the answer arrives later on the main looper: initSuccess, or
     * initFail when the config is missing or unreadable.
     */
    public void init(Activity activity, final InitListener listener) {
        mActivity = activity;
        final JSONObject config = readConfig(activity);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                mInited = config != null;
                if (mInited) {
                    listener.initSuccess();
                } else {
                    listener.initFail(-1, "channel config " + CONFIG_ASSET + " missing or unreadable");
                }
            }
        });
    }

    public String getAppId(Activity activity) {
        JSONObject config = readConfig(activity);
        return config == null ? "" : config.optString("app_id", "");
    }

    public String getPackageId(Activity activity) {
        JSONObject config = readConfig(activity);
        return config == null ? "" : config.optString("package_id", "");
    }

    public void setLogoutListener(LogoutListener listener) {
        mLogoutListener = listener;
    }

    /**
     * Shows the sign-in screen: the player signs in as the user of this device and app (the id is
     * the same on every login here), or cancels, which is answered as a failed login.
     */
    public void login(final LoginListener listener) {
        final Activity activity = mActivity;
        if (!mInited || activity == null) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginFail(-1, "not inited");
                }
            });
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("账号登录")
                        .setCancelable(false)
                        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                                mUserId = "jh_" + sha256(androidId + "|" + activity.getPackageName() + "|" + getAppId(activity)).substring(0, 16);
                                Log.d(TAG, "login " + mUserId);
                                listener.onLoginSuccess(mUserId);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onLoginFail(-2, "cancelled");
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The game's server has verified the login.
     */
    public void onLoginResponse(UserInfo userInfo) {
        Log.d(TAG, "onLoginResponse " + userInfo);
    }

    public void logout() {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mLogoutListener == null) {
                    return;
                }
                if (mUserId == null) {
                    mLogoutListener.onLogoutFail();
                    return;
                }
                mUserId = null;
                mLogoutListener.onLogoutSuccess();
            }
        });
    }

    /**
     * No payment can be made here: every order is answered unpaid.
     */
    public void pay(final Order order, final PayListener listener) {
        Log.d(TAG, "pay " + order + " user " + mUserId);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.payFail();
            }
        });
    }

    public void uploadRoleInfo(Role role, int type) {
        Log.d(TAG, "uploadRoleInfo type " + type + " " + role);
    }

    /**
     * Asks the player to confirm leaving the game.
     */
    public void exit(final Activity activity, final ExitListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage("确定退出游戏吗？")
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.exitSuccess();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.exitCancel();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows the channel's user agreement and privacy policy.
     */
    public void showPrivacy() {
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("用户协议与隐私政策")
                        .setMessage("渠道 " + getPackageId(activity) + " 的用户协议与隐私政策")
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    private JSONObject readConfig(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "read " + CONFIG_ASSET + ": " + e);
            return null;
        }
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
