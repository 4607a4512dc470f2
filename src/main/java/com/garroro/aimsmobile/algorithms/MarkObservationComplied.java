/*
 * Records that the observation numbered ticketNumber was complied with, building a map of that
 * number, the current time and the badge ID from AIMSMobile.getBadge(), and writing it to the
 * CompliedObservations_xml data file; write failures propagate as DataFileException.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.Date;
import java.util.HashMap;

public class MarkObservationComplied {
    public static void markObservationComplied(String ticketNumber) throws DataFileException {
        HashMap<String, Object> compliedTicket = new HashMap<>();
        compliedTicket.put(DataFields.TICKET_NUMBER.toString(), ticketNumber);
        // The date is taken when this method runs, not passed in by the caller.
        compliedTicket.put(DataFields.OBSERVATION_COMPLIED_DATE.toString(), new Date());
        compliedTicket.put(DataFields.BADGEID.toString(), AIMSMobile.getBadge().getBadgeID());

        XmlDataFile.WriteEntry(DataFiles.CompliedObservations_xml, ticketNumber, compliedTicket);
    }
}
