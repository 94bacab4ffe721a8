/*
 * Unbound service that handles internal actions as start commands. A download request is queued
 * with the system DownloadManager, and its id is stored under the message fbid. The two clear
 * actions each cancel the notification tagged with a message fbid. START_NOT_STICKY asks the
 * system not to restart the service after its process dies.
 */
package com.lenovo.lsf.push.service;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.push.stat.AbstractData;
import com.lenovo.lsf.push.ui.download.DownloadInfoStore;
import com.lenovo.lsf.push.ui.download.DownloadUtils;

/**
 * 推送服务: 消息的下载与通知的清除
 * 
 */
public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, so no branch matches and only the log line runs.
		String action = intent == null ? null : intent.getAction();
		LogUtils.info(this, "PushService", "onStartCommand : " + action);
		if (DownloadUtils.ACTION_DOWNLOAD.equals(action)) {
			download(intent);
		} else if ("com.lenovo.lsf.intent.internal.CANCEL_NOTIFICATION".equals(action)) {
			cancelNotification(intent.getStringExtra("messagefbid"));
		} else if ("com.lenovo.lsf.intent.internal.CLEAR_NOTIF".equals(action)) {
			String fbid = intent.getStringExtra("fbid");
			// This action's fbid may carry the FBID_C suffix; stripping it makes "m1" + FBID_C
			// cancel the same tag as a plain "m1".
			if (fbid != null && fbid.endsWith(AbstractData.FBID_C)) {
				fbid = AbstractData.removeSuffix(fbid, AbstractData.FBID_C);
			}
			cancelNotification(fbid);
		}
		return START_NOT_STICKY;
	}

	/**
	 * 消息的通知以其fbid为tag
	 */
	private void cancelNotification(String fbid) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(fbid, 0);
	}

	private void download(Intent intent) {
		String option = intent.getStringExtra("option");
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(intent.getStringExtra("url")));
		request.setTitle(intent.getStringExtra("title"));
		// Any option containing "(wifi_only)" limits the download to Wi-Fi; a null or other option
		// leaves every network allowed.
		if (option != null && option.contains("(wifi_only)")) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
		// Stored under the message fbid so that DownloadInfoStore.query can later find this
		// download's status.
		DownloadInfoStore.save(this, intent.getStringExtra("fbid"), id);
		LogUtils.info(this, "PushService", "download : id=" + id + ", option=" + option);
	}
}
