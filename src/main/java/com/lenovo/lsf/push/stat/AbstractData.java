/*
 * Keeps feedback constants and a small store of pending AppInstall records for push messages.
 * addAppData encodes a record and prepends it, joined by '&', to one string held under
 * APPINSTALL_DATA in the LSF_SYSMSG_FEEDBACK preferences. getAppData later finds a record by
 * package name or feedback id, decodes it and deletes it through removeData. The store methods are
 * static synchronized, so they share the class lock and their read-then-write of that string never
 * interleaves; addAppDownload hands a fresh record to FeedBackDataImpl instead of the store.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.push.reg.PushPreferences;
import com.lenovo.lsf.push.util.codec.ObjectCodec;
import com.lenovo.lsf.push.stat.vo.AppInstall;

/**
 * 用来保存需要回调服务器的feedback数据.
 *
 */
public class AbstractData {

    /**
     * Upper bound, in characters, on the joined string that addAppData stores.
     */
    public static final int DATA_SIZE = 1000;
    // feedbackData
    public static final String SUCCESS = "Success";
    public static final String ERROR_CANCELED = "ERROR_CANCELED";
    public static final String ERROR_CANCELED_PROGRESS_BAR = "ERROR_CANCELED_PROGRESS_BAR";
    public static final String ERROR_EXCEED_COUNT = "ERROR_EXPIRED_COUNT";
    public static final String ERROR_EXCEED_TIME = "ERROR_EXPIRED_TIME";
    public static final String ERROR_INVALID_TIME = "ERROR_INVALID_TIME";
    public static final String ERROR_NOT_MATCH_LASTVERSION = "ERROR_NOT_MATCH_LASTVERSION";
    public static final String ERROR_SDK_VERSION = "ERROR_SDK_VERSION";
    public static final String ERROR_SHOW_MSG_DIRECT = "ERROR_SHOW_MSG_DIRECT";
    public static final String ERROR_NAC_INVALID = "ERROR_NAC_INVALID";

    public static final String ERROR_BIG_NOTIF_URI_SYNTAX_EXCEPTION = "ERROR_BIG_NOTIF_URI_SYNTAX_EXCEPTION";
    public static final String ERROR_BIG_NOTIF_RES_DOWNLOAD_FAILED = "ERROR_BIG_NOTIF_RES_DOWNLOAD_FAILED";

    public static final String ERROR_ADD_NEW_EXCEPTION = "ERROR_ADD_NEW_EXCEPTION";
    public static final String ERROR_PARSE_MSG_EXCEPTION = "ERROR_PARSE_MSG_EXCEPTION";
    public static final String ERROR_TRIGGER_EXCEPTION = "ERROR_TRIGGER_EXCEPTION";
    public static final String ERROR_SHOW_MSG_EXCEPTION = "ERROR_SHOW_MSG_EXCEPTION";

    public static final String APP_VERSION = "app_version.txt";
    public static final String FEEDBACK_DATA = "feedbackdata";
    public static final String APP_FEEDBACK_DATA = "app_feedbackdata.txt";
    public static final String APPINSTALL_DATA = "appinstall_data";
    public static final String LSF_SYSMSG_FEEDBACK = "lsf_sysmsg_feedback";

    /**
     * Feedback-id suffixes that FeedBackDataImpl strips with removeSuffix to choose the event name
     * it records.
     */
    public static final String ATI = "_ATI";
    public static final String INS_E = "_INS_e";
    public static final String FBID_C = "_c";
    public static final String FBID_D = "_d";
    public static final String FBID_E = "_e";

    private AbstractData() {
    }

    public static synchronized void addAppData(Context context, AppInstall app) {
        try {
            String str = ObjectCodec.encode(app);
            PushPreferences ps = new PushPreferences(context, LSF_SYSMSG_FEEDBACK);
            String temp = ps.getString(APPINSTALL_DATA, null);
            // The new record goes in front of what is already stored, so the string runs from
            // newest to oldest.
            if (temp != null) {
                str += "&" + temp;
            }
            // Keeps the first 1000 characters: the newest record survives, and the oldest ones at
            // the end are dropped, possibly part way through a record.
            if (str.length() > DATA_SIZE) {
                str = str.substring(0, DATA_SIZE);
            }
            ps.putString(APPINSTALL_DATA, str);
        }
        catch (Exception e) {
            // On an encoding or preference error the record is simply not stored.
            LogUtils.error(context, "AbstractData.addInstallData", "Error : " + e);
        }
    }

    public static synchronized void addAppDownload(Context context, String packageName,
            String currentVersion, String fbid, String result) {
        LogUtils
                .info(context, "AbstractData.addAppDownload", "packageName:" + packageName
                        + "|verCode:" + currentVersion);
        // A null package name records nothing; an empty fbid leaves the record's feedback id
        // unset.
        if (packageName != null) {
            AppInstall appinstall = new AppInstall();
            appinstall.setPackageName(packageName);
            appinstall.setCurrentVersion(currentVersion);
            if (!TextUtils.isEmpty(fbid)) {
                appinstall.setMessageFBID(fbid);
            }
            appinstall.setResult(result);
            FeedBackDataImpl sc = FeedBackDataImpl.getInstance(context);
            // Nothing is saved there unless a push message with that feedback id is known.
            sc.appDownload(appinstall);
        }
    }

    public static synchronized AppInstall getAppData(Context context, String pkgOrFbid) {
        LogUtils.debug(context, "AbstractData.getAppData", "pkgOrFbid=" + pkgOrFbid);
        AppInstall app = null;
        if (pkgOrFbid != null) {
            PushPreferences ps = new PushPreferences(context, LSF_SYSMSG_FEEDBACK);
            String str = ps.getString(APPINSTALL_DATA, null);
            LogUtils.debug(context, "AbstractData.getAppData", "data=" + str);
            if (str != null) {
                String[] data = str.split("&");
                for (String s : data) {
                    try {
                        // Takes the first record whose text holds the key wrapped in single
                        // quotes, so a key that is only part of a longer quoted value does not
                        // match.
                        if (s.contains("'" + pkgOrFbid + "'")) {
                            app = ObjectCodec.decode(AppInstall.class, s);
                            // removeData deletes every copy of this exact text; the class lock is
                            // already held and is simply re-entered.
                            removeData(context, s);
                            break;
                        }
                    }
                    catch (Exception e) {
                        // A record that fails to decode stays stored, and the search goes on with
                        // the next one.
                        LogUtils.debug(context, "AbstractData.getAppData", "Error : " + e);
                    }
                }
            }
        }
        LogUtils.debug(context, "AbstractData.getAppData", "return app:" + app);
        // Null when the key is null, nothing is stored or no record matches.
        return app;
    }

    public static synchronized void removeData(Context context, String removeStr) {
        try {
            PushPreferences ps = new PushPreferences(context, LSF_SYSMSG_FEEDBACK);
            String str = ps.getString(APPINSTALL_DATA, null);
            if (str != null) {
                // String.replace drops every occurrence but leaves the '&' separators around it,
                // so later splits can yield empty pieces, which never match a quoted key.
                if (str.contains(removeStr)) {
                    str = str.replace(removeStr, "");
                    ps.putString(APPINSTALL_DATA, str);
                }
            }
        }
        catch (Exception e) {
            LogUtils.error(context, "AbstractData.removeData", "Error : " + e);
        }
    }

    public static String removeSuffix(String fBId, String suffix) {
        // Assumes fBId ends with suffix, as the endsWith checks in FeedBackDataImpl ensure:
        // "123_ATI" with "_ATI" gives "123". A shorter fBId throws
        // StringIndexOutOfBoundsException.
        return fBId.substring(0, fBId.length() - suffix.length());
    }
}
