package com.lenovo.lsf.push.ui;

import android.app.Activity;

/**
 * 无网络对话框被取消: 关闭界面
 * 
 */
public class LoginRunnable extends StartTaskClickListener {

	public LoginRunnable(Activity activity) {
		super(activity);
	}
}
