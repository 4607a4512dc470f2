/*
 * Reads ticket observations from the TicketObservations XML data file and turns each stored entry
 * into an Observation object. Every public method opens and reads the file again, walks each
 * entry's field map, and copies the values whose names match DataFields cases into the matching
 * Observation fields. A missing file gives an empty array, or null for the single-key lookup. A
 * DataFileException while reading is handled the same way. The two ticket filters keep only
 * entries whose stored ticket number equals the argument, and they return them sorted by
 * Observation's natural order.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GetObservations {

    private Observation[] all_observations;

    /**
     * Returns every entry in the order getKeys yields them, unsorted. Each Observation holds only
     * the fields its map contained, so the absent ones keep whatever value the Observation
     * constructor gives them.
     */
    public static Observation[] getObservations() {
        List<Observation> observations = new ArrayList<>();

        if ( DataFiles.TicketObservations_xml.exists() ) {
            try {
                XmlDataFile xml = new XmlDataFile(DataFiles.TicketObservations_xml);
                xml.ReadFile();

                for(String key : xml.getKeys() ) {
                    HashMap<String, Object> map = xml.getValue(key);
                    Observation observation = new Observation();
                    Iterator<String> map_iterator = map.keySet().iterator();

                    while ( map_iterator.hasNext() ) {

                        String field = map_iterator.next();
                        // Field names become constants by name. A key that is not exactly a
                        // DataFields constant name makes Enum.valueOf throw
                        // IllegalArgumentException, which the DataFileException catch does not
                        // handle. Constants with no case here are skipped, and each cast assumes
                        // the stored value already has that type.
                        switch ( Enum.valueOf(DataFields.class, field) ) {
                            case BADGEID:
                                observation.badgeid = (Integer)map.get(field); break;
                            case TICKET_NUMBER:
                                observation.ticket_number = (String)map.get(field); break;
                            case OBSERVATION_DATE_TIME:
                                observation.observation_date = (Date)map.get(field); break;
                            case OBSERVATION_PUBLIC_COMMENT:
                                observation.public_comment = (String)map.get(field); break;
                            case OBSERVATION_PRIVATE_COMMENT:
                                observation.private_comment = (String)map.get(field); break;
                            case OBSERVATION_TIME_STAMP:
                                observation.observation_timestamp = (Date)map.get(field); break;
                            case REMOVED:
                                observation.removed = (Boolean)map.get(field); break;
                        }
                    }
                    observations.add(observation);
                }
                return observations.toArray(new Observation[0]);
            } catch (DataFileException dfe) {
                // A read failure comes back as no observations instead of an exception, so callers
                // cannot tell it apart from an empty file.
                return new Observation[0];
            }
        }

        // Reached only when the file does not exist, so the list is still empty and an empty
        // array, never null, is returned.
        return observations.toArray(new Observation[0]);
    }

    /**
     * Builds one Observation from the entry stored under key. Null means the file is missing or
     * could not be read, so callers must check for null before they use the result.
     */
    public static Observation getObservationByKey(String key) {
        Observation observation = new Observation();

        if ( DataFiles.TicketObservations_xml.exists() ) {
            try {
                XmlDataFile xml = new XmlDataFile(DataFiles.TicketObservations_xml);
                xml.ReadFile();

                HashMap<String, Object> map = xml.getValue(key);
                Iterator<String> map_iterator = map.keySet().iterator();

                while ( map_iterator.hasNext() ) {
                    String field = map_iterator.next();
                    switch ( Enum.valueOf(DataFields.class, field) ) {
                        case BADGEID:
                            observation.badgeid = (Integer)map.get(field); break;
                        case TICKET_NUMBER:
                            observation.ticket_number = (String)map.get(field); break;
                        case OBSERVATION_DATE_TIME:
                            observation.observation_date = (Date)map.get(field); break;
                        case OBSERVATION_PUBLIC_COMMENT:
                            observation.public_comment = (String)map.get(field); break;
                        case OBSERVATION_PRIVATE_COMMENT:
                            observation.private_comment = (String)map.get(field); break;
                        case OBSERVATION_TIME_STAMP:
                            observation.observation_timestamp = (Date)map.get(field); break;
                        case REMOVED:
                            observation.removed = (Boolean)map.get(field); break;
                    }
                }
                return observation;
            } catch (DataFileException dfe) {
                return null;
            }
        }

        return null;
    }

    /**
     * Uses the same parsing as getObservations but keeps an entry only when its stored ticket
     * number equals ticket_number exactly, case included. A null argument therefore matches
     * nothing, because String.equals(null) is false.
     */
    public static Observation[] getObservationsByTicket(String ticket_number) {
        List<Observation> observations = new ArrayList<>();

        if ( DataFiles.TicketObservations_xml.exists() ) {
            try {
                XmlDataFile xml = new XmlDataFile(DataFiles.TicketObservations_xml);
                xml.ReadFile();

                for(String key : xml.getKeys() ) {
                    HashMap<String, Object> map = xml.getValue(key);
                    Observation observation = new Observation();
                    Iterator<String> map_iterator = map.keySet().iterator();

                    while ( map_iterator.hasNext() ) {
                        String field = map_iterator.next();

                        switch ( Enum.valueOf(DataFields.class, field) ) {
                            case BADGEID:
                                observation.badgeid = (Integer)map.get(field); break;
                            case TICKET_NUMBER:
                                observation.ticket_number = (String)map.get(field); break;
                            case OBSERVATION_DATE_TIME:
                                observation.observation_date = (Date)map.get(field); break;
                            case OBSERVATION_PUBLIC_COMMENT:
                                observation.public_comment = (String)map.get(field); break;
                            case OBSERVATION_PRIVATE_COMMENT:
                                observation.private_comment = (String)map.get(field); break;
                            case OBSERVATION_TIME_STAMP:
                                observation.observation_timestamp = (Date)map.get(field); break;
                            case REMOVED:
                                observation.removed = (Boolean)map.get(field); break;
                        }
                    }

                    if ( observation.ticket_number.equals(ticket_number) )
                        observations.add(observation);
                }
                // Sorting relies on Observation implementing Comparable. The order itself is
                // defined there, not here.
                Collections.sort(observations);
                return observations.toArray(new Observation[0]);
            } catch (DataFileException dfe) {
                return new Observation[0];
            }
        }

        return observations.toArray(new Observation[0]);
    }

    /**
     * Selects and sorts entries for one ticket exactly as getObservationsByTicket does, so both
     * methods return the same observations in the same order for the same argument.
     */
    public static Observation[] getAllObservationsByTicket(String ticket_number) {
        List<Observation> observations = new ArrayList<>();
        List<String> ts_ticketnumbers = new ArrayList<>();

        // Built on each call with the device's default locale, and by default it formats in the
        // default time zone. The pattern gives year-month-day, a literal T, then 24-hour
        // hours:minutes:seconds.
        DateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        if ( DataFiles.TicketObservations_xml.exists() ) {
            try {
                XmlDataFile xml = new XmlDataFile(DataFiles.TicketObservations_xml);
                xml.ReadFile();

                for(String key : xml.getKeys() ) {
                    HashMap<String, Object> map = xml.getValue(key);
                    Observation observation = new Observation();
                    Iterator<String> map_iterator = map.keySet().iterator();

                    while ( map_iterator.hasNext() ) {
                        String field = map_iterator.next();

                        switch ( Enum.valueOf(DataFields.class, field) ) {
                            case BADGEID:
                                observation.badgeid = (Integer)map.get(field); break;
                            case TICKET_NUMBER:
                                observation.ticket_number = (String)map.get(field); break;
                            case OBSERVATION_DATE_TIME:
                                observation.observation_date = (Date)map.get(field); break;
                            case OBSERVATION_PUBLIC_COMMENT:
                                observation.public_comment = (String)map.get(field); break;
                            case OBSERVATION_PRIVATE_COMMENT:
                                observation.private_comment = (String)map.get(field); break;
                            case OBSERVATION_TIME_STAMP:
                                observation.observation_timestamp = (Date)map.get(field); break;
                            case REMOVED:
                                observation.removed = (Boolean)map.get(field); break;
                        }
                    }

                    if ( observation.ticket_number.equals(ticket_number) ) {
                        // The formatted timestamp is appended straight after the ticket number
                        // with no separator, so for ticket "T100" the string begins "T100"
                        // followed by the four-digit year.
                        ts_ticketnumbers.add(observation.ticket_number + timestamp.format(observation.observation_timestamp));
                        observations.add(observation);
                    }
                }
                Collections.sort(observations);
                return observations.toArray(new Observation[0]);
            } catch (DataFileException dfe) {
                return new Observation[0];
            }
        }

        return observations.toArray(new Observation[0]);
    }
}
