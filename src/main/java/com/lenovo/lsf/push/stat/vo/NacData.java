/*
 * Public-field record that pairs a message fbid with a result.
 */
package com.lenovo.lsf.push.stat.vo;

/**
 * A NAC result for a push message.
 */
public class NacData {

    public String messageFBID;
    public String result;
}
