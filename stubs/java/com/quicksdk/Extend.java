package com.quicksdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/*
 * Stand-in for the Quick channel SDK: the channel's build settings, read from the application's
 * meta-data (a real channel package carries them in its own config). getExtrasConfig(key) is the
 * meta-data value under key, "" when absent; getChannelType() is the integer meta-data
 * QUICK_CHANNEL_TYPE, 0 when absent.
 */
public class Extend {

    private static final Extend INSTANCE = new Extend();

    public static Extend getInstance() {
        return INSTANCE;
    }

    public String getExtrasConfig(String key) {
        Bundle metaData = metaData();
        if (TextUtils.isEmpty(key) || metaData == null || metaData.get(key) == null) {
            return "";
        }
        return String.valueOf(metaData.get(key));
    }

    public int getChannelType() {
        Bundle metaData = metaData();
        return metaData == null ? 0 : metaData.getInt("QUICK_CHANNEL_TYPE", 0);
    }

    private static Bundle metaData() {
        Context context = QuickSdkApplication.getContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
