/*
 * Keeps, in the feedback preferences, one string of encoded AppInstall entries, each followed by
 * "&". addAppEntry appends to it. The sweep rewrites the string with only the apps that are not
 * running yet, and sends an event for each app that now runs. Both methods change the string while
 * holding the class lock.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;

import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.push.reg.AppUtils;
import com.lenovo.lsf.push.reg.PushPreferences;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.push.util.codec.ObjectCodec;

import java.util.ArrayList;

/**
 * Apps installed from a message, kept until they are seen running; then the message gets its
 * "activate" event.
 */
public final class AppUsage {

    private static final String APP_ENTRIES = "app_entries";

    private AppUsage() {
    }

    public static synchronized void addAppEntry(Context context, AppInstall app) {
        try {
            PushPreferences ps = new PushPreferences(context, AbstractData.LSF_SYSMSG_FEEDBACK);
            String entries = ps.getString(APP_ENTRIES, "");
            // A read-then-append needs the class lock; without it, two adds could each read the
            // old string, and one entry would be lost.
            ps.putString(APP_ENTRIES, entries + ObjectCodec.encode(app) + "&");
        } catch (Exception e) {
            LogUtils.error(context, "AppUsage.addAppEntry", "Error : " + e);
        }
    }

    /**
     * Records "activate" (fbid + ATI) for each remembered app that runs now, and forgets it. The
     * events are recorded outside this class's lock, as appInstall takes the two locks the other
     * way round.
     */
    public static void buildFeedbackMsgId(Context context) {
        ArrayList<AppInstall> activated = new ArrayList<AppInstall>();
        synchronized (AppUsage.class) {
            PushPreferences ps = new PushPreferences(context, AbstractData.LSF_SYSMSG_FEEDBACK);
            StringBuilder kept = new StringBuilder();
            // An empty stored string, or the trailing "&", produces an empty token, which the
            // length check skips.
            for (String entry : ps.getString(APP_ENTRIES, "").split("&")) {
                try {
                    if (entry.length() > 0) {
                        AppInstall app = ObjectCodec.decode(AppInstall.class, entry);
                        if (AppUtils.isRunning(context, app.packageName)) {
                            activated.add(app);
                        } else {
                            // Only apps not yet running are written back; an entry that fails to
                            // decode goes to the catch and is dropped from the string.
                            kept.append(entry).append("&");
                        }
                    }
                } catch (Exception e) {
                    LogUtils.error(context, "AppUsage.buildFeedbackMsgId", "Error : " + e);
                }
            }
            ps.putString(APP_ENTRIES, kept.toString());
        }
        // Each running app yields one event: fbid "m1" becomes "m1" + ATI, with the package name
        // as the extra value.
        for (AppInstall app : activated) {
            FeedBackDataImpl.getInstance(context).clickMessages(
                    app.messageFBID + AbstractData.ATI, app.packageName);
        }
    }
}
