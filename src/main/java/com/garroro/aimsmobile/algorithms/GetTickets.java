/*
 * Reads the stored ticket records, which are keyed XML records with ticket numbers as keys, and
 * turns them into vehicle matches, Ticket objects, counts or display lines. Every method that
 * reads the tickets file opens it again on each call, so no state is shared between calls. The
 * list, count and vehicle-match methods skip any key found in the ticket voids file;
 * GetTicketByNumber does not consult that file, and GetObservedTickets checks further exclusion
 * files. The three Ticket-building methods map each stored field name through DataFields onto a
 * new Ticket with nearly identical switches, then call RecalculateAmounts once all fields are in
 * place. GetTicketSummary starts from an already built Ticket and turns selected fields into
 * PicklistItem lines, resolving ids to descriptions through lookup tables.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.CPIValues;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TicketDeliveryOptions;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.XmlDataFile;
import com.garroro.aimsmobile.wizard.PicklistItems.PicklistItem;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no fields; each call works from the files as they stand at that
 * moment.
 */
public class GetTickets {
    /**
     * Returns the ticket numbers of non-voided records whose stored plate number and state, put
     * into a Vehicle, equal the given vehicle under Vehicle.equals. ReadFile is given an explicit
     * list of the fields to load, so only ticket number, plate, state, VIN and stem fields are
     * asked for. When the tickets file is absent, or when anything is thrown while reading or
     * comparing, the result is an empty array, never null.
     */
    public static String[] getTicketsOnVehicle(Vehicle vehicle) {
        if(DataFiles.Tickets_xml.exists()) {
            try {
                // The comparison works on a copy, so the caller's vehicle keeps its vehicleid. The
                // copy's id is cleared, which leaves it carrying no id, like the Vehicle built
                // from each record below, which is never given one.
                Vehicle currentVehicle = new Vehicle(vehicle);
                currentVehicle.vehicleid = null;
                XmlDataFile ticketRecords = new XmlDataFile(DataFiles.Tickets_xml);
                ticketRecords.ReadFile(new String[] {
                        DataFields.TICKET_NUMBER.toString(),
                        DataFields.PLATE_NUMBER.toString(),
                        DataFields.STATEID.toString(),
                        DataFields.VEHICLE_VIN.toString(),
                        DataFields.VEHICLE_STEM_1.toString(),
                        DataFields.VEHICLE_STEM_2.toString()
                });

                // The voids object is built even when its file is missing, so KeyExists in the
                // loop always has an object to ask. ReadFile runs only when the file exists.
                XmlDataFile ticketVoids = new XmlDataFile(DataFiles.TicketVoids_xml);
                if(DataFiles.TicketVoids_xml.exists()) {
                    ticketVoids.ReadFile(new String[] { DataFields.TICKET_NUMBER.toString() });
                }

                List<String> matched = new ArrayList<>();
                for(String key : ticketRecords.getKeys()) {
                    // A key found in the voids file marks a voided ticket, and such a record is
                    // never matched, whatever its plate and state.
                    if(ticketVoids.KeyExists(key))
                        continue;
                    HashMap<String, Object> ticket = ticketRecords.getValue(key);
                    // A fresh Vehicle is built for each record. Before the comparison it receives
                    // only the plate number and state id, and only when the record holds those
                    // keys; otherwise those members keep Vehicle's defaults.
                    Vehicle other = new Vehicle();
                    if(ticket.containsKey(DataFields.PLATE_NUMBER.toString())) {
                        other.PlateNumber = ticket.get(DataFields.PLATE_NUMBER.toString()).toString();
                    }
                    if(ticket.containsKey(DataFields.STATEID.toString())) {
                        // The stored state must be an Integer. Any other type throws
                        // ClassCastException, which the catch below turns into an empty result for
                        // the whole call, not just for this record.
                        other.stateid = (Integer)ticket.get(DataFields.STATEID.toString());
                    }
                    // Matching rests entirely on Vehicle.equals applied to a candidate that
                    // carries only plate and state. A match adds that record's TICKET_NUMBER value
                    // once, so one record contributes at most one entry.
                    if(currentVehicle.equals(other)) {
                        matched.add((String)ticket.get(DataFields.TICKET_NUMBER.toString()));
                    }
                    if(ticket.containsKey(DataFields.VEHICLE_STEM_1.toString())) {
                        other.StemPosition1 = (Integer) ticket.get(DataFields.VEHICLE_STEM_1.toString());
                    }
                    if(ticket.containsKey(DataFields.VEHICLE_STEM_2.toString())) {
                        other.StemPosition2 = (Integer) ticket.get(DataFields.VEHICLE_STEM_2.toString());
                    }
                }

                // Entries appear in the order that getKeys() yields the tickets file's keys. The
                // array is empty when nothing matched.
                return matched.toArray(new String[matched.size()]);
            } catch (Exception e) {
                // Because this catches Exception rather than only DataFileException, cast failures
                // and other runtime errors during the scan also produce an empty array instead of
                // propagating.
                return new String[0];
            }
        }
        return new String[0];
    }

    /**
     * Builds a Ticket for every non-voided record in the tickets file. The result is an empty
     * array when the file is absent or a DataFileException occurs. Each record's map is walked
     * field by field, and every recognised DataFields name is copied into the matching Ticket
     * member.
     */
    public static Ticket[] getAllTickets() {
        if(DataFiles.Tickets_xml.exists()) {
            try {
                XmlDataFile tickets = new XmlDataFile(DataFiles.Tickets_xml);
                // ReadFile is called here without a field list, unlike in the vehicle match,
                // because the switch below consumes most of the record's fields.
                tickets.ReadFile();
                XmlDataFile ticketVoids = new XmlDataFile(DataFiles.TicketVoids_xml);
                if(DataFiles.TicketVoids_xml.exists()) {
                    ticketVoids.ReadFile(new String[] { DataFields.TICKET_NUMBER.toString() });
                }
                // The initial capacity is the total record count, voided records included, so it
                // is an upper bound on the final list size.
                List<Ticket> tktList = new ArrayList<>(tickets.getCount());
                for(String key : tickets.getKeys()) {
                    if(ticketVoids.KeyExists(key))
                        continue;
                    HashMap<String, Object> ticketData = tickets.getValue(key);
                    Ticket tkt = new Ticket();
                    // Keys come out of a HashMap, whose iteration order is unspecified. No case
                    // below may depend on another field having been handled first, which is why
                    // cross-field reads fetch their partner value straight from ticketData.
                    for(String readKey : ticketData.keySet()) {
                        // Every stored key must be the exact name of a DataFields constant. An
                        // unknown name makes valueOf throw IllegalArgumentException, which escapes
                        // this method because only DataFileException is caught. A known constant
                        // with no case below is silently ignored.
                        DataFields field = DataFields.valueOf(readKey);
                        switch(field) {
                            case TICKET_NUMBER:
                                tkt.Number = (String)ticketData.get(readKey);
                                break;
                            case TICKET_ISSUE_DATE_TIME:
                                tkt.IssueDate =  (Date)ticketData.get(readKey);
                                break;
                            case TICKET_OBSERVED_DATE_TIME:
                                tkt.ObservedDate = (Date)ticketData.get(readKey);
                                break;
                            case VEHICLE_STEM_1:
                                tkt.Vehicle.StemPosition1 = (Integer)ticketData.get(readKey);
                                break;
                            case VEHICLE_STEM_2:
                                tkt.Vehicle.StemPosition2 = (Integer)ticketData.get(readKey);
                                break;
                            case TIME_CHECK_VEHICLE_CHALK_TIME:
                                tkt.timeCheckInfo.chalkTime = (Date) ticketData.get(readKey);
                                break;
                            case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS:
                                tkt.timeCheckInfo.setElapsedTime((Long)ticketData.get(readKey));
                                break;
                            case PASS_EXPIRATION_TIME:
                                tkt.passInfo.chalkTime = (Date) ticketData.get(readKey);
                                break;
                            case PASS_ELAPSED_TIME_TICKS:
                                tkt.passInfo.setElapsedTime((Long)ticketData.get(readKey));
                                break;
                            case BADGEID:
                                tkt.badgeid = (Integer)ticketData.get(readKey);
                                break;
                            case OBSERVER_BADGEID:
                                tkt.ObservedBadgeid = (Integer)ticketData.get(readKey);
                                break;
                            case PRECINCTID:
                                tkt.Location.precinctid = (Integer)ticketData.get(readKey);
                                break;
                            case PERMIT_NUMBER:
                                tkt.PermitNumber = (String)ticketData.get(readKey);
                                break;
                            case PLATE_NUMBER:
                                tkt.Vehicle.PlateNumber = (String)ticketData.get(readKey);
                                break;
                            // Both keys write the same stateid member. When a record holds both,
                            // whichever one the HashMap yields last is kept.
                            case VIN_STATEID:
                            case STATEID:
                                tkt.Vehicle.stateid = (Integer)ticketData.get(readKey);
                                break;
                            // Both branches read the PTYPEID entry from the map instead of
                            // readKey, so the stored PTYPEID value is what lands in platetypeid.
                            case PLATETYPEID:
                            case PTYPEID:
                                tkt.Vehicle.platetypeid  = (Integer)ticketData.get(DataFields.PTYPEID.toString());
                                break;
                            case VEHICLE_VIN:
                                tkt.Vehicle.setVIN((String)ticketData.get(readKey));
                                break;
                            case VEHICLE_VIN4:
                                tkt.Vehicle.VIN4 = (String)ticketData.get(readKey);
                                break;
                            case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                                tkt.Vehicle.RegExpDate = (Date)ticketData.get(readKey);
                                break;
                            case BYLAWID:
                                tkt.Location.bylawid = (Integer)ticketData.get(readKey);
                                break;
                            // Slot 0 takes its amount from VIOLAMOUNT_0, read directly from the
                            // map, so the amount pairs with the code whatever order the keys
                            // arrive in. The VIOLAMOUNT keys themselves match no case and are
                            // skipped by the switch.
                            case VIOLCODEID_0:
                                ViolationInfo violOne = new ViolationInfo((Integer)ticketData.get(readKey));
                                violOne.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_0.toString()));
                                tkt.setViolation(0, violOne, false);
                                break;
                            case VIOLCODEID_1:
                                ViolationInfo violTwo = new ViolationInfo((Integer)ticketData.get(readKey));
                                violTwo.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_1.toString()));
                                tkt.setViolation(1, violTwo, false);
                                break;
                            case VIOLCODEID_2:
                                ViolationInfo violThree = new ViolationInfo((Integer)ticketData.get(readKey));
                                violThree.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_2.toString()));
                                tkt.setViolation(2, violThree, false);
                                break;
                            case LOCATION_METER_NUMBER:
                                tkt.Location.MeterNumber = (String)ticketData.get(readKey);
                                break;
                            case LOCATION_BLOCK_NUMBER:
                                tkt.Location.BlockNumber = (String)ticketData.get(readKey);
                                break;
                            case DIRECTIONID:
                                tkt.Location.directionid = (Integer)ticketData.get(readKey);
                                break;
                            case LOCATION_STREET:
                                tkt.Location.Street = (String)ticketData.get(readKey);
                                break;
                            case LOCATION_CROSS_STREET_1:
                                tkt.Location.crossStreet1 = (String)ticketData.get(readKey);
                                break;
                            case LOCATION_CROSS_STREET_2:
                                tkt.Location.crossStreet2 = (String)ticketData.get(readKey);
                                break;
                            case MAKEID:
                                tkt.Vehicle.makeid = (Integer)ticketData.get(readKey);
                                break;
                            case MODELID:
                                tkt.Vehicle.modelid = (Integer)ticketData.get(readKey);
                                break;
                            case COLORID:
                                tkt.Vehicle.colorid = (Integer)ticketData.get(readKey);
                                break;
                            case BODYTYPEID:
                                tkt.Vehicle.bodytypeid = (Integer)ticketData.get(readKey);
                                break;
                            case VEHICLE_YEAR:
                                tkt.Vehicle.year = (Integer)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_ACCOUNT_NUMBER:
                                tkt.AccountContact.AccountNumber = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_ID_NUMBER:
                                tkt.AccountContact.IDNumber = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_FIRST_NAME:
                                tkt.AccountContact.FirstName = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_LAST_NAME:
                                tkt.AccountContact.LastName = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_STREET1:
                                tkt.AccountContact.Street1 = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_STREET2:
                                tkt.AccountContact.Street2 = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_STREET3:
                                tkt.AccountContact.Street3 = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_ZIP:
                                tkt.AccountContact.Zip = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_CITY:
                                tkt.AccountContact.City = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_DOB:
                                tkt.AccountContact.DateOfBirth = (String)ticketData.get(readKey);
                                break;
                            case TICKET_CONTACT_STATE:
                                tkt.AccountContact.stateid = (Integer)ticketData.get(readKey);
                                break;
                            case AGENCYID:
                                tkt.agencyid = (Integer)ticketData.get(readKey);
                                break;
                            case TICKET_PUBLIC_COMMENTS:
                                tkt.PublicComments = (String)ticketData.get(readKey);
                                break;
                            // delivery_email is copied only inside this branch, so a record
                            // without a TICKET_DELIVERY_OPTION key leaves delivery_email unset
                            // even if it stores TICKET_DELIVERY_EMAIL. An empty option string
                            // leaves delivery_option at the Ticket's default.
                            case TICKET_DELIVERY_OPTION:
                                if(ticketData.get(readKey) != null && !((String)ticketData.get(readKey)).isEmpty()) {
                                    tkt.delivery_option = TicketDeliveryOptions.valueOf((String)ticketData.get(readKey));
                                }
                                tkt.delivery_email = (String)ticketData.get(DataFields.TICKET_DELIVERY_EMAIL.toString());
                                break;
                            // A null or empty CPI value leaves tkt.CPI unchanged. A non-empty
                            // value must spell a CPIValues constant exactly, or valueOf throws
                            // IllegalArgumentException, which escapes this method.
                            case TICKET_CPI_OPTION:
                                if(ticketData.get(readKey) != null && !((String)ticketData.get(readKey)).isEmpty())
                                    tkt.CPI = CPIValues.valueOf((String)ticketData.get(readKey));
                                break;
                            case TICKET_PRIVATE_COMMENTS:
                                tkt.PrivateComments = (String)ticketData.get(readKey);
                                break;
                            case CASE_NUMBER:
                                tkt.CaseNumber = (String)ticketData.get(readKey);
                                break;
                        }
                    }
                    // This runs once per ticket, after the field loop has finished, so it sees all
                    // three violation slots and their amounts whatever order the keys were visited
                    // in.
                    tkt.RecalculateAmounts(false);
                    tktList.add(tkt);
                }

                return tktList.toArray(new Ticket[tktList.size()]);
            } catch (DataFileException e) {
                return new Ticket[0];
            }
        }
        return new Ticket[0];
    }

    /**
     * Counts the records in the tickets file whose keys are not in the voids file. For example, 10
     * ticket records with 3 of their keys voided give 7. A void whose key matches no ticket record
     * lowers nothing, because only ticket keys are tested.
     */
    public static int getNumberOfTickets() {
        if(DataFiles.Tickets_xml.exists()) {
            try {
                XmlDataFile tickets = new XmlDataFile(DataFiles.Tickets_xml);
                tickets.ReadFile();
                XmlDataFile ticketVoids = new XmlDataFile(DataFiles.TicketVoids_xml);
                if (DataFiles.TicketVoids_xml.exists()) {
                    ticketVoids.ReadFile(new String[]{DataFields.TICKET_NUMBER.toString()});
                }
                int count = 0;
                for (String key : tickets.getKeys()) {
                    if (ticketVoids.KeyExists(key))
                        continue;
                    count++;
                }
                return count;
            } catch (DataFileException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Counts the non-voided tickets whose stored BADGEID equals badgeid. Records without a BADGEID
     * value are not counted. An absent tickets file or a DataFileException gives 0.
     */
    public static int getNumberOfTickets(int badgeid) {
        if(DataFiles.Tickets_xml.exists()) {
            try {
                XmlDataFile tickets = new XmlDataFile(DataFiles.Tickets_xml);
                tickets.ReadFile();

                XmlDataFile ticketVoids = new XmlDataFile(DataFiles.TicketVoids_xml);
                if(DataFiles.TicketVoids_xml.exists()){
                    ticketVoids.ReadFile(new String[] { DataFields.TICKET_NUMBER.toString() });
                }
                int count=0;
                for(String key : tickets.getKeys()){
                    if(ticketVoids.KeyExists(key))
                        continue;
                    // The null test comes first because the (int) cast below unboxes the stored
                    // Integer, and unboxing null would throw NullPointerException. A stored value
                    // that is not an Integer makes the cast throw ClassCastException, which is not
                    // caught here.
                    if(tickets.getValue(key).get(DataFields.BADGEID.toString())!=null)
                        if((int)tickets.getValue(key).get(DataFields.BADGEID.toString())==badgeid)
                            count++;
                }
                return count;
            } catch (DataFileException e) {
                return 0;
            }
        }
        return 0;
    }


    /**
     * Builds one Ticket from the record stored under ticketNumber, with no check against the voids
     * file, so a voided ticket is still returned. The field mapping mirrors getAllTickets, except
     * that this version also reads TICKET_CONTACT_ACCOUNT_ID and has no VIN_STATEID case.
     */
    public static Ticket GetTicketByNumber(String ticketNumber) {
        if(DataFiles.Tickets_xml.exists()) {
            try {
                XmlDataFile tickets = new XmlDataFile(DataFiles.Tickets_xml);
                tickets.ReadFile();
                // The ticket number serves directly as the record key, the same keys the other
                // methods test against the voids file.
                HashMap<String, Object> ticketData = tickets.getValue(ticketNumber);
                Ticket tkt = new Ticket();
                for(String readKey : ticketData.keySet()) {
                    DataFields field = DataFields.valueOf(readKey);
                    switch(field) {
                        case TICKET_NUMBER:
                            tkt.Number = (String)ticketData.get(readKey);
                            break;
                        case TICKET_ISSUE_DATE_TIME:
                            tkt.IssueDate =  (Date)ticketData.get(readKey);
                            break;
                        case TICKET_OBSERVED_DATE_TIME:
                            tkt.ObservedDate = (Date)ticketData.get(readKey);
                            break;
                        case VEHICLE_STEM_1:
                            tkt.Vehicle.StemPosition1 = (Integer)ticketData.get(readKey);
                            break;
                        case VEHICLE_STEM_2:
                            tkt.Vehicle.StemPosition2 = (Integer)ticketData.get(readKey);
                            break;
                        case TIME_CHECK_VEHICLE_CHALK_TIME:
                            tkt.timeCheckInfo.chalkTime = (Date) ticketData.get(readKey);
                            break;
                        case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS:
                            tkt.timeCheckInfo.setElapsedTime((Long)ticketData.get(readKey));
                            break;
                        case PASS_EXPIRATION_TIME:
                            tkt.passInfo.chalkTime = (Date) ticketData.get(readKey);
                            break;
                        case PASS_ELAPSED_TIME_TICKS:
                            tkt.passInfo.setElapsedTime((Long)ticketData.get(readKey));
                            break;
                        case BADGEID:
                            tkt.badgeid = (Integer)ticketData.get(readKey);
                            break;
                        case OBSERVER_BADGEID:
                            tkt.ObservedBadgeid = (Integer)ticketData.get(readKey);
                            break;
                        case PRECINCTID:
                            tkt.Location.precinctid = (Integer)ticketData.get(readKey);
                            break;
                        case PERMIT_NUMBER:
                            tkt.PermitNumber = (String)ticketData.get(readKey);
                            break;
                        case PLATE_NUMBER:
                            tkt.Vehicle.PlateNumber = (String)ticketData.get(readKey);
                            break;
                        // Only STATEID sets the plate state here. A record's VIN_STATEID key
                        // matches no case in this switch and is ignored.
                        case STATEID:
                            tkt.Vehicle.stateid = (Integer)ticketData.get(readKey);
                            break;
                        case PLATETYPEID:
                        case PTYPEID:
                            tkt.Vehicle.platetypeid  = (Integer)ticketData.get(DataFields.PTYPEID.toString());
                            break;
                        case VEHICLE_VIN:
                            tkt.Vehicle.setVIN((String)ticketData.get(readKey));
                            break;
                        case VEHICLE_VIN4:
                            tkt.Vehicle.VIN4 = (String)ticketData.get(readKey);
                            break;
                        case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                            tkt.Vehicle.RegExpDate = (Date)ticketData.get(readKey);
                            break;
                        case BYLAWID:
                            tkt.Location.bylawid = (Integer)ticketData.get(readKey);
                            break;
                        case VIOLCODEID_0:
                            ViolationInfo violOne = new ViolationInfo((Integer)ticketData.get(readKey));
                            violOne.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_0.toString()));
                            tkt.setViolation(0, violOne, false);
                            break;
                        case VIOLCODEID_1:
                            ViolationInfo violTwo = new ViolationInfo((Integer)ticketData.get(readKey));
                            violTwo.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_1.toString()));
                            tkt.setViolation(1, violTwo, false);
                            break;
                        case VIOLCODEID_2:
                            ViolationInfo violThree = new ViolationInfo((Integer)ticketData.get(readKey));
                            violThree.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_2.toString()));
                            tkt.setViolation(2, violThree, false);
                            break;
                        case LOCATION_METER_NUMBER:
                            tkt.Location.MeterNumber = (String)ticketData.get(readKey);
                            break;
                        case LOCATION_BLOCK_NUMBER:
                            tkt.Location.BlockNumber = (String)ticketData.get(readKey);
                            break;
                        case DIRECTIONID:
                            tkt.Location.directionid = (Integer)ticketData.get(readKey);
                            break;
                        case LOCATION_STREET:
                            tkt.Location.Street = (String)ticketData.get(readKey);
                            break;
                        case LOCATION_CROSS_STREET_1:
                            tkt.Location.crossStreet1 = (String)ticketData.get(readKey);
                            break;
                        case LOCATION_CROSS_STREET_2:
                            tkt.Location.crossStreet2 = (String)ticketData.get(readKey);
                            break;
                        case MAKEID:
                            tkt.Vehicle.makeid = (Integer)ticketData.get(readKey);
                            break;
                        case MODELID:
                            tkt.Vehicle.modelid = (Integer)ticketData.get(readKey);
                            break;
                        case COLORID:
                            tkt.Vehicle.colorid = (Integer)ticketData.get(readKey);
                            break;
                        case BODYTYPEID:
                            tkt.Vehicle.bodytypeid = (Integer)ticketData.get(readKey);
                            break;
                        case VEHICLE_YEAR:
                            tkt.Vehicle.year = (Integer)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_ACCOUNT_NUMBER:
                            tkt.AccountContact.AccountNumber = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_ID_NUMBER:
                            tkt.AccountContact.IDNumber = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_FIRST_NAME:
                            tkt.AccountContact.FirstName = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_LAST_NAME:
                            tkt.AccountContact.LastName = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_STREET1:
                            tkt.AccountContact.Street1 = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_STREET2:
                            tkt.AccountContact.Street2 = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_STREET3:
                            tkt.AccountContact.Street3 = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_ZIP:
                            tkt.AccountContact.Zip = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_CITY:
                            tkt.AccountContact.City = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_DOB:
                            tkt.AccountContact.DateOfBirth = (String)ticketData.get(readKey);
                            break;
                        case TICKET_CONTACT_STATE:
                            tkt.AccountContact.stateid = (Integer)ticketData.get(readKey);
                            break;
                        // This is the only shown mapping that copies the contact account id;
                        // getAllTickets and GetObservedTickets leave accountid unset for the same
                        // record.
                        case TICKET_CONTACT_ACCOUNT_ID:
                            tkt.AccountContact.accountid = (Integer)ticketData.get(readKey);
                            break;
                        case AGENCYID:
                            tkt.agencyid = (Integer)ticketData.get(readKey);
                            break;
                        case TICKET_PUBLIC_COMMENTS:
                            tkt.PublicComments = (String)ticketData.get(readKey);
                            break;
                        case TICKET_DELIVERY_OPTION:
                            if(ticketData.get(readKey) != null && !((String)ticketData.get(readKey)).isEmpty()) {
                                tkt.delivery_option = TicketDeliveryOptions.valueOf((String)ticketData.get(readKey));
                            }
                            tkt.delivery_email = (String)ticketData.get(DataFields.TICKET_DELIVERY_EMAIL.toString());
                            break;
                        case TICKET_CPI_OPTION:
                            if(ticketData.get(readKey) != null && !((String)ticketData.get(readKey)).isEmpty())
                                tkt.CPI = CPIValues.valueOf((String) ticketData.get(readKey));
                            break;
                        case TICKET_PRIVATE_COMMENTS:
                            tkt.PrivateComments = (String)ticketData.get(readKey);
                            break;
                        case CASE_NUMBER:
                            tkt.CaseNumber = (String)ticketData.get(readKey);
                            break;
                    }
                }
                // Amounts are recalculated after every field is read, so all violation slots
                // filled above are in place first.
                tkt.RecalculateAmounts(false);
                return tkt;
            } catch (DataFileException e) {
                // A DataFileException gives a new Ticket, just as an absent file does, so callers
                // receive a non-null Ticket in both cases and cannot tell them apart by a null
                // check.
                return new Ticket();
            }
        }
        return new Ticket();
    }

    /**
     * Turns a Ticket into display lines, one PicklistItem per entry of DisplayFields that has a
     * value to show, in DisplayFields order. Ids are resolved to descriptions through lookup
     * tables such as States, Makes and Violations, and a failed lookup simply drops that line.
     * Many fields also require Config.isFieldEnabled to be true. Each item carries x, its position
     * in DisplayFields, except the ticket number and issue date lines, which carry 0.
     */
    public static PicklistItem[] GetTicketSummary(Ticket tkt,
                                                  DataFields[] DisplayFields,
                                                  boolean IncludeIssueDate,
                                                  Integer numberOfDetailsToInclude) {
        List<PicklistItem> items = new ArrayList<>();

        // the CPI line is listed at most once
        int cpiPrinted = 0;

        // When numberOfDetailsToInclude is null, every DisplayFields entry is processed; otherwise
        // only the first that many. Example: a 12-entry DisplayFields with
        // numberOfDetailsToInclude 4 produces lines from entries 0 through 3 only. The count must
        // not exceed DisplayFields.length, because x indexes the array directly.
        int numFields = numberOfDetailsToInclude == null ? DisplayFields.length : numberOfDetailsToInclude;
        for (int x = 0; x < numFields; x++) {
            // Entries with no case, such as the VIOLAMOUNT fields, reach the default branch and
            // add nothing.
            switch (DisplayFields[x]) {
                case TICKET_NUMBER:
                    items.add(new PicklistItem("Ticket #: " + tkt.Number, 0));
                    break;
                case TICKET_ISSUE_DATE_TIME:
                    // The issue date line depends only on IncludeIssueDate, not on Config. A new
                    // SimpleDateFormat is built for each formatted date using the configured
                    // pattern and the default locale.
                    if(IncludeIssueDate)
                        items.add(new PicklistItem("Issue Date: " + new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault()).format(tkt.IssueDate), 0));
                    break;
                case VEHICLE_STEM_1:
                    // Stem lines appear only when the stem position was set. A null position adds
                    // nothing rather than showing "null".
                    if(tkt.Vehicle.StemPosition1 != null)
                        items.add(new PicklistItem("Stem 1: " + tkt.Vehicle.StemPosition1, x));
                    break;
                case VEHICLE_STEM_2:
                    if(tkt.Vehicle.StemPosition2 != null)
                        items.add(new PicklistItem("Stem 2: " + tkt.Vehicle.StemPosition2, x));
                    break;
                case TIME_CHECK_VEHICLE_CHALK_TIME:
                    if (tkt.timeCheckInfo != null && tkt.timeCheckInfo.chalkTime != null)
                        items.add(new PicklistItem("Chalk Time: " + new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault()).format(tkt.timeCheckInfo.chalkTime), x));
                    break;
                case PASS_EXPIRATION_TIME:
                    if (tkt.passInfo != null && tkt.passInfo.chalkTime != null)
                        items.add(new PicklistItem("Pass Expiration Date" + new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault()).format(tkt.passInfo.chalkTime), x));
                    break;
                case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS:
                    if(tkt.timeCheckInfo != null && tkt.timeCheckInfo.getElapsedTime() != null)
                        items.add(new PicklistItem("Elapsed Time: "
                                + Misc.calculateElapsedTime(tkt.timeCheckInfo.getElapsedTime()), x));
                    break;
                case PASS_ELAPSED_TIME_TICKS:
                    if(tkt.passInfo != null && tkt.passInfo.getElapsedTime() != null)
                        items.add(new PicklistItem("Elapsed Time: "
                                + Misc.calculateElapsedTime(tkt.passInfo.getElapsedTime()), x));
                    break;
                case BADGEID:
                    if (tkt.badgeid != null) {
                        try {
                            // The badge number is looked up in the BadgeNumbers table by two keys:
                            // the agency id returned by AIMSMobile.getAgencyID() and the ticket's
                            // badge id. Only the BADGENUMBER column is requested.
                            DataFile.DataFileTable table = DataFiles.BadgeNumbers.Select(
                                    DataFile.BinarySearchComparison.get("AGENCYID", AIMSMobile.getAgencyID(), "BADGEID", tkt.badgeid), new String[] {"AGENCYID","BADGEID"}, new String[] {"BADGENUMBER"},
                                    DataFile.NO_ROW_FILTER, -1);

                            // The first returned row supplies the badge number. That value is
                            // concatenated as an Object, so it appears in whatever form its
                            // toString gives.
                            Object badgeNumber = table.rows[0].getField("BADGENUMBER").getValue();
                            items.add(new PicklistItem("Badge #: " + badgeNumber, x));
                        } catch (DataFileException e) {
                            // badge number not found; leave it out of the summary
                        }
                    }
                    break;
                case PLATE_NUMBER:
                    // Plate and VIN are considered together. A non-empty plate shows "Plate #:
                    // <plate>". With no plate but a VIN, no plate line is added, since the VIN has
                    // its own entry. Only when both are null or empty does "Plate #: MISSING"
                    // appear.
                    if (StringUtils.isNullOrEmpty(tkt.Vehicle.PlateNumber)) {
                        if (StringUtils.isNullOrEmpty(tkt.Vehicle.getVIN())) {
                            items.add(new PicklistItem("Plate #: MISSING", x));
                        }
                    } else {
                        items.add(new PicklistItem("Plate #: " + tkt.Vehicle.PlateNumber, x));
                    }
                    break;
                case PLATETYPEID:
                    if (Config.isFieldEnabled(DataFields.PLATE_TYPE)) {
                        // Plate type is shown only when the field is enabled, a plate number is
                        // present, and platetypeid is set. A failed PlateTypes lookup drops the
                        // line.
                        if (StringUtils.isNullOrEmpty(tkt.Vehicle.PlateNumber) == false) {
                            if (tkt.Vehicle.platetypeid != null) {
                                try {
                                    String description = (String) DataFiles.PlateTypes.Select(tkt.Vehicle.platetypeid, "DESCRIPTION")[0];
                                    items.add(new PicklistItem("Plate Type: " + description, x));
                                } catch (DataFileException e) {
                                }
                            }
                        }
                    }
                    break;
                case STATEID:
                    // The plate state follows the same rule as plate type: it is shown only
                    // alongside a non-empty plate number, so a VIN-only ticket gets no state line.
                    if (StringUtils.isNullOrEmpty(tkt.Vehicle.PlateNumber) == false) {
                        if (tkt.Vehicle.stateid != null) {
                            try {
                                String description = (String) DataFiles.States.Select(tkt.Vehicle.stateid, "DESCRIPTION")[0];
                                items.add(new PicklistItem("Plate State/Prov.: " + description, x));
                            } catch (DataFileException e) {

                            }
                        }
                    }
                    break;
                case VEHICLE_VIN:
                    if (StringUtils.isNullOrEmpty(tkt.Vehicle.getVIN()) == false)
                        items.add(new PicklistItem("VIN: " + tkt.Vehicle.getVIN(), x));
                    break;
                case VEHICLE_VIN4:
                    if(Config.isFieldEnabled(DataFields.VEHICLE_VIN4))
                        if (StringUtils.isNullOrEmpty(tkt.Vehicle.VIN4) == false)
                            items.add(new PicklistItem("VIN4: " + tkt.Vehicle.VIN4, x));
                    break;
                case PERMIT_NUMBER:
                    if (Config.isFieldEnabled(DataFields.PERMIT_NUMBER))
                        items.add(new PicklistItem("Permit #: " + tkt.PermitNumber, x));
                    break;
                case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                    if (Config.isFieldEnabled(DataFields.VEHICLE_REGISTRATION_EXPIRATION_DATE)) {
                        if (tkt.Vehicle.RegExpDate != null) {
                            items.add(new PicklistItem("Reg. Exp: " +
                                    new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).format(tkt.Vehicle.RegExpDate), x));
                        }
                    }
                    break;
                case BYLAWID:
                    // The bylaw line is gated on the VIOLATION_BY_LAW setting, not on a BYLAWID
                    // setting. It needs a non-null Location with a bylawid set.
                    if (Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW)) {
                        if (tkt.Location != null && tkt.Location.bylawid != null) {
                            try {
                                String description = (String) DataFiles.ByLaws.Select(tkt.Location.bylawid, "DESCRIPTION")[0];
                                items.add(new PicklistItem("Bylaw: " + description, x));
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                case VIOLCODEID_0:
                    if (tkt.getViolation(0) != null) {
                        try {
                            String description = (String) DataFiles.Violations.Select(Integer.valueOf(tkt.getViolation(0).getViolCodeID()), "DISPLAYTEXT")[0];
                            // The label depends on the total violation count. Example: with one
                            // violation the line reads "Violation: <text>"; with two it reads
                            // "Violation #1: <text>", and slot 1 adds "Violation #2: <text>".
                            if(tkt.getViolationsCount() == 1)
                                items.add(new PicklistItem("Violation: " + description, x));
                            else
                                items.add(new PicklistItem("Violation #1: " + description, x));
                        } catch (DataFileException e) {
                        }
                    }
                    break;
                case VIOLCODEID_1:
                    // Slots 1 and 2 always use the numbered label, because a second or third
                    // violation means the count is above one.
                    if (tkt.getViolation(1) != null) {
                        try {
                            String description = (String) DataFiles.Violations.Select(Integer.valueOf(tkt.getViolation(1).getViolCodeID()), "DISPLAYTEXT")[0];
                            items.add(new PicklistItem("Violation #2: " + description, x));
                        } catch (DataFileException e) {
                        }
                    }
                    break;
                case VIOLCODEID_2:
                    if (tkt.getViolation(2) != null) {
                        try {
                            String description = (String) DataFiles.Violations.Select(Integer.valueOf(tkt.getViolation(2).getViolCodeID()), "DISPLAYTEXT")[0];
                            items.add(new PicklistItem("Violation #3: " + description, x));
                        } catch (DataFileException e) {
                        }
                    }
                    break;
                case TICKET_PUBLIC_COMMENTS: {
                    if (Config.isFieldEnabled(DataFields.TICKET_PUBLIC_COMMENTS))
                        if (StringUtils.isNullOrEmpty(tkt.PublicComments) == false)
                            items.add(new PicklistItem("Comments: " + tkt.PublicComments, x));
                    break;
                }
                case TICKET_PRIVATE_COMMENTS:
                    if (Config.isFieldEnabled(DataFields.TICKET_PRIVATE_COMMENTS))
                        if (StringUtils.isNullOrEmpty(tkt.PrivateComments) == false)
                            items.add(new PicklistItem("Private Comments: " + tkt.PrivateComments, x));
                    break;
                case LOCATION_METER_NUMBER:
                    if (Config.isFieldEnabled(DataFields.LOCATION_METER_NUMBER)) {
                        if (StringUtils.isNullOrEmpty(tkt.Location.MeterNumber) == false) {
                            items.add(new PicklistItem("Meter #: " + tkt.Location.MeterNumber, x));
                        }
                    }
                    break;
                case LOCATION_BLOCK_NUMBER:
                    if (Config.isFieldEnabled(DataFields.LOCATION_BLOCK_NUMBER)) {
                        if (StringUtils.isNullOrEmpty(tkt.Location.BlockNumber) == false) {
                            items.add(new PicklistItem("Block #: " + tkt.Location.BlockNumber, x));
                        }
                    }
                    break;
                case DIRECTIONID:
                    if (Config.isFieldEnabled(DataFields.LOCATION_DIRECTION)) {
                        if (tkt.Location.directionid != null) {
                            try {
                                String description = (String) DataFiles.Directions.Select(tkt.Location.directionid, "DESCRIPTION")[0];
                                items.add(new PicklistItem("Direction: " + description, x));
                            } catch (DataFileException e) {
                            }
                        }
                    }
                    break;
                case LOCATION_STREET:
                    if (StringUtils.isNullOrEmpty(tkt.Location.Street) == false)
                        items.add(new PicklistItem("Street: " + tkt.Location.Street, x));
                    break;
                case LOCATION_CROSS_STREET_1:
                    if (StringUtils.isNullOrEmpty(tkt.Location.crossStreet1) == false)
                        items.add(new PicklistItem("Cross Steet 1: " + tkt.Location.crossStreet1, x));
                    break;
                case LOCATION_CROSS_STREET_2:
                    if (StringUtils.isNullOrEmpty(tkt.Location.crossStreet2) == false)
                        items.add(new PicklistItem("Cross Steet 2: " + tkt.Location.crossStreet2, x));
                    break;
                case MAKEID:
                    if (tkt.Vehicle.makeid != null) {
                        try {
                            String description = (String) DataFiles.Makes.Select(tkt.Vehicle.makeid, "DESCRIPTION")[0];
                            items.add(new PicklistItem("Make: " + description, x));
                        } catch (DataFileException e) {
                        }
                    }
                    break;
                case MODELID:
                    if (Config.isFieldEnabled(DataFields.VEHICLE_MODEL)) {
                        if (tkt.Vehicle.modelid != null) {
                            try {
                                String description = (String) DataFiles.Models.Select(tkt.Vehicle.modelid, "DESCRIPTION")[0];
                                items.add(new PicklistItem("Model: " + description, x));
                            } catch (DataFileException e) {
                            }
                        }
                    }
                    break;
                case COLORID:
                    if (Config.isFieldEnabled(DataFields.VEHICLE_COLOR)) {
                        if (tkt.Vehicle.colorid != null) {
                            try {
                                String description = (String) DataFiles.Colors.Select(tkt.Vehicle.colorid, "DESCRIPTION")[0];
                                items.add(new PicklistItem("Color: " + description, x));
                            } catch (DataFileException e) {
                            }
                        }
                    }
                    break;
                case BODYTYPEID:
                    if (Config.isFieldEnabled(DataFields.VEHICLE_BODY_TYPE)) {
                        if (tkt.Vehicle.bodytypeid != null) {
                            try {
                                String description = (String) DataFiles.BodyTypes.Select(tkt.Vehicle.bodytypeid, "DESCRIPTION")[0];
                                items.add(new PicklistItem("Body Type: " + description, x));
                            } catch (DataFileException e) {
                            }
                        }
                    }
                    break;
                case VEHICLE_YEAR:
                    if (Config.isFieldEnabled(DataFields.VEHICLE_YEAR)) {
                        if (tkt.Vehicle.year != null)
                            items.add(new PicklistItem("Year: " + tkt.Vehicle.year.toString(), x));
                    }
                    break;
                case CASE_NUMBER:
                    if (Config.isFieldEnabled(DataFields.CASE_NUMBER)) {
                        if (StringUtils.isNullOrEmpty(tkt.CaseNumber) == false) {
                            items.add(new PicklistItem("Case Number: " + tkt.CaseNumber, x));
                        }
                    }

                    break;
                case TICKET_CPI_OPTION:
                    // Besides the once-only guard, a CPI line needs the field enabled and tkt.CPI
                    // set. VEHICLE prints as "Vehicle", and every other CPIValues constant prints
                    // as "Owner".
                    if(Config.isFieldEnabled(DataFields.TICKET_CPI_OPTION) && cpiPrinted == 0 && tkt.CPI != null) {
                        items.add(new PicklistItem("CPI: " + (tkt.CPI == CPIValues.VEHICLE ? "Vehicle" : "Owner"), x));
                        cpiPrinted++;
                    }
                    break;
                default:
                    break;
            }
        }
        // The array is empty when no selected field had anything to show; its length never exceeds
        // the number of entries processed.
        return items.toArray(new PicklistItem[items.size()]);
    }

    /**
     * Returns tickets that carry an observed date and are still open as observations. A record is
     * dropped when its key is in the ticket voids file or the issued-observations file, when it
     * has no TICKET_OBSERVED_DATE_TIME key, when its delivery option is anything other than NONE,
     * or when its ticket number is in the complied or voided observation files. An absent tickets
     * file or a DataFileException gives an empty array.
     */
    public static Ticket[] GetObservedTickets() {
        if(DataFiles.Tickets_xml.exists()) {
            try {
                XmlDataFile tickets = new XmlDataFile(DataFiles.Tickets_xml);
                tickets.ReadFile();

                XmlDataFile ticketVoids = new XmlDataFile(DataFiles.TicketVoids_xml);
                if(DataFiles.TicketVoids_xml.exists()) {
                    ticketVoids.ReadFile(new String[] { DataFields.TICKET_NUMBER.toString()});
                }

                // Records listed in the issued-observations file are treated like voided tickets
                // and are skipped by key before any field is read.
                XmlDataFile pendingVoids = new XmlDataFile(DataFiles.TicketIssueObs_xml);
                if(DataFiles.TicketIssueObs_xml.exists()) {
                    pendingVoids.ReadFile(new String[] { DataFields.TICKET_NUMBER.toString()});
                }

                // ticket numbers of complied or voided observations, which are left out
                HashMap<String, Object> excluded = new HashMap<>();

                // The complied and voided observation files feed the excluded map rather than a
                // key test. Those entries are later checked against each built ticket's Number,
                // not against the record key.
                XmlDataFile pendingTickets = new XmlDataFile(DataFiles.CompliedObservations_xml);
                if(DataFiles.CompliedObservations_xml.exists()) {
                    pendingTickets.ReadFile(new String[] { DataFields.TICKET_NUMBER.toString()});
                }

                for(String key : pendingTickets.getKeys()) {
                    excluded.put(key, Boolean.TRUE);
                }

                XmlDataFile voidTickets = new XmlDataFile(DataFiles.ObservationVoids_xml);
                if(DataFiles.ObservationVoids_xml.exists()) {
                    voidTickets.ReadFile(new String[] { DataFields.TICKET_NUMBER.toString()});
                }

                for(String key : voidTickets.getKeys()) {
                    excluded.put(key, Boolean.TRUE);
                }
                List<Ticket> tktList = new ArrayList<>(tickets.getCount());
                for(String key : tickets.getKeys()) {
                    // Both void checks happen before the record's map is fetched, so excluded
                    // records cost no field mapping.
                    if(!ticketVoids.KeyExists(key) && !pendingVoids.KeyExists(key)) {
                        HashMap<String, Object> ticketData = tickets.getValue(key);
                        // The observed-date test checks only for the key's presence, so a record
                        // that stores the key is kept even if its value is null.
                        if(!ticketData.containsKey(DataFields.TICKET_OBSERVED_DATE_TIME.toString()))
                            continue;
                        // A null or empty delivery option counts as no option. Any other value
                        // must spell a TicketDeliveryOptions constant exactly. An unknown value
                        // makes valueOf throw
                        // IllegalArgumentException, which the DataFileException handler below does
                        // not catch. Any option other than NONE drops the record from the observed
                        // list.
                        if(ticketData.get(DataFields.TICKET_DELIVERY_OPTION.toString()) != null
                                && !((String) ticketData.get(DataFields.TICKET_DELIVERY_OPTION.toString())).isEmpty()) {
                            TicketDeliveryOptions option = TicketDeliveryOptions.valueOf(
                                    (String) ticketData.get(DataFields.TICKET_DELIVERY_OPTION.toString()));
                            if(option != TicketDeliveryOptions.NONE)
                                continue;
                        }
                        Ticket tkt = new Ticket();
                        // The field mapping matches getAllTickets, but like GetTicketByNumber it
                        // has no VIN_STATEID case, and it does not read TICKET_CONTACT_ACCOUNT_ID.
                        for(String readKey : ticketData.keySet()) {
                            DataFields field = DataFields.valueOf(readKey);
                            switch(field) {
                                case TICKET_NUMBER:
                                    tkt.Number = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_ISSUE_DATE_TIME:
                                    tkt.IssueDate =  (Date)ticketData.get(readKey);
                                    break;
                                case TICKET_OBSERVED_DATE_TIME:
                                    tkt.ObservedDate = (Date)ticketData.get(readKey);
                                    break;
                                case VEHICLE_STEM_1:
                                    tkt.Vehicle.StemPosition1 = (Integer) ticketData.get(readKey);
                                    break;
                                case VEHICLE_STEM_2:
                                    tkt.Vehicle.StemPosition2 = (Integer) ticketData.get(readKey);
                                    break;
                                case TIME_CHECK_VEHICLE_CHALK_TIME:
                                    tkt.timeCheckInfo.chalkTime = (Date) ticketData.get(readKey);
                                    break;
                                case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS:
                                    tkt.timeCheckInfo.setElapsedTime((Long)ticketData.get(readKey));
                                    break;
                                case PASS_EXPIRATION_TIME:
                                    tkt.passInfo.chalkTime = (Date) ticketData.get(readKey);
                                    break;
                                case PASS_ELAPSED_TIME_TICKS:
                                    tkt.passInfo.setElapsedTime((Long)ticketData.get(readKey));
                                    break;
                                case BADGEID:
                                    tkt.badgeid = (Integer)ticketData.get(readKey);
                                    break;
                                case OBSERVER_BADGEID:
                                    tkt.ObservedBadgeid = (Integer)ticketData.get(readKey);
                                    break;
                                case PRECINCTID:
                                    tkt.Location.precinctid = (Integer)ticketData.get(readKey);
                                    break;
                                case PERMIT_NUMBER:
                                    tkt.PermitNumber = (String)ticketData.get(readKey);
                                    break;
                                case PLATE_NUMBER:
                                    tkt.Vehicle.PlateNumber = (String)ticketData.get(readKey);
                                    break;
                                case STATEID:
                                    tkt.Vehicle.stateid = (Integer)ticketData.get(readKey);
                                    break;
                                case PLATETYPEID:
                                case PTYPEID:
                                    tkt.Vehicle.platetypeid  = (Integer)ticketData.get(DataFields.PTYPEID.toString());
                                    break;
                                case VEHICLE_VIN:
                                    tkt.Vehicle.setVIN((String)ticketData.get(readKey));
                                    break;
                                case VEHICLE_VIN4:
                                    tkt.Vehicle.VIN4 = (String)ticketData.get(readKey);
                                    break;
                                case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                                    tkt.Vehicle.RegExpDate = (Date)ticketData.get(readKey);
                                    break;
                                case BYLAWID:
                                    tkt.Location.bylawid = (Integer)ticketData.get(readKey);
                                    break;
                                case VIOLCODEID_0:
                                    ViolationInfo violOne = new ViolationInfo((Integer)ticketData.get(readKey));
                                    violOne.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_0.toString()));
                                    tkt.setViolation(0, violOne, false);
                                    break;
                                case VIOLCODEID_1:
                                    ViolationInfo violTwo = new ViolationInfo((Integer)ticketData.get(readKey));
                                    violTwo.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_1.toString()));
                                    tkt.setViolation(1, violTwo, false);
                                    break;
                                case VIOLCODEID_2:
                                    ViolationInfo violThree = new ViolationInfo((Integer)ticketData.get(readKey));
                                    violThree.ApplyAmount((BigDecimal)ticketData.get(DataFields.VIOLAMOUNT_2.toString()));
                                    tkt.setViolation(2, violThree, false);
                                    break;
                                case LOCATION_METER_NUMBER:
                                    tkt.Location.MeterNumber = (String)ticketData.get(readKey);
                                    break;
                                case LOCATION_BLOCK_NUMBER:
                                    tkt.Location.BlockNumber = (String)ticketData.get(readKey);
                                    break;
                                case DIRECTIONID:
                                    tkt.Location.directionid = (Integer)ticketData.get(readKey);
                                    break;
                                case LOCATION_STREET:
                                    tkt.Location.Street = (String)ticketData.get(readKey);
                                    break;
                                case LOCATION_CROSS_STREET_1:
                                    tkt.Location.crossStreet1 = (String)ticketData.get(readKey);
                                    break;
                                case LOCATION_CROSS_STREET_2:
                                    tkt.Location.crossStreet2 = (String)ticketData.get(readKey);
                                    break;
                                case MAKEID:
                                    tkt.Vehicle.makeid = (Integer)ticketData.get(readKey);
                                    break;
                                case MODELID:
                                    tkt.Vehicle.modelid = (Integer)ticketData.get(readKey);
                                    break;
                                case COLORID:
                                    tkt.Vehicle.colorid = (Integer)ticketData.get(readKey);
                                    break;
                                case BODYTYPEID:
                                    tkt.Vehicle.bodytypeid = (Integer)ticketData.get(readKey);
                                    break;
                                case VEHICLE_YEAR:
                                    tkt.Vehicle.year = (Integer)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_ACCOUNT_NUMBER:
                                    tkt.AccountContact.AccountNumber = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_ID_NUMBER:
                                    tkt.AccountContact.IDNumber = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_FIRST_NAME:
                                    tkt.AccountContact.FirstName = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_LAST_NAME:
                                    tkt.AccountContact.LastName = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_STREET1:
                                    tkt.AccountContact.Street1 = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_STREET2:
                                    tkt.AccountContact.Street2 = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_STREET3:
                                    tkt.AccountContact.Street3 = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_ZIP:
                                    tkt.AccountContact.Zip = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_CITY:
                                    tkt.AccountContact.City = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_DOB:
                                    tkt.AccountContact.DateOfBirth = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_CONTACT_STATE:
                                    tkt.AccountContact.stateid = (Integer)ticketData.get(readKey);
                                    break;
                                case AGENCYID:
                                    tkt.agencyid = (Integer)ticketData.get(readKey);
                                    break;
                                case TICKET_PUBLIC_COMMENTS:
                                    tkt.PublicComments = (String)ticketData.get(readKey);
                                    break;
                                case TICKET_DELIVERY_OPTION:
                                    if(ticketData.get(readKey) != null && !((String)ticketData.get(readKey)).isEmpty())
                                        tkt.delivery_option = TicketDeliveryOptions.valueOf((String)ticketData.get(readKey));
                                    tkt.delivery_email = (String)ticketData.get(DataFields.TICKET_DELIVERY_EMAIL.toString());
                                    break;
                                case TICKET_CPI_OPTION:
                                    if(ticketData.get(readKey) != null && !((String)ticketData.get(readKey)).isEmpty())
                                          tkt.CPI = CPIValues.valueOf((String)ticketData.get(readKey));
                                    break;
                                case TICKET_PRIVATE_COMMENTS:
                                    tkt.PrivateComments = (String)ticketData.get(readKey);
                                    break;
                                case CASE_NUMBER:
                                    tkt.CaseNumber = (String)ticketData.get(readKey);
                                    break;
                            }
                        }
                        // Amounts are recalculated for every surviving record before the exclusion
                        // check, since that check needs only the ticket number.
                        tkt.RecalculateAmounts(false);
                        // The test uses tkt.Number, which is filled from the record's
                        // TICKET_NUMBER field, so exclusion relies on that stored value matching
                        // the keys in the complied and void files.
                        if(!excluded.containsKey(tkt.Number))
                            tktList.add(tkt);
                    }
                }

                // Tickets appear in the tickets file's key order, and only those that passed every
                // filter are included.
                return tktList.toArray(new Ticket[tktList.size()]);
            } catch (DataFileException e) {
                return new Ticket[0];
            }
        }
        return new Ticket[0];
    }
}
