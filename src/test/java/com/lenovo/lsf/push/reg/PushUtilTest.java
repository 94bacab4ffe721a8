/*
 * Tests PushUtil's network type, push gate, SDAC switches, poll count, registration broadcasts and
 * server addresses, plus UdpUtil's monitor message, on a Robolectric device. Helpers fake the
 * caller's package name, the connected network and the Wi-Fi gateway, and each case sets system
 * properties or Settings.System values. Static state is reset before each test because it outlives
 * the application Robolectric replaces.
 */
package com.lenovo.lsf.push.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.push.Singletons;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PushUtilTest {

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    /**
     * Only getPackageName changes; settings, the package manager and broadcasts still go through
     * base, so code that branches on its own package can run as another app while the test reads
     * the shared state.
     */
    static Context as(Context base, final String pkgName) {
        return new ContextWrapper(base) {
            @Override
            public String getPackageName() {
                return pkgName;
            }
        };
    }

    /** Connects only the given network type (-1: none), with the given mobile subtype. */
    public static void connect(Context context, int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Type -1 leaves no active network. A type other than Wi-Fi or mobile, such as ethernet,
        // is only the active network, and both per-type slots are cleared.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? info : null);
    }

    private void gateway(String ip) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        byte[] b = InetAddress.getByName(ip).getAddress();
        // DhcpInfo keeps the gateway as an int with the first octet in the lowest byte: a.b.c.d
        // becomes a | b<<8 | c<<16 | d<<24. Java bytes are signed, so a byte of 200 reads as -56;
        // the 0xff mask restores 200, where sign extension would otherwise set every higher bit
        // and wipe the other octets.
        dhcp.gateway = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @Test
    public void networkTypeTellsWifiEthernetHotspotAndMobileApart() throws Exception {
        connect(app, ConnectivityManager.TYPE_WIFI, 0);
        gateway("192.168.1.1");
        assertEquals("wifi", PushUtil.getNetworkType(app));
        gateway("172.20.10.1");
        // Changing only the gateway turns the same Wi-Fi connection from wifi into 3g, so the type
        // depends on the DHCP gateway as well.
        assertEquals("3g", PushUtil.getNetworkType(app));
        connect(app, ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals("wifi", PushUtil.getNetworkType(app));
        connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Ethernet counts as wifi, mobile subtypes map to 2g or 3g (LTE also gives 3g), and no
        // network gives an empty string.
        assertEquals("2g", PushUtil.getNetworkType(app));
        connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("3g", PushUtil.getNetworkType(app));
        connect(app, -1, 0);
        assertEquals("", PushUtil.getNetworkType(app));
    }

    @Test
    public void pushGateChecksSwitchNetworkWifiOnlyAndCta() throws Exception {
        connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(PushUtil.isPushBlocked(app));

        PushUtil.setPushSwitch(app, false);
        assertTrue(PushUtil.isPushBlocked(app));
        PushUtil.setPushSwitch(app, true);

        PushReg.addRegInfo(app, new Intent().putExtra("sid", "s").putExtra("package_name", app.getPackageName()));
        PushReg.setWifiOnly(app, 1);
        // With wifi-only on, mobile data blocks. On Wi-Fi the first gateway still blocks and the
        // second lets push through, so this gate also looks at the gateway.
        assertTrue(PushUtil.isPushBlocked(app));
        connect(app, ConnectivityManager.TYPE_WIFI, 0);
        gateway("192.168.43.1");
        assertTrue(PushUtil.isPushBlocked(app));
        gateway("10.0.0.1");
        assertFalse(PushUtil.isPushBlocked(app));

        // A true system property blocks whatever the network; it is set back to false so it does
        // not decide the last case.
        ShadowSystemProperties.override("ro.lenovo.cta", "true");
        assertTrue(PushUtil.isPushBlocked(app));
        ShadowSystemProperties.override("ro.lenovo.cta", "false");

        connect(app, -1, 0);
        // Without any network push is blocked, while isRestricted stays false under default
        // properties.
        assertTrue(PushUtil.isPushBlocked(app));
        assertFalse(PushUtil.isRestricted());
    }

    @Test
    public void backgroundDataIsOffOnlyWhenThePropertySaysFalseOffWifi() {
        // Only the exact string false counts as off, and only while not on Wi-Fi; 0 leaves
        // background data enabled.
        ShadowSystemProperties.override("persist.backgrounddata.enable", "false");
        connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(PushUtil.isBackgroundDataEnabled(app));
        connect(app, ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(PushUtil.isBackgroundDataEnabled(app));
        ShadowSystemProperties.override("persist.backgrounddata.enable", "0");
        connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(PushUtil.isBackgroundDataEnabled(app));
    }

    @Test
    public void sdacSwitchesOpenAfterTheirDaysOrWithTheMarkerFile() throws Exception {
        assertFalse(PushUtil.isLsfStarted(app));
        assertFalse(SdacHelper.isSdacEnabled(app));

        long day = 86400000L;
        // A start time a day and a half back opens the plain SDAC switch but not the newer ones,
        // and the check writes sdac=1 into system settings.
        Settings.System.putLong(cr, "lsf_start_time", System.currentTimeMillis() - day - day / 2);
        assertTrue(SdacHelper.isSdacEnabled(app));
        assertFalse(SdacHelper.isNewSdacEnabled(app));
        assertFalse(SdacHelper.isPushSdacEnabled(app));
        assertFalse(PushUtil.isLsfStarted(app));
        assertEquals(1, Settings.System.getInt(cr, "sdac", 0));

        File marker = new File(app.getFilesDir(), "cid_push");
        assertTrue(marker.createNewFile());
        // The marker sits at the lsf_cid path with _push appended; with it, push SDAC is on and
        // LSF counts as started.
        Settings.System.putString(cr, "lsf_cid", new File(app.getFilesDir(), "cid").getPath());
        assertTrue(SdacHelper.isPushSdacEnabled(app));
        assertTrue(PushUtil.isLsfStarted(app));

        // Four days back passes the newer switch's threshold, which lies above a day and a half.
        Settings.System.putLong(cr, "lsf_start_time", System.currentTimeMillis() - 4 * day);
        assertTrue(SdacHelper.isNewSdacEnabled(app));

        // A start time in the future makes LSF not started even with the marker present.
        Settings.System.putLong(cr, "lsf_start_time", System.currentTimeMillis() + day);
        assertFalse(PushUtil.isLsfStarted(app));
    }

    @Test
    public void dayPollCountRollsOverAtTheNextDay() {
        PushUtil.setDayPollCount(app, 7);
        assertEquals(7, PushUtil.getDayPollCount(app));
        // A stored last-clean date in the past makes the next read start the day over at 0.
        new PushPreferences(app, "day_poll_count_share_preferences")
                .putString("last_clean_day_poll_count_date", "2000-01-01");
        assertEquals(0, PushUtil.getDayPollCount(app));
    }

    @Test
    public void registrationAnswersGoToTheAppWithTheLsfActionRule() {
        // A success answer uses the caller's action, is limited to the caller's package, carries
        // that package as a category, and has the ticket and expiry as extras.
        PushUtil.sendSuccessBroadcast(app, "com.example.app", "com.example.REG", "pt-1", "99", 403031054);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent ok = sent.get(sent.size() - 1);
        assertEquals("com.example.REG", ok.getAction());
        assertEquals("com.example.app", ok.getPackage());
        assertTrue(ok.hasCategory("com.example.app"));
        assertEquals("success", ok.getStringExtra("result"));
        assertEquals("pt-1", ok.getStringExtra("push_ticket"));
        assertEquals("99", ok.getStringExtra("expired"));

        // A failure answer uses a fixed action instead of the one given, with the error code as an
        // extra.
        PushUtil.sendFailBroadcast(app, "com.example.app", "com.example.REG", "E42", 403031055);
        sent = shadowOf(app).getBroadcastIntents();
        Intent fail = sent.get(sent.size() - 1);
        assertEquals("com.lenovo.lsf.device.ANDROID_L_MSG", fail.getAction());
        assertEquals("fail", fail.getStringExtra("result"));
        assertEquals("E42", fail.getStringExtra("error_code"));
    }

    @Test
    public void serverAddressesComeFromTheirSettings() {
        assertNull(PushUtil.getPushUrl(app));
        Settings.System.putString(cr, "lsf_server_rpsb003", "http://127.0.0.1:1/sb3");
        Settings.System.putString(cr, "lsf_server_rpsb001", "http://127.0.0.1:1/sb1");
        Settings.System.putString(cr, "lsf_server_rpnc001", "http://127.0.0.1:1/nc1");
        Settings.System.putString(cr, "lsf_server_rpnc002", "http://127.0.0.1:1/nc2");
        // With nothing configured there is no push URL; once set, an ordinary app sends both push
        // and report to rpsb003.
        assertEquals("http://127.0.0.1:1/sb3", PushUtil.getPushUrl(app));
        assertEquals("http://127.0.0.1:1/sb3", PushUtil.getReportUrl(app));

        Context dataApp = as(app, "com.lenovo.lsf.device");
        // Under the data-app package name, push moves to rpsb001 while reports stay on rpsb003,
        // and the alternate-server flag moves both to the nc pair.
        assertEquals("http://127.0.0.1:1/sb1", PushUtil.getPushUrl(dataApp));
        assertEquals("http://127.0.0.1:1/sb3", PushUtil.getReportUrl(dataApp));
        Settings.System.putInt(cr, "lsf_alternate_server", 1);
        assertEquals("http://127.0.0.1:1/nc1", PushUtil.getPushUrl(dataApp));
        assertEquals("http://127.0.0.1:1/nc2", PushUtil.getReportUrl(dataApp));
    }

    @Test
    public void startDataAppStartsTheEuServiceOnlyWhenInstalledAndNotRunning() {
        PushUtil.startDataApp(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lenovo.lsf.device.ACTION_STARTUP", sent.get(sent.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedService());

        PushRegTest.install(app, "com.lenovo.euservice", "1.0");
        // Once euservice is installed, its ErService is started with the same startup action;
        // before that, only the broadcast went out.
        PushUtil.startDataApp(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.lenovo.euservice.ErService", started.getComponent().getClassName());
        assertEquals("com.lenovo.lsf.device.ACTION_STARTUP", started.getAction());
    }

    @Test
    public void monitorMessageReachesUdp4444OnlyFromAStartedDataApp() throws Exception {
        Settings.System.putString(cr, "lsf_push_reg", "[{\"sid\":\"s\",\"realtime_level\":1}]");
        // The socket binds on loopback port 4444 before any send, so no datagram is lost; if the
        // port is taken the test fails here, and the socket closes when the block ends.
        try (DatagramSocket monitor = new DatagramSocket(4444, InetAddress.getByName("127.0.0.1"))) {
            monitor.setSoTimeout(300);
            UdpUtil.sendUdpMessage(app, "from another app");
            // Receiving nothing within 300 ms shows that the ordinary app sent nothing.
            try {
                monitor.receive(new DatagramPacket(new byte[64], 64));
                throw new AssertionError("only the data app sends");
            } catch (SocketTimeoutException expected) {
                // nothing sent
            }

            // Reset clears udpFlag, so the second send is not bound by state the first one left.
            Singletons.reset();
            monitor.setSoTimeout(5000);
            UdpUtil.sendUdpMessage(as(app, "com.lenovo.lsf.device"), "hello monitor");
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            monitor.receive(packet);
            // The datagram carries the message as UTF-8 text, read up to the received length.
            assertEquals("hello monitor", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
        }
    }
}
