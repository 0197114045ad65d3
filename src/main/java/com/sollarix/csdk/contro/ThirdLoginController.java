/*
 * Drives a one-key phone-number login built on the gateway auth helper, and falls back to the
 * SDK's own login dialog when it cannot finish. loginByOneKey reads the stored auth key and
 * creates a shared helper whose listener reacts to result codes. One code styles the auth page,
 * requests a login token and starts a loading dialog with a timeout, and a token code is exchanged
 * with the server through ApiClient.thirdLogin. Failures close the auth page, report through
 * ApiClient.report and reopen a login dialog. The static helper, loading dialog and timer are
 * shared across calls, and a nested thread downloads an image for a Handler.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginController {

    private static final String TAG = ThirdLoginController.class.getSimpleName();
    /**
     * Passed to thirdLogin and to one report call as the login type, where the other report calls
     * in this class pass 0.
     */
    private static final int TYPE_THIRD_ALI = 1;

    /**
     * Replaced on each loginByOneKey call; the callbacks and configLoginTokenLandDialog read this
     * field, so they act on the helper from the latest call.
     */
    private static PhoneNumberAuthHelper mAlicomAuthHelper;
    /**
     * Managed together with timer: showLoadingDialog creates the dialog and starts the timer, and
     * hideLoadingDialog dismisses the dialog, clears this field and cancels the timer.
     */
    private static BaseDialog loadingDialog;
    private static CountDownTimer timer;
    /**
     * Set true when code 600024 arrives in onTokenSuccess, and false when a failure carries 600013
     * or 600008.
     */
    public static boolean checkRet = false;

    /**
     * Time of the last new guest-login request sent from the auth page, in milliseconds since the
     * epoch; it is used to drop taps less than 1000 ms apart.
     */
    private static long lastClick;
    /**
     * Set when the auth page reports it is shown, and cleared whenever the page is quit.
     */
    private static boolean isShowedAuthPage;

    public static void loginByOneKey(Activity activity, BaseDialog dialog) {

        // With an empty key and no caller dialog, the main login dialog opens and the method
        // returns. With an empty key and a caller dialog, the flow goes on and the helper is given
        // the empty key.
        String authSdkInfo = SDKUtils.getSP(activity, "aliPhoneAuthKey", "");
        if(TextUtils.isEmpty(authSdkInfo) && dialog == null) {
            new MainLoginDialog(activity, false, false).show();
            return;
        }

        // Each result callback moves to the UI thread with runOnUiThread because it dismisses and
        // shows dialogs, which Android allows only on the main thread.
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(final String tokenResult) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        SDKLogger.d(TAG, "onTokenSuccess:" + tokenResult);

                        TokenRet tokenRet = TokenRet.fromJson(tokenResult);
                        // On this code the caller's dialog is closed, the auth page is styled, and
                        // a login token is requested with a 4500 ms limit. The loading dialog's
                        // 5000 ms timer starts right after, so the token request's own limit runs
                        // out first.
                        if ("600024".equals(tokenRet.getCode())) {
                            checkRet = true;
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                            configLoginTokenLandDialog(activity);
                            mAlicomAuthHelper.getLoginToken(activity, 4500);
                            showLoadingDialog(activity);
                        } else if ("600001".equals(tokenRet.getCode())) {
                            //唤起授权成功
                            isShowedAuthPage = true;
                            hideLoadingDialog();
                            ApiClient.report(activity, 3, TYPE_THIRD_ALI, tokenRet.getMsg());
                        } else if ("600000".equals(tokenRet.getCode())) {
                            //获取token成功
                            ApiClient.thirdLogin(activity, TYPE_THIRD_ALI, tokenRet.getToken(), new ApiListener() {
                                @Override
                                public void onResponse(JSONObject response) throws JSONException {
                                    mAlicomAuthHelper.hideLoginLoading();
                                    mAlicomAuthHelper.quitLoginPage();
                                    isShowedAuthPage = false;
                                    LoginController.getInstance().loginSuccess(activity, response);
                                }

                                @Override
                                public void onFailed(int code, String msg, JSONObject response) {
                                    mAlicomAuthHelper.hideLoginLoading();
                                    mAlicomAuthHelper.quitLoginPage();
                                    isShowedAuthPage = false;
                                    // The caller's dialog is reopened only when it is hidden, so a
                                    // visible one is not shown twice; with no caller dialog a
                                    // fresh main login dialog appears.
                                    if(dialog == null) {
                                        new MainLoginDialog(activity, false, false).show();
                                    } else if(!dialog.isShowing()) {
                                        dialog.show();
                                    }
                                    // A response without the popupMsg and customerURL keys, or
                                    // none at all (network failure), yields empty strings.
                                    LoginController.showLoginFailedTips(activity, msg, response == null ? "" : response.optString("popupMsg"), response == null ? "" : response.optString("customerURL"));
                                }
                            });
                        } else {
                            //获取token失败
                            hideLoadingDialog();
                            // Any other code only hides the loading dialog and reports with type
                            // 0, leaving the auth page and the caller's dialog as they are.
                            ApiClient.report(activity, 3, 0, tokenRet.getMsg());
                        }
                    }
                });
            }

            @Override
            public void onTokenFailed(final String tokenResult) {
                SDKLogger.d(TAG, "onTokenFailed:" + tokenResult);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Hiding the loading dialog here also cancels its timer, so the timeout
                        // cannot later open a second login dialog after this failure has already
                        // opened one.
                        hideLoadingDialog();
                        mAlicomAuthHelper.hideLoginLoading();
                        mAlicomAuthHelper.quitLoginPage();
                        isShowedAuthPage = false;
                        TokenRet ret = TokenRet.fromJson(tokenResult);
                        ApiClient.report(activity, 3, 0, ret.getMsg());
                        if("600013".equals(ret.getCode()) || "600008".equals(ret.getCode())) {
                            checkRet = false;
                        }
                        // Code 700000 clears the shown flag as well.
                        if("700000".equals(ret.getCode())) {
                            isShowedAuthPage = false;
                        }
                        // The one-key page was closed above, so the user is sent back to a login
                        // dialog: a new one when none was passed in, the passed one if it is
                        // hidden, and a toast if it is already visible.
                        if(isShowedAuthPage) {
                            ToastUtil.showToast(activity, ret.getMsg(), true, true);
                        } else if(dialog == null) {
                            new MainLoginDialog(activity, false, false).show();
                        } else if(!dialog.isShowing()) {
                            dialog.show();
                        } else {
                            ToastUtil.showToast(activity, ret.getMsg(), true, true);
                        }
                    }
                });
            }
        });
        // The key is applied and the checks started only after the helper and its listener exist,
        // so any results they produce can reach the callbacks above.
        mAlicomAuthHelper.setAuthSDKInfo(authSdkInfo);
        mAlicomAuthHelper.checkEnvAvailable(2);
        mAlicomAuthHelper.prohibitUseUtdid();
    }

    private static void configLoginTokenLandDialog(final Activity activity) {

        //设置授权界面xml
        mAlicomAuthHelper.removeAuthRegisterXmlConfig();
        // The custom layout replaces any layout registered by an earlier attempt, which the remove
        // call above clears first.
        mAlicomAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(ResourceHelper.getIdByName(activity, "layout", "ffunc_other_login"), new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        // findViewById and getContext here belong to the delegate and resolve
                        // views in the inflated custom layout; every id is looked up by resource
                        // name at runtime.
                        TextView tvOtherLoginView = (TextView) findViewById(ResourceHelper.getIdByName(activity, "id", "tv_other_login"));
                        tvOtherLoginView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The one-key page is closed before the main login dialog opens,
                                // so the user sees only the dialog.
                                mAlicomAuthHelper.quitLoginPage();
                                new MainLoginDialog(activity, false, false).show();
                            }
                        });
                        TextView tvVisitorLoginView = (TextView) findViewById(ResourceHelper.getIdByName(activity, "id", "tv_visitor_login"));
                        tvVisitorLoginView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A stored guest is signed back in with its saved token. Without
                                // one, a new guest login is requested, throttled by lastClick,
                                // while the stored-guest path has no throttle.
                                UserBean visitor = DBHelper.getInstance().getVisitor();
                                if(visitor != null) {
                                    ApiClient.token(activity, visitor.getToken(), new ApiListener() {
                                        @Override
                                        public void onResponse(JSONObject response) throws JSONException {
                                            LoginController.getInstance().loginSuccess(activity, response);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int code, String msg, JSONObject response) {
                                            // Only a token error closes the page and opens the
                                            // main login dialog with its third argument true;
                                            // every failure, this one included, shows the failure
                                            // tips.
                                            if(code == ApiClient.CODE_TOKEN_ERROR) {
                                                mAlicomAuthHelper.quitLoginPage();
                                                new MainLoginDialog(activity, false, true).show();
                                            }
                                            LoginController.showLoginFailedTips(activity, msg, response == null ? "" : response.optString("popupMsg"), response == null ? "" : response.optString("customerURL"));
                                        }
                                    });
                                } else if(System.currentTimeMillis() - lastClick >= 1000) {
                                    lastClick = System.currentTimeMillis();
                                    ApiClient.visitorLogin(activity, new ApiListener() {
                                        @Override
                                        public void onResponse(JSONObject response) throws JSONException {
                                            LoginController.getInstance().loginSuccess(activity, response);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int code, String msg, JSONObject response) {
                                            LoginController.showLoginFailedTips(activity, msg, response == null ? "" : response.optString("popupMsg"), response == null ? "" : response.optString("customerURL"));
                                        }
                                    });
                                }
                            }
                        });
                        // When guest login is off, the guest entry is removed and the other-login
                        // entry is pinned to the parent's start edge, taking the space the guest
                        // view left.
                        if(LoginController.getInstance().isVisitorOn()) {
                            tvVisitorLoginView.setVisibility(View.VISIBLE);
                        } else {
                            tvVisitorLoginView.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvOtherLoginView.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            tvOtherLoginView.setLayoutParams(layoutParams);
                        }
                        // The icon container's top margin is set from 150 dp, converted to pixels
                        // by SDKUtils.dip2px.
                        int margin = SDKUtils.dip2px(getContext(), 150);
                        View container = findViewById(ResourceHelper.getIdByName(activity, "id", "container_icon"));
                        ((RelativeLayout.LayoutParams) container.getLayoutParams()).topMargin = margin;
                    }
                }).build());

        //设置授权界面样式
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()

                .setPageBackgroundPath("ffunc_bg_dialog")

                .setDialogWidth(335)
                .setDialogHeight(286)
                .setDialogBottom(false)

                .setAuthPageActIn("ffunc_in_activity", "ffunc_out_activity")
                .setAuthPageActOut("ffunc_in_activity", "ffunc_out_activity")

                .setNavHidden(true)
                .setLogoHidden(true)

                .setSloganHidden(true)

                .setSwitchAccHidden(true)

                .setNumberLayoutGravity(Gravity.CENTER_VERTICAL)
                .setNumFieldOffsetY(0)
                .setNumberSizeDp(26)

                .setLogBtnBackgroundPath("ffunc_sel_pos_btn")
                .setLogBtnLayoutGravity(Gravity.CENTER_VERTICAL)
                .setLogBtnOffsetY(60)
                .setLogBtnWidth(303)
                .setLogBtnHeight(44)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextSizeDp(17)
                .setLogBtnTextColor(Color.WHITE)

                .setCheckboxHidden(false)
                .setProtocolGravity(Gravity.CENTER_VERTICAL)
                .setPrivacyOffsetY_B(20)
                .setAppPrivacyOne(ResourceHelper.getStringById(activity, "ffunc_protocol_user"), LoginController.getInstance().getProtocolUrl())
                .setAppPrivacyColor(Color.parseColor("#656565"), ResourceHelper.getColorById(activity, "ffunc_main_color"))
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .create());
    }

    /**
     * One loading dialog is reused while it exists, and any earlier timer is cancelled so only one
     * 5000 ms countdown is pending. If nothing calls hideLoadingDialog within that time, onFinish
     * reports the timeout and falls back to the main login dialog.
     */
    private static void showLoadingDialog(final Activity context) {
        // The loading dialog is built from the activity that shows it and dropped once hidden.
        if(loadingDialog == null) {
            loadingDialog = new BaseDialog(context, false);
        }
        loadingDialog.show();
        if(timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                hideLoadingDialog();
                ApiClient.report(context, 3, 0, "一键登录唤起超时");
                new MainLoginDialog(context, false, false).show();
            }
        };
        timer.start();
    }

    private static void hideLoadingDialog() {
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        // Cancelling here stops a pending expiry from opening the fallback dialog after a result
        // has already arrived.
        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     * Runs on its own thread because it does blocking network I/O, and hands its result back
     * through the Handler.
     */
    public static class LoadThumbImgTask extends Thread {
        private Context mContext;
        private String mUrl;
        private Handler mHandler;
        private int mWhat;

        public LoadThumbImgTask(Context context, String url, Handler handler) {
            // The short constructor picks mode 0, the PNG-bytes reply.
            this(context, url,0, handler);
        }

        public LoadThumbImgTask(Context context, String url, int what, Handler handler) {
            this.mContext = context;
            this.mUrl = url;
            this.mWhat = what;
            this.mHandler = handler;
        }

        @Override
        public void run() {
            Bitmap bmp = null;
            try {
                // Only URLs ending in .png or .jpg are fetched. Anything else, null or empty
                // included, throws into the catch below, so bmp stays null and the per-mode
                // fallback runs.
                if(!TextUtils.isEmpty(mUrl) && (mUrl.endsWith(".png") || mUrl.endsWith(".jpg"))) {
                    URL myFileUrl = new URL(mUrl);
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    // Connecting is bounded at 10000 ms; a failed connection lands in the catch
                    // with bmp still null.
                    conn.setConnectTimeout(10000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which is then handled
                    // like a failed download.
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (Exception e) {
                SDKLogger.d(TAG, "load image exception: " + e.getLocalizedMessage());
            }
            // Mode 0 always replies: a failed load is replaced by the bundled drawable, and the
            // bitmap is sent as PNG bytes in msg.obj with what left at 0.
            if(mWhat == 0) {
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(mContext.getResources(), ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_float_img"));
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the bytes.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Message msg = mHandler.obtainMessage();
                msg.obj = bytes;
                mHandler.sendMessage(msg);
            }
            // Mode 1 sends the Bitmap itself, or what = -1 with no obj when loading failed; a mode
            // other than 0 or 1 sends nothing.
            if(mWhat == 1) {
                Message msg = mHandler.obtainMessage();
                if(bmp == null) {
                    msg.what = -1;
                } else {
                    msg.obj = bmp;
                }
                mHandler.sendMessage(msg);
            }
        }
    }


}
