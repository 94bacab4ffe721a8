/*
 * Reads a server address from the system settings table under the name "lsf_server_" plus the
 * caller's key.
 */
package com.lenovo.lsf.config;

import android.content.Context;
import android.provider.Settings;

/**
 * 服务器地址, 取自设置"lsf_server_" + key; 未设置时为null
 * 
 */
public final class ServerConfig {

	public static String getUrl(Context context, String key) {
		return Settings.System.getString(context.getContentResolver(),
				"lsf_server_" + key);
	}
}
