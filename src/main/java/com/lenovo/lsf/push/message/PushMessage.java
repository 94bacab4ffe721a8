/*
 * Immutable holder for a push message's fbid, set once in the constructor.
 */
package com.lenovo.lsf.push.message;

/**
 * A stored push message, known by its fbid.
 */
public class PushMessage {

    private final String fbid;

    public PushMessage(String fbid) {
        this.fbid = fbid;
    }

    public String getFbid() {
        return fbid;
    }
}
