/*
 * Base dialog listener for the display flow: a button click or a cancel finishes the activity, and
 * subclasses do their own work before calling up.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 对话框按钮或取消: 关闭界面(下载已开始)
 * 
 */
public class StartTaskClickListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

	/**
	 * Package-private so that subclasses can start activities from it.
	 */
	final Activity activity;

	public StartTaskClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
