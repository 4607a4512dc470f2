package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.Date;
import java.util.HashMap;

public class VoidPermit
{
    /**
     * Writes the void to the DataFile
     * @param permitNumber the permit number to void
     * @param permitTypeID the permit type id of that permit
     * @param badgeID the badge id of the officer who applied the void
     * @param voidReason the reason the permit was voided for
     * @throws DataFileException if the save fails
     */
    public static void SaveVoid(String permitNumber, int permitTypeID, int badgeID, String voidReason) throws DataFileException
    {
        // The entry is keyed by permit number and carries the save time as its void date. It is
        // written to the voids file and then the void log; if the first write throws, the log is
        // not written.
        HashMap<String, Object> values = new HashMap<String, Object>(4);
        values.put(DataFields.PERMIT_NUMBER.toString(), permitNumber);
        values.put(DataFields.PTYPEID.toString(), permitTypeID);
        values.put(DataFields.PERMIT_VOID_DATE.toString(), new Date());
        values.put(DataFields.PERMIT_VOID_BADGEID.toString(), badgeID);
        values.put(DataFields.PERMIT_VOID_REASON.toString(), voidReason);

        XmlDataFile.WriteEntry(DataFiles.PermitVoids_xml, permitNumber, values);
        XmlDataFile.WriteEntry(DataFiles.PermitVoidLog_xml, permitNumber, values);
    }
}
