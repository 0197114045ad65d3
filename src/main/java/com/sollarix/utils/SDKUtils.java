/*
 * Static helpers shared across the SDK: finding the running Application and foreground Activity
 * through reflection on framework internals, classifying connectivity, device and app identifiers,
 * HTTP and image downloads, manifest meta-data and asset reading, permissions, intents to external
 * apps, and small UI helpers. Identifiers (package name, session, Android ID, UUID) are cached in
 * static fields and recomputed only while the cache is empty. Several methods build on each other:
 * getAndroidID and getUUID use the same private preferences file as the saveSP/getSP overloads,
 * loadChannelParams reads an asset through getAssetsFile, and apiUrl resolves overrides through
 * getApiSetting and getMetaData.
 */
package com.sollarix.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import com.sollarix.psdk.SollaRix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKUtils {
    private static final String TAG = "SDKUtils";

    /**
     * 当前网络未知
     */
    public static final int NETWORK_NONE = 0;
    /**
     * 当前网络为wifi
     */
    public static final int NETWORK_WIFI = 1;
    /**
     * 当前网络为2g
     */
    public static final int NETWORK_2G = 2;
    /**
     * 当前网络为3g
     */
    public static final int NETWORK_3G = 3;
    /**
     * 当前网络为4g
     */
    public static final int NETWORK_4G = 4;
    /**
     * 当前网络为5g
     */
    public static final int NETWORK_5G = 5;
    /**
     * 当前网络为移动网络，无法识别详细信息
     */
    public static final int NETWORK_MOBILE = 6;

    /**
     * Cached result of getCurApplication; once set it is returned without further reflection, and
     * it stays null only while both lookups fail.
     */
    private static Application application = null;

    /**
     * Caches for the lazily computed identifiers below; an empty string means not yet computed, so
     * an empty result is recomputed on the next call.
     */
    private static String androidId = "";
    private static String packageName = "";
    private static String session = "";
    private static String uuid = "";

    /**
     * 获得当前的application实例
     *
     * @return Application 当前的application
     */
    public static Application getCurApplication() {
        // Return the cached instance first; the reflection below runs only until one lookup
        // succeeds.
        if (application != null) {
            return application;
        }
        // First lookup: the static currentApplication method of the framework's ActivityThread,
        // made accessible because it is not public API.
        try {
            // 获取实例对象
            Class<?> at = Class.forName("android.app.ActivityThread");
            // 获取方法
            Method declaredMethod = at.getDeclaredMethod("currentApplication");
            // 设置访问权限
            declaredMethod.setAccessible(true);
            // 执行此方法，即获取类中的application
            application = (Application) declaredMethod.invoke(null);
        } catch (Exception e) {
            SDKLogger.d(TAG, "get currentApplication exception: " + e.toString());
        }
        // If the first lookup threw or returned null, fall back to
        // AppGlobals.getInitialApplication; a failure there leaves the method returning null.
        if (application != null) {
            return application;
        }
        try {
            Class<?> at = Class.forName("android.app.AppGlobals");
            Method m = at.getDeclaredMethod("getInitialApplication");
            m.setAccessible(true);
            application = (Application) m.invoke(null);
        } catch (Exception e) {
            SDKLogger.e(TAG, "get getInitialApplication exception: " + e.toString());
        }
        return application;
    }

    /**
     * 获得当前正在运行的Activity
     *
     * @return 当前的Activity，不存在则返回null
     */
    public static Activity getCurActivity() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            // 获取当前应用的ActivityThread对象，获取系统当前Activity.
            Method method = at.getMethod("currentActivityThread");
            Object currentActivityThread = method.invoke(null);
            // Reads the ActivityThread's mActivities map of activity records and returns the
            // Activity of the first record whose paused flag is false; the map's iteration order
            // decides which one wins if several are unpaused.
            Field mActivities = at.getDeclaredField("mActivities");
            mActivities.setAccessible(true);
            // mActivities对象
            Map<?, ?> map = (Map<?, ?>) mActivities.get(currentActivityThread);
            for (Object activityRecord : map.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field paused = activityRecordClass.getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "get getCurrentActivity exception: " + e.toString());
        }
        // Reached when no record is unpaused or any reflective step throws, for example when a
        // field does not exist on the running Android version.
        return null;
    }

    /**
     * 获得当前的网络状态: {@link #NETWORK_NONE,#NETWORK_WIFI,#NETWORK_2G,#NETWORK_3G,#NETWORK_4G,#NETWORK_5G,#NETWORK_MOBILE}
     *
     * @param context context
     * @return int 当前的网络状态
     */
    public static int getNetworkState(Context context) {
        //1. 获取权限：ACCESS_NETWORK_STATE 系统权限，需要在AndroidManifest.xml中注册

        //2. 获取连接管理器对象
        ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as no network.
        if (connectManager == null) {
            return NETWORK_NONE;
        }
        NetworkInfo mNetworkInfo = connectManager.getActiveNetworkInfo();
        // 判断设备是否正在联网
        if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
            return NETWORK_NONE;
        }
        // Wi-Fi is checked before mobile, so a device with both connected or connecting reports
        // NETWORK_WIFI.
        NetworkInfo ni = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni != null) {
            NetworkInfo.State state = ni.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return NETWORK_WIFI;
            }
        }
        ni = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null) {
            NetworkInfo.State state = ni.getState();
            String subName = ni.getSubtypeName();
            // A null state for the mobile network reports NETWORK_NONE instead of falling through
            // to the subtype checks.
            if (state == null) {
                return NETWORK_NONE;
            }
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                // The subtype is read from the active network, not from the mobile NetworkInfo ni;
                // for example NETWORK_TYPE_LTE maps to NETWORK_4G and NETWORK_TYPE_UMTS to
                // NETWORK_3G.
                switch (mNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NETWORK_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        // 5G result: 20
                        return NETWORK_5G;
                    // Subtypes not listed fall back to matching the subtype name; an unrecognized
                    // name on a connected mobile link yields NETWORK_MOBILE.
                    default:
                        if (subName.equalsIgnoreCase("TD-SCDMA") || subName.equalsIgnoreCase("WCDMA") || subName.equalsIgnoreCase("CDMA2000")) {
                            return NETWORK_3G;
                        } else {
                            return NETWORK_MOBILE;
                        }
                }
            }
        }
        // Reached when there is no mobile NetworkInfo or it is neither connected nor connecting.
        return NETWORK_NONE;
    }

    /**
     * 获得应用的包名
     *
     * @param context context
     * @return packageName
     */
    public static String getApkPackageName(Context context) {
        // Computed once from the application context; later calls return the cached value whatever
        // context is passed.
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getApplicationContext().getPackageName();
            SDKLogger.d(TAG, "packageName: " + packageName);
        }
        return packageName;
    }

    /**
     * 根据手机的分辨率将dp的单位转成px(像素)
     *
     * @param context  context
     * @param dipValue dip
     * @return 像素
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10dp at density
        // 2.75 gives 27.5 + 0.5, truncated to 28px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率将px(像素)的单位转成dp的单位
     *
     * @param context context
     * @param px      像素
     * @return dp
     */
    public static int px2dip(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 28px at density 2.75 gives 10.18 + 0.5, truncated
        // to 10dp.
        return (int) (px / scale + 0.5f);
    }

    /**
     * Looks up the framework status_bar_height dimen by name; returns 0 when the resource id is
     * not found or the lookup throws.
     */
    public static int getStatusBarHeight(Context c) {
        int h = 0;
        try {
            int resId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                h = c.getResources().getDimensionPixelSize(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return h;
    }

    /**
     * On API 28 and later returns the first bounding rectangle of the display cutout from the
     * decor view's root insets; returns null on older versions or when no cutout is reported. Call
     * after the decor view is attached, since root insets are only available then.
     */
    public static Rect getCutoutArea(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                return displayCutout.getBoundingRects().get(0);
            }
        }
        return null;
    }

    /**
     * http 链接
     *
     * @param url         链接地址
     * @param requestType 请求类型 POST, GET
     * @param contentType 内容类型
     * @param content     内容字段，如 a=2&b=4
     * @throws IOException 网络异常
     */
    public static String httpConnect(String url, String requestType, String contentType, String content) throws IOException {
        // Blocking request with 10-second connect and read timeouts, so it must not run on the
        // main thread.
        HttpURLConnection mURLConnection;
        URL mURL = new URL(url);
        mURLConnection = (HttpURLConnection) mURL.openConnection();
        mURLConnection.setRequestMethod(requestType);
        mURLConnection.setReadTimeout(10000);
        mURLConnection.setConnectTimeout(10000);
        if (!TextUtils.isEmpty(contentType)) {
            mURLConnection.setRequestProperty("Content-Type", contentType);
        }

        mURLConnection.setDoInput(true);
        // Only an exact "POST" writes a body; for any other method content is ignored. The body is
        // written as UTF-8 and the writer closed before connect().
        if (requestType.equals("POST")) {
            mURLConnection.setDoOutput(true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(mURLConnection.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(content);
            writer.flush();
            writer.close();
        }
        mURLConnection.connect();
        int code = mURLConnection.getResponseCode();
        SDKLogger.d("HttpURLConnection", "ResponseCode=" + code);
        // Only HTTP 200 returns a body. Every other status disconnects and returns null without
        // reading the error stream.
        if (code == HttpURLConnection.HTTP_OK) {
            InputStream is = mURLConnection.getInputStream();
            // 64 KiB read buffer; the loop appends each chunk to bos until read returns -1 at end
            // of stream.
            byte[] bys = new byte[65536];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(bys)) != -1) {
                // The bytes are decoded once as UTF-8 at the end, so a multi-byte character split
                // across reads stays whole.
                bos.write(bys, 0, len);
            }
            is.close();
            mURLConnection.disconnect();
            return bos.toString("UTF-8");
        }
        mURLConnection.disconnect();
        return null;
    }

    /**
     * 加载网络图片
     *
     * @param picUrl 图片地址
     * @return 图片
     */
    public static byte[] loadNetImage(String picUrl) throws IOException {
        // Reads the full response body into a byte array; getInputStream throws IOException for
        // error responses, which propagates to the caller. Only the connect timeout is set, and
        // caching is disabled so each call goes to the network.
        URL url = new URL(picUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(10000);
        con.setDoInput(true);
        con.setUseCaches(false);
        BufferedInputStream bin = new BufferedInputStream(con.getInputStream());
        byte[] bys = new byte[65536];
        ByteArrayOutputStream byos = new ByteArrayOutputStream();

        int len;
        while ((len = bin.read(bys)) != -1) {
            byos.write(bys, 0, len);
        }
        byte[] bytes = byos.toByteArray();
        bin.close();
        byos.close();
        con.disconnect();
        return bytes;
    }


    /**
     * 得到游戏会话
     *
     * @return 会话
     */
    public static String getSession() {
        // The session is generated once per process and then reused from the static field.
        if (!TextUtils.isEmpty(session)) {
            return session;
        }
        Random random = new Random();
        // nextInt(9) yields 0 to 8; 0 is bumped to 1 below, so the leading digit is 1 to 8 and
        // never 0, with 1 twice as likely as the others.
        int r = random.nextInt(9);
        UUID uuid = UUID.randomUUID();
        int hash = uuid.toString().hashCode();
        if (r == 0) {
            r++;
        }
        // Leading digit plus the absolute hash of the UUID string zero-padded to 16 digits: r = 3
        // and hash = -12345 give "3" + "0000000000012345", a 17-character numeric string.
        session = r + String.format("%016d", hash < 0 ? -hash : hash);
        return session;
    }

    /**
     * 获取ANDROID_ID
     */
    public static String getAndroidID(Context context) {
        // A non-empty cached value is returned without checking the consent flag again.
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        // Nothing is read until the isAgreedPrivacy flag in the shared preferences file is true;
        // the empty result is not cached, so a call after consent reads the real value.
        if (!SDKUtils.getSP(context, "isAgreedPrivacy", false)) {
            return "";
        }
        try {
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            SDKLogger.e(TAG, "getAndroidID exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // A null lookup result becomes an empty string for the caller and leaves the cache empty,
        // so the next call retries.
        return androidId != null ? androidId : "";
    }

    /**
     * 获取UUID
     */
    public static String getUUID(Context context) {
        // Lookup order: static cache, then the persisted ffp_uuid preference, then a new random
        // lowercase UUID saved back so it survives restarts.
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        uuid = SDKUtils.getSP(context, "ffp_uuid", "");
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }

        uuid = UUID.randomUUID().toString().toLowerCase();
        // saveSP applies asynchronously; the static cache already holds the value, so callers in
        // this process see it immediately.
        SDKUtils.saveSP(context, "ffp_uuid", uuid);
        return uuid;
    }

    /**
     * 获取手机的型号 如 BTV-AL00
     */
    public static String getModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    /**
     * 获取手机的Android系统版本 如 9
     */
    public static String getRelease() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    /**
     * 获取当前应用的版本号 1
     */
    public static int getVersionCode(Context context) {
        // Returns 0 when the app's own package cannot be found.
        int version = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取当前应用的版本名称  1.0
     */
    public static String getVersionName(Context context) {
        // Returns an empty string when the lookup fails; versionName itself may be null if the
        // manifest declares none.
        String versionname = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionname = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionname;
    }

    /**
     * Reads an asset as text in the platform default charset and joins lines with the line breaks
     * removed, so "a\nb" becomes "ab"; returns null when opening or reading fails, after closing
     * whatever was opened.
     */
    public static String getAssetsFile(Context context, String fileName) {
        StringBuilder sb;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStreamReader = new InputStreamReader(context.getAssets().open(fileName));
            reader = new BufferedReader(inputStreamReader);
            sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            // 文件不存在或读取失败时返回 null
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }

                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 加载channel_params.txt
     */
    public static JSONObject loadChannelParams(Context context) {
        // The asset text is decrypted with DESUtil before JSON parsing; an empty decryption result
        // or invalid JSON yields an empty JSONObject instead of null.
        String jsonStr = DESUtil.decrypt("20221212", SDKUtils.getAssetsFile(context, "sollarix/channel_params.txt"));
        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                object = new JSONObject(jsonStr);
            } catch (JSONException ignored) {
            }
        }
        return object;
    }

    /**
     * 根据类名反射创建插件实例
     */
    public static Object initPlugin(String pluginName) {
        // Returns null for an empty name, an unknown class, or a class without an accessible
        // no-argument constructor; callers cast the result to the plugin type they expect.
        if (TextUtils.isEmpty(pluginName)) {
            SDKLogger.d(TAG, "The package is not support any sdk!");
            return null;
        }
        try {
            Class<?> clazz = Class.forName(pluginName);
            SDKLogger.d(TAG, "The package is supported sdk:" + pluginName);
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取AndroidManifest的 meta-data 内容
     */
    public static Bundle getMetaData(Context context) {
        try {
            // Returns the application's manifest meta-data bundle, or a new empty Bundle when none
            // is declared or the package lookup fails, so callers never get null.
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                return appInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }

    /**
     * 获取AndroidManifest的 meta-data 中key所对应的值
     */
    public static String getMetaData(Context context, String metaName) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                if (ai.metaData.containsKey(metaName)) {
                    // Values of any type are converted by string concatenation, so an integer
                    // meta-data value 123 comes back as "123".
                    return ai.metaData.get(metaName) + "";
                }
            }
            // Missing keys are logged and return an empty string, which getApiSetting treats as
            // unset.
            SDKLogger.e(TAG, "The meta-data key is not exists." + metaName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 平台服务的设置：application meta-data 中 key 的值，未配置时用 def
     */
    public static String getApiSetting(String key, String def) {
        // Reads from the SDK singleton's application, so that singleton must be initialized first;
        // an empty or missing value returns def.
        String value = getMetaData(SollaRix.getInstance().getApplication(), key);
        return TextUtils.isEmpty(value) ? def : value;
    }

    /**
     * 配置了 meta-data FFP_API_HOST 时，用它替换 url 的协议和主机，路径不变
     */
    public static String apiUrl(String url) {
        String host = getApiSetting("FFP_API_HOST", "");
        return TextUtils.isEmpty(host) ? url : url.replaceFirst("^https?://[^/]+", Matcher.quoteReplacement(host));
    }

    /**
     * 判断权限是否已经授予
     *
     * @param permission 权限
     * @return 是否已经授予
     */
    public static boolean checkPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so every permission counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     *
     * @param requestCode 请求码，判断请求用
     * @param permissions 权限组
     */
    public static void requestPermission(Context context, String[] permissions, int requestCode) {
        // On API 23 and later the context must be an Activity, because it is cast for
        // requestPermissions; results arrive through that Activity's onRequestPermissionsResult
        // with the given requestCode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ((Activity) context).requestPermissions(permissions, requestCode);
    }

    public static void saveSP(Context context, String k, String v) {
        if (null == context) {
            return;
        }
        // Every saveSP and getSP overload shares the private "SollaRix_SDK" file. apply() writes
        // asynchronously.
        SharedPreferences.Editor editor = context.getSharedPreferences("SollaRix_SDK", Context.MODE_PRIVATE).edit();
        editor.putString(k, v);
        editor.apply();
    }

    /**
     * All entries go through one editor, so they are applied together in a single apply().
     */
    public static void saveSP(Context context, Map<String, String> d) {
        if (null == context) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("SollaRix_SDK", Context.MODE_PRIVATE).edit();
        for (String k : d.keySet()) {
            editor.putString(k, d.get(k));
        }
        editor.apply();
    }

    public static void saveSP(Context context, String k, boolean v) {
        if (null == context) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("SollaRix_SDK", Context.MODE_PRIVATE).edit();
        editor.putBoolean(k, v);
        editor.apply();
    }

    public static void saveSP(Context context, String k, int v) {
        if (null == context) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("SollaRix_SDK", Context.MODE_PRIVATE).edit();
        editor.putInt(k, v);
        editor.apply();
    }

    /**
     * With a null context the getSP overloads return "", false or 0 rather than the caller's
     * default. Reading a key stored with a different type throws ClassCastException.
     */
    public static String getSP(Context context, String k, String v) {
        if (null == context) {
            return "";
        }
        return context.getSharedPreferences("SollaRix_SDK", Context.MODE_PRIVATE).getString(k, v);
    }

    public static boolean getSP(Context context, String k, boolean v) {
        if (null == context) {
            return false;
        }
        return context.getSharedPreferences("SollaRix_SDK", Context.MODE_PRIVATE).getBoolean(k, v);
    }

    public static int getSP(Context context, String k, int v) {
        if (null == context) {
            return 0;
        }
        return context.getSharedPreferences("SollaRix_SDK", Context.MODE_PRIVATE).getInt(k, v);
    }

    /**
     * 拉起 qq 进行QQ聊天
     */
    public static void qqChat(Context cxt, String qq_number) {
        // The number is appended to the URI unencoded; FLAG_ACTIVITY_NEW_TASK allows starting from
        // a non-Activity context, and when no app handles the scheme a toast is shown instead of
        // throwing.
        String url = "mqqwpa://im/chat?chat_type=crm&uin=" + qq_number;
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            cxt.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(cxt, "请安装QQ后使用该功能", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 拉起打电话页面
     */
    public static void callUS(Context cxt, String telNum) {
        // ACTION_DIAL opens the dialer with the number filled in and needs no call permission; a
        // failure shows a toast.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + telNum));
            cxt.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(cxt, "请自行拨号联系我们", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 拉起微信
     */
    public static void startWXClient(Context cxt) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Targets the chat app's launcher component by explicit package and class name, so the
            // start fails and a toast is shown when that component is absent.
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            cxt.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(cxt, "请安装微信后使用该功能", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 生成圆角 drawable
     *
     * @param normalColor  颜色
     * @param solidRadius  弧度
     * @return drawable
     */
    public static Drawable cornerDrawable(int normalColor, float solidRadius) {
        // Returns a filled rounded rectangle; the radius is in pixels and applies to all four
        // corners.
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setCornerRadius(solidRadius);
        bgDrawable.setColor(normalColor);
        return bgDrawable;
    }

    /**
     * 生成圆角 drawable
     *
     * @param normalColor  未使用颜色，空白部分颜色
     * @param pressedColor 按钮按下颜色
     * @param solidRadius  弧度
     * @return drawable
     */
    public static StateListDrawable btnSelector(int normalColor, int pressedColor, float solidRadius) {
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first state set that matches; the negated attribute matches
        // only when not pressed, so each state gets its own color regardless of order.
        selector.addState(new int[]{-android.R.attr.state_pressed}, cornerDrawable(normalColor, solidRadius));
        selector.addState(new int[]{android.R.attr.state_pressed}, cornerDrawable(pressedColor, solidRadius));
        return selector;
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        return new Point(width, height);
    }

    /**
     * Tests screen-absolute coordinates against the view's on-screen bounds with inclusive edges,
     * using the measured size rather than the laid-out size.
     */
    public static boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

    public static String getLastTime(Long last_log_timestamp) {
        // Seconds since the timestamp (which is in seconds) are expressed in 30-day months; each
        // branch rescales d1 to days, hours, then minutes. Example: 90000 seconds give 0.0347
        // months, then 1.04 days, so "1天"; more than 30 days gives the fixed month text and under
        // a minute gives one minute.
        double d1 = (System.currentTimeMillis() / 1000 - last_log_timestamp) / 86400.0 / 30.0;
        String lastTime = "";
        if (d1 > 1.0) {
            lastTime = "一个月";
        } else if ((d1 *= 30.0) > 1.0) {
            lastTime = (int) d1 + "天";
        } else if ((d1 *= 24.0) > 1.0) {
            lastTime = (int) d1 + "小时";
        } else if ((d1 *= 60.0) > 1.0) {
            lastTime = (int) d1 + "分钟";
        } else {
            lastTime = "1分钟";
        }
        return "上次登录" + lastTime + "前";
    }

    public static void openBrowser(Context context, String url) {
        Intent intentBrowser = new Intent();
        intentBrowser.setAction(Intent.ACTION_VIEW);
        intentBrowser.setData(Uri.parse(url));
        // When no activity resolves, the method returns without opening anything; the context must
        // be able to start activities, as no NEW_TASK flag is set.
        if (intentBrowser.resolveActivity(context.getPackageManager()) != null) { // 防止没有安装的情况
            context.startActivity(Intent.createChooser(intentBrowser, "请选择浏览器"));
        }
    }

    /**
     * 根据堆栈中，判断是否正在调用 onCreate
     *
     * @return 堆栈中是否存在 Instrumentation 的该方法调用
     */
    public static boolean isCallOnCreate(String methodName) {
        boolean callOnCreate = false;
        // Captures the current thread's stack and returns true if any frame is the named method of
        // android.app.Instrumentation; passing "callActivityOnCreate" detects being inside an
        // Activity's onCreate dispatch.
        StackTraceElement[] traces = new Throwable().getStackTrace();
        for (StackTraceElement traceElement : traces) {
            if (Objects.equals(traceElement.getClassName(), "android.app.Instrumentation")) {
                if (Objects.equals(traceElement.getMethodName(), methodName)) {
                    callOnCreate = true;
                    break;
                }
            }
        }
        return callOnCreate;
    }


    /**
     * 将JSONArray字符串转成字符串数组
     */
    public static String[] jArray2StrArray(String jSon) {
        // Returns null for empty input or invalid JSON; each element is converted with getString,
        // so numbers become their text form, e.g. [1,"a"] gives {"1","a"}.
        if (TextUtils.isEmpty(jSon)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(jSon);
            String[] arr = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                arr[i] = array.getString(i);
            }
            return arr;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 判断是否是鸿蒙系统
     *
     * @return true 是鸿蒙系统 false 不是鸿蒙系统
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // Invokes the static getOsBrand on the vendor BuildEx class; any failure, including
            // the class being absent on other devices, returns false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取鸿蒙系统版本号，即"hw_sc.build.platform.version"系统属性的值。
     *
     * @return "hw_sc.build.platform.version"系统属性的值，获取失败时为空字符串。
     */
    public static String getHarmonyVersion() {
        String harmonyVersion = "";
        try {
            // Reads the property through the hidden SystemProperties.get by reflection; a missing
            // property or a reflection failure gives an empty string.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String answer = (String) get.invoke(null, "hw_sc.build.platform.version");
            if (answer != null) {
                harmonyVersion = answer;
            }
        } catch (Exception ignored) {
        }
        return harmonyVersion;
    }

}
