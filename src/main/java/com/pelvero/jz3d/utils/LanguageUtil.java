/*
 * Looks up app strings through a context stored by init, either by resource id or by resource
 * name, and returns an empty string while no context is set.
 */
package com.pelvero.jz3d.utils;

import android.content.Context;

public class LanguageUtil {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    public static String getString(int resId) {
        if (mContext == null) {
            return "";
        }
        return mContext.getResources().getString(resId);
    }

    public static String getString(String key) {
        if (mContext == null) {
            return "";
        }
        return getString(ResourceUtil.getStringId(mContext, key));
    }
}
