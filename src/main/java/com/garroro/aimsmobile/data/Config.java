/*
 * Reads per-field enabled flags and string settings from DataFiles.Config and caches each lookup
 * in one of two static maps until refreshCache clears them. The DataFields overload of
 * isFieldEnabled resolves a field in one of three ways: it returns a fixed true, it reuses another
 * field's flag, or it checks a named setting. Named settings are read through the private String
 * overload, which queries the ENABLED column. The typed getters read the VALUE column through
 * getStringSetting, and then parse integers, apply a default or pass stored text to
 * EDCSimpleAES.decrypt. Every read, fill and clear of a map is done while holding that map's own
 * lock, so a refresh waits for any lookup already in progress on that map.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.EDCSimpleAES;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public final class Config {

    /**
     * Caches the parsed ENABLED flag for each setting name. Once a name has been looked up, its
     * result stays cached, including false, until refreshCache is called.
     */
    private static HashMap<String, Boolean> field_enabled_settings = new HashMap<String, Boolean>();
    /**
     * Caches VALUE strings for each setting name, including null results. For that reason
     * containsKey, not a null check on get, decides whether the store must be queried again.
     */
    private static HashMap<String, String> cached_string_settings = new HashMap<String, String>();

    /**
     * Call this after the stored configuration changes; until then both caches keep serving the
     * values read earlier.
     */
    public static void refreshCache() {
        synchronized (field_enabled_settings) {
            field_enabled_settings.clear();
        }
        synchronized (cached_string_settings) {
            cached_string_settings.clear();
        }
    }

    /**
     * Returns true only when the first ENABLED value's text satisfies Boolean.parseBoolean, which
     * means "true" in any letter case. An empty result or any other text is cached as false.
     */
    private static boolean isFieldEnabled(String fieldname) {
        try {
            synchronized (field_enabled_settings) {
                if (!field_enabled_settings.containsKey(fieldname)) {
                    Object enabled_obj[] = DataFiles.Config.Select(fieldname, "ENABLED");
                    String enabled = null;
                    if (enabled_obj.length > 0) {
                        enabled = enabled_obj[0].toString();
                    }
                    field_enabled_settings.put(fieldname, (enabled != null && Boolean.parseBoolean(enabled)));
                }
                // The key was put just above with a non-null Boolean, and the lock is still held,
                // so the unboxing here cannot meet a null.
                return field_enabled_settings.get(fieldname);
            }
        }
        catch (Exception e) {
            // Nothing is cached on this path, so a lookup that throws is tried again on the next
            // call.
            return false;
        }
    }

    /**
     * Returns the text of the first VALUE result, or null when the query returns no rows. A null
     * found this way is cached like any other value.
     */
    private static String getStringSetting(String fieldname) {
        try {
            synchronized (cached_string_settings) {
                if (!cached_string_settings.containsKey(fieldname)) {
                    Object setting_obj[] = DataFiles.Config.Select(fieldname, "VALUE");
                    String setting = null;
                    if (setting_obj.length > 0) {
                        setting = setting_obj[0].toString();
                    }
                    cached_string_settings.put(fieldname, setting);
                }
                return cached_string_settings.get(fieldname);
            }
        }
        catch (Exception e) {
            // The cache is left untouched and null is returned, so callers cannot tell a failed
            // read apart from a setting that is not there.
            return null;
        }
    }

    /**
     * Resolves a field to its enabled flag. Fields listed in the first group are always on. Some
     * fields reuse another field's flag through a recursive call, some map to a fixed setting
     * name, and all the rest use field.toString() as the setting name.
     */
    public static boolean isFieldEnabled(DataFields field) {
        switch (field) {
            // Every constant from here down to the first return falls through to true without
            // reading the store, so config rows for these fields are never consulted by this
            // method.
            case OBSERVATION_DATE_TIME:
            case OBSERVATION_PUBLIC_COMMENT:
                // Default to on
            case AGENCYID:
            case TICKET_NUMBER:
            case TICKET_ISSUE_DATE_TIME:
            case BADGEID:
            case PLATE_NUMBER:
            case PLATE_STATE_PROVINCE:
            case STATEID:
            case VEHICLE_VIN:
            case VIOLCODEID_0:
            case VIOLSECTION_0:
            case VIOLCODEID_1:
            case VIOLSECTION_1:
            case VIOLCODEID_2:
            case VIOLSECTION_2:
            case LOCATION_STREET:
            case VEHICLE_MAKE:
            case MAKEID:
            case SUMMARY_SCREEN:
            case TOW_SUMMARY_SCREEN:
            case TOW_NUMBER:
            case TOW_DATE:
            case TICKET_AMOUNT:
            case TICKET_DISCOUNT_DATE:
            case TICKET_DISCOUNT_AMOUNT:
            case TICKET_UPLIFT_DATE:
            case TICKET_UPLIFT_AMOUNT:
            case TIME_CHECK_VEHICLE_CHALK_TIME:
            case TIME_CHECK_VEHICLE_ELAPSED_TIME:
            case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS:
            case PASS_EXPIRATION_TIME:
            case PASS_ELAPSED_TIME:
            case PASS_ELAPSED_TIME_TICKS:
            case EVENTID:
            case PTYPEID:
            case PERMIT_BASE_AMOUNT:
            case PLOCSECID:
            case PAYMENT_TYPE:
            case PERMIT_CREATION_DATE:
            case CRCD_TYPE:
            case CRCD_NUMBER:
            case CRCD_EXP_DATE:
            case CRCD_TRANS_ID:
            case CRCD_AUTH_CODE:
            case GPS_ACCURACY:
            case GPS_LATITUDE:
            case GPS_LONGITUDE:
            case VHITID:
            case TOW_REASON:
            case IMAGE_REVIEW:
            case TIMING_ENTRY_WIZARD_PLATE:
            case TIMING_ENTRY_WIZARD_STATE:
            case TIMING_ENTRY_WIZARD_VIN:
            case PERMIT_TYPE:
            case PERMIT_LOCATION:
            case LOT_COUNT:
            case LOT_SUMMARY:
            case TICKET_DELIVERY_EMAIL:
            case TICKET_DELIVERY_OPTION:
            case FIELD_NOTES_CREATION_DATE:
            case FIELD_NOTE_TEXT:
            case FIELD_NOTES_GUID:
            case TICKET_CONTACT_NAME:
            case TICKET_CONTACT_LAST_NAME:
            case TICKET_CONTACT_ADDRESS_SEARCH:
            case TICKET_CONTACT_ADDRESS:
            case TICKET_CONTACT_STREET1:
            case TICKET_CONTACT_STREET2:
            case TICKET_CONTACT_STREET3:
            case TICKET_CONTACT_CITY_ZIP:
            case TICKET_CONTACT_CITY:
            case TICKET_CONTACT_ZIP:
            case TICKET_CONTACT_STATE:
            case NVT_LOCATION_STREET:
            case NVT_SUMMARY_SCREEN:
            case OBSERVER_BADGEID:
            case TICKET_OBSERVED_DATE_TIME:
            case NVT_SAVE_SCREEN:
            case OBSERVATION_PRIVATE_COMMENT:
                return true;

            // These three return the flag of another field by calling this method again with that
            // field. For example, TIMING_ENTRY_WIZARD_METER returns whatever METER_IN_TIMING
            // resolves to through this same switch.
            case TIMING_ENTRY_WIZARD_METER:
                return isFieldEnabled(DataFields.METER_IN_TIMING);
            case TIMING_ENTRY_WIZARD_STEM1:
                return isFieldEnabled(DataFields.VEHICLE_STEM_1);
            case TIMING_ENTRY_WIZARD_STEM2:
                return isFieldEnabled(DataFields.VEHICLE_STEM_2);

            // The four split-ticket bylaw fields share one setting name, so enabling that setting
            // enables all four of them together.
            case BYLAWID_1:
            case BYLAWID_2:
            case NVT_BYLAWID_1:
            case NVT_BYLAWID_2:
                return isFieldEnabled("SELECT_BYLAW_PER_SPLIT_TICKET");
            case BYLAWID:
                return isFieldEnabled("VIOLATION_BY_LAW");

            case DOUBLE_PERMIT_NUMBER:
                return isFieldEnabled("DOUBLE_ENTER_PERMIT");
            case DOUBLE_PLATE_NUMBER:
                return isFieldEnabled("DOUBLE_ENTER_PLATE");
            case PLATETYPEID:
                return isFieldEnabled(DataFields.PLATE_TYPE);
            case PRECINCTID:
                return isFieldEnabled("LOCATION_PRECINCT");
            case DIRECTIONID:
                return isFieldEnabled(DataFields.LOCATION_DIRECTION);
            case MODELID:
                return isFieldEnabled(DataFields.VEHICLE_MODEL);
            case COLORID:
                return isFieldEnabled(DataFields.VEHICLE_COLOR);
            case BODYTYPEID:
                return isFieldEnabled(DataFields.VEHICLE_BODY_TYPE);
            case STATUSID:
                return isFieldEnabled("STATUSID");
            case DISPLAY_ACTIVE_TOWS:
                return isFieldEnabled("DISPLAY_ACTIVE_TOWS");
            case PRINT_TOWS:
                return isFieldEnabled("PRINT_TOWS");
            case CASE_NUMBER:
                return isFieldEnabled("CASE_NUMBER");
            case NEW_TOW_PROMPT:
                return isFieldEnabled("NEW_TOW_PROMPT");
            case TICKET_COPY_PROMPT:
                return isFieldEnabled("TICKET_COPY_PROMPT");
            case ISSUE_ANOTHER_TICKET_PROMPT:
                return isFieldEnabled("ISSUE_ANOTHER_TICKET_PROMPT");
            // Both towing fields read the same TOWED_TO setting, so they are always on or off
            // together.
            case TOWED_TO_LOCATION:
            case RELOCATION:
                return isFieldEnabled("TOWED_TO");
            case ALLOW_PLATE_STATE_VIN:
                return isFieldEnabled("ALLOW_PLATE_STATE_VIN");
            case ALLOW_VIN_STATE:
                return isFieldEnabled("ALLOW_VIN_STATE");
            case TOW_SERIAL_NUMBER:
                return isFieldEnabled("TOW_SERIAL_NUMBER");
            case VEHICLE_CONDITION_TYPE:
            case VEHICLE_CONDITION_FRONT:
            case VEHICLE_CONDITION_SIDE:
            case VEHICLE_CONDITION_REAR:
                return isFieldEnabled("VEHICLE_CONDITION");
            case LOT_COMMENTS:
                return isFieldEnabled("LOT_COMMENT");
            case DELIVERY_SCREEN:
                return isFieldEnabled(DataFields.DELIVERY_AIMS_MOBILE);
            case TICKET_CANCEL_REASONS:
                // Passing the constant's toString() produces the same key that the default branch
                // would use.
                return isFieldEnabled(DataFields.TICKET_CANCEL_REASONS.toString());
            case VIN_STATEID:
                return isFieldEnabled(DataFields.ALLOW_VIN_STATE);
            case TICKET_CONTACT_FIRST_NAME:
                return isFieldEnabled(DataFields.TICKET_CONTACT_FIRST_NAME.toString());
            default:
                // Any field not named above is looked up under its own toString() as the setting
                // name.
                return isFieldEnabled(field.toString());
        }
    }

    public static String getAIMSWebURL() {
        return getStringSetting("AIMSWEB_URL");
    }

    public static String getDateFormat() {
        // Falls back to the pattern MM/dd/yyyy when the setting is null. The second
        // getStringSetting call is answered from the cache.
        return (getStringSetting("DATE_FORMAT") != null ? getStringSetting("DATE_FORMAT") : "MM/dd/yyyy");
    }

    /**
     * Time-of-day pattern that is always appended to the date format; no setting changes it.
     */
    public static final String TIME_FORMAT = "HH:mm";

    public static String getDateTimeFormat() {
        // With no DATE_FORMAT setting this returns "MM/dd/yyyy HH:mm".
        return getDateFormat() + " " + TIME_FORMAT;
    }

    public static String getRegExpDateFormat() {
        return getStringSetting("REG_EXP_DATE_FORMAT");
    }

    public static String getDisplayStatus() {
        return getStringSetting("DISPLAY_STATUS");
    }

    public static String getVehicleYearFormat() {
        // Lower-cases the value using the device's default locale. The setting must be present,
        // because the value goes straight to toLowerCase with no null check.
        return getStringSetting("VEHICLE_YEAR_FORMAT").toLowerCase(Locale.getDefault());
    }

    public static int getMaxViolations() {
        // Integer.parseInt throws NumberFormatException when the setting is null or is not a
        // decimal integer. The same applies to the other int getters below.
        return Integer.parseInt(getStringSetting("MAX_VIOLATIONS"));
    }

    public static int getMaxNVTViolations() {
        return Integer.parseInt(getStringSetting("NVT_MAX_VIOL"));
    }

    public static int getNumRequiredPhotos() {
        return Integer.parseInt(getStringSetting("NUM_REQUIRED_PHOTOS"));
    }

    public static String getPermitNotFoundMessage() {
        String message = null;
        // Returns text only when the ENABLED flag of the PERMIT_NOT_FOUND_MESSAGE row is true.
        // Otherwise it returns null, even if a VALUE is stored.
        if (isFieldEnabled("PERMIT_NOT_FOUND_MESSAGE")) {
            message = getStringSetting("PERMIT_NOT_FOUND_MESSAGE");
        }
        return message;
    }

    public static int getPingFrequency() {
        return Integer.parseInt(getStringSetting(DataFields.PING_FREQUENCY_MINUTES.toString()));
    }

    public static String getPOSCreditCardGateway() {
        return getStringSetting("POS_CRCD_PAYMENT_GATEWAY");
    }

    public static String getPOSCreditCardMerchantID() {
        // The cache holds the stored, still-encrypted text, so decrypt runs on every call. Null or
        // empty text returns null without calling decrypt. The other encrypted getters below work
        // the same way.
        String encryptedCode = getStringSetting("POS_CRCD_MERCHANT_ID");

        if (encryptedCode == null || encryptedCode.isEmpty()) return null;
        else return EDCSimpleAES.decrypt(encryptedCode);
    }

    public static String getPOSCreditCardRegKey() {
        String encryptedCode = getStringSetting("POS_CRCD_REG_KEY");

        if (encryptedCode == null || encryptedCode.isEmpty()) return null;
        else return EDCSimpleAES.decrypt(encryptedCode);
    }

    public static String getParkeonUsername() {
        String encryptedCode = getStringSetting("PARKEON_STALLS_USERNAME");

        if (encryptedCode == null || encryptedCode.isEmpty()) return null;
        else return EDCSimpleAES.decrypt(encryptedCode);
    }

    public static String getParkeonPassword() {
        String encryptedCode = getStringSetting("PARKEON_STALLS_PASSWORD");

        if (encryptedCode == null || encryptedCode.isEmpty()) return null;
        else return EDCSimpleAES.decrypt(encryptedCode);
    }

    public static String getParkeonURL() {
        return getStringSetting("PARKEON_STALLS_URL");
    }

    public static String getWhooshRequester() {
        String encryptedCode = getStringSetting("WHOOSH_REQUESTER");

        if (encryptedCode == null || encryptedCode.isEmpty()) return null;
        else return EDCSimpleAES.decrypt(encryptedCode);
    }

    public static String getLPRSearchKey() {
        String encryptedCode = getStringSetting("LPR_PLATE_SEARCH_API_KEY");

        if (encryptedCode == null || encryptedCode.isEmpty()) return null;
        else return EDCSimpleAES.decrypt(encryptedCode);
    }

    public static String getWhooshURL() {
        return getStringSetting("WHOOSH_URL");
    }

    public static String getNVTContactIDLabel() {
        return getStringSetting("NVT_CONTACT_ID_TEXT");
    }
}
