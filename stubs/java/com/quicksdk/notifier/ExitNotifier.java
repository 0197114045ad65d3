package com.quicksdk.notifier;

/*
 * Stand-in for the Quick channel SDK (a sign-in and billing service that cannot be had here):
 * ExitNotifier callback, with the members com.sollarix.channel.QuickImpl uses.
 */
public interface ExitNotifier {

    void onSuccess();

    void onFailed(String code, String msg);
}
