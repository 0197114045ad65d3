/*
 * Sdk.init marks the SDK ready only when both productCode and productKey are non-empty. It then
 * posts onSuccess or onFailed to the init notifier on the main looper, and posts nothing to it if
 * no notifier is set. The lifecycle methods only log. When isShowExitDialog is false, exit posts
 * onSuccess at once; otherwise onSuccess comes only from the dialog's positive button, and
 * cancelling gives no answer.
 */
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/*
 * Stand-in for the Quick channel SDK (a sign-in and billing service that cannot be had here):
 * init checks the product code and key it is given and answers the init notifier; the activity
 * lifecycle is logged; exit asks the user when the channel has its own exit dialog.
 */
public class Sdk {

    static final String TAG = "QuickSDK";

    private static final Sdk INSTANCE = new Sdk();

    private volatile boolean inited;

    public static Sdk getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String productCode, String productKey) {
        Log.i(TAG, "init productCode=" + productCode);
        final QuickSDK quick = QuickSDK.getInstance();
        inited = !TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(productKey);
        quick.post(new Runnable() {
            @Override
            public void run() {
                if (quick.getInitNotifier() == null) {
                    return;
                }
                if (inited) {
                    quick.getInitNotifier().onSuccess();
                } else {
                    quick.getInitNotifier().onFailed("-1", "productCode or productKey is empty");
                }
            }
        });
    }

    boolean isInited() {
        return inited;
    }

    public void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity);
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "onStart " + activity);
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity);
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity);
    }

    public void onRestart(Activity activity) {
        Log.i(TAG, "onRestart " + activity);
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "onStop " + activity);
    }

    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy " + activity);
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    public void exit(Activity activity) {
        Log.i(TAG, "exit");
        final QuickSDK quick = QuickSDK.getInstance();
        if (!quick.isShowExitDialog()) {
            // The game asked the user already.
            quick.post(new Runnable() {
                @Override
                public void run() {
                    if (quick.getExitNotifier() != null) {
                        quick.getExitNotifier().onSuccess();
                    }
                }
            });
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (quick.getExitNotifier() != null) {
                            quick.getExitNotifier().onSuccess();
                        }
                    }
                })
                .show();
    }
}
