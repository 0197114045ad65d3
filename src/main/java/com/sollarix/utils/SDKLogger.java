/*
 * Wraps android.util.Log behind a global DEBUG switch and sends every message under one fixed tag,
 * with the caller's tag put at the front of the message. It can also start a logcat process that
 * writes a filtered log to a file.
 */
package com.sollarix.utils;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SDKLogger {
	private static final String TAG = "SollaRix";
	/**
	 * Gives the date prefix of the log file name; it ends in a dash so the package name follows
	 * directly.
	 */
	private static SimpleDateFormat logFileDate = new SimpleDateFormat("yyyy-MM-dd-", Locale.getDefault());
	
	/**
	 * 是否在调试模式
	 */
	public static boolean DEBUG = false;
	
	/**
	 * 打印i级别的log
	 * @param tag tag
	 * @param msg message
	 */
	public static void i(String tag, String msg){
		// Nothing is logged until setDebug(true) is called or DEBUG is set. The caller's tag only
		// becomes part of the message text.
		if (!DEBUG) {
			return;
		}
		Log.i(TAG, tag + "==>>" + msg);
	}
	
	/**
	 * 打印d级别的log
	 * @param tag tag
	 * @param msg message
	 */
	public static void d(String tag, String msg){
		if (!DEBUG) {
			return;
		}
		Log.d(TAG, tag + "==>>" + msg);
	}
	
	/**
	 * 打印e级别的log
	 * @param tag tag
	 * @param msg message
	 */
	public static void e(String tag, String msg){
		if (!DEBUG) {
			return;
		}
		Log.e(TAG, tag + "==>>" + msg);
	}

	//创建logcat的日志收集
	public static void createLogCollector(final String packageName, final String outDir) {
		// Both values are needed to build the file path, so if either is empty the method returns
		// silently.
		if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(outDir)) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				try {
					// Clears the existing buffer and waits for that to finish, so the file holds
					// only entries written after this point.
					Runtime.getRuntime().exec("logcat -c").waitFor();

					String logName = outDir + "/" + logFileDate.format(new Date()) + packageName + ".txt";

					List<String> cmds = new ArrayList<>();
					cmds.add("logcat");
					cmds.add("-f");
					cmds.add(logName);
					cmds.add("-v"); //日志格式化
					cmds.add("time"); //打印日志时间
					// This filter spec keeps entries whose tag equals packageName at every level,
					// and the next one silences all other tags.
					cmds.add(packageName + ":V"); //打印指定应用的日志级别:v
					cmds.add("*:S");//过滤非指定应用的日志

					// This process is not waited on, so the thread ends while logcat keeps writing
					// to the file.
					Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static void setDebug(boolean debug) {
		DEBUG = debug;
	}
}
