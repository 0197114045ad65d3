package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

/*
 * Stand-in for the Quick channel SDK (a sign-in and billing service that cannot be had here):
 * SwitchAccountNotifier callback, with the members com.sollarix.channel.QuickImpl uses.
 */
public interface SwitchAccountNotifier {

    void onSuccess(UserInfo userInfo);

    void onCancel();

    void onFailed(String code, String msg);
}
