/*
 * Tests the registration list that PushReg keeps as a JSON array in the lsf_push_reg system
 * setting, with fake installed packages given to Robolectric's package manager. It covers reading
 * and updating entries, the sort applied on save, which package is the engine for each LSF
 * version, the switch-on broadcast and the copy of a legacy engine list.
 */
package com.lenovo.lsf.push.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.lenovo.lsf.push.Singletons;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegTest {

    private Application app;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        // Reset comes before getApplication, so no cached instance keeps the previous test's
        // context or flags.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
    }

    /**
     * versionCode 1 makes the package count wherever a positive version code is required;
     * installing the same name again replaces its info, which is how the engine test changes LSF
     * versions.
     */
    static void install(Context context, String pkgName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        info.versionCode = 1;
        info.versionName = versionName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private JSONObject register(String sid, String pkgName, int realtimeLevel) {
        return PushReg.addRegInfo(app, new Intent().putExtra("sid", sid)
                .putExtra("package_name", pkgName).putExtra("receiver_name", pkgName + ".Receiver")
                .putExtra("realtime_level", realtimeLevel));
    }

    private String reg() {
        return Settings.System.getString(app.getContentResolver(), "lsf_push_reg");
    }

    @Test
    public void registrationListKeepsWhatTheAppSets() throws Exception {
        register("sid-a", pkg, 0);
        assertEquals(pkg, PushReg.getRegBySid(app, "sid-a").getString("package_name"));
        assertEquals("sid-a", PushReg.getRegByPkg(app, pkg).getString("sid"));
        // A new registration starts with push status 1 and, lacking a ticket, is listed by
        // getOutdatedApps.
        assertEquals(1, PushReg.getPushStatus(app));
        assertEquals("sid-a", PushReg.getOutdatedApps(app));

        // A ticket whose expiry is two days ahead takes the app off the outdated list.
        long expired = System.currentTimeMillis() + 2 * 86400000L;
        PushReg.updateRegInfo(app, new JSONObject().put("sid", "sid-a").put("package_name", pkg)
                .put("receiver_name", "r").put("realtime_level", 1).put("pt", "ticket")
                .put("expired", expired));
        assertEquals("", PushReg.getOutdatedApps(app));

        PushReg.setPushStatus(app, 0);
        PushReg.setWifiOnly(app, 1);
        PushReg.setInitStatus(app, true);
        assertEquals(0, PushReg.getPushStatus(app));
        assertEquals(1, PushReg.getWifiOnly(app));
        assertTrue(PushReg.isInitialized(app));

        // clearTickets drops every app's ticket, so sid-a is outdated again, and it sets the
        // shared pid setting to an empty string rather than removing it.
        Settings.System.putString(app.getContentResolver(), "cm_lnv_lsf_pid_share", "pid1,x");
        PushReg.clearTickets(app);
        assertEquals("sid-a", PushReg.getOutdatedApps(app));
        assertEquals("", Settings.System.getString(app.getContentResolver(), "cm_lnv_lsf_pid_share"));

        // removeRegInfo answers with the package of the removed sid.
        assertEquals(pkg, PushReg.removeRegInfo(app, "sid-a", null));
        assertTrue(PushReg.isRegEmpty(app));
    }

    @Test
    public void saveOrdersRealtimeTimeoutWifiOnlyThenClosedAndDropsMissingApps() throws Exception {
        for (String p : new String[] {"p.closed", "p.wifitimeout", "p.wifirealtime", "p.timeout", "p.realtime"}) {
            install(app, p, "1.0");
        }
        // Each entry is status, wifi_only and realtime_level. The expected order puts status 1
        // before 0, then wifi_only 0 before 1, then realtime 1 before 0: realtime (1,0,1) leads
        // and closed (0,0,0) ends.
        JSONArray saved = new JSONArray()
                .put(entry("closed", 0, 0, 0)).put(entry("wifitimeout", 1, 1, 0))
                .put(entry("wifirealtime", 1, 1, 1)).put(entry("timeout", 1, 0, 0))
                .put(entry("missing", 1, 0, 1)).put(entry("realtime", 1, 0, 1));
        // This entry gets a package that install never adds, so the save drops it.
        saved.getJSONObject(4).put("package_name", "p.not.installed");
        Settings.System.putString(app.getContentResolver(), "lsf_push_reg", saved.toString());

        PushReg.clearTickets(app);

        JSONArray order = new JSONArray(reg());
        String[] expected = {"realtime", "timeout", "wifirealtime", "wifitimeout", "closed"};
        assertEquals(expected.length, order.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], order.getJSONObject(i).getString("sid"));
        }
        // Registering that uninstalled package stores nothing under its sid.
        register("sid-x", "p.not.installed", 0);
        assertNull(PushReg.getRegBySid(app, "sid-x"));
    }

    private static JSONObject entry(String name, int status, int wifiOnly, int realtime) throws Exception {
        return new JSONObject().put("sid", name).put("package_name", "p." + name).put("status", status)
                .put("wifi_only", wifiOnly).put("realtime_level", realtime);
    }

    @Test
    public void currentEngineFollowsTheLsfVersion() throws Exception {
        // With no LSF package installed the app is its own engine, and realtime level 1 makes it a
        // realtime engine with alarm type 0.
        register("sid-own", pkg, 1);
        assertEquals(pkg, PushReg.getCurrentEngine(app));
        assertTrue(PushReg.isRealtimeEngine(app));
        assertEquals(0, PushReg.getAlarmType(app));
        assertTrue(PushReg.isRealTimePoll(app));

        // An older LSF version takes the engine role and is not realtime.
        install(app, "com.lenovo.lsf", "V4.3.0.1000");
        assertEquals("com.lenovo.lsf", PushReg.getCurrentEngine(app));
        assertFalse(PushReg.isRealtimeEngine(app));

        // Newer than V4.3.1 with 'p' at index 11: needs LSF started, else an initialized app.
        register("sid-own", pkg, 0);
        install(app, "com.lenovo.lsf", "V4.4.3.1378ps");
        // With neither condition met, the engine answer is the SDAC_LIMIT marker and the alarm
        // type becomes 1.
        assertEquals("SDAC_LIMIT", PushReg.getCurrentEngine(app));
        assertEquals(1, PushReg.getAlarmType(app));
        PushReg.setInitStatus(app, true);
        assertEquals(pkg, PushReg.getCurrentEngine(app));

        // At this version the app is the engine again; push_switch reads 0 and the newest
        // broadcast is the configuration update with switch_on false.
        install(app, "com.lenovo.lsf", "V4.0.0.900");
        assertEquals(pkg, PushReg.getCurrentEngine(app));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "push_switch"));
        Intent off = last();
        assertEquals("android.intent.action.PUSHCONF_UPDATE", off.getAction());
        assertFalse(off.getBooleanExtra("switch_on", true));
    }

    private Intent last() {
        // Broadcasts are kept in send order; this throws if none has been sent.
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void switchOnReachesTheEnginePushReceiverUnlessSdacLimits() {
        register("sid-own", pkg, 0);
        // The switch-on broadcast is explicit, addressed to the engine package's PushReceiver
        // class, which here is the app itself.
        PushReg.notifySwitchOn(app);
        Intent sent = last();
        assertEquals("com.lenovo.lsf.intent.SWITCH_ON_SERVICE", sent.getAction());
        assertEquals(pkg, sent.getComponent().getPackageName());
        assertEquals("com.lenovo.lsf.push.receiver.PushReceiver", sent.getComponent().getClassName());

        install(app, "com.lenovo.lsf", "V4.4.3.1378ps");
        // Under the SDAC-limited LSF version nothing is sent, so the broadcast count is unchanged.
        int before = shadowOf(app).getBroadcastIntents().size();
        PushReg.notifySwitchOn(app);
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void lsfPackageCopiesTheLegacyEngineList() throws Exception {
        // A context that reports the LSF package name but shares the app's settings and package
        // manager.
        Context lsf = PushUtilTest.as(app, "com.lenovo.lsf");
        Settings.System.putString(app.getContentResolver(), "lsf_PushEngine",
                "{\"PushEngine\":[{\"sid\":\"s1\",\"package\":\"p.one\",\"receiver\":\"r1\"},"
                        + "{\"sid\":\"\",\"package\":\"p.two\"}]}");
        assertEquals("s1", PushReg.getSidForPackage(app, "p.one"));

        assertFalse(PushReg.hasFilter(lsf));

        // After these calls lsf_push_reg holds the legacy list minus the entry with an empty sid,
        // and the copied entry has status 1.
        JSONArray copied = new JSONArray(reg());
        assertEquals(1, copied.length());
        assertEquals("p.one", copied.getJSONObject(0).getString("package_name"));
        assertEquals(1, copied.getJSONObject(0).getInt("status"));
    }
}
