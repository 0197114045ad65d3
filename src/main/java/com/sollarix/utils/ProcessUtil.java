/*
 * Resolves the name of the running process through three sources in turn and caches the first
 * non-empty answer in a static field. The sources are Application.getProcessName on API 28 and
 * later, a reflective call into ActivityThread, and a scan of ActivityManager's running processes.
 * getCurrentProcessName stops at the first source that gives a non-empty name. The three sources
 * are also public and can be called directly, and such calls neither read nor fill the cache.
 */
package com.sollarix.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

public class ProcessUtil {

    private static final String TAG = "SDKUtils";
    /**
     * Shared cache for getCurrentProcessName. It is overwritten by each source tried, so if it
     * ends null or empty, the next call runs every source again.
     */
    private static String currentProcessName = null;

    /**
     * 获取当前进程的名称，优先级：
     * getCurrentProcessNameByApplication>getCurrentProcessNameByActivityThread
     * >getCurrentProcessNameByActivityManager
     *
     * @param context 上下文
     * @return 当前进程的名称
     */
    public static String getCurrentProcessName(Context context) {
        // Once a non-empty name is stored, no source is queried again.
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        currentProcessName = getCurrentProcessNameByApplication();
        SDKLogger.d(TAG, "getCurrentProcessNameByApplication: " + currentProcessName);
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        currentProcessName = getCurrentProcessNameByActivityThread();
        SDKLogger.d(TAG, "getCurrentProcessNameByActivityThread: " + currentProcessName);
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        // This last source needs the context. With a null context it yields null, which is
        // returned and left in the cache.
        currentProcessName = getCurrentProcessNameByActivityManager(context);
        SDKLogger.d(TAG, "getCurrentProcessNameByActivityManager: " + currentProcessName);
        return currentProcessName;
    }

    /**
     * 方法1，通过Application的API获取当前进程名，但该方法只适用于api 28以上的系统，否则返回null
     *
     * @return 当前进程的名称
     */
    public static String getCurrentProcessNameByApplication() {
        // Application.getProcessName exists only from API 28; older devices get null and the
        // caller falls through to reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    /**
     * 方法2，通过反射ActivityThread获取当前进程名
     *
     * @return 当前进程的名称
     */
    public static String getCurrentProcessNameByActivityThread() {
        String currentProcessName = null;
        try {
            // Loads the class without running its static initializer and looks up a no-argument
            // method. The null receiver passed to invoke below treats that method as static.
            @SuppressLint("PrivateApi") final Method declaredMethod = Class.forName(
                    "android.app.ActivityThread", false, Application.class.getClassLoader())
                    .getDeclaredMethod("currentProcessName", new Class[0]);
            declaredMethod.setAccessible(true);
            final Object invoke = declaredMethod.invoke(null, new Object[0]);
            if (invoke instanceof String) {
                currentProcessName = (String) invoke;
            }
        } catch (Throwable e) {
            // Any failure, such as a missing class or method or refused access, is swallowed and
            // the method returns null.
            e.printStackTrace();
        }
        return currentProcessName;
    }

    /**
     * 方法3，通过系统组件ActivityManager获取当前进程名。
     *
     * @param context 上下文
     * @return 当前进程的名称
     */
    public static String getCurrentProcessNameByActivityManager(Context context) {
        if (context == null) {
            return null;
        }
        // Finds this process by pid among the running app processes. It returns null when the
        // service, the list or a matching entry is missing.
        final int pid = android.os.Process.myPid();
        final ActivityManager mActivityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            final List<ActivityManager.RunningAppProcessInfo> appProcessList =
                    mActivityManager.getRunningAppProcesses();
            if (appProcessList != null) {
                for (final ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            }
        }
        return null;
    }

}
