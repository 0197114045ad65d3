/*
 * Keeps one shared controller for the floating widget, which owns the float view, a full-screen
 * web popup, a contact dialog and a background polling thread. createFloat first tears down any
 * previous float through destroyFloat and then builds one view variant. showFloat, hideFloat,
 * openFloatByUrl and queryAward act on that view and do nothing while none exists. queryAward
 * starts a ScheduledThread whose results arrive on the main looper and may open the web popup.
 * destroyFloat dismisses both dialogs, removes the view's windows, interrupts the thread and sets
 * all four fields to null.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.ui.AFloatView;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.FloatSideView;
import com.sollarix.csdk.ui.FloatView;
import com.sollarix.csdk.ui.FloatView2;
import com.sollarix.csdk.ui.FullScreenWebDialog;
import com.sollarix.utils.SignUtils;

import org.json.JSONObject;

public class Floating {
    /**
     * Created lazily by getInstance, which is synchronized so two first calls cannot build two
     * instances.
     */
    private static Floating sFloat;
    public static String qiyuChatUrl = "";
    public static long qiyuCloseTime = 0;

    protected AFloatView mFloatView;
    private FullScreenWebDialog fswDialog;
    private ContactDialog cDialog;
    private ScheduledThread sThread;

    public static synchronized Floating getInstance() {
        if (sFloat == null) {
            sFloat = new Floating();
        }
        return sFloat;
    }

    public void createFloat(Activity activity, int floatType, String loc, String src, String account,
                            String customer, String sidebar) {
        // Clears the previous float, dialogs and thread first, so calling createFloat again
        // replaces windows rather than stacking them.
        destroyFloat();
        // The text starts with '&', so it extends whatever query string customer already holds; a
        // null customer becomes the text "null" followed by it.
        customer += "&sdkVersion=5.3.9"; // sdk版本号
        // Falls back to type 0 when sidebar is empty or the app's package signature differs from
        // the fixed value, so types 1 and 2 need both conditions to hold.
        if (TextUtils.isEmpty(sidebar) || !"c469544b845962c3fe042452fcf58077".equals(SignUtils.getPackageSign(activity))) {
            floatType = 0;
        }
        // Any other type, such as 0 or 5, builds the plain FloatView, which takes neither src nor
        // sidebar.
        switch (floatType) {
            case 2:
                mFloatView = new FloatView2(activity, loc, account, customer, sidebar);
                break;
            case 1:
                mFloatView = new FloatSideView(activity, loc, src, account, customer, sidebar);
                break;
            default:
                mFloatView = new FloatView(activity, loc, account, customer);
        }
    }

    public void showFloat() {
        if (mFloatView != null) {
            mFloatView.showFloat();
        }
    }

    public void queryAward() {
        if (mFloatView == null) {
            return;
        }
        // Keeps a single poller: a live earlier thread is interrupted, which also clears its loop
        // flag, before the new one replaces it.
        if (sThread != null && sThread.isAlive()) {
            sThread.interrupt();
            sThread = null;
        }
        // Bound to the main looper so dialog work runs on the UI thread, even though messages come
        // from the polling thread as JSON strings.
        sThread = new ScheduledThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject result = new JSONObject((String) msg.obj);
                    String popupUrl = result.getString("popupUrl"); // get redpacket url
                    // A missing popupUrl makes getString throw, and the empty catch drops that
                    // message; a popup also needs the side panel to be closed.
                    if (!mFloatView.sideShowing() && !TextUtils.isEmpty(popupUrl)) {
                        // A dialog that is still showing is reused with the new URL; otherwise a
                        // new one is built on the SDK's main activity.
                        if (fswDialog == null || !fswDialog.isShowing()) {
                            fswDialog = new FullScreenWebDialog(FunSDK.getInstance().getMainAct(), true);
                        }
                        fswDialog.show(popupUrl);
                    }
                } catch (Exception e) {
                }
            }
        });
        sThread.start();
    }

    public void openFloatByUrl(String fbUrl) {
        if (mFloatView == null) {
            return;
        }
        // Only the side view and FloatView2 handle a popup by URL; for the plain FloatView this
        // call does nothing.
        if (mFloatView instanceof FloatSideView) {
            ((FloatSideView) mFloatView).showPopByWin(fbUrl);
        }
        if (mFloatView instanceof FloatView2) {
            ((FloatView2) mFloatView).showPopByWin(fbUrl);
        }
    }

    public void hideFloat() {
        if (mFloatView != null) {
            mFloatView.hideFloat();
        }
    }

    public ContactDialog getContactDialog() {
        // Returns the visible dialog when there is one, so onActivityResult reaches the same
        // instance; a hidden or absent one is replaced.
        if (cDialog == null || !cDialog.isShowing()) {
            cDialog = new ContactDialog(FunSDK.getInstance().getMainAct());
        }
        return cDialog;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the contact dialog has closed are dropped.
        if (cDialog != null && cDialog.isShowing()) {
            cDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void destroyFloat() {
        if (fswDialog != null && fswDialog.isShowing()) {
            fswDialog.dismiss();
        }
        fswDialog = null;
        if (cDialog != null && cDialog.isShowing()) {
            cDialog.dismiss();
        }
        cDialog = null;
        if (mFloatView != null) {
            mFloatView.removeAllWindow();
        }
        mFloatView = null;
        // interrupt() also clears the thread's loop flag, so it stops even when it is not
        // sleeping.
        if (sThread != null) {
            sThread.interrupt();
        }
        sThread = null;
    }
}
