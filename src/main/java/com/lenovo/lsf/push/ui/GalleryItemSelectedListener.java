/*
 * Keeps the display activity's indicator dots in step with the gallery: each selected position
 * goes to selectIndicator, and a lost selection changes nothing.
 */
package com.lenovo.lsf.push.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * 图片切换时选中对应的指示点
 * 
 */
public class GalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {

	private final DisplayActivity activity;

	public GalleryItemSelectedListener(DisplayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.selectIndicator(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
