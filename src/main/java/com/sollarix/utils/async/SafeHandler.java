/*
 * Handler bound to a given Looper that logs any Exception or Error thrown while dispatching a
 * message, rather than letting it propagate, so one failing message does not end the looper's
 * thread.
 */
package com.sollarix.utils.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class SafeHandler extends Handler {
    private final static String TAG = "SafeSchedulerHandler";

    SafeHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception ex) {
            Log.d(TAG, "dispatchMessage Exception " + msg + " , " + ex);
        } catch (Error err) {
            Log.d(TAG, "dispatchMessage error " + msg + " , " + err);
        }
    }

}
