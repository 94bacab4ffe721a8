/*
 * Holds one process-wide instance tied to the application context, and reads the shared PID
 * setting from system settings as comma-separated fields.
 */
package com.lenovo.lsf.push.config;

import android.content.Context;
import android.provider.Settings;

/**
 * 推送配置
 * 
 */
public final class PushConfig {

	private static PushConfig instance = null;

	private final Context mContext;

	private PushConfig(Context context) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// an Activity alive.
		mContext = context.getApplicationContext();
	}

	public static synchronized PushConfig getInstance(Context context) {
		if (instance == null) {
			instance = new PushConfig(context);
		}
		return instance;
	}

	/**
	 * 设置"cm_lnv_lsf_pid_share"按逗号拆分, [0]为PID; 未设置时为{""}
	 */
	public String[] getPidInfo() {
		String pid = Settings.System.getString(mContext.getContentResolver(),
				"cm_lnv_lsf_pid_share");
		// The -1 limit keeps trailing empty fields, so "a,b," gives three elements; a missing
		// setting becomes "" and yields a one-element array.
		return (pid == null ? "" : pid).split(",", -1);
	}
}
