/*
 * Keeps a shared registry of push registrations as a JSON array string in the system setting
 * "lsf_push_reg", and uses it to choose which installed package acts as the push engine. Every
 * method starts from a fresh copy read by readRegInfo, edits or scans its JSONObject entries, and
 * writes the whole array back through saveRegInfo, which also drops and reorders entries. The
 * synchronized setters notify engines through notifySwitchOn, and only when a value actually
 * changes; notifySwitchOn goes through updateEngine, which uses getCurrentEngine to pick a target
 * and falls back to getSdkEngine when the device engine cannot be used. Because the data is one
 * global setting, any process running this code sees and overwrites the same list.
 */
package com.lenovo.lsf.push.reg;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lenovo.lsf.util.DeviceUtils;
import com.lenovo.lsf.push.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushReg {
    /**
     * Cached result of hasFilter: -1 means not yet computed, 0 means no matching service, 1 means
     * found; it is computed once per process.
     */
    private static int filterState = -1;

    /**
     * Returns 0 as soon as any entry has realtime_level 1 or 2, otherwise 1. An entry without
     * realtime_level makes getInt throw, which ends the whole scan with 1 even if a later entry
     * would match.
     */
    public static int getAlarmType(Context context) {
        JSONArray regInfoArray = readRegInfo(context);
        int i = 0;
        try {
            while (i < regInfoArray.length()) {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                int realtimeLevel = saveJson.getInt("realtime_level");
                if (realtimeLevel == 1 || realtimeLevel == 2) {
                    return 0;
                }
                i++;
            }
            return 1;
        } catch (JSONException e) {
            LogUtils.info(context, "PushReg.getAlarmType", e.toString());
            return 1;
        } catch (RuntimeException e2) {
            LogUtils.info(context, "PushReg.getAlarmType", e2.toString());
            return 1;
        }
    }

    /**
     * Matches on either sid or package name and blanks package_name instead of deleting the entry.
     * The entry then stays in the saved list only if checkApp accepts an empty name. Returns the
     * package name of the last match, or "" when nothing matched.
     */
    public static String removeRegInfo(Context context, String sid, String pkgName) {
        JSONArray regInfoArray = readRegInfo(context);
        String regPkgName = "";
        int i = 0;
        while (i < regInfoArray.length()) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                String saveSid = saveJson.optString("sid", "");
                String savePkgName = saveJson.optString("package_name", "");
                // A match on either key counts, so one call can blank several entries, for example
                // one with the same sid and another with the same package.
                if (saveSid.equals(sid) || savePkgName.equals(pkgName)) {
                    saveJson.put("package_name", "");
                    regPkgName = savePkgName;
                }
                i++;
            } catch (RuntimeException e) {
                LogUtils.info(context, "PushReg.removeRegInfo", e.toString());
                // Returning here skips saveRegInfo, so no blanking done so far is saved.
                return regPkgName;
            } catch (JSONException e2) {
                LogUtils.info(context, "PushReg.removeRegInfo", e2.toString());
                return regPkgName;
            }
        }
        saveRegInfo(context, regInfoArray);
        return regPkgName;
    }

    /**
     * Keeps the running packages that are also registered, in running order, with an "OLD:"
     * prefix. For example, regPkg [a,b] and runningPkg [b,c,a] give "OLD:b,a". If nothing matches,
     * the result is "" rather than a bare prefix.
     */
    private static String buildOldList(ArrayList<String> regPkg, ArrayList<String> runningPkg) {
        StringBuilder buildPkg = new StringBuilder();
        for (String pkg : runningPkg) {
            if (regPkg.contains(pkg)) {
                if (buildPkg.length() != 0) {
                    buildPkg.append(",");
                } else {
                    buildPkg.append("OLD:");
                }
                buildPkg.append(pkg);
            }
        }
        return buildPkg.toString();
    }

    /**
     * Creates or refreshes the entry for the intent's sid and saves the list. It returns the
     * entry, or null when the intent has no sid, because sid.equals then throws and is caught.
     */
    public static JSONObject addRegInfo(Context context, Intent intent) {
        JSONObject retVal = null;
        try {
            String sid = intent.getStringExtra("sid");
            String pkgName = intent.getStringExtra("package_name");
            String receiverName = intent.getStringExtra("receiver_name");
            int realtimeLevel = intent.getIntExtra("realtime_level", 0);
            int engineCode = intent.getIntExtra("engine_code", 0);
            JSONArray regInfoArray = readRegInfo(context);
            // The loop does not break, so if several entries share the sid, the last one is the
            // one updated.
            for (int i = 0; i < regInfoArray.length(); i++) {
                JSONObject saveJson = regInfoArray.optJSONObject(i);
                if (saveJson != null && sid.equals(saveJson.optString("sid"))) {
                    retVal = saveJson;
                }
            }
            // Only new entries get status 1. An existing entry keeps its status, init_status,
            // wifi_only, pt and expired values.
            if (retVal == null) {
                retVal = new JSONObject();
                retVal.put("sid", sid);
                retVal.put("status", 1);
                regInfoArray.put(retVal);
            }
            retVal.put("package_name", pkgName);
            retVal.put("receiver_name", receiverName);
            retVal.put("realtime_level", realtimeLevel);
            retVal.put("engine_code", engineCode);
            saveRegInfo(context, regInfoArray);
            return retVal;
        } catch (RuntimeException e) {
            LogUtils.info(context, "PushReg.addRegInfo", e.toString());
            return retVal;
        } catch (JSONException e2) {
            LogUtils.info(context, "PushReg.addRegInfo", e2.toString());
            return retVal;
        }
    }

    /**
     * Returns the first entry whose sid equals the argument. An entry with no "sid" key throws in
     * get, is logged, and the scan continues.
     */
    public static JSONObject getRegBySid(Context context, String sid) {
        if (TextUtils.isEmpty(sid)) {
            return null;
        }
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                if (sid.equals(saveJson.get("sid"))) {
                    return saveJson;
                }
            } catch (JSONException e) {
                LogUtils.warn(context, "PushReg.getRegBySid", "e=" + e);
            }
        }
        return null;
    }

    /**
     * Changes the status of the first entry whose package_name matches this app. It saves and
     * notifies only when the value differs, so repeated calls with the same status cost nothing.
     * If this app has no entry, nothing happens.
     */
    public static synchronized void setPushStatus(Context context, int status) {
        String pkgName = context.getPackageName();
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                // get throws for an entry with no package_name; the catch logs it and the loop
                // moves on to the next entry.
                if (pkgName.equals(saveJson.get("package_name"))) {
                    if (saveJson.optInt("status") != status) {
                        saveJson.put("status", status);
                        saveRegInfo(context, regInfoArray);
                        notifySwitchOn(context);
                    }
                    return;
                }
            } catch (JSONException e) {
                LogUtils.keyLog(context, "keyPushLog", "PushReg.setPushStatus e=" + e);
            }
        }
    }

    // Saves installed apps ordered: realtime, timeout, wifi-only realtime, wifi-only timeout, then closed ones.
    private static void saveRegInfo(Context context, JSONArray jsonArray) {
        // Entries are rebuilt as text buckets instead of being sorted in place. The order they are
        // joined in decides which app getSdkEngine picks first.
        StringBuilder realTime = new StringBuilder();
        StringBuilder timeOut = new StringBuilder();
        StringBuilder wifiRealtime = new StringBuilder();
        StringBuilder wifiTimeOut = new StringBuilder();
        StringBuilder closed = new StringBuilder();
        // An entry leaves the list for good when it is not an object or when checkApp rejects its
        // package (not installed or disabled).
        int n = jsonArray.length();
        for (int i = 0; i < n; i++) {
            JSONObject saveJson = jsonArray.optJSONObject(i);
            if (saveJson != null && checkApp(context, saveJson.optString("package_name", ""))) {
                int wifiOnly = saveJson.optInt("wifi_only", 0);
                int realtimeLevel = saveJson.optInt("realtime_level", 0);
                int status = saveJson.optInt("status", 0);
                // A status other than 1 sends the entry to the closed bucket whatever its
                // wifi_only or realtime_level. Only realtime_level 1 counts as realtime here; 0,
                // 2, 3 or a missing value go to the timeout bucket. Example: A(status 1, level 1),
                // B(status 0), C(status 1, wifi_only 1, level 0) are saved as [A, C, B].
                if (status != 1) {
                    closed.append(saveJson).append(",");
                } else if (wifiOnly == 1) {
                    if (realtimeLevel == 1) {
                        wifiRealtime.append(saveJson).append(",");
                    } else {
                        wifiTimeOut.append(saveJson).append(",");
                    }
                } else {
                    try {
                        // Writes an explicit wifi_only 0 onto every open entry that is not
                        // wifi-only.
                        saveJson.put("wifi_only", 0);
                    } catch (JSONException e) {
                    }
                    if (realtimeLevel == 1) {
                        realTime.append(saveJson).append(",");
                    } else {
                        timeOut.append(saveJson).append(",");
                    }
                }
            }
        }
        String info = "[" + realTime + timeOut + wifiRealtime + wifiTimeOut + closed + "]";
        // Every bucket adds a trailing comma, so the final one is cut off before the closing
        // bracket. With no entries the text is just "[]" and needs no change.
        if (info.endsWith("},]")) {
            info = info.replace("},]", "}]");
        }
        LogUtils.keyLog(context, "keyPushLog", "Save regInfo : " + info);
        Settings.System.putString(context.getContentResolver(), "lsf_push_reg", info);
    }

    /**
     * Copies sid-keyed details from newRegInfo onto the matching stored entry and saves. sid,
     * package_name, receiver_name and realtime_level must all be present, or getString/getInt
     * throws and nothing is saved. pt defaults to "" and expired to 0. If no entry has the sid,
     * nothing is added.
     */
    public static void updateRegInfo(Context context, JSONObject newRegInfo) {
        try {
            String sid = newRegInfo.getString("sid");
            String pkgName = newRegInfo.getString("package_name");
            String receiverName = newRegInfo.getString("receiver_name");
            int realtimeLevel = newRegInfo.getInt("realtime_level");
            String pt = newRegInfo.optString("pt");
            long expiredTime = newRegInfo.optLong("expired");
            JSONArray regInfoArray = readRegInfo(context);
            for (int i = 0; i < regInfoArray.length(); i++) {
                JSONObject saveJson = regInfoArray.optJSONObject(i);
                if (saveJson != null && sid.equals(saveJson.optString("sid"))) {
                    saveJson.put("package_name", pkgName);
                    saveJson.put("receiver_name", receiverName);
                    saveJson.put("realtime_level", realtimeLevel);
                    saveJson.put("expired", expiredTime);
                    saveJson.put("pt", pt);
                    saveRegInfo(context, regInfoArray);
                    return;
                }
            }
        } catch (RuntimeException e) {
            LogUtils.info(context, "PushReg.updateRegInfo", e.toString());
        } catch (JSONException e2) {
            LogUtils.info(context, "PushReg.updateRegInfo", e2.toString());
        }
    }

    /**
     * Works like setPushStatus but for init_status, stored as 1 for true and 0 for false. An entry
     * with no init_status counts as 0, so setting false on it changes nothing and sends no
     * notification.
     */
    public static synchronized void setInitStatus(Context context, boolean initialized) {
        String pkgName = context.getPackageName();
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                if (pkgName.equals(saveJson.get("package_name"))) {
                    int status = initialized ? 1 : 0;
                    if (saveJson.optInt("init_status") != status) {
                        saveJson.put("init_status", status);
                        saveRegInfo(context, regInfoArray);
                        notifySwitchOn(context);
                    }
                    return;
                }
            } catch (JSONException e) {
                LogUtils.keyLog(context, "keyPushLog", "PushReg.setInitStatus e=" + e);
            }
        }
    }

    /**
     * Picks an engine from apps that embed the SDK. First it lists non-Lsf packages with a service
     * for START_ALL_SERVICE. If any of them is running PushService, the "OLD:" list from
     * buildOldList is returned.
     */
    private static String getSdkEngine(Context context, boolean initStatus) {
        ArrayList<String> regPkgLst = new ArrayList<String>();
        String runningPkg = null;
        Intent intent = new Intent("com.lenovo.lsf.intent.internal.START_ALL_SERVICE");
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_CONFIGURATIONS)) {
            String pkgName = resolveInfo.serviceInfo.packageName;
            if (!AppUtils.isLsfPackage(pkgName)) {
                regPkgLst.add(pkgName);
            }
        }
        if (regPkgLst.size() > 0) {
            runningPkg = buildOldList(regPkgLst, getRunningServicePkgs(context));
        }
        // Runs when no listed package has a running PushService. It returns the first enabled,
        // open entry that is not one of those listed packages. Because saveRegInfo stores realtime
        // entries first, realtime apps are preferred.
        if (TextUtils.isEmpty(runningPkg)) {
            JSONArray regInfoArray = readRegInfo(context);
            try {
                int n = regInfoArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject saveJson = regInfoArray.getJSONObject(i);
                    String pkgName2 = saveJson.optString("package_name", "");
                    int status = saveJson.optInt("status", 0);
                    if (status == 1 && !regPkgLst.contains(pkgName2) && checkApp(context, pkgName2)) {
                        // When initStatus is true, an entry also needs init_status 1. If no entry
                        // qualifies, runningPkg is returned, which is null or "".
                        if (!initStatus) {
                            return pkgName2;
                        }
                        if (saveJson.optInt("init_status", 0) == 1) {
                            LogUtils.info(context, "PushReg.getSdkEngine", "init_status==1, pkg=" + pkgName2);
                            return pkgName2;
                        }
                    }
                }
            } catch (RuntimeException e) {
                LogUtils.warn(context, "PushReg.getSdkEngine", "e=" + e);
            } catch (JSONException e2) {
                LogUtils.warn(context, "PushReg.getSdkEngine", "e=" + e2);
            }
        }
        return runningPkg;
    }

    /**
     * Like getRegBySid but matches package_name. opt returns null for a missing key, so such
     * entries are skipped without logging.
     */
    public static JSONObject getRegByPkg(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                if (pkgName.equals(saveJson.opt("package_name"))) {
                    return saveJson;
                }
            } catch (JSONException e) {
                LogUtils.warn(context, "PushReg.getRegByPkg", "e=" + e);
            }
        }
        return null;
    }

    /**
     * Works like setPushStatus but for wifi_only. In saveRegInfo, the value 1 moves an open entry
     * into the wifi-only buckets.
     */
    public static synchronized void setWifiOnly(Context context, int wifiStatus) {
        String pkgName = context.getPackageName();
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                if (pkgName.equals(saveJson.get("package_name"))) {
                    if (saveJson.optInt("wifi_only") != wifiStatus) {
                        saveJson.put("wifi_only", wifiStatus);
                        saveRegInfo(context, regInfoArray);
                        notifySwitchOn(context);
                    }
                    return;
                }
            } catch (JSONException e) {
                LogUtils.keyLog(context, "keyPushLog", "PushReg.setWifiOnly e=" + e);
            }
        }
    }

    /**
     * Sends the given intent to PushReceiver in the current engine package and in every package
     * running a ":PushService" process. If the engine is "SDAC_LIMIT", nothing is sent. An empty
     * result falls back to this app's own package.
     */
    public static synchronized void updateEngine(Context context, Intent intent) {
        String pkg = getCurrentEngine(context);
        if (TextUtils.isEmpty(pkg)) {
            pkg = context.getPackageName();
        } else if (pkg.startsWith("OLD:")) {
            // Keeps only the first package of an "OLD:" list, for example "OLD:b,a" becomes "b".
            pkg = pkg.substring(4).split(",")[0];
        } else if (pkg.equals("SDAC_LIMIT")) {
            LogUtils.keyLog(context, "keyPushLog", "PushReg.updateEngine : SDAC_LIMIT");
            return;
        }
        ArrayList<String> updatePkg = new ArrayList<String>();
        List<ActivityManager.RunningAppProcessInfo> runningApps = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo info : runningApps) {
                // A process named "com.x.app:PushService" gives "com.x.app". The check index > 0
                // skips names that begin with the suffix, since those have no package part.
                int index = info.processName.indexOf(":PushService");
                if (index > 0) {
                    updatePkg.add(info.processName.substring(0, index));
                }
            }
        }
        // The engine package always gets the broadcast, even when it has no running PushService
        // process.
        if (!updatePkg.contains(pkg)) {
            updatePkg.add(pkg);
        }
        LogUtils.keyLog(context, "keyPushLog", "PushReg.updateEngine : " + updatePkg);
        for (String name : updatePkg) {
            try {
                // The same Intent object is reused, so each pass overwrites the component. After
                // the loop the caller's intent targets the last package.
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps in the stopped
                // state.
                intent.setClassName(name, "com.lenovo.lsf.push.receiver.PushReceiver");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(intent);
            } catch (RuntimeException e) {
                LogUtils.keyLog(context, "keyPushLog", "PushReg.updateEngine : " + e);
            }
        }
    }

    /**
     * Returns true if any entry has realtime_level 1 or 3. As in getAlarmType, an entry missing
     * realtime_level ends the scan with false.
     */
    public static boolean isRealTimePoll(Context context) {
        JSONArray regInfoArray = readRegInfo(context);
        int i = 0;
        try {
            while (i < regInfoArray.length()) {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                int realtimeLevel = saveJson.getInt("realtime_level");
                if (realtimeLevel == 1 || realtimeLevel == 3) {
                    return true;
                }
                i++;
            }
            return false;
        } catch (JSONException e) {
            LogUtils.info(context, "PushReg.isRealTimePoll", e.toString());
            return false;
        } catch (RuntimeException e2) {
            LogUtils.info(context, "PushReg.isRealTimePoll", e2.toString());
            return false;
        }
    }

    /**
     * Starts from the device's engine package and returns it directly when it is this app.
     * Otherwise the installed engine's version name decides whether it is used, replaced by an SDK
     * engine from getSdkEngine, or reported as "SDAC_LIMIT".
     */
    public static String getCurrentEngine(Context context) {
        boolean sdacLimited = true;
        String pkgName = DeviceUtils.getEnginePackage(context);
        if (!pkgName.equals(context.getPackageName())) {
            String versionName = AppUtils.getVersionName(context, pkgName);
            // After switching off this engine, the if-chain does not return, so control reaches
            // the getSdkEngine(false) call below.
            if (versionName.startsWith("V4.0.0")) {
                // Switch off the old V4.0.0 engine
                Settings.System.putInt(context.getContentResolver(), "push_switch", 0);
                Intent i = new Intent("android.intent.action.PUSHCONF_UPDATE");
                i.putExtra("sid", "PushService");
                i.putExtra("switch_on", false);
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(i);
            } else if (checkApp(context, pkgName)) {
                // Version names are compared as strings, character by character. Only engines
                // after "V4.3.1" in that order go through the limit check; any other enabled
                // engine is returned as is.
                if (versionName.compareTo("V4.3.1") > 0) {
                    // The limit applies only when the version name has "p" at index 11 and
                    // PushUtil reports that LSF has not started. In that case an SDK engine with
                    // init_status 1 is needed, and without one the marker "SDAC_LIMIT" is
                    // returned.
                    if (versionName.length() < 12 || !versionName.substring(11, 12).equals("p") || PushUtil.isLsfStarted(context)) {
                        sdacLimited = false;
                    }
                    if (sdacLimited) {
                        pkgName = getSdkEngine(context, true);
                        if (TextUtils.isEmpty(pkgName)) {
                            return "SDAC_LIMIT";
                        }
                    }
                }
                return pkgName;
            }
            // Reached when the engine is at V4.0.0 or fails checkApp. Any open SDK app is accepted
            // here, without the init_status requirement.
            pkgName = getSdkEngine(context, false);
        }
        return pkgName;
    }

    /**
     * Looks for the sid in the registry first, then in the "PushEngine" array of the
     * "lsf_PushEngine" setting. A missing or unparseable setting, or no match, gives "".
     */
    public static String getSidForPackage(Context context, String pkgName) {
        String sid = "";
        JSONObject regObj = getRegByPkg(context, pkgName);
        if (regObj != null) {
            sid = regObj.optString("sid", "");
        }
        if (!TextUtils.isEmpty(sid)) {
            return sid;
        }
        try {
            JSONArray array = new JSONObject(Settings.System.getString(context.getContentResolver(), "lsf_PushEngine")).getJSONArray("PushEngine");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.optString("package", "").equals(pkgName)) {
                    return obj.optString("sid", "");
                }
            }
            return sid;
        } catch (JSONException e) {
        } catch (RuntimeException e2) {
        }
        return sid;
    }

    public static boolean hasFilter(Context context) {
        // filterState is set to 0 before scanning, so even a failed scan is never repeated in this
        // process.
        if (filterState < 0) {
            filterState = 0;
            // filterState becomes 1 if this app declares a service for any one of these actions.
            String[] actions = new String[]{"com.lenovo.lsf.intent.internal.APP_INSTALL", "com.lenovo.lsf.intent.ONLINE_SERVICE", "com.lenovo.leos.push.intent.SYS_NOTIFICATION"};
            Intent intent = new Intent();
            String myPkg = context.getPackageName();
            intent.setPackage(myPkg);
            for (String action : actions) {
                intent.setAction(action);
                if (context.getPackageManager().queryIntentServices(intent, PackageManager.GET_CONFIGURATIONS).size() > 0) {
                    LogUtils.info(context, "PushReg.hasFilter", "Has filter action = " + action);
                    filterState = 1;
                    break;
                }
            }
            // The legacy copy runs at most once per process, on the first hasFilter call in an Lsf
            // package.
            if (AppUtils.isLsfPackage(myPkg)) {
                copyLegacyReg(context);
            }
        }
        return filterState == 1;
    }

    /**
     * A package counts as available only if AppUtils reports a version code above 0 and its
     * enabled state is default or enabled. Any disabled state gives false, and a RuntimeException
     * from the package manager (such as for an unknown package) also gives false.
     */
    private static boolean checkApp(Context context, String pkgName) {
        boolean available = false;
        try {
            if (AppUtils.getVersionCode(context, pkgName) > 0) {
                int enabled = context.getPackageManager().getApplicationEnabledSetting(pkgName);
                if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    available = true;
                }
            }
        } catch (RuntimeException e) {
            LogUtils.warn(context, "PushReg.checkApp", "e=" + e);
        }
        return available;
    }

    /**
     * A missing, empty or unparseable setting also counts as empty, because readRegInfo then
     * returns an empty array.
     */
    public static boolean isRegEmpty(Context context) {
        return readRegInfo(context).length() <= 0;
    }

    /**
     * Returns a comma-separated list of sids whose pt is empty or whose expiry falls within the
     * next day. For example, an expired value of 0 (missing) is always below now plus one day, so
     * that sid is listed. Entries without sid are logged and left out.
     */
    public static String getOutdatedApps(Context context) {
        StringBuilder outDated = new StringBuilder();
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                String sid = saveJson.getString("sid");
                String pt = saveJson.optString("pt", "");
                long expiredTime = saveJson.optLong("expired", 0);
                long dateTime = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
                if (TextUtils.isEmpty(pt) || dateTime > expiredTime) {
                    if (outDated.length() == 0) {
                        outDated.append(sid);
                    } else {
                        outDated.append(",").append(sid);
                    }
                }
            } catch (JSONException e) {
                LogUtils.warn(context, "PushReg.getOutdatedApps", "e=" + e);
            }
        }
        return outDated.toString();
    }

    /**
     * Broadcasts SWITCH_ON_SERVICE to the engines chosen by updateEngine; the setters call this
     * after a change.
     */
    public static void notifySwitchOn(Context context) {
        updateEngine(context, new Intent("com.lenovo.lsf.intent.SWITCH_ON_SERVICE"));
    }

    /**
     * Returns the status of this app's first entry, or 0 when the app has no entry.
     */
    public static synchronized int getPushStatus(Context context) {
        String pkgName = context.getPackageName();
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                if (pkgName.equals(saveJson.optString("package_name"))) {
                    return saveJson.optInt("status", 0);
                }
            } catch (JSONException e) {
                LogUtils.warn(context, "PushReg.getPushStatus", "e=" + e);
            }
        }
        return 0;
    }

    /**
     * After pt is blanked for every entry, getOutdatedApps will list every stored sid. The save
     * also reorders entries and drops those that fail checkApp.
     */
    public static void clearTickets(Context context) {
        LogUtils.keyLog(context, "keyPushLog", "PushReg.clearTickets : PT, ST, TGT and PID");
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                regInfoArray.getJSONObject(i).put("pt", "");
            } catch (JSONException e) {
                LogUtils.warn(context, "PushReg.clearTickets", "e=" + e);
            }
        }
        saveRegInfo(context, regInfoArray);
        // The three other shared settings are set to "" rather than deleted.
        ContentResolver cr = context.getContentResolver();
        Settings.System.putString(cr, "lsf_push_st", "");
        Settings.System.putString(cr, "lsf_push_tgt", "");
        Settings.System.putString(cr, "cm_lnv_lsf_pid_share", "");
    }

    /**
     * Returns 0 when this app has no entry or its entry has no wifi_only value.
     */
    public static int getWifiOnly(Context context) {
        String pkgName = context.getPackageName();
        JSONArray regInfoArray = readRegInfo(context);
        for (int i = 0; i < regInfoArray.length(); i++) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                if (pkgName.equals(saveJson.optString("package_name"))) {
                    return saveJson.optInt("wifi_only", 0);
                }
            } catch (JSONException e) {
                LogUtils.warn(context, "PushReg.getWifiOnly", "e=" + e);
            }
        }
        return 0;
    }

    /**
     * Returns true only when this app is the current engine. An Lsf package counts as realtime if
     * any entry has level 1 or 3. Any other package needs its own entry to have level exactly 1.
     */
    public static boolean isRealtimeEngine(Context context) {
        String pkg_name = context.getPackageName();
        if (pkg_name.equals(getCurrentEngine(context))) {
            if (AppUtils.isLsfPackage(pkg_name)) {
                return isRealTimePoll(context);
            }
            JSONObject objLsf = getRegByPkg(context, pkg_name);
            if (objLsf != null && objLsf.optInt("realtime_level") == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the init_status of the first entry for this package, treating a missing value or a
     * missing entry as not initialized.
     */
    public static synchronized boolean isInitialized(Context context) {
        String pkgName = context.getPackageName();
        JSONArray regInfoArray = readRegInfo(context);
        int i = 0;
        int initState = 0;
        while (i < regInfoArray.length()) {
            try {
                JSONObject saveJson = regInfoArray.getJSONObject(i);
                if (pkgName.equals(saveJson.optString("package_name"))) {
                    initState = saveJson.optInt("init_status", 0);
                    break;
                }
            } catch (JSONException e) {
                LogUtils.warn(context, "PushReg.getInitStatus", "e=" + e);
            }
            i++;
        }
        return initState == 1;
    }

    // Builds the registration list from the legacy "lsf_PushEngine" setting when none is stored yet.
    private static void copyLegacyReg(Context context) {
        try {
            String pkgName;
            String sid;
            String receiver;
            ContentResolver cr = context.getContentResolver();
            // The copy happens only when the new setting is empty and the legacy one has content.
            // Once it has run, even a "[]" result stops it from running again.
            String reg = Settings.System.getString(cr, "lsf_push_reg");
            String engineInfo = Settings.System.getString(cr, "lsf_PushEngine");
            if (TextUtils.isEmpty(reg) && !TextUtils.isEmpty(engineInfo)) {
                JSONArray arrEngine = new JSONObject(engineInfo).getJSONArray("PushEngine");
                JSONArray arrReg = new JSONArray();
                int iMax = arrEngine.length();
                for (int i = 0; i < iMax; i++) {
                    JSONObject objEngine = arrEngine.getJSONObject(i);
                    sid = objEngine.optString("sid", "");
                    pkgName = objEngine.optString("package", "");
                    receiver = objEngine.optString("receiver", "");
                    // Legacy items with no package or sid are skipped. Copied items start with
                    // realtime_level 0 and status 1.
                    if (pkgName.length() > 0 && sid.length() > 0) {
                        LogUtils.info(context, "PushReg.copyReg", "CopyReg : " + pkgName);
                        JSONObject objReg = new JSONObject();
                        objReg.put("sid", sid);
                        objReg.put("package_name", pkgName);
                        objReg.put("receiver_name", receiver);
                        objReg.put("realtime_level", 0);
                        objReg.put("status", 1);
                        arrReg.put(objReg);
                    }
                }
                // This writes directly rather than through saveRegInfo, so entries are not
                // filtered by checkApp or reordered until the next save.
                Settings.System.putString(cr, "lsf_push_reg", arrReg.toString());
            }
        } catch (JSONException e) {
            LogUtils.warn(context, "PushReg.copyReg", "CopyReg : " + e);
        } catch (RuntimeException e2) {
            LogUtils.warn(context, "PushReg.copyReg", "CopyReg : " + e2);
        }
    }

    private static ArrayList<String> getRunningServicePkgs(Context context) {
        ArrayList<String> runningSvrLst = new ArrayList<String>();
        // The scan is capped at 1000 services and matches on the PushService class name. On
        // Android 8.0 and later this platform call returns only the caller's own services.
        List<ActivityManager.RunningServiceInfo> svrList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(1000);
        if (svrList != null) {
            for (ActivityManager.RunningServiceInfo svr : svrList) {
                if ("com.lenovo.lsf.push.service.PushService".equals(svr.service.getClassName())) {
                    runningSvrLst.add(svr.service.getPackageName());
                }
            }
        }
        return runningSvrLst;
    }

    /**
     * Each call parses a new array, so changes made by callers persist only once they pass it to
     * saveRegInfo. A missing or empty setting gives an empty array, and a parse failure is logged
     * and also gives an empty array.
     */
    private static JSONArray readRegInfo(Context context) {
        JSONArray regInfoLst = new JSONArray();
        try {
            String reg = Settings.System.getString(context.getContentResolver(), "lsf_push_reg");
            if (!TextUtils.isEmpty(reg)) {
                // Every "null" substring is removed from the stored text before parsing.
                regInfoLst = new JSONArray(reg.replace("null", ""));
            }
        } catch (JSONException e) {
            LogUtils.error(context, "PushReg.readRegInfo", "e = " + e);
        }
        return regInfoLst;
    }
}
