/*
 * Holds a parking pass with its dates and batch contact details; passes sort by CreationDate.
 */
package com.garroro.aimsmobile.data;

import java.io.Serializable;
import java.util.Date;

public class Pass implements Serializable, Comparable<Pass> {
    public Integer passid;
    public Integer passtype;
    public Integer passlocid;
    public String Name;
    public String Number;
    public Date CreationDate;
    public Date ActiveDate;
    public Date ExpirationDate;
    public String location_description;
    public String location_code;
    public String BatchPhone;
    public String BatchEmail;
    public String BatchCostObject;
    public String BatchName;

    public Long getTimeRemaining() {
        // Gives the milliseconds until expiration, measured against the current clock. The value
        // is negative once the pass has expired and null when no expiration is set.
        return ExpirationDate == null ? null : ExpirationDate.getTime() - new Date().getTime();
    }

    @Override
    public int compareTo(Pass another) {
        return CreationDate.compareTo(another.CreationDate);
    }
}
