/*
 * Looks up stored push messages in the private "push_messages" preferences, where each key is a
 * message fbid. The static helpers take any preferences object, and the instance method applies
 * them to its own file.
 */
package com.lenovo.lsf.push.message;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored push messages: each message's text under its fbid.
 */
public class MessageManager {

    private static MessageManager instance = null;

    private final Context mContext;

    private MessageManager(Context context) {
        // Holds the application context, so the singleton outlives no Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized MessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageManager(context);
        }
        return instance;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("push_messages", Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or null for an unknown fbid.
     */
    public static String getMessage(SharedPreferences prefs, String fbid) {
        return prefs.getString(fbid, null);
    }

    public PushMessage getMessage(String fbid) {
        String text = getMessage(getPreferences(mContext), fbid);
        // The stored text only decides whether the message exists; the returned object keeps just
        // the fbid, and an unknown fbid gives null.
        return text == null ? null : new PushMessage(fbid);
    }
}
