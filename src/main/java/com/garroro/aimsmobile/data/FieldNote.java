/*
 * Holds one field note with its location and creation time; notes sort oldest first by
 * CreationDate.
 */
package com.garroro.aimsmobile.data;

import java.io.Serializable;
import java.util.Date;

public class FieldNote implements Serializable, Comparable<FieldNote> {
    public Integer badgeid = null;
    public String guid = null;
    public Date CreationDate = new Date();
    public Location Location = new Location();
    public String FieldNote = null;
    public boolean Delete = false;

    public FieldNote() { }

    public FieldNote(Location location) {
        // Copied so that edits to the note's location do not change the caller's object.
        this.Location = new Location(location);
    }

    @Override
    public int compareTo(FieldNote another) {
        return CreationDate.compareTo(another.CreationDate);
    }
}
