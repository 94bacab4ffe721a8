/*
 * Gallery adapter over a list of image urls. Each position shows a new ImageView that starts with
 * the push_sys_notify drawable as a placeholder. ImageLoader later replaces the placeholder with
 * the downloaded image through the view's own callback.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lenovo.lsf.push.ui.download.DownloadUtils;

import java.util.List;

/**
 * 消息图片, 每个url一个ImageView
 * 
 */
public class ImageGalleryAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<String> urls;

	public ImageGalleryAdapter(Activity activity, List<String> urls) {
		this.activity = activity;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view on each call means each load callback owns its own ImageView, so a late
		// result lands only on the view that asked for it.
		ImageView image = new ImageView(activity);
		image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
				Gallery.LayoutParams.MATCH_PARENT));
		image.setAdjustViewBounds(true);
		// The placeholder is looked up by name in the activity's package at runtime.
		image.setImageResource(DownloadUtils.getResourceId(activity,
				activity.getPackageName(), "drawable", "push_sys_notify"));
		ImageLoader.load(urls.get(position), new IconLoadCallback(activity, image));
		return image;
	}
}
