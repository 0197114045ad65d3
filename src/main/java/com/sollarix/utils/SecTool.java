/*
 * Loads the native FFPSign library once at class initialization; enCode returns an empty string
 * for empty input and otherwise passes the Context and data to the native encoder.
 */
package com.sollarix.utils;

import android.content.Context;
import android.text.TextUtils;

public class SecTool {
    private static volatile boolean mIsLibLoaded;

    static {
        synchronized (SecTool.class) {
            if (!mIsLibLoaded) {
                System.loadLibrary( "FFPSign");
                mIsLibLoaded = true;
            }
        }
    }

    private native String toEncode(Context context, String data);

    public String enCode(Context context, String data){
        try{
            if (!TextUtils.isEmpty(data)) {
                return toEncode(context, data);
            }
            return "";
        }catch (Throwable e){
            throw new IllegalStateException("so文件错误");
        }
    }
}
