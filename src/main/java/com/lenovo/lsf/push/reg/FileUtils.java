/*
 * Small helpers for files and one settings-based check: existence by path, app-private file
 * streams, and whether a stored start time lies at least a given number of days back.
 */
package com.lenovo.lsf.push.reg;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 文件相关工具类
 * 
 */
public final class FileUtils {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * 自设置"lsf_start_time"起已过dayLimits天时返回1, 否则(含未设置)返回0
	 */
	public static int getSdacState(Context context, byte dayLimits) {
		long startTs = Settings.System.getLong(context.getContentResolver(),
				"lsf_start_time", 0L);
		// Integer division floors to whole days; with a start 2.5 days ago and dayLimits 2, days
		// is 2 and the result is 1.
		long days = (System.currentTimeMillis() - startTs) / DateUtils.DAY_IN_MILLIS;
		return startTs > 0 && days >= dayLimits ? 1 : 0;
	}

	/**
	 * 打开应用私有文件; 文件不存在时抛出FileNotFoundException
	 */
	public static FileInputStream openInput(Context context, String name)
			throws FileNotFoundException {
		return context.openFileInput(name);
	}

	public static FileOutputStream openOutput(Context context, String name)
			throws FileNotFoundException {
		// MODE_PRIVATE replaces any existing contents rather than appending.
		return context.openFileOutput(name, Context.MODE_PRIVATE);
	}
}
