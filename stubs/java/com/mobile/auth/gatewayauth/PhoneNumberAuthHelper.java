/*
 * Stand-in for the Aliyun one-click phone login SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that cannot be had here. It keeps the SDK's flow and result codes with no carrier
 * behind it: the environment check looks at what the device really has (a key set, a SIM card
 * ready, a cellular connection); the login page is a dialog with the device's masked number, the
 * login button, the privacy tick and the app's registered layouts; its button answers a token
 * made here for the SIM's number, which the platform server exchanges for that number
 * (numberOf), as the real service's server does. Results reach the listener on the main thread,
 * as posted messages.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    public static final String CODE_NO_SIM_FAIL = "600007";
    public static final String CODE_NO_MOBILE_NETWORK_FAIL = "600008";
    public static final String CODE_DECODE_APP_INFO_FAIL = "600017";
    public static final String CODE_ENV_CHECK_SUCCESS = "600024";
    public static final String CODE_GET_TOKEN_FAIL = "600011";
    public static final String CODE_USER_CANCEL = "700000";

    /** The phone number each token handed out stands for, as the service keeps it. */
    private static final Map<String, String> NUMBERS = new ConcurrentHashMap<>();

    private static PhoneNumberAuthHelper sInstance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();
    private TokenResultListener listener;
    private String authSDKInfo;
    private AuthUIConfig uiConfig = new AuthUIConfig.Builder().create();
    private Dialog authPage;
    private Button loginButton;

    private PhoneNumberAuthHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * One helper per process; each call gives it the new listener.
     */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper(context);
        }
        sInstance.listener = listener;
        return sInstance;
    }

    public void setAuthSDKInfo(String info) {
        this.authSDKInfo = info;
    }

    /**
     * Nothing to turn off: this stand-in reads no device identifier.
     */
    public void prohibitUseUtdid() {
    }

    /**
     * Answers 600024 through onTokenSuccess when one-click login can work here, else the reason
     * through onTokenFailed.
     */
    public void checkEnvAvailable(int type) {
        // The type is ignored here. The real SDK checks the environment for the service the type
        // names, either login or number verification.
        final String[] error = envError();
        if (error == null) {
            post(true, result(CODE_ENV_CHECK_SUCCESS, "终端环境检查支持认证", null));
        } else {
            post(false, result(error[0], error[1], null));
        }
    }

    /**
     * Shows the login page on the given activity (600001), or fails with the environment's reason.
     */
    public void getLoginToken(Context context, int timeout) {
        // The timeout is ignored here, so the page waits on the user with no limit. The real SDK
        // fails the request once the timeout passes.
        String[] error = envError();
        if (error != null) {
            post(false, result(error[0], error[1], null));
            return;
        }
        quitLoginPage();
        authPage = buildPage((Activity) context);
        authPage.show();
        post(true, result(CODE_START_AUTHPAGE_SUCCESS, "唤起授权页成功", null));
    }

    public void hideLoginLoading() {
        if (loginButton != null) {
            loginButton.setEnabled(true);
            loginButton.setText(uiConfig.logBtnText);
        }
    }

    /**
     * Closes the login page without a result.
     */
    public void quitLoginPage() {
        if (authPage != null && authPage.isShowing()) {
            authPage.setOnCancelListener(null);
            authPage.dismiss();
        }
        authPage = null;
        loginButton = null;
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfigs.clear();
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfigs.add(config);
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.uiConfig = config;
    }

    /**
     * Null when the key is set, a SIM card is ready and the active network is cellular; else the
     * code and message of the first thing missing.
     */
    private String[] envError() {
        if (TextUtils.isEmpty(authSDKInfo)) {
            return new String[]{CODE_DECODE_APP_INFO_FAIL, "秘钥解析失败"};
        }
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return new String[]{CODE_NO_SIM_FAIL, "未检测到sim卡"};
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return new String[]{CODE_NO_MOBILE_NETWORK_FAIL, "蜂窝网络未开启或不稳定"};
        }
        return null;
    }

    /**
     * The phone number a token stands for, as the service's server answers the app's server;
     * null for a token it never handed out.
     */
    public static String numberOf(String token) {
        return NUMBERS.get(token);
    }

    /** The device's own number with its middle hidden, e.g. 138****8000; empty when unknown. */
    private String maskedNumber() {
        String number = number();
        return number.isEmpty() ? "" : number.substring(0, 3) + "****" + number.substring(7);
    }

    /** The SIM's 11-digit number; empty when unknown. */
    private String number() {
        String number = "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm.getLine1Number();
        } catch (SecurityException e) {
            // no permission to read it
        }
        if (number == null || number.length() < 11) {
            return "";
        }
        return number.substring(number.length() - 11);
    }

    private Dialog buildPage(final Activity activity) {
        final Dialog page = new Dialog(activity);
        page.requestWindowFeature(Window.FEATURE_NO_TITLE);
        page.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        page.setCanceledOnTouchOutside(false);

        FrameLayout root = new FrameLayout(activity);
        int bg = drawableId(activity, uiConfig.pageBackgroundPath);
        if (bg != 0) {
            root.setBackgroundResource(bg);
        } else {
            root.setBackgroundColor(Color.WHITE);
        }

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(0, dp(activity, 30), 0, 0);
        TextView number = new TextView(activity);
        number.setText(maskedNumber());
        number.setTextColor(Color.BLACK);
        number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, uiConfig.numberSizeDp);
        column.addView(number);

        final CheckBox privacy = new CheckBox(activity);
        privacy.setText(privacyText());
        privacy.setTextColor(uiConfig.privacyBaseColor);
        privacy.setTextSize(12);
        privacy.setVisibility(uiConfig.checkboxHidden ? View.GONE : View.VISIBLE);

        loginButton = new Button(activity);
        loginButton.setText(uiConfig.logBtnText);
        loginButton.setTextColor(uiConfig.logBtnTextColor);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, uiConfig.logBtnTextSizeDp);
        int btnBg = drawableId(activity, uiConfig.logBtnBackgroundPath);
        if (btnBg != 0) {
            loginButton.setBackgroundResource(btnBg);
        }
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(activity, uiConfig.logBtnWidth), dp(activity, uiConfig.logBtnHeight));
        blp.topMargin = dp(activity, 12);
        column.addView(loginButton, blp);
        final Button button = loginButton;
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacy.getVisibility() == View.VISIBLE && !privacy.isChecked()) {
                    Toast.makeText(activity, "请先阅读并同意" + privacyText(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Loading until the app calls hideLoginLoading or closes the page.
                button.setEnabled(false);
                button.setText("...");
                String number = number();
                if (number.isEmpty()) {
                    post(false, result(CODE_GET_TOKEN_FAIL, "获取token失败", null));
                    return;
                }
                String token = UUID.randomUUID().toString();
                NUMBERS.put(token, number);
                post(true, result(CODE_SUCCESS, "获取token成功", token));
            }
        });
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        plp.bottomMargin = dp(activity, 12);
        root.addView(privacy, plp);

        // The app's layouts lie over the page, each told when its view is made.
        for (AuthRegisterXmlConfig config : xmlConfigs) {
            View view = LayoutInflater.from(activity).inflate(config.layoutId, root, false);
            root.addView(view);
            if (config.delegate != null) {
                config.delegate.setRootView(activity, view);
                config.delegate.onViewCreated(view);
            }
        }

        page.setContentView(root, new ViewGroup.LayoutParams(dp(activity, uiConfig.dialogWidth), dp(activity, uiConfig.dialogHeight)));
        page.getWindow().setLayout(dp(activity, uiConfig.dialogWidth), dp(activity, uiConfig.dialogHeight));
        // The back key leaves the page: the user cancelled.
        page.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                authPage = null;
                loginButton = null;
                post(false, result(CODE_USER_CANCEL, "用户取消操作", null));
            }
        });
        return page;
    }

    /**
     * The app's terms, then the carrier's own terms named after the SIM's operator (in the
     * vendor prefix and suffix) when the operator is known.
     */
    private String privacyText() {
        String text = uiConfig.privacyOneName == null ? "" : uiConfig.privacyOneName;
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperatorName();
        if (!TextUtils.isEmpty(operator)) {
            text += " " + uiConfig.privacyPrefix + operator + "认证服务条款" + uiConfig.privacySuffix;
        }
        return text;
    }

    private static int drawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static String result(String code, String msg, String token) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            o.put("msg", msg);
            if (token != null) {
                o.put("token", token);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    private void post(final boolean success, final String ret) {
        final TokenResultListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                if (success) {
                    l.onTokenSuccess(ret);
                } else {
                    l.onTokenFailed(ret);
                }
            }
        });
    }
}
