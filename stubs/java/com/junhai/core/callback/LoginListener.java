/*
 * Stand-in for the Junhai channel SDK (com.junhai.core.callback.LoginListener): a sign-in and billing service
 * that is not available here. Only the members the game shell calls.
 */
package com.junhai.core.callback;

public interface LoginListener {
    void onLoginSuccess(String session);
    void onLoginFail(int errorCode, String message);
}
