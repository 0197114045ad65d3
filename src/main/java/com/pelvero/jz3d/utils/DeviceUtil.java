/*
 * Builds a device identifier once and keeps it in private SharedPreferences, so later calls return
 * the same string. getDeviceId tries the IMEI, then the MAC address, then the Android ID, and
 * finally a random UUID, prefixing each with its source. The other methods supply those inputs, a
 * permission check that treats devices before Android M as granted, and the physical screen
 * diagonal.
 */
package com.pelvero.jz3d.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

public class DeviceUtil {
    private static final String DEVICE_SP_KEY = "gy_device_storage_data_key";
    private static final String DEVICE_SP_NAME = "gy_device_storage_data";
    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
    private static final String DEFAULT_SERIAL = "unknown";

    public static String getDeviceId(Activity activity) {
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(DEVICE_SP_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences.contains(DEVICE_SP_KEY)) {
            // A stored id always wins, so the fallback order below runs only while no id has been
            // saved in this preferences file.
            return sharedPreferences.getString(DEVICE_SP_KEY, "");
        } else {
            //uid_xxxx
            String uid = "";
            try {
                String rawImei = getIMEI(activity);
                if (TextUtils.isEmpty(uid) && !TextUtils.isEmpty(rawImei)) {
                    uid = "imei_" + rawImei;
                }
                if (TextUtils.isEmpty(uid)) {
                    String macAddress = getMacAddress(activity);
                    if (!TextUtils.isEmpty(macAddress)) {
                        // Colons become underscores, so each MAC pair is joined by an underscore
                        // after the mac_ prefix.
                        uid = "mac_" + macAddress.replace(":", "_");
                    }
                }

                if (TextUtils.isEmpty(uid)) {
                    String androidId = getAndroidId(activity);
                    if (!TextUtils.isEmpty(androidId)) {
                        // The random part is a double, so Math.random() of 0.12345 with Android ID
                        // abc gives androidid_abc1234.5; the id cannot be rebuilt from the device
                        // alone.
                        uid = "androidid_" + androidId + Math.random() * 10000;
                    }
                }
            } catch (Exception e) {
                // An exception in any lookup is only logged; an empty uid then falls through to
                // the UUID below.
                Log.e("unity", e.getMessage());
            }
            if (TextUtils.isEmpty(uid)) {
                uid = "uuid_" + getUUID();
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(DEVICE_SP_KEY, uid);
            // apply writes in the background; the returned uid does not wait for the write.
            editor.apply();
            return uid;
        }
    }

    public static String getIMEI(Activity activity) {
        // Without READ_PHONE_STATE granted the IMEI step yields an empty string, which makes
        // getDeviceId move on to the MAC address.
        if (DeviceUtil.checkAndroidPermission(activity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } else {
            return "";
        }
    }

    public static String getMacAddress(Activity activity) {
        return UtilsHelper.getMacAddress(activity);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getAndroidId(Activity activity) {
        String androidId = Settings.System.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null or empty becomes the empty string, so callers only test for empty.
        if (TextUtils.isEmpty(androidId)) {
            return "";
        }
        return androidId;
    }

    private static int getCurrentAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int checkAndroidPermission(Activity activity, String permission) {
        // Runtime permission checks start at Android M; earlier versions report every permission
        // as granted.
        if (getCurrentAndroidVersion() >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(permission);
        } else {
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Uses the real metrics, which include the system bars, and takes the diagonal in inches.
     * Example: 1080x2340 px at 400 dpi gives sqrt(2.7^2 + 5.85^2), about 6.44. metrics is filled
     * but not used.
     */
    public static double getScreenInches(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getMetrics(metrics);
        display.getRealMetrics(realMetrics);
        // Each axis is converted to inches with its own dpi before the squares are summed.
        double x = Math.pow(realMetrics.widthPixels / realMetrics.xdpi, 2);
        double y = Math.pow(realMetrics.heightPixels / realMetrics.ydpi, 2);
        return Math.sqrt(x + y);// 屏幕尺寸
    }
}
