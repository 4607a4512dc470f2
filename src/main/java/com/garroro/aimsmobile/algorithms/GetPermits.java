/*
 * Loads parking permits from the Permits XML data file and leaves out every permit whose key also
 * appears in the PermitVoids file. Two private loaders do the work: one filters by permit number,
 * the other by plate, state and event id. The public getters wrap them and return either the whole
 * array or its first element, with null when nothing matches. Each loader reads both files again,
 * copies every field whose name matches a DataFields case into a Permit, its Vehicle_2 and a
 * lazily created CreditCardResult, and then looks up the permit type name. getNumberOfPermits
 * counts matching entries that are not voided, without building Permit objects. A missing Permits
 * file or a read failure gives an empty result.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.CreditCard;
import com.garroro.aimsmobile.data.CreditCardResult;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class GetPermits {

    /**
     * Passing null turns off the permit-number filter, so every permit that is not voided is
     * returned.
     */
    public static Permit[] getAllPermits() {
        return getAllPermits(null);
    }

    /**
     * The loader compares permitNumber with each entry key ignoring case, so "ab12" finds a permit
     * stored under "AB12". A null or empty number turns the filter off, and then the first
     * non-voided permit in key order is returned instead.
     */
    public static Permit getPermit(String permitNumber) {
        Permit[] permit = getAllPermits(permitNumber);
        return permit.length > 0 ? permit[0] : null;
    }

    /**
     * deviceBadgeid becomes the loader's third criterion, which is compared with each entry's
     * EVENTID value. The first permit that passes all three checks is returned, or null if none
     * does.
     */
    public static Permit getPermit(String PlateNo, Integer stateid, Integer deviceBadgeid) {
        Permit[] permit = getEventPermitsByPlate(PlateNo, stateid, deviceBadgeid);
        return permit.length > 0 ? permit[0] : null;
    }

    /**
     * Counts entries that are not voided and whose stored BADGEID equals badgeId. It reads values
     * straight from the parsed maps and builds no Permit objects. It returns 0 when the Permits
     * file is missing or either read throws DataFileException.
     */
    public static int getNumberOfPermits(int badgeId) {
        if ( DataFiles.Permits_xml.exists() ) {
            try {
                XmlDataFile xmlpermitdb = new XmlDataFile(DataFiles.Permits_xml);
                xmlpermitdb.ReadFile();

                // The voids object is created in any case, so the loop can call KeyExists without
                // a null check. It is read only when its file exists, and here ReadFile is given
                // just the PERMIT_NUMBER field name.
                XmlDataFile xmlvoidedpermits = new XmlDataFile(DataFiles.PermitVoids_xml);
                if ( DataFiles.PermitVoids_xml.exists() )
                    xmlvoidedpermits.ReadFile(new String[]{DataFields.PERMIT_NUMBER.toString()});

                int count = 0;

                // The null test on BADGEID must come before the (int) cast, because unboxing a
                // null throws NullPointerException. The stored value must be an Integer for the
                // cast to succeed.
                for (String key : xmlpermitdb.getKeys()) {
                    //Skip entries which have been voided
                    if ( xmlvoidedpermits.KeyExists(key) )
                        continue;

                    // only matching badgeid, increment totals
                    if( xmlpermitdb.getValue(key).get(DataFields.BADGEID.toString()) != null
                            && (int)xmlpermitdb.getValue(key).get(DataFields.BADGEID.toString()) == badgeId) {
                        count++;
                    }
                }

                return count;

            } catch (DataFileException dfe) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Builds a Permit for every entry that is not voided, or, when permitNumber is given, only for
     * entries whose key matches it ignoring case. The check uses the entry key, not the
     * PERMIT_NUMBER field value.
     */
    private static Permit[] getAllPermits(String permitNumber) {
        if ( DataFiles.Permits_xml.exists() ) {
            try {
                XmlDataFile xmlpermitdb = new XmlDataFile(DataFiles.Permits_xml);
                xmlpermitdb.ReadFile();

                XmlDataFile xmlvoidedpermits = new XmlDataFile(DataFiles.PermitVoids_xml);
                if ( DataFiles.PermitVoids_xml.exists() )
                    xmlvoidedpermits.ReadFile();

                // Pre-sized to the total entry count, which is an upper bound because filtered and
                // voided entries are dropped.
                List<Permit> permits = new ArrayList<>(xmlpermitdb.getCount());

                for(String key : xmlpermitdb.getKeys()) {
                    // A voided permit is never returned, even when its number is asked for
                    // directly.
                    if ( !StringUtils.isNullOrEmpty(permitNumber) )
                        if ( !permitNumber.equalsIgnoreCase(key) ) // only matching permit number, compared ignoring case
                            continue;

                    //Skip entries which have been voided
                    if ( xmlvoidedpermits.KeyExists(key) )
                        continue;

                    HashMap<String, Object> map = xmlpermitdb.getValue(key);
                    Permit permit = new Permit();
                    Iterator<String> map_iterator = map.keySet().iterator();
                    while (map_iterator.hasNext() ) {
                        String field = map_iterator.next();
                        // A key that is not a DataFields constant name throws
                        // IllegalArgumentException out of this method. Constants with no case are
                        // ignored, and each cast assumes the stored type.
                        switch (Enum.valueOf(DataFields.class, field)) {
                            case AGENCYID:
                                permit.agencyid = (Integer) map.get(field);
                                break;
                            case EVENTID:
                                permit.eventid = (Integer) map.get(field);
                                break;
                            case PTYPEID:
                                permit.ptypeid = (Integer) map.get(field);
                                break;
                            case PERMIT_NUMBER:
                                permit.Number = (String) map.get(field);
                                break;
                            case PERMIT_BASE_AMOUNT:
                                // Zero is used only when the key is present with a null value. If
                                // the key is absent this case never runs, and Amount keeps
                                // whatever the Permit constructor set.
                                if (map.get(field) != null)
                                    permit.Amount = (BigDecimal) map.get(field);
                                else
                                    permit.Amount = new BigDecimal(0);
                                break;
                            case PERMIT_EXPIRATION_DATE:
                                permit.ExpirationDate = (Date) map.get(field);
                                break;
                            case PERMIT_CREATION_DATE:
                                permit.CreationDate = (Date) map.get(field);
                                break;
                            case PLOCSECID:
                                permit.plocsecid = (Integer) map.get(field);
                                // Fills both the single plocsecid and the plocsecids list. A map
                                // holds one value per key, so this adds at most one element to the
                                // list for each entry.
                                permit.plocsecids.add((Integer) map.get(field));
                                break;
                            case PAYMENT_TYPE:
                                // The stored string must be the exact name of a PaymentTypes
                                // constant. Otherwise valueOf throws IllegalArgumentException, and
                                // a null value throws NullPointerException.
                                permit.PaymentType = Enum.valueOf(PaymentTypes.class, (String) map.get(field));
                                break;
                            case PLATE_NUMBER:
                                permit.Vehicle_2.PlateNumber = (String) map.get(field);
                                break;
                            case STATEID:
                                permit.Vehicle_2.stateid = (Integer) map.get(field);
                                break;
                            case VEHICLE_VIN:
                                permit.Vehicle_2.setVIN((String) map.get(field));
                                break;
                            case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                                permit.Vehicle_2.RegExpDate = (Date) map.get(field);
                                break;
                            case VEHICLE_VIN4:
                                permit.Vehicle_2.VIN4 = (String) map.get(field);
                                break;
                            case MAKEID:
                                permit.Vehicle_2.makeid = (Integer) map.get(field);
                                break;
                            case MODELID:
                                permit.Vehicle_2.modelid = (Integer) map.get(field);
                                break;
                            case COLORID:
                                permit.Vehicle_2.colorid = (Integer) map.get(field);
                                break;
                            case BODYTYPEID:
                                permit.Vehicle_2.bodytypeid = (Integer) map.get(field);
                                break;
                            case VEHICLE_YEAR:
                                permit.Vehicle_2.year = (Integer) map.get(field);
                                break;
                            case CRCD_TYPE:
                                // Any of the five card fields creates the CreditCardResult the
                                // first time it is seen. So a result exists only when at least one
                                // card field is stored, and the card fields may arrive in any map
                                // order.
                                if ( permit.CreditCardResult == null )
                                    permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                permit.CreditCardResult.CreditCard.setCardType((String) map.get(field));
                                break;
                            case CRCD_NUMBER:
                                if ( permit.CreditCardResult == null )
                                    permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                permit.CreditCardResult.CreditCard.CardNumber = (String) map.get(field);
                                break;
                            case CRCD_EXP_DATE:
                                if ( permit.CreditCardResult == null )
                                    permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                permit.CreditCardResult.CreditCard.CardExpDate = (Date) map.get(field);
                                break;
                            case CRCD_TRANS_ID:
                                if ( permit.CreditCardResult == null )
                                    permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                permit.CreditCardResult.TransactionID = (String) map.get(field);
                                break;
                            case CRCD_AUTH_CODE:
                                if ( permit.CreditCardResult == null )
                                    permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                permit.CreditCardResult.AuthCode = (String) map.get(field);
                                break;

                        }
                    }
                    // The type name is looked up only after all fields are copied, because PTYPEID
                    // can appear anywhere in the map. An entry without PTYPEID is looked up with
                    // id 0.
                    permit.Type = EventLookup.getPermitTypeName(permit.ptypeid != null ? permit.ptypeid : 0);
                    permits.add(permit);
                }
                // Given Permit.class so the list becomes a Permit array rather than an Object
                // array.
                return ArrayUtils.toArray(Permit.class, permits);
            } catch (DataFileException dfe) {
                return new Permit[0];
            }
        }

        // Reached when the Permits file does not exist. Callers always get an array, never null.
        return new Permit[0];
    }

    /**
     * Returns the permits that are not voided and that fit the given plate, state and event id.
     * Each criterion is optional, and an entry that lacks the matching field also passes that
     * criterion. PlateNo and StateID are matched against the stored plate and state, and BadgeID
     * against the stored EVENTID.
     */
    private static Permit[] getEventPermitsByPlate(String PlateNo, Integer StateID, Integer BadgeID) {
        if ( DataFiles.Permits_xml.exists() ) {
            try {
                XmlDataFile xmlpermitdb = new XmlDataFile(DataFiles.Permits_xml);
                xmlpermitdb.ReadFile();

                XmlDataFile xmlvoidedpermits = new XmlDataFile(DataFiles.PermitVoids_xml);
                if ( DataFiles.PermitVoids_xml.exists() )
                    xmlvoidedpermits.ReadFile();

                List<Permit> permits = new ArrayList<>(xmlpermitdb.getCount());

                for(String key : xmlpermitdb.getKeys()) {
                    //Skip entries which have been voided
                    if ( xmlvoidedpermits.KeyExists(key) )
                        continue;
                    HashMap<String, Object> map = xmlpermitdb.getValue(key);


                    // With no plate and no state given every permit passes; otherwise the permit must define a plate or a state
                    if (( StringUtils.isNullOrEmpty(PlateNo) && StateID == null ) || map.containsKey(DataFields.PLATE_NUMBER.toString()) || map.containsKey(DataFields.STATEID.toString())) {

                        // Each test passes when its argument is absent, when the entry lacks that
                        // field, or when the values are equal. Plates compare case-sensitively
                        // through Objects.equals, and a stored null state fails a given StateID.
                        // Example with PlateNo "ABC123", StateID 5 and no BadgeID: an entry with
                        // plate "ABC123" and no state passes. One with plate "ABC123" and state 7
                        // fails. One with neither plate nor state was already rejected by the
                        // outer check.
                        if ((StringUtils.isNullOrEmpty(PlateNo) || !map.containsKey(DataFields.PLATE_NUMBER.toString()) || Objects.equals(map.get(DataFields.PLATE_NUMBER.toString()), PlateNo)) &&
                                (StateID == null || !map.containsKey(DataFields.STATEID.toString()) || StateID.equals((Integer) map.get(DataFields.STATEID.toString())))                                  &&
                                (BadgeID == null || !map.containsKey(DataFields.EVENTID.toString()) || BadgeID.equals((Integer) map.get(DataFields.EVENTID.toString())))) {

                            Permit permit = new Permit();
                            Iterator<String> map_iterator = map.keySet().iterator();

                            while (map_iterator.hasNext()) {
                                String field = map_iterator.next();
                                // This field copying mirrors getAllPermits. A change to one
                                // mapping needs the same change in the other loader, or the two
                                // lookups will build differing permits from the same entry.
                                switch (Enum.valueOf(DataFields.class, field)) {
                                    case AGENCYID:
                                        permit.agencyid = (Integer) map.get(field);
                                        break;
                                    case EVENTID:
                                        permit.eventid = (Integer) map.get(field);
                                        break;
                                    case PTYPEID:
                                        permit.ptypeid = (Integer) map.get(field);
                                        break;
                                    case PERMIT_NUMBER:
                                        permit.Number = (String) map.get(field);
                                        break;
                                    case PERMIT_BASE_AMOUNT:
                                        if (map.get(field) != null)
                                            permit.Amount = (BigDecimal) map.get(field);
                                        else
                                            permit.Amount = new BigDecimal(0);
                                        break;
                                    case PERMIT_EXPIRATION_DATE:
                                        permit.ExpirationDate = (Date) map.get(field);
                                        break;
                                    case PERMIT_CREATION_DATE:
                                        permit.CreationDate = (Date) map.get(field);
                                        break;
                                    case PLOCSECID:
                                        permit.plocsecid = (Integer) map.get(field);
                                        permit.plocsecids.add((Integer) map.get(field));
                                        break;
                                    case PAYMENT_TYPE:
                                        permit.PaymentType = Enum.valueOf(PaymentTypes.class, (String) map.get(field));
                                        break;
                                    case PLATE_NUMBER:
                                        permit.Vehicle_2.PlateNumber = (String) map.get(field);
                                        break;
                                    case STATEID:
                                        permit.Vehicle_2.stateid = (Integer) map.get(field);
                                        break;
                                    case VEHICLE_VIN:
                                        permit.Vehicle_2.setVIN((String) map.get(field));
                                        break;
                                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                                        permit.Vehicle_2.RegExpDate = (Date) map.get(field);
                                        break;
                                    case VEHICLE_VIN4:
                                        permit.Vehicle_2.VIN4 = (String) map.get(field);
                                        break;
                                    case MAKEID:
                                        permit.Vehicle_2.makeid = (Integer) map.get(field);
                                        break;
                                    case MODELID:
                                        permit.Vehicle_2.modelid = (Integer) map.get(field);
                                        break;
                                    case COLORID:
                                        permit.Vehicle_2.colorid = (Integer) map.get(field);
                                        break;
                                    case BODYTYPEID:
                                        permit.Vehicle_2.bodytypeid = (Integer) map.get(field);
                                        break;
                                    case VEHICLE_YEAR:
                                        permit.Vehicle_2.year = (Integer) map.get(field);
                                        break;
                                    case CRCD_TYPE:
                                        if (permit.CreditCardResult == null)
                                            permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                        permit.CreditCardResult.CreditCard.setCardType((String) map.get(field));
                                        break;
                                    case CRCD_NUMBER:
                                        if (permit.CreditCardResult == null)
                                            permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                        permit.CreditCardResult.CreditCard.CardNumber = (String) map.get(field);
                                        break;
                                    case CRCD_EXP_DATE:
                                        if (permit.CreditCardResult == null)
                                            permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                        permit.CreditCardResult.CreditCard.CardExpDate = (Date) map.get(field);
                                        break;
                                    case CRCD_TRANS_ID:
                                        if (permit.CreditCardResult == null)
                                            permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                        permit.CreditCardResult.TransactionID = (String) map.get(field);
                                        break;
                                    case CRCD_AUTH_CODE:
                                        if (permit.CreditCardResult == null)
                                            permit.CreditCardResult = new CreditCardResult(new CreditCard());
                                        permit.CreditCardResult.AuthCode = (String) map.get(field);
                                        break;

                                }
                            }    //end while

                            // As in getAllPermits, the type name is resolved after all fields are
                            // copied, and id 0 is used when PTYPEID is missing.
                            permit.Type = EventLookup.getPermitTypeName(permit.ptypeid != null ? permit.ptypeid : 0);
                            permits.add(permit);
                        } //end plate/state/event match

                    }   //end Plate/State If statement

                } //end for loop through xmldatabase
                return ArrayUtils.toArray(Permit.class, permits);
            } catch (DataFileException dfe) {
                return new Permit[0];
            }
        }

        return new Permit[0];
    }

}
