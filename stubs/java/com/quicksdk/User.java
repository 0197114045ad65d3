package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Stand-in for the Quick channel SDK (a sign-in service that cannot be had here): login signs a
 * user in at once with a uid and a random token this stand-in issues (no login screen); logout
 * and an account switch answer their notifiers; role reports are logged.
 */
public class User {

    private static final User INSTANCE = new User();

    private static final AtomicLong NEXT_UID = new AtomicLong(100001);
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile UserInfo current;

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        final QuickSDK quick = QuickSDK.getInstance();
        if (!Sdk.getInstance().isInited()) {
            Log.i(Sdk.TAG, "login before init");
            quick.post(new Runnable() {
                @Override
                public void run() {
                    if (quick.getLoginNotifier() != null) {
                        quick.getLoginNotifier().onFailed("-1", "sdk not inited");
                    }
                }
            });
            return;
        }
        final UserInfo user = issueUser();
        current = user;
        Log.i(Sdk.TAG, "login uid=" + user.getUID());
        quick.post(new Runnable() {
            @Override
            public void run() {
                if (quick.getLoginNotifier() != null) {
                    quick.getLoginNotifier().onSuccess(user);
                }
            }
        });
    }

    public void logout(Activity activity) {
        final QuickSDK quick = QuickSDK.getInstance();
        final boolean loggedIn = current != null;
        current = null;
        Log.i(Sdk.TAG, "logout loggedIn=" + loggedIn);
        quick.post(new Runnable() {
            @Override
            public void run() {
                if (quick.getLogoutNotifier() == null) {
                    return;
                }
                if (loggedIn) {
                    quick.getLogoutNotifier().onSuccess();
                } else {
                    quick.getLogoutNotifier().onFailed("-1", "no user logged in");
                }
            }
        });
    }

    /**
     * The user's switch in the channel's own account page (a test's own call): signs another user
     * in and answers the switch-account notifier.
     */
    public void switchAccount(Activity activity) {
        final QuickSDK quick = QuickSDK.getInstance();
        final UserInfo user = issueUser();
        current = user;
        Log.i(Sdk.TAG, "switchAccount uid=" + user.getUID());
        quick.post(new Runnable() {
            @Override
            public void run() {
                if (quick.getSwitchAccountNotifier() != null) {
                    quick.getSwitchAccountNotifier().onSuccess(user);
                }
            }
        });
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreateRole) {
        Log.i(Sdk.TAG, (isCreateRole ? "createRole " : "enterGame ") + roleInfo);
    }

    private static UserInfo issueUser() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        UserInfo user = new UserInfo();
        user.setUID(String.valueOf(NEXT_UID.getAndIncrement()));
        user.setToken(token.toString());
        return user;
    }
}
