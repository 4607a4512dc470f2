/*
 * Tracks which permits are checked in using two in-memory structures: a map from permit number to
 * checked-in flag, and a list of checked-in permit ids. Both are loaded lazily under checkin_lock.
 * The numbers come from the permits returned by GetPermits; the file replay then fills the id list
 * and can also overwrite number entries from the permit validations XML file. Every public method
 * loads this state before reading or writing it, and none of them writes back to a file.
 */
package com.garroro.aimsmobile.special_events;

import com.garroro.aimsmobile.algorithms.GetPermits;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermitCheckins {

    public enum ValidationType {
        CHECK_IN,
        CHECK_OUT,
    }

    /**
     * A number with no entry is unknown, which differs from an entry of false.
     */
    private static HashMap<String, Boolean> checked_in_permit_numbers;
    /**
     * A listed id is checked in; an absent id is checked out or was never seen.
     */
    private static List<Integer> checked_in_permitids;

    private static final Object checkin_lock = new Object();

    /**
     * Each structure loads only while it is still null, so neither load overwrites the other. The
     * file replay calls validatePermitID and validatePermitNumber, which call back into this
     * method. The monitor is reentrant and both fields are already non-null at that point, so the
     * replay does not start a reload.
     */
    private static void ensureCheckinDataLoaded() {
        synchronized (checkin_lock) {
            if (checked_in_permit_numbers == null) {
                checked_in_permit_numbers = new HashMap<String, Boolean>();
                //go through existing permits to check for previous checkins
                for (Permit permit : GetPermits.getAllPermits()) {
                    if (!StringUtils.isNullOrEmpty(permit.Number)) {
                        // A null CheckedIn is stored as false, so every numbered permit from
                        // GetPermits gets a definite answer.
                        checked_in_permit_numbers.put(permit.Number, permit.CheckedIn == null ? false : permit.CheckedIn);
                    }
                }
            }
            if (checked_in_permitids == null) {
                checked_in_permitids = new ArrayList<Integer>();
                //load from permit validations file
                if (DataFiles.PermitValidations_xml.exists()) {
                    try {
                        XmlDataFile permit_validations_file = new XmlDataFile(DataFiles.PermitValidations_xml);
                        permit_validations_file.ReadFile(new String[]{DataFields.PERMITID.toString(), DataFields.PERMIT_NUMBER.toString(), DataFields.VALIDATION_TYPE.toString()});
                        String[] keys = permit_validations_file.getKeys();
                        for (String key : keys) {
                            HashMap<String, Object> values = permit_validations_file.getValue(key);
                            Integer permitid;
                            // An entry with a permit id updates only the id list; the permit
                            // number is used only when the id is missing or null. Any validation
                            // type other than CHECK_IN, including a missing one, counts as checked
                            // out. Entries are applied in getKeys order, so a later entry for the
                            // same permit wins.
                            if (values.containsKey(DataFields.PERMITID.toString())
                                    && (permitid = (Integer) values.get(DataFields.PERMITID.toString())) != null) {
                                String check_in_type = (String) values.get(DataFields.VALIDATION_TYPE.toString());
                                validatePermitID(permitid, ValidationType.CHECK_IN.toString().equals(check_in_type));
                            } else if (values.containsKey(DataFields.PERMIT_NUMBER.toString())) {
                                String permit_number = (String) values.get(DataFields.PERMIT_NUMBER.toString());
                                if (!StringUtils.isNullOrEmpty(permit_number)) {
                                    validatePermitNumber(permit_number, ValidationType.CHECK_IN.toString().equals(values.get(DataFields.VALIDATION_TYPE.toString())));
                                }
                            }
                        }
                    } catch (DataFileException e) {
                    }
                }
            }
        }
    }

    public static boolean isPermitIDCheckedIn(int permitid) {
        ensureCheckinDataLoaded();
        synchronized (checkin_lock) {
            return checked_in_permitids.contains(permitid);
        }
    }

    /**
     * Adds or removes the id. Repeating a call with the same flag changes nothing, so the list
     * never holds duplicates.
     */
    public static void validatePermitID(int permitid, boolean checked_in) {
        ensureCheckinDataLoaded();
        synchronized (checkin_lock) {
            if (checked_in_permitids.contains(permitid)) {
                if (!checked_in) {
                    // The cast makes remove drop the value rather than the element at that index.
                    checked_in_permitids.remove((Integer) permitid);
                }
            } else {
                if (checked_in) {
                    checked_in_permitids.add(permitid);
                }
            }
        }
    }

    /**
     * A newly issued number is recorded as checked in.
     */
    public static void issueNewPermitNumber(String permit_number) {
        validatePermitNumber(permit_number, true);
    }

    /**
     * Returns null for a number never seen, as distinct from false.
     */
    public static Boolean isPermitNumberCheckedIn(String permit_number) {
        ensureCheckinDataLoaded();
        synchronized (checkin_lock) {
            if (checked_in_permit_numbers.containsKey(permit_number)) {
                return checked_in_permit_numbers.get(permit_number);
            } else {
                return null;    //no record of this permit number
            }
        }
    }

    public static void validatePermitNumber(String permit_number, Boolean checked_in) {
        ensureCheckinDataLoaded();
        synchronized (checkin_lock) {
            checked_in_permit_numbers.put(permit_number, checked_in);
        }
    }
}
