/*
 * Inherits StartTaskClickListener unchanged, so a click on this button finishes the activity.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;

/**
 * 无网络对话框的"稍后设置": 关闭界面
 * 
 */
public class NoNetworkSetLaterClickListener extends StartTaskClickListener {

	public NoNetworkSetLaterClickListener(Activity activity) {
		super(activity);
	}
}
