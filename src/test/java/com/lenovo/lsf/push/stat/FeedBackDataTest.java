/*
 * Tests FeedBackDataImpl, which turns events about stored push messages into JSON lines, and the
 * install records AbstractData keeps in shared preferences. It checks event names, fbid suffixes,
 * the 30-line cap with duplicate drop, clearing after a send, the background activate check,
 * record lookups, and the HTTP report that posts and then clears the lines.
 */
package com.lenovo.lsf.push.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.lenovo.lsf.push.Singletons;
import com.lenovo.lsf.push.message.MessageManager;
import com.lenovo.lsf.push.message.PushMessage;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.push.stat.vo.NacData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedBackDataTest {

    private Application app;
    private FeedBackDataImpl feedBack;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Only stored messages get lines: m1 and m2 are known here, and any other fbid is ignored.
        MessageManager.getPreferences(app).edit().putString("m1", "{}").putString("m2", "{}").commit();
        feedBack = FeedBackDataImpl.getInstance(app);
    }

    private static AppInstall app(String pkg, String version, String fbid) {
        AppInstall app = new AppInstall();
        app.setPackageName(pkg);
        app.setCurrentVersion(version);
        app.setMessageFBID(fbid);
        // Every record is marked SUCCESS, so tests vary only package, version and fbid.
        app.setResult(AbstractData.SUCCESS);
        return app;
    }

    private JSONObject line(int index) throws Exception {
        // Parses the line at index, oldest first.
        return new JSONObject(feedBack.getFeedBackData().get(index));
    }

    @Test
    public void eachEventOfAStoredMessageBecomesOneLine() throws Exception {
        NacData nac = new NacData();
        nac.messageFBID = "m1";
        nac.result = AbstractData.ERROR_NAC_INVALID;
        feedBack.addNacData(nac);
        feedBack.appDownload(app("p.a", "2", "m1"));
        feedBack.appInstall(app("p.a", "2", "m1"));
        feedBack.clickMessages("m1", "open");
        feedBack.displayMessages("m1", "3");
        feedBack.displayError(new PushMessage("m2"), AbstractData.ERROR_SHOW_MSG_EXCEPTION);
        feedBack.engineUpgrade(app("com.lenovo.lsf", "404", "m2"));
        // The fbid without a stored message adds no line, so eight calls give seven lines.
        feedBack.clickMessages("unknown", "open");

        String[] events = {"nacData", "download", "install", "click", "display", "display", "engineUpgrade"};
        ArrayList<String> lines = feedBack.getFeedBackData();
        assertEquals(events.length, lines.size());
        for (int i = 0; i < events.length; i++) {
            assertEquals(events[i], line(i).getString("event"));
        }
        assertEquals("m1", line(0).getString("fbid"));
        assertEquals(AbstractData.ERROR_NAC_INVALID, line(0).getString("info"));
        assertEquals("p.a", line(1).getString("package"));
        // displayError records a display event whose info is the error code.
        assertEquals(AbstractData.ERROR_SHOW_MSG_EXCEPTION, line(5).getString("info"));
    }

    @Test
    public void fbidSuffixesPickTheEvent() throws Exception {
        // Each suffix is cut off to leave the stored fbid m1 and picks the event paired with it.
        String[][] cases = {{"m1_ATI", "activate"}, {"m1_INS_e", "displayInstall"}, {"m1_c", "click2nd"},
            {"m1_d", "display2nd"}, {"m1_e", "exist"}};
        for (String[] c : cases) {
            feedBack.clickMessages(c[0], "x");
        }
        for (int i = 0; i < cases.length; i++) {
            assertEquals("m1", line(i).getString("fbid"));
            assertEquals(cases[i][1], line(i).getString("event"));
        }
    }

    @Test
    public void keepsThirtyNewestLinesWithoutDuplicates() throws Exception {
        for (int i = 0; i < 32; i++) {
            feedBack.clickMessages("m1", "a" + i);
        }
        // Lines a0 to a31 make 32, so the two oldest are dropped; repeating a31 exactly adds
        // nothing.
        feedBack.clickMessages("m1", "a31");
        ArrayList<String> lines = feedBack.getFeedBackData();
        assertEquals(30, lines.size());
        assertEquals("a2", line(0).getString("info"));
        assertEquals("a31", line(29).getString("info"));
    }

    @Test
    public void clearKeepsLinesAddedAfterTheSend() {
        feedBack.clickMessages("m1", "sent");
        // The list handed out is a snapshot: the later click does not enter it, so clearing with
        // it removes only what it held.
        ArrayList<String> sent = feedBack.getFeedBackData();
        feedBack.clickMessages("m1", "later");
        feedBack.clearFeedBackData(sent);
        ArrayList<String> left = feedBack.getFeedBackData();
        assertEquals(1, left.size());
        assertTrue(left.get(0).contains("later"));
    }

    @Test
    public void installedAppIsReportedActiveOnceItRuns() throws Exception {
        feedBack.appInstall(app("p.game", "1", "m2"));
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = "p.game";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(running));
        // The activate line comes from a background check once a process named after the installed
        // package runs, so the test polls for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (feedBack.getFeedBackData().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("install", "activate"),
                Arrays.asList(line(0).getString("event"), line(1).getString("event")));
        assertEquals("m2", line(1).getString("fbid"));
    }

    @Test
    public void installRecordsAreCutAtTheLimitNewestFirstAndHandedOutOnce() throws Exception {
        AbstractData.addAppDownload(app, "p.dl", "3", "m1", AbstractData.SUCCESS);
        assertEquals("download", line(0).getString("event"));

        AbstractData.addAppData(app, app("p.old", "1", "f-old"));
        AbstractData.addAppData(app, app("p.new", "1", "f-new"));
        // Lookup matches an fbid or a package name and removes what it returns: p.new is gone
        // after f-new was taken, while p.old is still found by its package.
        AppInstall found = AbstractData.getAppData(app, "f-new");
        assertEquals("p.new", found.packageName);
        assertNull(AbstractData.getAppData(app, "p.new"));
        assertNotNull(AbstractData.getAppData(app, "p.old"));

        for (int i = 0; i < 30; i++) {
            AbstractData.addAppData(app, app("p.fill" + i, "1", "f" + i));
        }
        String stored = app.getSharedPreferences(AbstractData.LSF_SYSMSG_FEEDBACK, Context.MODE_PRIVATE)
                .getString(AbstractData.APPINSTALL_DATA, "");
        // Thirty more records overflow the store, which is cut to exactly DATA_SIZE characters;
        // the newest stays and the oldest, f0, is lost.
        assertEquals(AbstractData.DATA_SIZE, stored.length());
        assertEquals("p.fill29", AbstractData.getAppData(app, "f29").packageName);
        assertNull(AbstractData.getAppData(app, "f0"));
    }

    @Test
    public void reportPostsTheLinesWithTheHeaderAndClearsThem() throws Exception {
        final BlockingQueue<String[]> posts = new ArrayBlockingQueue<String[]>(10);
        // Port 0 lets the system choose a free port; the handler records the EngineDescription
        // header and the body, then answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            posts.add(new String[] {exchange.getRequestHeaders().getFirst("EngineDescription"),
                body.toString("UTF-8")});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The report URL comes from rpsb003, the setting getReportUrl reads.
            Settings.System.putString(app.getContentResolver(), "lsf_server_rpsb003",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            feedBack.clickMessages("m1", "open");
            // A single click starts a report; the header must be non-trivial, and the body is the
            // one click line.
            String[] post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            assertTrue(post[0].length() > 80);
            assertEquals("click", new JSONObject(post[1]).getString("event"));
            long end = System.currentTimeMillis() + 5000;
            // Clearing happens off the test thread after the post, so the test waits up to five
            // seconds for the list to empty.
            while (!feedBack.getFeedBackData().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(feedBack.getFeedBackData().isEmpty());
        } finally {
            // The server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
