/*
 * Shows a pushed message either as a dialog-themed screen (icon, title, image gallery and
 * description) or as a cover popup, and lets the user start downloading the promoted app. onCreate
 * reads the message extras, checks that the message id is still stored, builds the chosen view and
 * registers a receiver for the close-system-dialogs broadcast, which onDestroy unregisters. The
 * download button leads to downloadApp. It starts the download service, then uses the current
 * network and the allowed net modes to either finish or show one of the two warning dialogs built
 * in onCreateDialog. The downloadStarted flag links these paths, so back and cancel stop clearing
 * the notification once a download is under way.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.push.message.MessageManager;
import com.lenovo.lsf.push.reg.AppUtils;
import com.lenovo.lsf.push.reg.PushUtil;
import com.lenovo.lsf.push.ui.download.DownloadInfo;
import com.lenovo.lsf.push.ui.download.DownloadInfoStore;
import com.lenovo.lsf.push.ui.download.DownloadUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DisplayActivity extends Activity {
	private ImageGalleryAdapter imageAdapter = null;
	/**
	 * Set by downloadApp; while it is true, a back press does not call cancelTask, and cancelTask
	 * itself leaves the notification alone.
	 */
	public boolean downloadStarted = false;
	String title;
	private String showType;
	private CloseDialogReceiver closeDialogReceiver;

	String messageFbId;
	String url;
	/**
	 * The indicator group's tag stores the last selected index. A missing tag means index 0, which
	 * setupDialogView marks as selected when it builds the dots.
	 */
	final void selectIndicator(int position) {
		ViewGroup indicatorList = (ViewGroup) findViewById(DownloadUtils.getResourceId(this,
				getPackageName(), "id", "msg_imgs_indicator"));

		Integer oldIndex = (Integer) indicatorList.getTag();
		if (oldIndex == null) {
			oldIndex = 0;
		}
		indicatorList.getChildAt(oldIndex).setSelected(false);
		indicatorList.getChildAt(position).setSelected(true);

		indicatorList.setTag(position);
	}

	static void log(Context context, String msg) {
		LogUtils.logInfo(context, "DisplayActivity", msg);
	}

	public static void startDownload(Context context, String title,
			boolean wifiOnly, String idToBeDeleted, String url) {
		// Empty unless wifiOnly is set, so the download intent carries either "" or "(wifi_only)"
		// as its option.
		String option = "";
		if (wifiOnly) {
			option += "(wifi_only)";
		}
		LogUtils.logInfo(context, "DisplayActivity", "startDownload : title=" + title
				+ ", option=" + option);
		Intent downloadIntent = DownloadUtils
				.createDownloadIntent(context, idToBeDeleted, url, title, option);
		context.startService(downloadIntent);
	}

	private void setupDialogView(Intent i, int layoutId) {
		setContentView(layoutId);
		String dialogIconUrl = i.getStringExtra("dialogiconurl");
		String dialogImages = i.getStringExtra("dialogimages");
		ArrayList<String> dialogImageList = new ArrayList<String>();
		// Splits the comma-separated image list: null gives no images, text without a comma is one
		// image, and "a,b,c" gives three entries in order.
		if (dialogImages == null || dialogImages.indexOf(",") == -1) {
			if (dialogImages != null) {
				dialogImageList.add(dialogImages);
			}
		} else {
			String[] dialogImageArr = dialogImages.split(",");
			if (dialogImageArr != null) {
				for (String url : dialogImageArr) {
					Log.i("dialogImage url", url);
					dialogImageList.add(url);
				}
			}
		}

		LogUtils.logInfo(this, "DisplayActivity", "setupDialogView : title="
				+ title);
		View back = findViewById(DownloadUtils.getResourceId(this,
				getPackageName(), "id", "msg_back"));
		back.setOnClickListener(new BackClickListener(this));

		TextView caption = (TextView) findViewById(DownloadUtils.getResourceId(this,
				getPackageName(), "id", "msg_title"));
		caption.setText(title);

		ImageView icon = (ImageView) findViewById(DownloadUtils.getResourceId(this,
				getPackageName(), "id", "msg_icon"));
		// A built-in placeholder is shown first and replaced when the remote icon loads; with no
		// icon URL, the layout's own image stays.
		if (!TextUtils.isEmpty(dialogIconUrl)) {
			icon.setImageResource(DownloadUtils.getResourceId(this,
					getPackageName(), "drawable", "push_sys_notify"));
			ImageLoader.load(dialogIconUrl,
					new IconLoadCallback(this, icon));
		}

		imageAdapter = new ImageGalleryAdapter(this, dialogImageList);
		Gallery gallery = (Gallery) findViewById(DownloadUtils.getResourceId(this,
				getPackageName(), "id", "msg_imgs"));
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(new GalleryItemSelectedListener(this));

		ViewGroup indicatorList = (ViewGroup) findViewById(DownloadUtils.getResourceId(this,
				getPackageName(), "id", "msg_imgs_indicator"));
		if (!dialogImageList.isEmpty()) {
			int count = dialogImageList.size();
			// One dot per image: the first starts selected, and each later dot gets a 20 pixel
			// left margin.
			for (int i1 = 0; i1 < count; i1++) {
				ImageView indicator = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				if (i1 > 0) {
					params.leftMargin = 20;
				} else {
					indicator.setSelected(true);
				}
				indicator.setLayoutParams(params);
				indicator.setImageResource(DownloadUtils.getResourceId(this,
						getPackageName(), "drawable", "push_indicator_selector"));
				indicatorList.addView(indicator);
			}
		}
		// With three or more images the gallery opens on the second one; for example, three images
		// start centered on index 1 with the middle dot lit.
		if(dialogImageList.size() > 2){
			gallery.setSelection(1,false);
			selectIndicator(1);
		}

		View download = findViewById(DownloadUtils.getResourceId(this,
				getPackageName(), "id", "msg_download"));
		download.setOnClickListener(new DownloadClickListener(this));
	}

	static void downloadApp(DisplayActivity activity) {
		// Removes the message's notification and records the download before the download service
		// is started.
		Intent cancelIntent = AppUtils.getServiceIntent(activity,
				"com.lenovo.lsf.intent.internal.CANCEL_NOTIFICATION");
		cancelIntent.putExtra("messagefbid", activity.messageFbId);
		activity.startService(cancelIntent);
		DownloadTracker.track(activity, activity.messageFbId);
		String netModes = activity.getIntent().getStringExtra("netmodes");
		String currentNet = PushUtil.getNetworkType(activity).trim()
				.toLowerCase(Locale.getDefault());
		LogUtils.logInfo(activity, "DisplayActivity", "downloadApp : currentNet="
				+ currentNet + ", S.netmodes=" + netModes);
		// Only a net mode equal to "wifi" (ignoring case) marks the download as wifi-only; any
		// other value starts it without that option.
		if (netModes.equalsIgnoreCase("wifi")) {
			startDownload(activity, activity.title, true, activity.messageFbId,
					activity.url);
		} else {
			startDownload(activity, activity.title, false, activity.messageFbId,
					activity.url);
		}
		activity.downloadStarted = true;
		DownloadInfo info = DownloadInfoStore.query(activity,
				activity.messageFbId);
		// Decides what follows the request. An already successful download, or a current network
		// contained in the net modes, finishes the screen; an empty network name shows dialog 1;
		// Wi-Fi also finishes; anything else shows the mobile warning dialog 0. For example, net
		// modes "wifi" with a non-empty current network other than wifi falls through to dialog 0.
		if (info != null && "STATUS_SUCCESSFUL".equals(info.status)) {
			activity.finish();
		} else if (TextUtils.isEmpty(currentNet)) {
			// 无网络
			activity.showDialog(1);
		} else if (netModes.contains(currentNet)) {
			activity.finish();
		} else if (currentNet.equals("wifi")) {
			activity.finish();
		} else {
			// 当前为移动网络
			activity.showDialog(0);
		}
	}

	public final void cancelTask() {
		LogUtils.logInfo(this, "DisplayActivity", "cancel task");
		// Clears the notification only when no download was started; the id sent is the message id
		// with "_c" appended.
		if (!downloadStarted) {
			Intent cancelIntent = AppUtils.getServiceIntent(this,
					"com.lenovo.lsf.intent.internal.CLEAR_NOTIF");
			cancelIntent.putExtra("fbid", messageFbId + "_c");
			startService(cancelIntent);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		showType = i.getStringExtra("showtype");

		// The theme is applied before super.onCreate so that the dialog look takes effect.
		if ("Dialog".equals(showType)) {
			setTheme(android.R.style.Theme_Dialog);
		}

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LogUtils.init(this);

		title = i.getStringExtra("title");
		messageFbId = i.getStringExtra("messagefbid");
		url = i.getStringExtra("url");
		LogUtils.logInfo(this, "DisplayActivity", "onCreate : showType="
				+ showType);

		SharedPreferences prefs = MessageManager
				.getPreferences(this);
		String oldMessage = MessageManager.getMessage(prefs,
				messageFbId);
		// A message id that is no longer stored closes the screen without building views or
		// registering the receiver; onDestroy allows for this by checking the receiver for null.
		if (oldMessage == null) {
			LogUtils.logInfo(this, "DisplayActivity",
					"Finish. FBID not found : " + messageFbId);
			finish();
		} else {
			if ("Dialog".equals(showType)) {
				setupDialogView(
						i,
						DownloadUtils.getResourceId(this,
								getPackageName(), "layout", "push_msg_dialog"));
			} else if ("Cover".equals(showType)) {
				// 显示自定义对话框
				try {
					// A popup failure is only logged, and the activity stays open without content
					// of its own.
					PopupView popup = new PopupView(this);
					popup.show(i);
				} catch (RuntimeException e) {
					LogUtils.logInfo(this, "DisplayActivity",
							"onResume.PopupView >> " + e);
				}
			}

			IntentFilter closeDialogFilter = new IntentFilter(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// Registered with high priority for the broadcast Android sends when system dialogs
			// should close.
			closeDialogFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			closeDialogReceiver = new CloseDialogReceiver(this);
			registerReceiver(closeDialogReceiver, closeDialogFilter);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		String pkgName = getPackageName();
		int resWarningMobile = DownloadUtils.getResourceId(this, pkgName,
				"string", "warring_network_mobile");
		int resWarningNoNetwork = DownloadUtils.getResourceId(this, pkgName,
				"string", "warring_no_network");
		int resTextSetWifi = DownloadUtils.getResourceId(this, pkgName, "string",
				"text_set_wifi");
		int resTextStartTask = DownloadUtils.getResourceId(this, pkgName, "string",
				"text_start_task");
		int resTextSetLater = DownloadUtils.getResourceId(this, pkgName, "string",
				"text_set_later");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Id 0 is the mobile-network warning and id 1 the no-network warning, matching the calls
		// in downloadApp; any other id yields an alert with no content.
		switch (dialogId) {
		case 0:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(resWarningMobile);
			builder.setPositiveButton(resTextStartTask, new StartTaskClickListener(this));
			builder.setNegativeButton(resTextSetWifi, new MobileSetWifiClickListener(this));
			builder.setOnCancelListener(new MobileDialogCancelListener(this));
			break;
		case 1:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(resWarningNoNetwork);
			builder.setPositiveButton(resTextSetWifi, new NoNetworkSetWifiClickListener(this));
			builder.setNegativeButton(resTextSetLater, new NoNetworkSetLaterClickListener(this));
			builder.setOnCancelListener(new NoNetworkDialogCancelListener(this));
			break;
		}
		return builder.create();
	}

	@Override
	protected void onDestroy() {
		LogUtils.logInfo(this, "DisplayActivity", "onDestroy()");
		// The receiver exists only when onCreate found the message, so it is unregistered only in
		// that case.
		if (closeDialogReceiver != null) {
			unregisterReceiver(closeDialogReceiver);
		}
		ImageLoader.clear();
		imageAdapter = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.logInfo(this, "DisplayActivity", "onKeyDown");
		// Back before any download clears the notification and finishes the activity; super still
		// handles the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && !downloadStarted) {
			cancelTask();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, after layout, so the description view has a real width to
		// measure against.
		if ("Dialog".equals(showType)) {
			View parent = findViewById(android.R.id.content);

			Intent i = getIntent();
			final String desc = i.getStringExtra("dialogdesc");
			final ImageView more = (ImageView) findViewById(DownloadUtils
					.getResourceId(this, getPackageName(), "id",
							"msg_desc_more"));
			TextView descView = (TextView) findViewById(DownloadUtils
					.getResourceId(this, getPackageName(), "id", "msg_desc"));
			descView.setText(desc);
			// 描述最多显示4行
			float maxPixels = 4 * descView.getWidth();
			LogUtils.logInfo(this, "DisplayActivity", "w,h="
					+ descView.getWidth() + "," + descView.getHeight()
					+ ", root w,h=" + parent.getWidth() + ","
					+ parent.getHeight());
			// Treats four times the view width as the space for four lines and compares it with
			// the description's single-line width at text size 19. For example, a 300 pixel wide
			// view allows 1200 pixels, so text measuring 1500 shows the more button.
			Paint paint = new Paint();
			paint.setTextSize(19);
			float textPixels = paint.measureText(desc);
			if (textPixels > maxPixels) {
				more.setVisibility(View.VISIBLE);
				more.setOnClickListener(new DescMoreClickListener(this,
						descView, more));
			} else {
				descView.setText(desc);
				more.setVisibility(View.GONE);
			}
		}
	}
}
