/*
 * Remembers each message's DownloadManager id in the push_downloads preferences. Later it asks
 * DownloadManager for that download's status and reports it by the name of the matching STATUS_
 * constant.
 */
package com.lenovo.lsf.push.ui.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.lsf.push.reg.PushPreferences;

import java.lang.reflect.Field;

/**
 * 每条消息(fbid)的下载id及其DownloadManager状态
 * 
 */
public final class DownloadInfoStore {

	private static final String NAME = "push_downloads";

	public static void save(Context context, String fbid, long downloadId) {
		new PushPreferences(context, NAME).putLong(fbid, downloadId);
	}

	/**
	 * 该消息下载的状态; 没有下载时返回null
	 */
	public static DownloadInfo query(Context context, String fbid) {
		long id = new PushPreferences(context, NAME).getLong(fbid, -1L);
		// The -1 default marks an fbid that has no saved id.
		if (id < 0) {
			return null;
		}
		DownloadManager dm = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
		try {
			// A download that DownloadManager no longer has gives an empty cursor, and the method
			// also returns null.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			DownloadInfo info = new DownloadInfo();
			for (Field field : DownloadManager.class.getFields()) {
				// Reflection maps the status number back to a constant name: a status equal to
				// STATUS_SUCCESSFUL's value yields "STATUS_SUCCESSFUL", and a status that matches
				// no constant leaves status null.
				if (field.getName().startsWith("STATUS_") && field.getInt(null) == status) {
					info.status = field.getName();
				}
			}
			return info;
		} catch (IllegalAccessException e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
