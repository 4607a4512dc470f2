/*
 * Reads every entry of the lot counts XML file into LotCount objects and returns them as an array.
 * The stored column names of each entry are mapped to DataFields constants, and the typed values
 * are copied into the matching fields; columns without a case are skipped. A missing file gives an
 * empty array.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Code to look up the lot counts saved on the device
 */
public class GetLotCount {
    /**
     * Find all the lot counts on the device
     * @return Array of Lot Counts.. or blank array on problem
     */
    public static LotCount[] getAllLotCounts() {
        List<LotCount> counts = new ArrayList<>();

        // Without the file the loop is skipped, and the empty list becomes an empty array.
        if (DataFiles.LotCounts_xml.exists()) {
            try {
                XmlDataFile table = new XmlDataFile(DataFiles.LotCounts_xml);
                // The whole file is reloaded on each call; nothing is cached between calls.
                table.ReadFile();

                String[] keys = table.getKeys();

                for (String key : keys) {
                    HashMap<String, Object> values = table.getValue(key);
                    LotCount c = new LotCount();
                    for (String column_name : values.keySet()) {
                        // Column names are stored as DataFields constant names, so valueOf turns
                        // each back into a constant for the switch.
                        switch (DataFields.valueOf(column_name)) {
                            case AGENCYID:
                                // Each cast must match the type the value was written with; a
                                // mismatch throws ClassCastException, which the catch below does
                                // not handle.
                                c.agencyid = (Integer) values.get(column_name);
                                break;
                            case BADGEID:
                                c.badgeid = (Integer) values.get(column_name);
                                break;
                            case LOT_SURVEY_DATE:
                                c.SurveyDate = (java.util.Date) values.get(column_name);
                                break;
                            case PERMIT_LOCATION:
                                c.plocsecid = (Integer) values.get(column_name);
                                break;
                            case PERMIT_TYPE:
                                c.ptypeid = (Integer) values.get(column_name);
                                break;
                            case USED_SPACES:
                                c.UsedSpaces = (Integer) values.get(column_name);
                                break;
                            case EMPTY_SPACES:
                                c.EmptySpaces = (Integer) values.get(column_name);
                                break;
                            case LOT_CONDITION:
                                // Lot conditions are held as an Integer array, so one entry can
                                // record several conditions.
                                c.LotConditions = (Integer[]) values.get(column_name);
                                break;
                            case LOT_WEATHER:
                                c.apweatherid = (Integer) values.get(column_name);
                                break;
                            case LOT_COMMENTS:
                                c.Comment = (String) values.get(column_name);
                                break;
                        }
                    }
                    // Every entry is kept; unlike the field note reader, there is no delete flag
                    // to filter on.
                    counts.add(c);
                }
            }
            catch (DataFileException ex) { // ignored; returns what was read so far
            }
        }
        return ArrayUtils.toArray(LotCount.class, counts);
    }
}
