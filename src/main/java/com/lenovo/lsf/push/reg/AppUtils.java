/*
 * Answers package questions for the push code: whether a name is one of the two fixed engine
 * packages, a package's installed version, and whether any of its processes run. It also reads two
 * boolean system properties and builds the intent aimed at this app's push service. A lookup of a
 * package that is not installed falls back to 0 or "" instead of throwing.
 */
package com.lenovo.lsf.push.reg;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * 应用包相关工具类
 * 
 */
public final class AppUtils {

	/**
	 * LSF推送引擎APK
	 */
	public static final String PUSH_APK_PACKAGE = "com.lenovo.lsf";

	/**
	 * 掌机(数据)应用
	 */
	public static final String DATA_APP_PACKAGE = "com.lenovo.lsf.device";

	/**
	 * Arrays.asList gives a fixed-size list, so adding a package means editing this literal.
	 */
	public static final List<String> LSF_PACKAGES = Arrays.asList(
			PUSH_APK_PACKAGE, DATA_APP_PACKAGE);

	public static boolean isLsfPackage(String pkgName) {
		return LSF_PACKAGES.contains(pkgName);
	}

	public static boolean isDataApp(String pkgName) {
		return DATA_APP_PACKAGE.equals(pkgName);
	}

	public static boolean isPushApkPackage(String pkgName) {
		return PUSH_APK_PACKAGE.equals(pkgName);
	}

	private static PackageInfo getPackageInfo(Context context, String pkgName) {
		try {
			return context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 未安装时返回0
	 */
	public static int getVersionCode(Context context, String pkgName) {
		PackageInfo info = getPackageInfo(context, pkgName);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 未安装时返回""
	 */
	public static String getVersionName(Context context, String pkgName) {
		PackageInfo info = getPackageInfo(context, pkgName);
		// versionName can be null even for an installed package, so both cases give "".
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * 该包是否有正在运行的进程
	 */
	public static boolean isRunning(Context context, String pkgName) {
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// Matches the main process, which is named after the package, and any secondary
				// process named package plus ":" and a suffix; for "com.a" this accepts "com.a"
				// and "com.a:push" but not "com.ab".
				if (info.processName.equals(pkgName)
						|| info.processName.startsWith(pkgName + ":")) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isPropertyTrue(String key) {
		// Only the exact lowercase "true" counts; "TRUE", "1" and a null result all read as false.
		return "true".equals(PushUtil.getSystemProperty(key));
	}

	/**
	 * 系统属性"persist.lsf.restriction.disabled"为true时不受限
	 */
	public static boolean isRestrictionDisabled() {
		return isPropertyTrue("persist.lsf.restriction.disabled");
	}

	/**
	 * 系统属性"ro.lenovo.lsf.sus"为true时推送引擎在SUS中运行
	 */
	public static boolean isSusEngine() {
		return isPropertyTrue("ro.lenovo.lsf.sus");
	}

	/**
	 * 本应用推送服务的该action
	 */
	public static Intent getServiceIntent(Context context, String action) {
		// setClassName with a context uses this app's own package, so the intent is explicit and
		// targets its own PushService.
		return new Intent(action).setClassName(context,
				"com.lenovo.lsf.push.service.PushService");
	}
}
