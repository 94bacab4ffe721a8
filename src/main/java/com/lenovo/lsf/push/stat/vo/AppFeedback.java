/*
 * Builds one feedback line per event as a JSON object holding the message fbid, the event name and
 * an info value. The AppInstall overload adds the app's package, version and result, and leaves
 * info out.
 */
package com.lenovo.lsf.push.stat.vo;

import android.content.Context;

import com.lenovo.lsf.push.message.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the feedback line of one event: a JSON object on one line with the message's fbid, the
 * event and its extra value.
 */
public final class AppFeedback {

    private AppFeedback() {
    }

    public static String getEventStr(Context context, String event, PushMessage message,
            String info) {
        return build(event, message, info, null);
    }

    public static String getEventStr(Context context, String event, PushMessage message,
            AppInstall app) {
        return build(event, message, null, app);
    }

    private static String build(String event, PushMessage message, String info, AppInstall app) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("fbid", message.getFbid());
            obj.put("event", event);
            // Putting a null value removes the key in org.json, so lines from the app overload
            // carry no info field at all.
            obj.put("info", info);
            if (app != null) {
                obj.put("package", app.packageName);
                obj.put("version", app.currentVersion);
                obj.put("result", app.result);
            }
        } catch (JSONException e) {
            // keys are never null
        }
        // toString gives compact JSON on one line, which fits the newline-joined report body.
        return obj.toString();
    }
}
