/*
 * Each call queues a task that takes a snapshot of the stored lines and sends it as one UTF-8 POST
 * body. It adds an EngineDescription header only when one is available. It passes that same
 * snapshot to clearFeedBackData only on HTTP 200.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.push.reg.PushUtil;
import com.lenovo.lsf.push.stat.vo.EngineDescription;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the stored feedback lines to the report address, one report at a time off the calling
 * thread, and clears the lines the server took.
 */
public class PushDataReportImpl {

    private static PushDataReportImpl instance = null;

    private final Context mContext;

    /**
     * A single worker thread runs reports in order, so two quick calls never post at the same
     * time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PushDataReportImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushDataReportImpl getInstance(Context context) {
        if (instance == null) {
            instance = new PushDataReportImpl(context);
        }
        return instance;
    }

    /**
     * Returns at once; the report runs later on the worker thread.
     */
    public void doDataReport(final boolean force) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                report(force);
            }
        });
    }

    private void report(boolean force) {
        FeedBackDataImpl feedBack = FeedBackDataImpl.getInstance(mContext);
        ArrayList<String> datas = feedBack.getFeedBackData();
        String url = PushUtil.getReportUrl(mContext);
        // No lines or no address ends the run before any connection is opened, and the log line
        // records which it was.
        if (datas.isEmpty() || TextUtils.isEmpty(url)) {
            LogUtils.info(mContext, "PushDataReportImpl.doDataReport", "Nothing sent : lines="
                    + datas.size() + ", url=" + url + ", force=" + force);
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String header = EngineDescription.getHttpHeader(mContext);
            if (header != null) {
                conn.setRequestProperty("EngineDescription", header);
            }
            OutputStream out = conn.getOutputStream();
            // Lines are joined with "\n", so ["a","b"] is sent as "a\nb" with no trailing newline.
            out.write(TextUtils.join("\n", datas).getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            conn.disconnect();
            LogUtils.info(mContext, "PushDataReportImpl.doDataReport", "Sent " + datas.size()
                    + " lines : code=" + code);
            // Any other status, or an IOException from the catch below, skips clearFeedBackData.
            if (code == HttpURLConnection.HTTP_OK) {
                feedBack.clearFeedBackData(datas);
            }
        } catch (IOException e) {
            LogUtils.error(mContext, "PushDataReportImpl.doDataReport", "e=" + e);
        }
    }
}
