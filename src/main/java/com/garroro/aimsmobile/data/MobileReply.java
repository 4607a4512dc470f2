/*
 * Holds one reply to a message: its text, time and sender, plus an attachment id with an optional
 * bitmap.
 */
package com.garroro.aimsmobile.data;

import android.graphics.Bitmap;

import java.util.Date;

public class MobileReply {
    public int messageid;
    public String message;
    public Date timeStamp;
    public String sender;
    public String attachmentid;
    public Bitmap attachment;

    public MobileReply() {
        this.attachmentid = "";
        this.attachment = null;
    }

    public MobileReply(int messageid, String message, Date timeStamp, String sender, String attachmentid) {
        // Both constructors leave the bitmap null; only attachmentid is set here.
        this.attachment = null;

        this.messageid = messageid;
        this.message = message;
        this.timeStamp = timeStamp;
        this.sender = sender;
        this.attachmentid = attachmentid;
    }
}
