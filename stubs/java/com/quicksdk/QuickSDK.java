package com.quicksdk;

import android.os.Handler;
import android.os.Looper;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

/*
 * Stand-in for the Quick channel SDK (a sign-in and billing service that cannot be had here):
 * holds the game's notifiers, which Sdk, User and Payment answer on the main thread, and the
 * channel's exit-dialog setting.
 */
public class QuickSDK {

    private static final QuickSDK INSTANCE = new QuickSDK();

    private InitNotifier initNotifier;
    private LoginNotifier loginNotifier;
    private LogoutNotifier logoutNotifier;
    private SwitchAccountNotifier switchAccountNotifier;
    private ExitNotifier exitNotifier;
    private PayNotifier payNotifier;
    private boolean showExitDialog;

    public static QuickSDK getInstance() {
        return INSTANCE;
    }

    public QuickSDK setInitNotifier(InitNotifier notifier) {
        initNotifier = notifier;
        return this;
    }

    public QuickSDK setLoginNotifier(LoginNotifier notifier) {
        loginNotifier = notifier;
        return this;
    }

    public QuickSDK setLogoutNotifier(LogoutNotifier notifier) {
        logoutNotifier = notifier;
        return this;
    }

    public QuickSDK setSwitchAccountNotifier(SwitchAccountNotifier notifier) {
        switchAccountNotifier = notifier;
        return this;
    }

    public QuickSDK setExitNotifier(ExitNotifier notifier) {
        exitNotifier = notifier;
        return this;
    }

    public QuickSDK setPayNotifier(PayNotifier notifier) {
        payNotifier = notifier;
        return this;
    }

    /**
     * Whether the channel shows its own exit dialog on Sdk.exit; false unless set.
     */
    public boolean isShowExitDialog() {
        return showExitDialog;
    }

    /**
     * The channel's setting (a test's own call): Sdk.exit then asks the user itself.
     */
    public void setShowExitDialog(boolean show) {
        showExitDialog = show;
    }

    InitNotifier getInitNotifier() {
        return initNotifier;
    }

    LoginNotifier getLoginNotifier() {
        return loginNotifier;
    }

    LogoutNotifier getLogoutNotifier() {
        return logoutNotifier;
    }

    SwitchAccountNotifier getSwitchAccountNotifier() {
        return switchAccountNotifier;
    }

    ExitNotifier getExitNotifier() {
        return exitNotifier;
    }

    PayNotifier getPayNotifier() {
        return payNotifier;
    }

    /**
     * Answers reach the game later on the main thread, as a channel's answers do.
     */
    void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
