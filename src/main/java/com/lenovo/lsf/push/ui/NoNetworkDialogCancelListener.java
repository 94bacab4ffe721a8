/*
 * Inherits StartTaskClickListener unchanged, so a cancel finishes the activity.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;

/**
 * 无网络对话框被取消: 关闭界面
 * 
 */
public class NoNetworkDialogCancelListener extends StartTaskClickListener {

	public NoNetworkDialogCancelListener(Activity activity) {
		super(activity);
	}
}
