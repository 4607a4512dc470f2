/*
 * Describes a street address made of block, direction, street and meter. Equality and hashing
 * ignore letter case, and toString gives a text form for display.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.util.DataFiles;

import java.io.Serializable;

public class Location implements Serializable {
    private static final long serialVersionUID = -8921826049396184304L;

    public String BlockNumber = null;
    public Integer locationid = 0;
    public Integer directionid = null;
    public String MeterNumber = null;
    public Integer precinctid = null;
    public String Street = null;
    public Integer bylawid = null;
    public Integer crossStreet1id = 0;
    public String crossStreet1 = null;
    public Integer crossStreet2id = 0;
    public String crossStreet2 = null;

    public Location() { }

    /**
     * Copies only block, street, cross streets, direction, precinct and bylaw; ids such as
     * locationid and the meter number keep their defaults.
     */
    public Location(Location location) {
        BlockNumber = location.BlockNumber;
        Street = location.Street;
        crossStreet1 = location.crossStreet1;
        crossStreet2 = location.crossStreet2;
        directionid = location.directionid;
        precinctid = location.precinctid;
        bylawid = location.bylawid;
    }

    @Override
    public boolean equals(Object object) {
        boolean retval = false;

        if (object instanceof Location) {
            Location compare = (Location) object;
            // Compares four fields, ignoring case. This object's four fields are dereferenced
            // directly, so they must be non-null.
            retval = BlockNumber.equalsIgnoreCase(compare.BlockNumber) && directionid.equals(compare.directionid) && MeterNumber.equalsIgnoreCase(compare.MeterNumber) && Street.equalsIgnoreCase(compare.Street);
        }
        return retval;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals so that equal locations hash alike.
        int result = ignoreCaseHash(BlockNumber);
        result = 31 * result + (directionid == null ? 0 : directionid.hashCode());
        result = 31 * result + ignoreCaseHash(MeterNumber);
        result = 31 * result + ignoreCaseHash(Street);
        return result;
    }

    private static int ignoreCaseHash(String value) {
        if (value == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < value.length(); i++) {
            // Folding each character through upper then lower case matches how equalsIgnoreCase
            // compares characters, so "Main" and "MAIN" give the same hash.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder locationString = new StringBuilder();

        if (BlockNumber != null && !BlockNumber.isEmpty()) {
            locationString.append(BlockNumber).append(" ");
        }

        if (directionid != null) {
            try {
                // Looks up the direction code through DataFiles.Directions; if the lookup throws,
                // the direction is left out and only block and street remain.
                locationString.append(DataFiles.Directions.Select(directionid, "CODE", 1)[0]).append(" ");
            } catch (Exception ignore) { }
        }
        return locationString.append(Street).toString();
    }

    public int compareTo(Location another) {
        // A null argument orders first; otherwise a null Street puts this location first.
        if (another == null) {
            return 1;
        } else if (Street == null) {
            return -1;
        }
        return Street.compareTo(another.Street);
    }
}
