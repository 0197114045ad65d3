/*
 * Formats with String.format and writes to the Android log at four levels under one fixed tag.
 */
package com.pelvero.jz3d.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "Unity:java-jzx";

    public static void LOGE(String format, Object... args) {
        // The message is always treated as a format pattern, so a literal percent sign must be
        // doubled.
        Log.e(TAG, String.format(format, args));
    }

    public static void LOGD(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void LOGW(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void LOGI(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }
}
