/*
 * Installs a process-wide uncaught-exception handler. On a crash it saves the crash text to
 * preferences, posts it to a report endpoint in the background, and then passes the crash on to
 * the handler that was installed before. init must run once with a Context before any crash is
 * handled. The key ffp_game_crash holds the pending report and is cleared only after a non-empty
 * server response, so a failed upload is resent on the next init.
 */
package com.sollarix.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.async.TaskScheduler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG="CrashHandler";
    private static CrashHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    private boolean inited=false;
    private boolean isOpen = true; //默认开启异常检测上报

    public static synchronized CrashHandler getInstance() {
        if (null == mInstance) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    /**
     * The inited guard stops a second call from recording this handler as its own previous
     * handler, which would send each crash back into this method.
     */
    public void init(Context ctx) {
        if (inited) return;
        mContext = ctx;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        inited=true;
        reportCrash(SDKUtils.getSP(mContext, "ffp_game_crash", ""));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // With isOpen false, the crash is neither saved nor reported but is still passed on below.
        if (isOpen) {
            StringBuilder excInfo = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" +
                                                                           ".SSS",
                    Locale.getDefault()).format(new Date()));
            printStackTrace(excInfo, e);
            // The text is saved before the upload starts, so it survives if the process dies
            // before the upload ends.
            SDKUtils.saveSP(mContext, "ffp_game_crash", excInfo.toString());
            reportCrash(excInfo.toString());
            try {
                // The upload is not otherwise awaited; this pause gives it up to 3 seconds before
                // the process is taken down.
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
            }
        }
        if (null != mDefaultHandler) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Empty text is ignored, which is how init skips the upload when nothing is pending.
     */
    private void reportCrash(final String cause) {
        if (TextUtils.isEmpty(cause)) return;
        SDKLogger.d(TAG, "uncaughtException: "+cause);
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The endpoint comes from replacing the first occurrence of one substring in a
                    // fixed address and then passing the result through SDKUtils.apiUrl.
                    String requestUrl=SDKUtils.apiUrl("https://fs.crashreport.example/report/h".replaceFirst("fs", "sbx"));
                    Map<String, Object> params = new ArrayMap<>();
                    params.put("dataType", 2);
                    params.put("ftoken", SollaRix.getInstance().getToken());
                    params.put("appVersion", SDKUtils.getVersionName(mContext));
                    params.put("activeTime", SDKUtils.getSP(mContext, "activeTime", ""));
                    params.put("time", System.currentTimeMillis());
                    params.put("exCause", cause);
                    // The map goes to ApiTask.assembleParams before serialization, so whatever
                    // that call adds is sent as well.
                    ApiTask.assembleParams(mContext, params);
                    SDKLogger.d(TAG, "URL: "+requestUrl);
                    String paramsStr = new JSONObject(params).toString();
                    String result =SDKUtils.httpConnect(requestUrl, "POST", "application/json", paramsStr);
                    if (!TextUtils.isEmpty(result)) {
                        SDKUtils.saveSP(mContext, "ffp_game_crash", "");
                    }
                } catch (Exception e) {
                    SDKLogger.d(TAG, "reportCrash exception: "+e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Appends a line with the throwable's toString, then one "at" line per frame, then recurses
     * into the cause. For example, a wrapped exception produces two header lines, each followed by
     * its own frames.
     */
    private static void printStackTrace(StringBuilder sb, Throwable throwable) {
        StackTraceElement[] sts = throwable.getStackTrace();
        sb.append("\n");
        sb.append(throwable.toString());
        for (StackTraceElement st : sts) {
            sb.append("\n\tat ");
            sb.append(st.toString());
        }
        Throwable cause = throwable.getCause();
        if (null != cause) {
            printStackTrace(sb, cause);
        }
    }

    /**
     * The flag is read when an uncaught exception arrives, so a change applies to the next crash.
     */
    public void setOpen(boolean isOpen) {
        this.isOpen=isOpen;
    }


}
