/*
 * Click listener that forwards any click to the display activity's cancelTask; the popup's close
 * control uses it.
 */
package com.lenovo.lsf.push.ui;

import android.view.View;

/**
 * 返回: 清除通知并关闭
 * 
 */
public class BackClickListener implements View.OnClickListener {

	private final DisplayActivity activity;

	public BackClickListener(DisplayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.cancelTask();
	}
}
