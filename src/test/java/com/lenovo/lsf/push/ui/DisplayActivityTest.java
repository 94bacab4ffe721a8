/*
 * Runs DisplayActivity under Robolectric using intents that name a push message, a title, an APK
 * URL, allowed network modes, images and a description. Each test then checks the views, the
 * service intents the activity starts, the feedback record and the DownloadManager request. setUp
 * stores message m1 and a Wi-Fi connection, so every test starts from a known message and network;
 * the mobile and no-network tests reconnect before opening. Robolectric does not run started
 * services, so the DOWNLOAD and CLEAR_NOTIF intents are handed to PushService by hand to see their
 * effect.
 */
package com.lenovo.lsf.push.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lsf.push.Singletons;
import com.lenovo.lsf.push.message.MessageManager;
import com.lenovo.lsf.push.reg.PushUtilTest;
import com.lenovo.lsf.push.service.PushService;
import com.lenovo.lsf.push.stat.FeedBackDataImpl;
import com.lenovo.lsf.push.ui.download.DownloadInfoStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {

    /**
     * A file URI to a drawable in the project's resources serves as both icon and image URL, so
     * loading needs no network; the icon check expects it to decode 48 pixels wide.
     */
    private static final String IMAGE = new File("src/main/res/drawable/push_sys_notify.png").toURI().toString();

    private Application app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // A message whose fbid is missing from these preferences makes the activity finish at once
        // (see unknownMessageClosesAtOnce), so m1 must exist before any open.
        MessageManager.getPreferences(app).edit().putString("m1", "{}").commit();
        PushUtilTest.connect(app, ConnectivityManager.TYPE_WIFI, 0);
    }

    /**
     * setup() runs the activity through create, start and resume to visible, and
     * windowFocusChanged(true) then delivers the focus the activity would get on screen.
     */
    private DisplayActivity open(String showType, String fbid, String netModes, String images, String desc) {
        Intent intent = new Intent(app, DisplayActivity.class).putExtra("showtype", showType)
                .putExtra("messagefbid", fbid).putExtra("title", "Weekend sale")
                .putExtra("url", "http://127.0.0.1:1/app.apk").putExtra("netmodes", netModes)
                .putExtra("dialogiconurl", IMAGE).putExtra("dialogimages", images).putExtra("dialogdesc", desc);
        return Robolectric.buildActivity(DisplayActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * Defaults to the Dialog style with message m1, one image and a description short enough to
     * fit without the "more" link.
     */
    private DisplayActivity open(String netModes) {
        return open("Dialog", "m1", netModes, IMAGE, "Half price.");
    }

    private static <T extends View> T view(DisplayActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog buttons deliver their listener through a main-looper message, so the looper
        // is idled before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadManager.Request request() {
        // The download id is read from push_downloads preferences, stored under the message fbid;
        // -1 means nothing was enqueued.
        long id = app.getSharedPreferences("push_downloads", Context.MODE_PRIVATE).getLong("m1", -1);
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    private Intent nextService(String action) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents with other actions are
        // dropped on the way and a later search cannot find them; the result is null once the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void dialogShowsTitleIconImagesAndDescription() throws Exception {
        // Builds 400 copies of a 32-character sentence, 12,800 characters in all, which is far
        // past the collapsed line limit, so the "more" link must appear.
        String longDesc = new String(new char[400]).replace("\0", "Half price on every level pack. ");
        DisplayActivity activity = open("Dialog", "m1", "wifi", IMAGE + "," + IMAGE + "," + IMAGE, longDesc);

        assertEquals("Weekend sale", ((TextView) view(activity, "msg_title")).getText().toString());
        assertEquals(3, ((Gallery) view(activity, "msg_imgs")).getAdapter().getCount());
        ViewGroup dots = view(activity, "msg_imgs_indicator");
        assertEquals(3, dots.getChildCount());
        // With three images the second dot (index 1) starts selected, and selectIndicator moves
        // the one selected dot.
        assertFalse(dots.getChildAt(0).isSelected());
        assertTrue(dots.getChildAt(1).isSelected());
        activity.selectIndicator(2);
        assertFalse(dots.getChildAt(1).isSelected());
        assertTrue(dots.getChildAt(2).isSelected());

        TextView desc = view(activity, "msg_desc");
        assertEquals(longDesc, desc.getText().toString());
        View more = view(activity, "msg_desc_more");
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(View.GONE, more.getVisibility());
        // Tapping "more" lifts the line cap to Integer.MAX_VALUE and hides the link, so it can
        // only expand once.
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines());

        ImageView icon = view(activity, "msg_icon");
        // The icon loads off the main thread, so the loop polls up to 250 × 20 ms = 5 s, idling
        // the looper each time so that the posted result can land.
        for (int i = 0; i < 250 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shortDescriptionHasNoMoreAndOneImageOneSelectedDot() {
        DisplayActivity activity = open("wifi");
        assertEquals(View.GONE, view(activity, "msg_desc_more").getVisibility());
        ViewGroup dots = view(activity, "msg_imgs_indicator");
        assertEquals(1, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
    }

    @Test
    public void unknownMessageClosesAtOnce() {
        // The fbid "gone" is not stored and only create() runs, so the activity finishes before
        // its layout is inflated and no title view exists.
        Intent intent = new Intent(app, DisplayActivity.class).putExtra("showtype", "Dialog")
                .putExtra("messagefbid", "gone");
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertNull(view(activity, "msg_title"));
    }

    @Test
    public void downloadOnWifiCancelsNotificationTracksClickEnqueuesAndCloses() throws Exception {
        DisplayActivity activity = open("wifi");
        view(activity, "msg_download").performClick();

        assertTrue(activity.isFinishing());
        assertEquals("m1", nextService("com.lenovo.lsf.intent.internal.CANCEL_NOTIFICATION")
                .getStringExtra("messagefbid"));
        // The first feedback record must carry info "download" for the click.
        assertTrue(FeedBackDataImpl.getInstance(app).getFeedBackData().get(0).contains("\"info\":\"download\""));

        // Clearing the queue makes the second pass see only its own intents.
        shadowOf(app).clearStartedServices();
        activity = open("wifi");
        view(activity, "msg_download").performClick();
        Intent download = nextService("com.lenovo.lsf.intent.internal.DOWNLOAD");
        // A netmodes value of just "wifi" becomes the "(wifi_only)" option that PushService turns
        // into a Wi-Fi-only request.
        assertEquals("(wifi_only)", download.getStringExtra("option"));
        Robolectric.buildService(PushService.class, download).create().startCommand(0, 1);

        DownloadManager.Request request = request();
        assertEquals("http://127.0.0.1:1/app.apk", shadowOf(request).getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertNull(DownloadInfoStore.query(app, "m2"));
    }

    @Test
    public void downloadOnMobileWarnsAndItsButtonsClose() {
        // LTE mobile data while the message allows Wi-Fi only triggers the warning dialog instead
        // of an immediate download.
        PushUtilTest.connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        DisplayActivity activity = open("wifi");
        view(activity, "msg_download").performClick();
        // The activity stays open behind the warning, yet downloadStarted is already true at this
        // point.
        assertFalse(activity.isFinishing());
        assertTrue(activity.downloadStarted);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(app.getResources().getIdentifier("warring_network_mobile", "string",
                app.getPackageName())), shadowOf(dialog).getMessage().toString());
        // The negative button opens Wi-Fi settings and then closes the activity.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // With "wifi,3g" mobile data is allowed, so the click closes at once with no warning.
        activity = open("wifi,3g");
        view(activity, "msg_download").performClick();
        assertTrue(activity.isFinishing());

        activity = open("wifi");
        view(activity, "msg_download").performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadWithoutNetworkAsksForWifiOrLater() {
        // A network type of -1 simulates no active connection, and the empty netmodes string
        // allows no network in particular.
        PushUtilTest.connect(app, -1, 0);
        DisplayActivity activity = open("");
        view(activity, "msg_download").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("No network"));
        // With no network, the positive button opens Wi-Fi settings, while the negative one below
        // only closes and starts nothing.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        activity = open("");
        view(activity, "msg_download").performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alreadyDownloadedMessageClosesWithoutWarning() {
        DisplayActivity activity = open("wifi");
        view(activity, "msg_download").performClick();
        Robolectric.buildService(PushService.class, nextService("com.lenovo.lsf.intent.internal.DOWNLOAD"))
                .create().startCommand(0, 1);
        // Marks m1's enqueued download as finished, so the next click on mobile data closes
        // without the mobile warning.
        shadowOf(request()).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        PushUtilTest.connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        activity = open("wifi");
        view(activity, "msg_download").performClick();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void coverPopupShowsImageDownloadAndClose() {
        // The Cover style shows a popup dialog with an image, a download button and a close
        // button; no description is passed.
        DisplayActivity activity = open("Cover", "m1", "wifi", IMAGE, null);
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        int img = app.getResources().getIdentifier("push_popup_img", "id", app.getPackageName());
        assertTrue(popup.findViewById(img) instanceof ImageView);
        popup.findViewById(app.getResources().getIdentifier("push_popup_close", "id", app.getPackageName()))
                .performClick();
        // Closing clears the notification, which is addressed by the fbid with a "_c" suffix.
        assertEquals("m1_c", nextService("com.lenovo.lsf.intent.internal.CLEAR_NOTIF").getStringExtra("fbid"));
        assertTrue(activity.isFinishing());

        activity = open("Cover", "m1", "wifi", IMAGE, null);
        ShadowDialog.getLatestDialog().findViewById(app.getResources().getIdentifier("push_popup_btn", "id",
                app.getPackageName())).performClick();
        assertEquals("(wifi_only)", nextService("com.lenovo.lsf.intent.internal.DOWNLOAD").getStringExtra("option"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingClearsTheNotificationUnlessTheDownloadStarted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted with tag m1 and id 0 is the one that the CLEAR_NOTIF intent, run
        // through PushService, must remove.
        nm.notify("m1", 0, new Notification());
        DisplayActivity activity = open("wifi");
        // The back key, the msg_back button and the close-system-dialogs broadcast below are three
        // exits, and each must clear the notification.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        Intent clear = nextService("com.lenovo.lsf.intent.internal.CLEAR_NOTIF");
        assertEquals("m1_c", clear.getStringExtra("fbid"));
        Robolectric.buildService(PushService.class, clear).create().startCommand(0, 1);
        assertEquals(0, shadowOf(nm).size());

        activity = open("wifi");
        view(activity, "msg_back").performClick();
        assertTrue(activity.isFinishing());
        assertEquals("m1_c", nextService("com.lenovo.lsf.intent.internal.CLEAR_NOTIF").getStringExtra("fbid"));

        activity = open("wifi");
        // The broadcast reaches the activity's receiver only after the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("m1_c", nextService("com.lenovo.lsf.intent.internal.CLEAR_NOTIF").getStringExtra("fbid"));

        shadowOf(app).clearStartedServices();
        activity = open("wifi");
        // With downloadStarted set, cancelTask finishes the activity without clearing the
        // notification.
        activity.downloadStarted = true;
        activity.cancelTask();
        assertTrue(activity.isFinishing());
        assertNull(nextService("com.lenovo.lsf.intent.internal.CLEAR_NOTIF"));

        Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver count is taken before a full setup-and-destroy cycle; an equal count
        // afterwards shows that the receiver registered on opening is removed on destroy.
        int receivers = shadowOf(app).getReceiversForIntent(close).size();
        activity = Robolectric.buildActivity(DisplayActivity.class, activity.getIntent()).setup().destroy().get();
        assertTrue(activity.isDestroyed());
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(close).size());
    }
}
