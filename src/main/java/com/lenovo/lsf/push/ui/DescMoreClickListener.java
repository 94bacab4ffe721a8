/*
 * On click, lets the description view show unlimited lines and removes the "more" view.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * "更多": 显示完整描述并隐藏"更多"
 * 
 */
public class DescMoreClickListener implements View.OnClickListener {

	private final TextView descView;
	private final View more;

	public DescMoreClickListener(Activity activity, TextView descView, View more) {
		this.descView = descView;
		this.more = more;
	}

	@Override
	public void onClick(View v) {
		descView.setMaxLines(Integer.MAX_VALUE);
		// GONE also frees the view's space, so the expanded text can use it.
		more.setVisibility(View.GONE);
	}
}
