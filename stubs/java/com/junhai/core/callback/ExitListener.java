/*
 * Stand-in for the Junhai channel SDK (com.junhai.core.callback.ExitListener): a sign-in and billing service
 * that is not available here. Only the members the game shell calls.
 */
package com.junhai.core.callback;

public interface ExitListener {
    void exitSuccess();
    void exitCancel();
}
