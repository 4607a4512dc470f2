package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.Date;
import java.util.HashMap;

public class VoidObservation
{
    /**
     * Writes the void to the data file
     * @param ticketNumber the ticket number to void
     * @param badgeID the badge id of the officer who applied the void
     * @param voidReason the reason the ticket was voided for
     * @throws DataFileException if the write fails
     */
    public static void SaveVoid(String ticketNumber, int badgeID, String voidReason) throws DataFileException
    {
        // The void date is taken at save time, and the entry is keyed by ticket number. A write
        // failure propagates to the caller as DataFileException.
        HashMap<String, Object> values = new HashMap<String, Object>(4);
        values.put(DataFields.TICKET_NUMBER.toString(), ticketNumber);
        values.put(DataFields.TICKET_VOID_DATE.toString(), new Date());
        values.put(DataFields.TICKET_VOID_BADGEID.toString(), badgeID);
        values.put(DataFields.TICKET_VOID_REASON.toString(), voidReason);

        XmlDataFile.WriteEntry(DataFiles.ObservationVoids_xml, ticketNumber, values);
        XmlDataFile.WriteEntry(DataFiles.ObservationVoids_xml, ticketNumber, values);
    }
}
