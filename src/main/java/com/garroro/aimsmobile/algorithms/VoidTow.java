package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.Date;
import java.util.HashMap;

public class VoidTow
{
    /**
     * Writes the void to the data file
     * @param towNumber the tow number to void
     * @param badgeID the badge id of the officer who applied the void
     * @param voidReason the reason the tow was voided for
     * @throws DataFileException if the write fails
     */
    public static void SaveVoid(String towNumber, int badgeID, String voidReason) throws DataFileException
    {
        // The entry is keyed by tow number, with the save time as its void date. It is written to
        // the voids file and then the log; a failed first write skips the log.
        HashMap<String, Object> values = new HashMap<String, Object>(4);
        values.put(DataFields.TOW_NUMBER.toString(), towNumber);
        values.put(DataFields.TOW_VOID_DATE.toString(), new Date());
        values.put(DataFields.TOW_VOID_BADGEID.toString(), badgeID);
        values.put(DataFields.TOW_VOID_REASON.toString(), voidReason);

        XmlDataFile.WriteEntry(DataFiles.TowVoids_xml, towNumber, values);
        XmlDataFile.WriteEntry(DataFiles.TowVoidLog_xml, towNumber, values);
    }
}
