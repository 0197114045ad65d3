/*
 * Gives every IUserSystem operation a default: actions do nothing, and queries return fixed values
 * such as the channel gygame, empty strings or false.
 */
package com.pelvero.jz3d.usersystem;

import android.app.Activity;

public class UserSystemBase implements IUserSystem {
    protected Activity mActivity = null;
    protected boolean mInited = false;

    public String getChannel() {
        return "gygame";
    }

    public String getSDKVersion() {
        return "";
    }

    public String getChannelVar(int varID) {
        return "";
    }

    public void initSDK(Activity activity) {
        // Only stores the activity; mInited is not set here, so isInited stays false unless a
        // subclass sets it.
        mActivity = activity;
    }

    public void login() {
    }

    public void logout() {
    }

    public void exitGame() {
    }

    public boolean isInited() {
        return mInited;
    }

    public void purchase(String prodInfo) {
    }

    public boolean closeSDKUI() {
        return false;
    }

    public void extraAPI(int extraFuncId, String extraParams) {
    }
}
