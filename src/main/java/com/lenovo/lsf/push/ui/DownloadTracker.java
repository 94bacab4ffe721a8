/*
 * Records a download click as a feedback event for the message, with "download" as the extra
 * value.
 */
package com.lenovo.lsf.push.ui;

import android.content.Context;

import com.lenovo.lsf.push.stat.FeedBackDataImpl;

/**
 * 记录下载按钮的点击
 * 
 */
public final class DownloadTracker {

	public static void track(Context context, String fbid) {
		FeedBackDataImpl.getInstance(context).clickMessages(fbid, "download");
	}
}
