/*
 * Receives the result of one ImageLoader request on the main thread and puts it into the one
 * ImageView it was built for, so each view needs its own callback.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片加载完成后设置到ImageView
 * 
 */
public class IconLoadCallback {

	private final Activity activity;
	private final ImageView imageView;

	public IconLoadCallback(Activity activity, ImageView imageView) {
		this.activity = activity;
		this.imageView = imageView;
	}

	/**
	 * bitmap为null(加载失败)或界面已关闭时保留原图
	 */
	public void onLoaded(Bitmap bitmap) {
		if (bitmap != null && !activity.isFinishing()) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
