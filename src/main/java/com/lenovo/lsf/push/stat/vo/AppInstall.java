/*
 * Public-field record of one app linked to a message: package, version, source message fbid and
 * result.
 */
package com.lenovo.lsf.push.stat.vo;

/**
 * An app installed or downloaded from a push message.
 */
public class AppInstall {

    public String packageName;
    public String currentVersion;
    /**
     * The source message's fbid; the activate event sends it with ATI appended.
     */
    public String messageFBID;
    public String result;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setMessageFBID(String messageFBID) {
        this.messageFBID = messageFBID;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
