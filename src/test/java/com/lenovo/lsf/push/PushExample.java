/*
 * Runs one push message end to end: it seeds the stored message, registers an app and opens the
 * display screen with the message's extras. It then reads the screen's views by resource name and
 * prints them next to the raw registration setting, so the app's layout ids must exist.
 */
package com.lenovo.lsf.push;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.lsf.push.message.MessageManager;
import com.lenovo.lsf.push.reg.PushReg;
import com.lenovo.lsf.push.ui.DisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part in Robolectric and prints what the app shows. Not a test; run
 * it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The push service stores each message it receives under its fbid.
        MessageManager.getPreferences(app).edit()
                .putString("msg-1001", "{\"title\":\"Weekend sale\"}").commit();

        // An app registers with the push engine.
        PushReg.addRegInfo(app, new Intent()
                .putExtra("sid", "sid-demo")
                .putExtra("package_name", app.getPackageName())
                .putExtra("receiver_name", "com.galbelor.qmcs.lenovo.PushReceiver")
                .putExtra("realtime_level", 1));

        // The message's notification opens the screen.
        Intent intent = new Intent(app, DisplayActivity.class)
                .putExtra("showtype", "Dialog")
                .putExtra("messagefbid", "msg-1001")
                .putExtra("title", "Weekend sale")
                .putExtra("url", "http://127.0.0.1/app.apk")
                .putExtra("netmodes", "wifi")
                .putExtra("dialogdesc", "Half price on every level pack this weekend.")
                .putExtra("dialogimages", "file:///a.png,file:///b.png,file:///c.png");
        // The messagefbid extra must match the key stored above. setup runs create, start and
        // resume, and windowFocusChanged(true) delivers the focus callback, so whatever the screen
        // does on gaining focus is done before the views are read.
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent)
                .setup().windowFocusChanged(true).get();

        System.out.println("Screen title: " + text(activity, "msg_title"));
        System.out.println("Screen description: " + text(activity, "msg_desc"));
        ViewGroup dots = activity.findViewById(id(activity, "msg_imgs_indicator"));
        // dialogimages lists three comma-separated images, so the child count shows how many
        // indicator dots the screen built for them; the tag is printed as the screen left it.
        System.out.println("Image dots: " + dots.getChildCount() + ", selected: " + dots.getTag());
        System.out.println("Registrations: "
                + Settings.System.getString(app.getContentResolver(), "lsf_push_reg"));
    }

    private static int id(DisplayActivity activity, String name) {
        // getIdentifier returns 0 for an unknown name and findViewById then gives null, so a
        // missing id ends the run with a NullPointerException.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static String text(DisplayActivity activity, String name) {
        return ((TextView) activity.findViewById(id(activity, name))).getText().toString();
    }
}
