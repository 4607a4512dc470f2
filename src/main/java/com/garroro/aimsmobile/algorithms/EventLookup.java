package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Look up events from the data files
 */
public class EventLookup {
    /**
     * Get data about the event
     * @param eventid Event Id to look for
     * @return Event Name
     */
    public static String getEventName(int eventid) {
        // Only the first selected row is used. Null is returned when there are no rows or a
        // DataFileException occurs.
        String EventName = null;
        try {
            DataFile.DataFileTable tbl = DataFiles.EventInfo.Select(eventid);
            if (tbl.rows.length > 0) {
                // The cast fails with a ClassCastException if EVENTNAME holds another type, and
                // that exception is not caught here.
                EventName = (String) tbl.rows[0].getField("EVENTNAME").getValue();
            }
        }
        catch (DataFileException ex) { // ignored
        }

        return EventName;
    }
    /**
     * Find the Event Number
     * @param eventid Event Id to look for
     * @return Event Number
     */
    public static String getEventNumber(int eventid) {
        // Same lookup as getEventName, reading the NUMBER column, with null on no row or a read
        // error.
        String EventNumber = null;
        try {
            DataFile.DataFileTable tbl = DataFiles.EventInfo.Select(eventid);
            if (tbl.rows.length > 0) {
                EventNumber = (String) tbl.rows[0].getField("NUMBER").getValue();
            }
        }
        catch (DataFileException ex) { // ignored
        }

        return EventNumber;
    }
    /**
     * Find the start date of the event
     * @param eventid Event Id to referance
     * @return Date of the starting event
     */
    public static Date getEventStartDate(int eventid) {
        // Null when the event has no row or the file can't be read.
        Date EventStartTime = null;
        try {
            DataFile.DataFileTable tbl = DataFiles.EventInfo.Select(eventid);
            if (tbl.rows.length > 0) {
                EventStartTime = (Date) tbl.rows[0].getField("STARTDATE").getValue();
            }
        }
        catch (DataFileException ex) { // ignored
        }

        return EventStartTime;
    }
    /**
     * Find the end date of the event
     * @param eventid Event Id to look for
     * @return Date the event end ends
     */
    public static Date getEventEndDate(int eventid) {
        // This variable holds ENDDATE, whatever its name says.
        Date EventStartTime = null;
        try {
            DataFile.DataFileTable tbl = DataFiles.EventInfo.Select(eventid);
            if (tbl.rows.length > 0) {
                EventStartTime = (Date) tbl.rows[0].getField("ENDDATE").getValue();
            }
        }
        catch (DataFileException ex) { // ignored
        }

        return EventStartTime;
    }
    /**
     * Find the base permit amount of a permit
     * @param permitTypeId Permit Type Id to look for
     * @return Base fee for the permit, or 0 if it doesn't exist
     */
    public static BigDecimal getPermitAmount(int permitTypeId) {
        // The first row whose PTYPEID matches wins. Zero, not null, is returned for an unknown
        // type or a read error, so callers can't tell those cases from a free permit.
        try {
            DataFile.DataFileTable tbl = DataFiles.EventPermitInfo.Select();

            for (DataFile.DataFileRow event : tbl.rows) {
                // Unboxing a null PTYPEID throws a NullPointerException, which the catch does not
                // handle.
                int ptypeid = (Integer) event.getField("PTYPEID").getValue();
                if (ptypeid == permitTypeId) {
                    return (BigDecimal) event.getField("BASEAMOUNT").getValue();
                }
            }
        }
        catch (DataFileException ex) { // ignored
        }

        return new BigDecimal(0);
    }
    /**
     * Find the name of a given permit type in the file
     * @param permitTypeId Permit Type Id to look for
     * @return Name of the permit, or null it it isn't located
     */
    public static String getPermitTypeName(int permitTypeId) {
        // The order matters: an event permit description wins over a checkin type description with
        // the same id.
        try {
            // First check the event permit info
            // If it isn't there, check the checkin types

            DataFile.DataFileTable tbl = DataFiles.EventPermitInfo.Select();

            for (DataFile.DataFileRow event : tbl.rows) {
                int ptypeid = (Integer) event.getField("PTYPEID").getValue();
                if (ptypeid == permitTypeId) {
                    return (String) event.getField("DESCRIPTION").getValue();
                }
            }

            // Not found in the event permits; check the checkin types
            for (DataFile.DataFileRow event : DataFiles.EventCheckinTypes.Select().rows) {
                int ptypeid = (Integer) event.getField("PTYPEID").getValue();
                if (ptypeid == permitTypeId) {
                    return (String) event.getField("DESCRIPTION").getValue();
                }
            }
        }
        catch (DataFileException ex) { // ignored
        }

        return null;
    }
    /**
     * Get a list of the allowed types
     * @param eventid Event Id to reference
     * @return List of allowed Permit Type Id's, or null on a data file error
     */
    public static ArrayList<Integer> getEventAllowedTypes(int eventid) {
        // An event with no allowed types gives an empty list, but a read error gives null, so
        // callers must handle both.
        try {
            DataFile.DataFileTable tbl = DataFiles.EventAllowedPtypes.Select();
            ArrayList<Integer> ptypes = new ArrayList<>();
            for (DataFile.DataFileRow event : tbl.rows) {
                int event_eventid = (Integer) event.getField("EVENTID").getValue();
                if (event_eventid == eventid) {
                    ptypes.add((Integer) event.getField("PTYPEID").getValue());
                }
            }

            return ptypes;
        }
        catch (DataFileException ex) { // ignored
        }

        return null;
    }
    /**
     * Get the Description of a location
     * @param LocationSectionId Id of the Section to reference
     * @return Description of the location
     */
    public static String getLocationDescription(int LocationSectionId) {
        try {
            for (DataFile.DataFileRow event : DataFiles.EventPermitLocationInfo.Select().rows)
            {
                // PLOCSECID is parsed from its text form, so both Integer and string values match.
                // A non-numeric value throws NumberFormatException, which is not caught.
                if (Integer.parseInt(event.getField("PLOCSECID").getValue().toString()) == LocationSectionId)
                {
                    return event.getField("DESCRIPTION").getValue().toString();
                }
            }
        }
        catch (DataFileException ex) { // ignored
        }
        return null;
    }
    /**
     * Check to see if a permit type needs a location or not
     * @param PermitTypeId Permit Type Id to look for
     * @return true or false
     */
    public static boolean getPermitRequrieLocation(Integer PermitTypeId) {
        try {
            for (DataFile.DataFileRow event : DataFiles.EventPermitInfo.Select().rows)
            {
                // The Integer argument is unboxed for this comparison, so a null PermitTypeId
                // throws NullPointerException.
                if (Integer.parseInt(event.getField("PTYPEID").getValue().toString()) == PermitTypeId)
                {
                    // parseBoolean returns true only for "true" in any letter case; any other text
                    // gives false.
                    return Boolean.parseBoolean(event.getField("REQUIRELOCATION").getValue().toString());
                }
            }
        }
        catch (DataFileException ex) { // ignored
        }
        // False is also returned for an unknown type or a read error.
        return false;
    }
}
