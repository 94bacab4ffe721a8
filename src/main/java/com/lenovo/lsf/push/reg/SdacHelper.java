/*
 * Decides SDAC switches, each kept as an int in Settings.System under "sdac" plus a suffix, where
 * 1 means on. While the setting is 0 (unset), checkSdac turns it on if a file exists at a path
 * built from the device cid and suffix, or if FileUtils.getSdacState with that switch's day limit
 * returns 1. Once turned on the value is written back, so later calls read the setting directly.
 * isPushSdacEnabled feeds PushUtil.isLsfStarted.
 */
package com.lenovo.lsf.push.reg;

import android.content.Context;
import android.provider.Settings;

import com.lenovo.lsf.util.DeviceInfo;
import com.lenovo.lsf.util.DeviceUtils;

/**
 * SDAC配置处理
 * 
 */
public final class SdacHelper {

	/**
	 * SDAC开关, 默认OFF
	 */
	public static boolean isSdacEnabled(Context context) {
		boolean oldSdacEnabled = true;
		
		if (!"true".equals("false")) {
			// Checks the base "sdac" key with day limit 1.
			oldSdacEnabled = checkSdac(context, "", (byte) 1);
		}
			
		return oldSdacEnabled;
	}

	/**
	 * 检查SDAC开关, 开启后写入系统设置; 默认OFF返回false, 否则返回true
	 */
	private static boolean checkSdac(Context context, String suffix,
			byte dayLimits) {
		final String KEY = "sdac" + suffix;
		int defaultSdac = 1;
		// Default 0 means the key was never written.
		int sdac = Settings.System.getInt(context.getContentResolver(), KEY,
				0);

		if (0 == sdac) {
			String sdacPath = null;
			StringBuilder path = new StringBuilder();
			
			String cid = DeviceInfo.getInstance(context).getCid(0);
			if ("true".equalsIgnoreCase("false")) {
				sdacPath = path.append(DeviceUtils.getSdacPathPrefix()).append(suffix).toString();
			} else {
				// The file path is the cid with the suffix appended, e.g. "_push" for the push
				// switch.
				sdacPath = path.append(cid).append(suffix).toString();
			}

			boolean fileExists = FileUtils.exists(sdacPath);
			if (fileExists || FileUtils.getSdacState(context, dayLimits) == defaultSdac) {
				// Turning on is persisted here and nothing in this class writes 0 back, so on
				// stays on.
				Settings.System.putInt(context.getContentResolver(), KEY, defaultSdac);
				sdac = defaultSdac;
			}
		}
		// Any stored value other than 1 counts as off.
		return (1 == sdac);
	}

	/**
	 * 新SDAC开关
	 */
	public static boolean isNewSdacEnabled(Context context) {
		return checkSdac(context, "_new", (byte) 2);
	}

	/**
	 * 推送SDAC开关
	 */
	public static boolean isPushSdacEnabled(Context context) {
		return checkSdac(context, "_push", (byte) 3);
	}
}
