/*
 * Receiver bound to one display activity that calls its cancelTask when the system broadcasts a
 * request to close dialogs; it ignores any other action.
 */
package com.lenovo.lsf.push.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 关闭系统对话框(如按Home键)时关闭界面
 * 
 */
public class CloseDialogReceiver extends BroadcastReceiver {

	private final DisplayActivity activity;

	public CloseDialogReceiver(DisplayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
			activity.cancelTask();
		}
	}
}
