/*
 * Carries a message's id, title and read flag, along with its update, creation and expiration
 * times. No method here reads or changes the fields; callers use them directly.
 */
package com.garroro.aimsmobile.data;

import java.util.Date;

public class MobileMessage {
    public int messageid;
    public String title;
    public boolean read;

    public Date lastUpdated;
    public Date creationDate;
    public Date expirationDate;

    /**
     * New messages start unread.
     */
    public MobileMessage() {
        this.read = false;
    }

    public MobileMessage(int messageid, String title, boolean read, Date lastUpdated, Date creationDate, Date expirationDate) {
        this.messageid = messageid;
        this.title = title;
        this.read = read;

        this.lastUpdated = lastUpdated;
        this.creationDate = creationDate;
        this.expirationDate = expirationDate;
    }

    /**
     * Same as the six-argument constructor, except that expirationDate stays null.
     */
    public MobileMessage(int messageid, String title, boolean read, Date lastUpdated, Date creationDate) {
        this.messageid = messageid;
        this.title = title;
        this.read = read;

        this.lastUpdated = lastUpdated;
        this.creationDate = creationDate;
    }
}
