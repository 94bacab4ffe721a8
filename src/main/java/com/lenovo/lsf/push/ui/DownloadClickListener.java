/*
 * Click listener that starts the display activity's download through its static downloadApp,
 * whichever view was clicked.
 */
package com.lenovo.lsf.push.ui;

import android.view.View;

/**
 * 下载按钮
 * 
 */
public class DownloadClickListener implements View.OnClickListener {

	private final DisplayActivity activity;

	public DownloadClickListener(DisplayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		DisplayActivity.downloadApp(activity);
	}
}
