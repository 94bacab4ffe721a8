/*
 * Reuses the mobile dialog's Wi-Fi button: it opens Wi-Fi settings, then finishes the activity.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;

/**
 * 无网络对话框的"设置WLAN"
 * 
 */
public class NoNetworkSetWifiClickListener extends MobileSetWifiClickListener {

	public NoNetworkSetWifiClickListener(Activity activity) {
		super(activity);
	}
}
