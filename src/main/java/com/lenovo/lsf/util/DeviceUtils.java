/*
 * Static device lookups from system settings and the package manager, used to choose the engine
 * package and the server set.
 */
package com.lenovo.lsf.util;

import android.content.Context;
import android.provider.Settings;

import com.lenovo.lsf.push.reg.AppUtils;

/**
 * 设备相关工具类
 * 
 */
public final class DeviceUtils {

	/**
	 * 设备推送引擎所在的包: 已安装的LSF包, 否则为本应用
	 */
	public static String getEnginePackage(Context context) {
		// LSF_PACKAGES is checked in order and the first one with a positive version code wins; if
		// none is installed, the calling app hosts the engine itself.
		for (String pkgName : AppUtils.LSF_PACKAGES) {
			if (AppUtils.getVersionCode(context, pkgName) > 0) {
				return pkgName;
			}
		}
		return context.getPackageName();
	}

	public static String getDeviceIdType(Context context) {
		return "androidid";
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * 是否使用备用服务器, 取自设置"lsf_alternate_server"
	 */
	public static boolean useAlternateServer(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				"lsf_alternate_server", 0) == 1;
	}

	/**
	 * SDAC标记文件所在目录
	 */
	public static String getSdacPathPrefix() {
		return "/system/etc/sdac";
	}
}
