package com.lenovo.lsf.push.ui.download;

/**
 * 一条消息的下载状态
 * 
 */
public class DownloadInfo {

	/**
	 * DownloadManager状态常量名, 如"STATUS_SUCCESSFUL"
	 */
	public String status;
}
