/*
 * Sends push log lines to the Android log at fixed priorities, with each tag prefixed by the
 * package name that init stores. The public entry points differ only in the priority they pass to
 * write, and they do not use their context argument.
 */
package com.lenovo.lsf.push.log;

import android.content.Context;
import android.util.Log;

/**
 * 推送日志, 经android.util.Log输出
 * 
 */
public final class LogUtils {

	/**
	 * 进程名, 由init设置, 写在每条日志前
	 */
	private static String process = "";

	public static void init(Context context) {
		// Until this runs the prefix stays empty; afterwards, for package "com.example", the tag
		// "Push" becomes "com.example/Push".
		process = context.getPackageName() + "/";
	}

	private static void write(int priority, String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches the log.
		Log.println(priority, process + tag, String.valueOf(msg));
	}

	public static void verbose(Context context, String tag, String msg) {
		write(Log.VERBOSE, tag, msg);
	}

	public static void debug(Context context, String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void info(Context context, String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void warn(Context context, String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void error(Context context, String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	/**
	 * 关键流程日志
	 */
	public static void keyLog(Context context, String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void logInfo(Context context, String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void logError(Context context, String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}
}
