/*
 * Stand-in for the Junhai channel SDK (com.junhai.core.callback.InitListener): a sign-in and billing service
 * that is not available here. Only the members the game shell calls.
 */
package com.junhai.core.callback;

public interface InitListener {
    void initSuccess();
    void initFail(int errorCode, String message);
}
