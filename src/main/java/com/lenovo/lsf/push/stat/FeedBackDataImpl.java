/*
 * Records feedback events about push messages as text lines in the APP_FEEDBACK_DATA file so they
 * can be reported. Each event method looks up the PushMessage by feedback id through
 * MessageManager, turns it into a line with AppFeedback.getEventStr and passes it to
 * saveFeedBackData, which adds it if new, keeps the latest 30 lines, rewrites the file and
 * requests a report from PushDataReportImpl. Sending code reads the lines with getFeedBackData and
 * afterwards removes the sent ones with clearFeedBackData. Each read-modify-write of the file runs
 * under mSaveLock on the single shared instance.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.lsf.push.message.MessageManager;
import com.lenovo.lsf.push.message.PushMessage;
import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.push.reg.FileUtils;
import com.lenovo.lsf.push.stat.vo.AppFeedback;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.push.stat.vo.NacData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FeedBackDataImpl {

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static FeedBackDataImpl instance = null;

    private Context mContext;

    /**
     * Source of the PushMessage looked up for each event; an unknown id means the event is
     * dropped.
     */
    private MessageManager sysMsgStatus;

    /**
     * Guards the file: without it two events could both read the old list and the second write
     * would lose the first event's line.
     */
    private Object mSaveLock = new Object();

    private FeedBackDataImpl(Context context) {
        // Keeps the application context, so the singleton does not hold on to whatever Context
        // first created it.
        mContext = context.getApplicationContext();
        sysMsgStatus = MessageManager.getInstance(mContext);
    }

    /**
     * Splits a suffixed feedback id into the bare id and the event it stands for; an empty id, or
     * one with no known suffix, keeps the given event.
     */
    private String[] getFbidArray(String fbid, String event) {
        String[] args = new String[2];
        args[0] = fbid;
        args[1] = event;
        if (TextUtils.isEmpty(fbid)) {
            return args;
        }

        if (fbid.endsWith(AbstractData.ATI)) {
            args[0] = AbstractData.removeSuffix(fbid, AbstractData.ATI);
            args[1] = "activate";
        }
        else if (fbid.endsWith(AbstractData.INS_E)) {
            args[0] = AbstractData.removeSuffix(fbid, AbstractData.INS_E);
            args[1] = "displayInstall";
        }
        else if (fbid.endsWith(AbstractData.FBID_C)) {
            args[0] = AbstractData.removeSuffix(fbid, AbstractData.FBID_C);
            args[1] = "click2nd";
        }
        else if (fbid.endsWith(AbstractData.FBID_D)) {
            args[0] = AbstractData.removeSuffix(fbid, AbstractData.FBID_D);
            args[1] = "display2nd";
        }
        else if (fbid.endsWith(AbstractData.FBID_E)) {
            args[0] = AbstractData.removeSuffix(fbid, AbstractData.FBID_E);
            args[1] = "exist";
        }

        return args;
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore the context
     * they pass.
     */
    public static synchronized FeedBackDataImpl getInstance(Context context) {
        if (instance == null) {
            instance = new FeedBackDataImpl(context);
        }
        return instance;
    }

    /**
     * Skips lines of two characters or fewer. A missing file gives an empty list, and a read error
     * returns the lines read so far.
     */
    private ArrayList<String> readFeedBackData() {
        ArrayList<String> datas = new ArrayList<String>();
        try {
            FileInputStream inputStream = FileUtils.openInput(mContext,
                    AbstractData.APP_FEEDBACK_DATA);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 2) {
                    datas.add(line);
                }
            }
            reader.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            // do nothing
        } catch (IOException e) {
            LogUtils.error(mContext, "FeedBackDataImpl.readFeedBackData", "e=" + e);
        }
        return datas;
    }

    /**
     * Callers hold mSaveLock. A line already stored is ignored and triggers no report.
     */
    private void saveFeedBackData(String data) {
        ArrayList<String> datas = readFeedBackData();
        if (!datas.contains(data)) {
        	datas.add(data);
        	
        	StringBuilder sbSaveData = new StringBuilder(1024);
        	int datasSize = datas.size();
			// Keeps only the newest 30 lines: with 32 lines the copy starts at index 2, so the two
			// oldest are dropped.
			if (datasSize > 30) {
				datasSize = datasSize - 30;
			} else {
				datasSize = 0;
			}
        	for (int i = datasSize; i < datas.size(); i++) {
    			sbSaveData.append(datas.get(i)).append("\n");
			}
            // The whole kept list is passed, not only the new line; trim removes the final
            // newline.
            writeFeedBackData(sbSaveData.toString().trim());
            // A report is requested after each newly stored event.
            PushDataReportImpl.getInstance(mContext).doDataReport(false);
        }
    }

    private void writeFeedBackData(String save) {
        try {
            FileOutputStream outputStream = FileUtils.openOutput(mContext,
                    AbstractData.APP_FEEDBACK_DATA);
            // getBytes uses the platform default charset, the same one the InputStreamReader in
            // readFeedBackData decodes with.
            outputStream.write(save.getBytes());
            outputStream.close();
        } catch (RuntimeException e) {
            LogUtils.error(mContext, "FeedBackDataImpl.writeFeedBackData", "e=" + e);
        } catch (IOException e) {
            LogUtils.error(mContext, "FeedBackDataImpl.writeFeedBackData", "e=" + e);
        }
    }

    public boolean addNacData(NacData nacData) {
        synchronized (mSaveLock) {
            PushMessage sysMsg = sysMsgStatus.getMessage(nacData.messageFBID);
            if (sysMsg != null) {
                String data = AppFeedback.getEventStr(mContext, "nacData",
                        sysMsg, nacData.result);
                saveFeedBackData(data);
            }
        }
        // Returns false in every case, whether or not a line was saved, as do appDownload,
        // appInstall and engineUpgrade.
        return false;
    }

    public boolean appDownload(AppInstall appInstall) {
        synchronized (mSaveLock) {
            PushMessage sysMsg = sysMsgStatus.getMessage(appInstall.messageFBID);
            if (sysMsg != null) {
                String data = AppFeedback.getEventStr(mContext, "download", sysMsg, appInstall);
                saveFeedBackData(data);
            }
        }
        return false;
    }

    public boolean appInstall(AppInstall app) {
        synchronized (mSaveLock) {
            PushMessage sysMsg = sysMsgStatus.getMessage(app.messageFBID);
            if (sysMsg != null) {
                // Install events also register the app with AppUsage, but only when the message is
                // known.
                AppUsage.addAppEntry(mContext, app);
                String data = AppFeedback.getEventStr(mContext, "install", sysMsg, app);
                saveFeedBackData(data);
            }
        }
        return false;
    }

    /**
     * Rewrites the file without the sent lines; lines added after they were read for sending are
     * kept.
     */
    public void clearFeedBackData(ArrayList<String> sendDatas) {
        synchronized (mSaveLock) {
            ArrayList<String> allDatas = readFeedBackData();
            StringBuilder sbSaveData = new StringBuilder(1024);
            for (String data : allDatas) {
                if (!sendDatas.contains(data)) {
                	sbSaveData.append(data).append("\n");
                }
            }
            writeFeedBackData(sbSaveData.toString().trim());
        }
    }

    public String clickMessages(String sysMsgId, String actionId) {
        synchronized (mSaveLock) {
            // A suffix on the id overrides the default "click" event: "m1_c" is saved as event
            // "click2nd" for message m1.
            String[] args = getFbidArray(sysMsgId, "click");
            sysMsgId = args[0];
            String event = args[1];
            PushMessage sysMsg = sysMsgStatus.getMessage(sysMsgId);
            if (sysMsg != null) {
                String data = AppFeedback.getEventStr(mContext, event, sysMsg, actionId);
                saveFeedBackData(data);
            }
        }
        // Always returns null.
        return null;
    }

    /**
     * Takes the message itself, so no lookup by id is made; a null message records nothing.
     */
    public void displayError(PushMessage sysMsg, String feedbackMessage) {
        synchronized (mSaveLock) {
            if (sysMsg != null) {
                String eventStr = AppFeedback.getEventStr(mContext, "display", sysMsg,
                        feedbackMessage);
                saveFeedBackData(eventStr);
            }
        }
    }

    public String displayMessages(String sysMsgId, String size) {
        synchronized (mSaveLock) {
            // As in clickMessages, "m1_d" becomes event "display2nd" for message m1.
            String[] args = getFbidArray(sysMsgId, "display");
            sysMsgId = args[0];
            String event = args[1];

            PushMessage sysMsg = sysMsgStatus.getMessage(sysMsgId);
            if (sysMsg != null) {
                String data = AppFeedback.getEventStr(mContext, event, sysMsg, size);
                saveFeedBackData(data);
            }
        }
        return null;
    }

    public boolean engineUpgrade(AppInstall engineInfo) {
        synchronized (mSaveLock) {
            PushMessage sysMsg = sysMsgStatus.getMessage(engineInfo.messageFBID);
            if (sysMsg != null) {
                String data = AppFeedback.getEventStr(mContext, "engineUpgrade", sysMsg, engineInfo);
                saveFeedBackData(data);
            }
        }
        return false;
    }

    public ArrayList<String> getFeedBackData() {
        // Runs AppUsage.buildFeedbackMsgId before reading; the read itself is not under mSaveLock.
        AppUsage.buildFeedbackMsgId(mContext);
        return readFeedBackData();
    }
}
