/*
 * Shows a dialog with no title over the display activity, built from push_popup_layout, with each
 * view looked up by resource name. It loads the first of the comma-separated dialog images into
 * the popup image. It then wires the button to the download action and the close control to
 * cancelTask.
 */
package com.lenovo.lsf.push.ui;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lenovo.lsf.push.ui.download.DownloadUtils;

/**
 * 封面弹窗: 图片, 下载按钮和关闭
 * 
 */
public class PopupView {

	private final DisplayActivity activity;

	public PopupView(DisplayActivity activity) {
		this.activity = activity;
	}

	private View find(Dialog dialog, String name) {
		return dialog.findViewById(DownloadUtils.getResourceId(activity,
				activity.getPackageName(), "id", name));
	}

	public void show(Intent intent) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(DownloadUtils.getResourceId(activity,
				activity.getPackageName(), "layout", "push_popup_layout"));
		String images = intent.getStringExtra("dialogimages");
		// With no images extra, the image view keeps the layout's own content; with "a.png,b.png",
		// only a.png is loaded.
		if (!TextUtils.isEmpty(images)) {
			ImageLoader.load(images.split(",")[0], new IconLoadCallback(activity,
					(ImageView) find(dialog, "push_popup_img")));
		}
		find(dialog, "push_popup_btn").setOnClickListener(new DownloadClickListener(activity));
		find(dialog, "push_popup_close").setOnClickListener(new BackClickListener(activity));
		dialog.show();
	}
}
