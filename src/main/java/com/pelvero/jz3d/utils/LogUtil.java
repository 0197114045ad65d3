package com.pelvero.jz3d.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "Unity:java-jzx";

    /**
     * Arguments are applied with String.format, so a literal % in a message must be written as %%.
     */
    public static void LOGE(String format, Object... args) {
        String string = String.format(format, args);
        Log.e(TAG, string);
    }

    public static void LOGD(String format, Object... args) {
        String string = String.format(format, args);
        Log.d(TAG, string);
    }

    public static void LOGW(String format, Object... args) {
        String string = String.format(format, args);
        Log.w(TAG, string);
    }

    public static void LOGI(String format, Object... args) {
        String string = String.format(format, args);
        Log.i(TAG, string);
    }
}
