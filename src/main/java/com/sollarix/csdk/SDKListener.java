package com.sollarix.csdk;

/**
 * Results of FunSDK handed to its caller (FunImpl); 1000 = success, 1001 = failure.
 */
public interface SDKListener {

    /**
     * Same codes as onLogin: 1000 on success, 1001 on failure.
     */
    void onInit(int code, String message);

    /**
     * On success the message is the user's token.
     */
    void onLogin(int code, String message);

    void onLogout();

    void onExit();

    /**
     * The age the real-name verification gave.
     */
    void onRealName(int age);
}
