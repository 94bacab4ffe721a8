/*
 * Opens the system Wi-Fi settings screen, then lets the parent finish the activity.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * "设置WLAN": 打开WLAN设置并关闭界面
 * 
 */
public class MobileSetWifiClickListener extends StartTaskClickListener {

	public MobileSetWifiClickListener(Activity activity) {
		super(activity);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		// The settings screen is started first, while the activity is still running, and then
		// finish closes this screen.
		super.onClick(dialog, which);
	}
}
