package com.quicksdk.notifier;

/*
 * Stand-in for the Quick channel SDK (a sign-in and billing service that cannot be had here):
 * LogoutNotifier callback, with the members com.sollarix.channel.QuickImpl uses.
 */
public interface LogoutNotifier {

    void onSuccess();

    void onFailed(String code, String msg);
}
