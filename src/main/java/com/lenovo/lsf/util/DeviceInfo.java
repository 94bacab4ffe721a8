/*
 * Per-process singleton over the application context that reads CIDs from a system setting on
 * every call, so changes to the setting show without a restart.
 */
package com.lenovo.lsf.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备信息, 每进程一个
 * 
 */
public final class DeviceInfo {

	private static DeviceInfo instance = null;

	private final Context mContext;

	private DeviceInfo(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized DeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	/**
	 * 第index个CID, 取自设置"lsf_cid"(逗号分隔); 没有时返回""
	 */
	public String getCid(int index) {
		String cids = Settings.System.getString(mContext.getContentResolver(), "lsf_cid");
		// A null or empty setting splits into one empty piece, so index 0 gives ""; with a,b
		// stored, index 1 gives b.
		String[] arr = (cids == null ? "" : cids).split(",");
		return index < arr.length ? arr[index] : "";
	}
}
