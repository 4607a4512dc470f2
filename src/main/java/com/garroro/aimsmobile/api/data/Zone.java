/*
 * Models a zone with an id, a code and a description, and orders zones by description. It can also
 * build a zone array from a data table, keeping only the first row seen for each description.
 */
package com.garroro.aimsmobile.api.data;

import com.garroro.aimsmobile.util.DataFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Zone implements Serializable, Comparable<Zone> {

    private static final long serialVersionUID = -6089249365124822166L;
    public int zoneid;
    public String code;
    public String description;

    public Zone() {

    }

    public Zone(int zoneid, String code, String description) {
        this.zoneid = zoneid;
        this.code = code;
        this.description = description;
    }

    public Zone(String code, String description) {
        this.zoneid = 0;
        this.code = code;
        this.description = description;
    }

    /**
     * Compares by description only. A null description on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Zone o) {
        return description.compareTo(o.description);
    }

    /**
     * Rows are scanned in table order, and a later row whose DESCRIPTION was already seen is
     * skipped. With rows (1, North), (2, North) and (3, South), it returns zones 1 and 3, both
     * with a null code.
     */
    public static Zone[] GroupFromDataTable(DataFile.DataFileTable table) {

        List<Zone> zones = new ArrayList<Zone>();
        List<String> descriptions = new ArrayList<String>();
        for (DataFile.DataFileRow r : table.rows) {
            int zoneID = (Integer) r.getField("ZONEID").getValue();
            String zoneDesc = (String) r.getField("DESCRIPTION").getValue();
            if (descriptions.contains(zoneDesc)) {
                continue;
            }

            zones.add(new Zone(zoneID, null, zoneDesc));
            descriptions.add(zoneDesc);
        }
        return zones.toArray(new Zone[0]);
    }
}
