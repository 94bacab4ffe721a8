/*
 * Gathers the push service's device checks and callbacks: deciding whether push may run, telling a
 * client app the outcome of registration by a broadcast aimed at that app alone, picking server
 * URLs by config key, keeping a per-day poll counter and starting the companion service.
 * isPushBlocked combines the settings switch, getNetworkType with the wifi-only limit, a system
 * property read through getSystemProperty, isRestricted and isLsfStarted. sendFailBroadcast and
 * sendSuccessBroadcast both deliver through sendBroadcastCompat. setDayPollCount and
 * getDayPollCount share one preferences file stamped with the day's date, so a count read on a
 * later day comes back as 0.
 */
package com.lenovo.lsf.push.reg;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.lenovo.lsf.config.ServerConfig;
import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.util.DeviceUtils;
import com.lenovo.lsf.util.ReflectUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 推送框架相关工具类
 * 
 */
public final class PushUtil {

	/**
	 * Reads an Android system property by reflection on the hidden SystemProperties.get(String)
	 * and casts the result to String; isPushBlocked and isBackgroundDataEnabled use it.
	 */
	static String getSystemProperty(String key) {
		return (String) ReflectUtils.invokeStatic(
				"android.os.SystemProperties", "get",
				new Class[] { String.class }, new Object[] { key });
	}
	
	/**
	 * 保存当天的轮询次数
	 */
	public static void setDayPollCount(Context context, long count) {
		// The date uses the default locale and time zone, and getDayPollCount formats the date the
		// same way, so both methods must keep "yyyy-MM-dd" for their comparison to match.
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		PushPreferences pref = new PushPreferences(context, "day_poll_count_share_preferences");
		pref.putLong("day_poll_count", count);
		
		// Storing today's date next to the count is what lets getDayPollCount discard stale
		// values, e.g. a count of 5 saved on one day reads back as 0 on the next.
		pref.putString("last_clean_day_poll_count_date", date);
		LogUtils.debug(context, "PushUtil.setDayPollCount", "current=" + date + ", set count=" + count);
	}


	/**
	 * 发送回调类型广播
	 */
	public static void sendBroadcastCompat(Context context, Intent intent, int lsfversionCode) {
		// Receivers below this version code get an ordered broadcast guarded by the permission;
		// newer ones get a plain broadcast.
		if (lsfversionCode < 403031055) {
			context.sendOrderedBroadcast(intent,
					"com.lenovo.lsf.device.permission.MESSAGE");
		} else
		// 较新版本使用sendBroadcast, 自定义一个新的Action
		{
			// Replaces whatever action the caller built the intent with, so in this branch
			// receivers match on this fixed action plus the package category.
			intent.setAction("com.lenovo.lsf.device.ANDROID_L_MSG");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 发送注册专用的失败广播
	 */
	public static void sendFailBroadcast(Context context, String packageName,
			String action, String errorCode, int lsfversionCode) {
		LogUtils.debug(context, "PushUtil.sendFailBroadcast", "action:"
				+ action);
		Intent intent = new Intent(action);
		intent.putExtra("result", "fail");
		intent.putExtra("error_code", errorCode);
		/**
		 * 已停止的应用也能接收广播
		 */
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// 加上Category方面标识每个App发送独立的回调广播
		intent.addCategory(packageName);
		// Together with the package category, this limits delivery to the one client app the
		// result belongs to.
		intent.setPackage(packageName);
		sendBroadcastCompat(context, intent, lsfversionCode);
		LogUtils.info(context, "keyPushLog", "updating PT with error: pkg name is " + packageName);
	}

	/**
	 * 发送注册专用的成功广播
	 */
	public static void sendSuccessBroadcast(Context context,
			String packageName, String action, String pushTicket,
			String expired, int lsfversionCode) {
		LogUtils.debug(context, "PushUtil.sendSuccessBroadcast",
				"action:" + action);
		Intent intent = new Intent(action);
		intent.putExtra("result", "success");
		intent.putExtra("expired", expired);
		intent.putExtra("push_ticket", pushTicket);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// 加上Category方面标识每个App发送独立的回调广播
		intent.addCategory(packageName);
		intent.setPackage(packageName);
		sendBroadcastCompat(context, intent, lsfversionCode);
		LogUtils.info(context, "keyPushLog", "PT is sent to App: "
				+ packageName);
	}

	public static void setPushSwitch(Context context, boolean state) {
		// Stores 1 or 0; isPushBlocked reads the same key with default 1, so a switch that was
		// never written counts as on.
		Settings.System.putInt(context.getContentResolver(),
				"lsf_device_push_switch", state ? 1 : 0);
	}

	/**
	 * 判断是否处于受限模式
	 */
	public static boolean isRestricted() {
		boolean isRestricted = "true".equalsIgnoreCase("false");
		
		if (AppUtils.isRestrictionDisabled()) {
			return false;
		}

		return isRestricted;
	}

	private static boolean isHotspotAddress(int ipv4) {
		String ip_str = Formatter.formatIpAddress(ipv4);
		// Own or gateway addresses with these prefixes make getNetworkType report "3g" even on a
		// wifi link.
		return ((ip_str != null) && (ip_str.startsWith("192.168.43.") || ip_str
				.startsWith("172.20.10.")));
	}

	/**
	 * 判断推送是否被拦截
	 */
	public static boolean isPushBlocked(Context context) {
		ContentResolver cr = context.getContentResolver();
		boolean switchOn = Settings.System.getInt(cr,
				"lsf_device_push_switch", 1) == 1;
		boolean data_ok = false;
		// Starts as blocked and only the final branch clears it, so every stop condition leaves
		// push blocked.
		boolean state = true;
		String pkgName = context.getPackageName();

		if (!switchOn) {// 被switch拦截
			LogUtils.info(context, "keyPushLog",
					"Not switch on, stop.");
		} else {
			// 网络判断
			String mt = getNetworkType(context);
			if (!TextUtils.isEmpty(mt)) {
				int limit = PushReg.getWifiOnly(context);
				LogUtils.info(context, "keyPushLog", "NetMode=" + mt
						+ ", wifiOnly=" + limit + ", pkg=" + pkgName);
				// Passes when the wifi-only limit is 0 or the link is "wifi", which includes
				// ethernet; e.g. limit 1 on "3g" fails, and an empty type fails too.
				data_ok = limit == 0 || "wifi".equals(mt);
			}
			// The checks run in order and the first hit stops: no usable network, the CTA system
			// property set to "true", then restriction without a started LSF.
			if (!data_ok) {// 无网络/非WIFI
				LogUtils.info(context, "keyPushLog",
						"Net unavailable, stop.");
			} else if ("true".equals(getSystemProperty("ro.lenovo.cta"))) {
				LogUtils.info(context, "keyPushLog",
						"CTA limit : stop.");
			} else if (isRestricted() && !isLsfStarted(context)) {
				LogUtils.info(context, "keyPushLog",
						"SDAC limit : stop.");
			} else {
				state = false;
				LogUtils.info(context, "keyPushLog",
						"Data no limit.");
			}
		}
		return state;
	}

	/**
	 * 获取当前连接的网络类型
	 */
	public static String getNetworkType(Context context) {
		// An empty string means no usable connection, which isPushBlocked treats as network
		// unavailable.
		String mt = "";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Ethernet is reported as "wifi" so the wifi-only limit lets it through.
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
			LogUtils.info(context, "keyPushLog",
					"Net Type == TYPE_ETHERNET.");
			mt = "wifi";
		} else {
			// Wifi is checked before mobile, so a connected wifi decides the result.
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (ni != null && ni.isConnected()) {
				boolean checkAgain = true;
				WifiManager wfm = (WifiManager) (context
						.getSystemService(Context.WIFI_SERVICE));
				WifiInfo wfi = wfm.getConnectionInfo();
				if (wfi != null) {
					checkAgain = !isHotspotAddress(wfi.getIpAddress());
				}

				if (checkAgain) {
					// DHCP data is consulted only when the connection info did not already show a
					// hotspot address; either the own address or the gateway in that range counts.
					DhcpInfo di = wfm.getDhcpInfo();
					if (di != null) {
						checkAgain = !isHotspotAddress(di.ipAddress)
								&& !isHotspotAddress(di.gateway);
					}
				}
				if (!checkAgain) {
					mt = "3g";
				} else {
					mt = "wifi";
				}
			}

			// Mobile data is looked at only when wifi produced no type.
			if (mt.length() <= 0) {
				ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (ni != null && ni.isConnected()) {
					// GPRS, CDMA and EDGE map to "2g"; every other subtype, including newer ones,
					// maps to "3g".
					int subType = ni.getSubtype();
					if (subType == TelephonyManager.NETWORK_TYPE_GPRS
							|| subType == TelephonyManager.NETWORK_TYPE_CDMA
							|| subType == TelephonyManager.NETWORK_TYPE_EDGE) {
						mt = "2g";
					} else {
						mt = "3g";
					}
				}
			}
		}
		return mt;
	}

	// 实时轮询, 或推送SDAC开启且已过LSF启动时间
	public static boolean isLsfStarted(Context context) {
		// Real-time polling short-circuits to true without looking at SDAC or the start time.
		boolean state = true;
		if (PushReg.isRealTimePoll(context)) {
			LogUtils.info(context, "keyPushLog",
					"Realtime is true");
		} else {
			state = SdacHelper.isPushSdacEnabled(context);
			if (state) {
				long startTs = Settings.System.getLong(context.getContentResolver(), "lsf_start_time", 0L);
				//for debug
				LogUtils.info(context, "keyPushLog", "LsfStartTime : " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(startTs)));
				
				// Needs a stored start time that is positive and already passed; 0 (never set) or
				// a future time gives false.
				state = startTs > 0 && (System.currentTimeMillis() > startTs);
			}
		}
		return state;
	}

	/**
	 * 获取当天的轮询次数
	 */
	public static long getDayPollCount(Context context) {
		long count = 0;
		PushPreferences pref = new PushPreferences(context, "day_poll_count_share_preferences");
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		String lastDate = pref.getString("last_clean_day_poll_count_date", "");
		
		// A missing or older stored date leaves the count at 0.
		if (date.equals(lastDate)) {
			count = pref.getLong("day_poll_count", 0L);
		}
		
		LogUtils.debug(context, "PushUtil.getDayPollCount", "current=" + date + ", get count=" + count);
		return count;
	}
	
	// 判断是否开启了后台数据的接口
	public static boolean isBackgroundDataEnabled(Context context) {
		boolean isEnabled = true;
		try {
			String mt = getNetworkType(context);
			// Wifi, including ethernet, is always treated as enabled; otherwise only the literal
			// "false" disables, so a null or other value counts as enabled.
			if (!mt.equals("wifi")) { // 只查看非wifi的后台数据
				String bkdata = PushUtil.getSystemProperty("persist.backgrounddata.enable");
				LogUtils.debug(context, "PushUtil.isBackgroundDataEnable", "persist.backgrounddata.enable=" + bkdata);
				isEnabled = !"false".equals(bkdata);
			}
		} catch (RuntimeException e) {
			LogUtils.error(context, "PushUtil.isBackgroundDataEnable", "e=" + e);
		}
		
		return isEnabled;
	}
	
	/**
	 * 获取推送服务器地址
	 */
	public static String getPushUrl(Context context) {
		String mUrl = null;
		try {
			// Key choice: a data app using the alternate server gets rpnc001, any other data app
			// keeps rpsb001, and every other package gets rpsb003.
			String key = "rpsb001";
			
			if (AppUtils.isDataApp(context.getPackageName())) { //掌机场景
				if (DeviceUtils.useAlternateServer(context)) {
					key = "rpnc001";
				} else if ("true".equalsIgnoreCase("false")) {
					key = "rpsbrow";
				}
			} else { //非掌机场景
				key = "rpsb003";
			}
			
			mUrl = ServerConfig.getUrl(context, key);
		} catch (RuntimeException e) {
			LogUtils.debug(context, "PushUtil", ".getPushUrl : " + e);
		}
		
		return mUrl;
	}
	
	/**
	 * 推送埋点上报地址
	 */
	public static String getReportUrl(Context context) {
		String mUrl = null;
		
		try {
			// Uses rpsb003 unless the caller is a data app using the alternate server, which gets
			// rpnc002; null is returned if the lookup throws.
			String key = "rpsb003";
			if (AppUtils.isDataApp(context.getPackageName())) { //掌机场景
				if (DeviceUtils.useAlternateServer(context)) {
					key = "rpnc002";
				}
			}
			
			mUrl = ServerConfig.getUrl(context, key);
		} catch (RuntimeException e) {
			LogUtils.error(context, "PushUtil", "getReportUrl : " + e);
		}
		
		return mUrl;
	}
	
	/**
	 * ACTION_STARTUP, 启动掌机服务
	 */
	public static void startDataApp(Context context) {
		try {
			Intent startIntent =new Intent("com.lenovo.lsf.device.ACTION_STARTUP");
			startIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// The startup broadcast goes out first, whether or not the companion package is
			// installed.
			context.sendBroadcast(startIntent);
			
			String pkgName = "com.lenovo.euservice";
			// A version code of 0 or below is taken as not installed.
			if (AppUtils.getVersionCode(context, pkgName) <= 0) {
				LogUtils.verbose(context, "PushUtil", "startDataApp : EU not installed");
			} else if (!AppUtils.isRunning(context, pkgName)) {
				LogUtils.verbose(context, "PushUtil", "startDataApp : " + pkgName);
				// Starts the service twice over: first by shell command, then by startService with
				// the startup intent retargeted to the explicit service class, keeping its action
				// and flag.
				CommandExecutor.execute(context, "am startservice -n " + pkgName + "/" + pkgName +
						".ErService", 3);
				startIntent.setClassName("com.lenovo.euservice", "com.lenovo.euservice.ErService");
			    context.startService(startIntent);
			} else {
				LogUtils.verbose(context, "PushUtil", "startDataApp : EU is running");
			}
		} catch (RuntimeException e) {
			// Any RuntimeException is logged and swallowed, so callers never see a failure.
			LogUtils.error(context, "PushUtil", "startDataApp : " + e);
		}
	}
}
