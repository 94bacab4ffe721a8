/*
 * Looks up resources by name at runtime, and builds the explicit intent that asks this app's
 * PushService to queue a download for a message.
 */
package com.lenovo.lsf.push.ui.download;

import android.content.Context;
import android.content.Intent;

import com.lenovo.lsf.push.reg.AppUtils;

/**
 * 下载及资源相关工具类
 * 
 */
public final class DownloadUtils {

	public static final String ACTION_DOWNLOAD = "com.lenovo.lsf.intent.internal.DOWNLOAD";

	public static int getResourceId(Context context, String pkgName, String type, String name) {
		// getIdentifier returns 0 when no resource of that name and type exists in the package.
		return context.getResources().getIdentifier(name, type, pkgName);
	}

	/**
	 * 交给推送服务的下载请求; option为""或"(wifi_only)"
	 */
	public static Intent createDownloadIntent(Context context, String fbid, String url,
			String title, String option) {
		Intent intent = AppUtils.getServiceIntent(context, ACTION_DOWNLOAD);
		intent.putExtra("fbid", fbid);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("option", option);
		return intent;
	}
}
