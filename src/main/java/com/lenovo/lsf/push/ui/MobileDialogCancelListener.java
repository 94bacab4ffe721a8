/*
 * Inherits StartTaskClickListener unchanged, so a click or a cancel finishes the activity.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;

/**
 * 移动网络对话框被取消: 关闭界面
 * 
 */
public class MobileDialogCancelListener extends StartTaskClickListener {

	public MobileDialogCancelListener(Activity activity) {
		super(activity);
	}
}
