package com.pelvero.jz3d.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.sollarix.utils.SDKUtils;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device and app facts for the game, read through the activity given to init.
 */
public class UtilsHelper {
    /**
     * Every method that takes no activity argument needs init to have run first.
     */
    private static Activity sActivity;

    /**
     * Device orientation in the order the engine numbers it; getScreenOri returns the ordinal.
     */
    public enum ScreenOrientation {
        DEVICE_ORIENTATION_UNKNOWN,
        DEVICE_ORIENTATION_PORTRAIT,
        DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN,
        DEVICE_ORIENTATION_LANDSCAPE_LEFT,
        DEVICE_ORIENTATION_LANDSCAPE_RIGHT
    }

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // With no app to handle the URL, startActivity throws; the error is only logged.
            sActivity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.LOGE("openURL failed: %s", e.toString());
        }
    }

    // Clipboard
    public static void setClipboardStr(String str) {
        ClipboardManager cm = (ClipboardManager) sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", str));
    }

    /**
     * Returns "" when the clipboard holds no text.
     */
    public static String getClipboardStr() {
        ClipboardManager cm = (ClipboardManager) sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also turns a URI or intent item into text.
        CharSequence text = clip.getItemAt(0).coerceToText(sActivity);
        return text == null ? "" : text.toString();
    }

    /**
     * The Android ID; when the device gives none, the id DeviceUtil stores for this install.
     */
    public static String getUid() {
        String androidId = DeviceUtil.getAndroidId(sActivity);
        if (TextUtils.isEmpty(androidId)) {
            return DeviceUtil.getDeviceId(sActivity);
        }
        return androidId;
    }

    private static Intent getBatteryIntent() {
        // With a null receiver nothing is registered; this returns the last sticky battery
        // broadcast, or null if there is none.
        return sActivity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Charge from 0 to 1, or -1 when the battery is not known.
     */
    public static float getBatteryLevel() {
        Intent battery = getBatteryIntent();
        if (battery == null) {
            return -1f;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        // Example: level 37, scale 100, gives 0.37.
        return (float) level / scale;
    }

    /**
     * In the engine's order: 0 unknown, 1 charging, 2 discharging, 3 not charging, 4 full, which
     * is BatteryManager's BATTERY_STATUS_* minus one.
     */
    public static int getBatteryState() {
        Intent battery = getBatteryIntent();
        if (battery == null) {
            return 0;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // BATTERY_STATUS_UNKNOWN is 1, so charging (2) gives 1 and full (5) gives 4. max keeps any
        // value below 1 at 0.
        return Math.max(0, status - BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    /**
     * 0 none, 1 wifi, 2 2G, 3 3G, 4 4G, 5 5G, 6 other mobile, as SDKUtils reports it.
     */
    public static int getNetworkType(Activity activity) {
        return SDKUtils.getNetworkState(activity);
    }

    /**
     * Reachability as the engine reports it: 0 not reachable, 1 through the carrier's data
     * network, 2 through a local network (wifi or ethernet).
     */
    public static int getNetworkStatus() {
        int type = getNetworkType(sActivity);
        // Type 0 means no network, so the connectivity service is asked only when some network is
        // up.
        if (type == 0) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }

    /**
     * The display rotation read against the device's natural orientation.
     */
    public static int getScreenOri() {
        WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        boolean portraitNow = sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // A device whose natural orientation is landscape is portrait when rotated by 90 or 270.
        boolean naturalPortrait = portraitNow != rotated;
        // Rotation constants run from 0 to 3. A naturally landscape device adds one quarter: at
        // ROTATION_0 it reports landscape left, and at ROTATION_270 it wraps to 0, portrait.
        int quarter = rotation + (naturalPortrait ? 0 : 1);
        switch (quarter % 4) {
            case Surface.ROTATION_0:
                return ScreenOrientation.DEVICE_ORIENTATION_PORTRAIT.ordinal();
            case Surface.ROTATION_90:
                return ScreenOrientation.DEVICE_ORIENTATION_LANDSCAPE_LEFT.ordinal();
            case Surface.ROTATION_180:
                return ScreenOrientation.DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN.ordinal();
            case Surface.ROTATION_270:
                return ScreenOrientation.DEVICE_ORIENTATION_LANDSCAPE_RIGHT.ordinal();
        }
        // Only reached if rotation were outside 0 to 3.
        return ScreenOrientation.DEVICE_ORIENTATION_UNKNOWN.ordinal();
    }

    /**
     * percent from 0 to 1 sets this window's brightness; a negative value gives it back to the
     * system setting.
     */
    public static void setScreenBrightness(final float percent) {
        // Window attributes must be changed on the UI thread, so the change lands after this
        // method returns.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attrs = sActivity.getWindow().getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE is -1. Values above 1 are capped at 1.
                attrs.screenBrightness = percent < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(percent, 1f);
                sActivity.getWindow().setAttributes(attrs);
            }
        });
    }

    /**
     * This window's brightness when set, else the system setting, from 0 to 1.
     */
    public static float getScreenBrightness() {
        float brightness = sActivity.getWindow().getAttributes().screenBrightness;
        // A negative window value means no override is set.
        if (brightness >= 0) {
            return brightness;
        }
        // The system setting runs from 0 to 255; 128 gives about 0.5. An unreadable setting counts
        // as 255, which gives 1.
        int system = Settings.System.getInt(sActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        return system / 255f;
    }

    /**
     * 0 unknown or no SIM, 1 China Mobile, 2 China Unicom, 3 China Telecom, from the SIM's MCC+MNC.
     */
    public static int getSIMOperator() {
        TelephonyManager tm = (TelephonyManager) sActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony service can be absent, for example on devices without a SIM slot.
        String op = tm == null ? null : tm.getSimOperator();
        if (TextUtils.isEmpty(op)) {
            return 0;
        }
        switch (op) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
        }
        return 0;
    }

    public static String getOSVersion() {
        return SDKUtils.getRelease();
    }

    public static String getBundleId() {
        return sActivity.getPackageName();
    }

    public static String getAppVersionCode() {
        return String.valueOf(SDKUtils.getVersionCode(sActivity));
    }

    public static String getAppVersionName() {
        return SDKUtils.getVersionName(sActivity);
    }

    public static String getDeviceModel() {
        return SDKUtils.getModel();
    }

    /**
     * The wifi interface's hardware address, or "" where the system hides it.
     */
    public static String getMacAddress(Activity activity) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read. Without it the result is "".
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // A negative byte prints as its unsigned value, so {0x0A, -1} gives "0A:FF".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LogUtil.LOGE("getMacAddress failed: %s", e.toString());
        }
        return "";
    }

    // Notch screens before API 28, each maker's own way. Sizes are {width, height} in pixels.
    private static Object callHidden(Context context, String className, String method, Class<?>[] types, Object... args) {
        try {
            Class<?> clz = context.getClassLoader().loadClass(className);
            Method m = clz.getMethod(method, types);
            // The receiver is ignored for static methods. Any failure, including a class missing
            // on other makers' devices, gives null.
            return m.invoke(clz, args);
        } catch (Throwable e) {
            return null;
        }
    }

    private static int getAndroidDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // 0 when the system defines no such dimension.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static int dp2px(Context context, float dp) {
        // Rounds to the nearest pixel: 27 dp at density 3 gives 81.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean hasNotchAtHuawei(Activity activity) {
        // A null from a failed call counts as no notch.
        return Boolean.TRUE.equals(callHidden(activity, "com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen", new Class<?>[0]));
    }

    public static int[] getNotchSizeAtHuawei(Activity activity) {
        Object size = callHidden(activity, "com.huawei.android.util.HwNotchSizeUtil", "getNotchSize", new Class<?>[0]);
        // {0, 0} when the call fails or returns something else.
        return size instanceof int[] ? (int[]) size : new int[]{0, 0};
    }

    public static boolean hasNotchAtOPPO(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * OPPO publishes one notch size for all its notch screens: 324 x 80 px.
     */
    public static int[] getOppoNotchSize(Activity activity) {
        return new int[]{324, 80};
    }

    public static boolean hasNotchAtVivo(Activity activity) {
        // 0x20 asks whether the screen has a notch.
        return Boolean.TRUE.equals(callHidden(activity, "android.util.FtFeature", "isFeatureSupport", new Class<?>[]{int.class}, 0x20));
    }

    /**
     * vivo publishes its notch as 100 x 27 dp.
     */
    public static int[] getVivoNotchSize(Activity activity) {
        return new int[]{dp2px(activity, 100), dp2px(activity, 27)};
    }

    public static boolean hasNotchAtXiaoMi(Activity activity) {
        Object notch = callHidden(activity, "android.os.SystemProperties", "getInt", new Class<?>[]{String.class, int.class}, "ro.miui.notch", 0);
        // The call returns a boxed Integer; anything other than 1, including null, means no notch.
        return Integer.valueOf(1).equals(notch);
    }

    public static int[] getXiaomiNotchSize(Activity activity) {
        return new int[]{getAndroidDimen(activity, "notch_width"), getAndroidDimen(activity, "notch_height")};
    }

    public static boolean hasNotchAtLenovo(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("config_screen_has_notch", "bool", "android");
        // False when the system resource does not exist.
        return id > 0 && res.getBoolean(id);
    }

    public static int[] getLenovoNotchSize(Activity activity) {
        return new int[]{getAndroidDimen(activity, "notch_w"), getAndroidDimen(activity, "notch_h")};
    }
}
