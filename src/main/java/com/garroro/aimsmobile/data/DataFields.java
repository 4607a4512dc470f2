/*
 * Defines the fixed set of field identifiers that records and settings are keyed by, groups them
 * into ordered per-record arrays, and maps each one to a display caption. Fields move around
 * either as enum constants or as their ordinal ints, and convertArray translates in both
 * directions, which ties every int form to the declaration order below. getLabel picks a caption
 * per field, reading Config for the violation count and the contact ID caption and ClientGUID for
 * one tow caption, and falls back to the constant's name otherwise. getSubList filters one field
 * array by another while keeping the first array's order.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.algorithms.ClientGUID;
import com.garroro.aimsmobile.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration order is part of the data contract: ordinal() is what convertArray emits, so
 * inserting, removing or reordering a constant shifts every later ordinal and makes int arrays
 * built before the change decode to different fields. Constants with no case in getLabel are shown
 * by their own name.
 */
public enum DataFields {
    AGENCYID,
    ALG_DISPLAY_DUPLICATE_PERMITS,
    ALG_DISPLAY_PERMIT_INFO,
    ALG_DISPLAY_TICKET_ON_VEHICLE,
    ALG_LOOKUP_DUPLICATE_PERMITS,
    ALG_LOOKUP_PERMIT_NUMBER,
    ALG_LOOKUP_PERMITS_BY_NUMBER,
    ALG_LOOKUP_PERMITS_ON_VEHICLE,
    ALG_LOOKUP_PLATEVIN_VEHICLEID,
    ALG_LOOKUP_TICKETS_ON_VEHICLE,
    ALG_LOOKUP_TIMING_ON_VEHICLE,
    ALG_LOOKUP_VEHICLE_INFO,
    ALG_LOOKUP_VEHICLE_WARNINGS,
    ALG_LOOKUP_VEHICLE_TICKETS,
    ALG_LOOKUP_VEHICLES_ON_PERMIT,
    ALG_POPULATE_VEHICLE_PLATE_INFO,
    ALG_REALTIME_PERMIT_LOOKUP,
    ALG_REALTIME_PLATE_LOOKUP,
    ALLOW_PLATE_STATE_VIN,
    ALLOW_VIN_STATE,
    BADGEID,
    BADGEID_LAST_EDITED,
    BODYTYPEID,
    BYLAWID,
    /**
     * Bylaw suffixes are shown one higher than they read: BYLAWID_1 and NVT_BYLAWID_1 are
     * captioned "Bylaw 2", and the _2 pair "Bylaw 3".
     */
    BYLAWID_1,
    BYLAWID_2,
    BYLAW_CODE,
    BYLAW_DESC,
    CASE_NUMBER,
    CASE_NUMBER_PREFIX,
    CHECK_TIME,
    COLORID,
    CRCD_TYPE,
    CRCD_NUMBER,
    CRCD_EXP_DATE,
    CRCD_TRANS_ID,
    CRCD_AUTH_CODE,
    DATE_LAST_MODIFIED,
    DIRECTIONID,
    DISPLAY_ACTIVE_TOWS,
    DOUBLE_PERMIT_NUMBER,
    DOUBLE_PLATE_NUMBER,
    EMPTY_SPACES,
    EVENT_ENFORCEMENT_NOTE_LOOKUP_ENABLED,
    MOBILE_ALERTS_DISABLED,
    EVENTID,
    EVENT_NAME,
    EVENT_NUMBER,
    EVENT_STARTDATE,
    EVENT_ENDDATE,
    FIELD_NOTES,
    FIELD_NOTES_CREATION_DATE,
    FIELD_NOTES_GUID,
    FIELD_NOTE_TEXT,
    FIELD_NOTES_DELETE,
    GPS_ACCURACY,
    GPS_LATITUDE,
    GPS_LONGITUDE,
    VHITID,
    HITS_ENABLED,
    HITS_GEOFENCE_AS_STREET,
    ISSUE_ANOTHER_TICKET_PROMPT,
    ISSUER_BADGE_NUMBER,
    ISSUER_PASSWORD,
    ISSUER_FIRST_NAME,
    ISSUER_LAST_NAME,
    ISSUER_LAST_NAME_FIRST_INITIAL,
    ISSUER_SIGNATURE,
    OBSERVER_BADGE_NUMBER,
    OBSERVER_FIRST_NAME,
    OBSERVER_LAST_NAME,
    OBSERVER_LAST_NAME_FIRST_INITIAL,
    LOCATION,
    LOCATION_BLOCK_NUMBER,
    LOCATION_BYLAW,
    LOCATION_DIRECTION,
    LOCATION_METER_NUMBER,
    LOCATION_STREET,
    LOCATION_CROSS_STREET_1,
    LOCATION_CROSS_STREET_2,
    LOT_UTILIZATION,
    LOT_COUNT,
    LOT_COMMENTS,
    LOT_CONDITION,
    LOT_SURVEY_DATE,
    LOT_WEATHER,
    LOT_SUMMARY,
    MAKEID,
    METER_IN_TIMING,
    MODELID,
    NEW_TOW_PROMPT,
    OBSERVATION_PUBLIC_COMMENT,
    OBSERVATION_PRIVATE_COMMENT,
    OBSERVATION_DATE_TIME,
    OBSERVATION_TIME_STAMP,
    REMOVED,
    PASSES_ENABLED,
    SHOW_PERMITS_IN_PBP,
    PAYMENT_TYPE,
    PAY_ONLINE_TEXT,
    PERMIT_CREATION_DATE,
    PERMIT_BASE_AMOUNT,
    PERMIT_EXPIRATION_DATE,
    PERMIT_LOCATION,
    PERMIT_NUMBER,
    PERMIT_BARCODE_NUMBER,
    PERMIT_QR_CODE_NUMBER,
    PERMIT_TYPE,
    PERMIT_VOID_BADGEID,
    PERMIT_VOID_DATE,
    PERMIT_VOID_REASON,
    PERMITID,
    PLATE_NUMBER,
    PLATE_STATE_PROVINCE,
    PLATE_TYPE,
    PLATETYPEID,
    PLOCSECID,
    POS_CRCD_ENABLED,
    HIDE_EVENT_LPR_CAMERA,
    POS_CRCD_TEST_MODE,
    POS_CRCD_MERCHANT_ID,
    POS_CRCD_REG_KEY,
    POS_DISABLE_EMV,
    POS_PERMITS,
    CHANGE_PRECINCTID,
    PRECINCTID,
    PRINT_TOWS,
    PTYPEID,
    REALTIME_LOOKUP_ERROR,
    REALTIME_LOOKUP_NO_VEHICLE_FOUND_WARNING,
    REMEMBER_VIOLATIONS,
    DISABLE_LAST_LOCATION,
    REQUIRE_PICTURE_FOR_TICKET,
    QR_CODE_TICKET_URL,
    SPLIT_TICKETS,
    REISSUE_TICKETS,
    CLOSE_CAMERA,
    USE_ORIGINAL_ISSUE_DATE_ON_REISSUED_TICKETS,
    SETTINGS,
    STALLS_ENABLED,
    STATEID,
    STATUSID,
    SUMMARY_SCREEN,
    IMAGE_REVIEW,
    TOW_SUMMARY_SCREEN,
    TOW_VEHICLE_TICKETS,
    MESSAGE_TITLE,
    MESSAGE_BODY,
    MESSAGE_EXPIRATION_DATE,
    TICKET_AMOUNT,
    TICKET_AMOUNT_FORMATTED,
    TICKET_AMOUNT_MULTIPLIER,
    TICKET_CANCELLATION_BADGEID,
    TICKET_CANCELLATION_DATE,
    TICKET_CANCELLATION_REASON,
    TICKET_COPY_PROMPT,
    TICKET_CPI_OPTION,
    TICKET_CPI_BEFORE_PRINT,
    TICKET_DISCOUNT_AMOUNT,
    TICKET_DISCOUNTED_AMOUNT,
    TICKET_DISCOUNT_DATE,
    TICKET_ISSUE_DATE_TIME,
    TICKET_ISSUE_DATE_TIME_OFFSET,
    TICKET_NUMBER,
    TICKET_NUMBER_CHECK_DIGIT,
    TICKET_BARCODE_NUMBER,
    TICKET_QR_CODE_NUMBER,
    TICKET_PRIVATE_COMMENTS,
    TICKET_PRIVATE_COMMENTS_COPY,
    TICKET_PUBLIC_COMMENTS,
    TICKET_PUBLIC_COMMENTS_1,
    TICKET_PUBLIC_COMMENTS_2,
    TICKET_PUBLIC_COMMENTS_COPY,
    TICKET_UPLIFT_AMOUNT,
    TICKET_UPLIFT_AMOUNT_WO_VIOLATION,
    TICKET_UPLIFT_DATE,
    /**
     * The second uplift pair reuses the first pair's captions in getLabel, so "Uplift" and "Uplift
     * after" on their own do not tell the two apart on screen.
     */
    TICKET_SECOND_UPLIFT_AMOUNT,
    TICKET_SECOND_UPLIFT_AMOUNT_WO_VIOLATION,
    TICKET_SECOND_UPLIFT_DATE,
    TICKET_VIOLATIONS_1_AMOUNT,
    TICKET_VIOLATIONS_1_CODE,
    TICKET_VIOLATIONS_1_DESCRIPTION,
    TICKET_VIOLATIONS_1_DESCRIPTION_1,
    TICKET_VIOLATIONS_1_DESCRIPTION_2,
    TICKET_VIOLATIONS_1_SECTION,
    TICKET_VIOLATIONS_1_ORDINANCE,
    TICKET_VIOLATIONS_1_INTERFACE_CODE,
    TICKET_VIOLATIONS_2_AMOUNT,
    TICKET_VIOLATIONS_2_CODE,
    TICKET_VIOLATIONS_2_DESCRIPTION,
    TICKET_VIOLATIONS_2_DESCRIPTION_1,
    TICKET_VIOLATIONS_2_DESCRIPTION_2,
    TICKET_VIOLATIONS_2_SECTION,
    TICKET_VIOLATIONS_2_ORDINANCE,
    TICKET_VIOLATIONS_2_INTERFACE_CODE,
    TICKET_VIOLATIONS_3_AMOUNT,
    TICKET_VIOLATIONS_3_CODE,
    TICKET_VIOLATIONS_3_DESCRIPTION,
    TICKET_VIOLATIONS_3_DESCRIPTION_1,
    TICKET_VIOLATIONS_3_DESCRIPTION_2,
    TICKET_VIOLATIONS_3_SECTION,
    TICKET_VIOLATIONS_3_ORDINANCE,
    TICKET_VIOLATIONS_3_INTERFACE_CODE,
    TICKET_OBSERVATIONS_1_PUBLIC_COMMENT,
    TICKET_OBSERVATIONS_2_PUBLIC_COMMENT,
    TICKET_OBSERVATIONS_3_PUBLIC_COMMENT,
    TICKET_OBSERVATIONS_1_DATE,
    TICKET_OBSERVATIONS_2_DATE,
    TICKET_OBSERVATIONS_3_DATE,
    TICKET_VOID_BADGEID,
    TICKET_VOID_DATE,
    TICKET_VOID_REASON,
    TICKETER_VOIDS,
    TIME_CHECK_ID,
    TIME_CHECK_VEHICLE_CHALK_TIME,
    TIME_CHECK_VEHICLE_ELAPSED_TIME,
    /**
     * The plain and _TICKS elapsed-time fields, and the two pass elapsed-time fields, all share
     * the "Elapsed Time" caption. allTicketFields carries the _TICKS variants, while
     * allTimingFields carries plain TIME_CHECK_VEHICLE_ELAPSED_TIME.
     */
    TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS,
    PASS_EXPIRATION_TIME,
    PASS_ELAPSED_TIME,
    PASS_ELAPSED_TIME_TICKS,
    STOCK_NUMBER,
    /**
     * These six wizard fields have no captions of their own. getLabel returns the caption of the
     * matching base field, such as PLATE_NUMBER for the plate step.
     */
    TIMING_ENTRY_WIZARD_PLATE,
    TIMING_ENTRY_WIZARD_STATE,
    TIMING_ENTRY_WIZARD_VIN,
    TIMING_ENTRY_WIZARD_METER,
    TIMING_ENTRY_WIZARD_STEM1,
    TIMING_ENTRY_WIZARD_STEM2,
    TOW_DRIVER_NAME,
    TOW_MODULE,
    TOW_COMMENTS,
    TOW_COMPANY,
    TOW_COMPANY_CONTACT_INFO_LINE_1,
    TOW_COMPANY_CONTACT_INFO_LINE_2,
    TOW_COMPANY_CONTACT_INFO_LINE_3,
    TOW_COMPANY_PHONE_NUMBER,
    TOW_DATE,
    TOW_NUMBER,
    TOW_REASON,
    TOW_SERIAL_NUMBER,
    TOW_VOID_BADGEID,
    TOW_VOID_DATE,
    TOW_VOID_REASON,
    TOWED_TO_LOCATION,
    RELOCATION,
    USE_BARCODE,
    USE_QR_CODE,
    USED_SPACES,
    VALIDATION_TYPE,
    VEHICLE_BODY_TYPE,
    VEHICLE_COLOR,
    VEHICLE_CONDITION_FRONT,
    VEHICLE_CONDITION_REAR,
    VEHICLE_CONDITION_SIDE,
    VEHICLE_CONDITION_TYPE,
    VEHICLE_CONTENTS,
    VEHICLE_MAKE,
    VEHICLE_MAKE_DESC,
    VEHICLE_MODEL,
    VEHICLE_REGISTERED_OWNER_NAME,
    VEHICLE_REGISTERED_OWNER_ADDRESS,
    VEHICLE_REGISTERED_OWNER_ADDRESS_LINE_1,
    VEHICLE_REGISTERED_OWNER_ADDRESS_LINE_2,
    VEHICLE_REGISTERED_OWNER_ADDRESS_LINE_3,
    VEHICLE_REGISTRATION_EXPIRATION_DATE,
    VEHICLE_REGISTRATION_EXPIRATION_DATE_OPT,
    VEHICLE_STEM_1,
    VEHICLE_STEM_2,
    VEHICLE_VIN,
    VEHICLE_VIN4,
    VEHICLE_VIN4_OPT,
    VEHICLE_YEAR,
    /**
     * Violation slots are numbered from 0 in these names but from 1 in captions. VIOLCODEID_1
     * reads "Violation 2", and slot 0 drops its number entirely when only one violation is
     * configured.
     */
    VIOLCODEID_0,
    VIOLAMOUNT_0,
    VIOLSECTION_0,
    VIOLCODEID_1,
    VIOLAMOUNT_1,
    VIOLSECTION_1,
    VIOLCODEID_2,
    VIOLAMOUNT_2,
    VIOLSECTION_2,
    VIOLATION_BY_LAW,
    AUDIO_NOTES_DISABLED,
    VIDEOS_DISABLED,
    TIME_STAMP_PHOTOS,
    WARNING_IF_PERMIT_NOT_FOUND,
    VEH_LOOKUP_DISABLED,
    VEH_LOOKUP_DISABLED_IN_TOWS,
    VEH_LOOKUP_CONTACT,
    VEH_LOOKUP_ALERT_COMMENTS,
    VEH_LOOKUP_CATEGORIES,
    VEH_LOOKUP_RO,
    VEH_LOOKUP_WARNINGS_DISABLED,
    VEH_LOOKUP_TICKETS_DISABLED,
    VEH_LOOKUP_TOWS_DISABLED,
    VEH_LOOKUP_PERMITS_DISABLED,
    VEH_LOOKUP_TIMING_DISABLED,
    VEH_LOOKUP_PASSES_DISABLED,
    VEH_STALLS_ASSIGN_METER,
    VEH_STALLS_ASSIGN_STREET,
    VEH_STALLS_ASSIGN_TIMING,
    VIN_STATEID,
    PARKEON_STALLS_ENABLED,
    WHOOSH_ENABLED,
    PING_FREQUENCY_OVERRIDE,
    PING_FREQUENCY_MINUTES,
    PING_ACCURACY_OVERRIDE,
    PING_ACCURACY_METERS,
    RESTRICT_LOCATION_INPUT,
    RESTRICT_PUBLIC_COMMENT_INPUT,
    DELIVERY_AIMS_MOBILE,
    DELIVERY_SCREEN,
    AMF_DELIVER_BY_PRINT,
    AMF_DELIVER_BY_EMAIL,
    AMF_DELIVER_BY_PRINT_EMAIL,
    AMF_DELIVER_BY_NONE,
    TICKET_DELIVERY_OPTION,
    TICKET_DELIVERY_EMAIL,
    LPR_PLATE_SEARCH_ENABLED,
    TICKET_CANCEL_REASONS,
    // NVT Fields
    NON_VEHICLE_TICKETS,
    NVT_SUMMARY_SCREEN,
    TICKET_CONTACT_ACCOUNT_NUMBER,
    TICKET_CONTACT_ACCOUNT_ID,
    TICKET_CONTACT_ID_NUMBER,
    TICKET_CONTACT_FIRST_NAME,
    TICKET_CONTACT_LAST_NAME,
    TICKET_CONTACT_ADDRESS,
    TICKET_CONTACT_STREET1,
    TICKET_CONTACT_STREET2,
    TICKET_CONTACT_STREET3,
    TICKET_CONTACT_CITY,
    TICKET_CONTACT_STATE,
    TICKET_CONTACT_ZIP,
    TICKET_CONTACT_DOB,
    NVT_CASE_NUMBER,
    NVT_CASE_NUMBER_PREFIX,
    NVT_BYLAW,
    NVT_BYLAWID_1,
    NVT_BYLAWID_2,
    NVT_MAX_VIOL,
    NVT_REMEMBER_VIOL,
    NVT_LOCATION_BLOCK_NUM,
    NVT_LOCATION_DIRECTION,
    NVT_LOCATION_STREET,
    NVT_RESTRICT_LOCATION_INPUT,
    NVT_LOCATION_CROSS_STREET_1,
    NVT_LOCATION_CROSS_STREET_2,
    NVT_PUBLIC_COMMENTS,
    NVT_RESTRICT_PUBLIC_COMMENT_INPUT,
    NVT_PUBLIC_COMMENTS_COPY,
    NVT_PRIVATE_COMMENTS,
    NVT_PRIVATE_COMMENTS_COPY,
    /**
     * Distinct from OBSERVER_BADGE_NUMBER above. This is the observer entry that
     * allNonVehicleTicketFields lists and that getLabel captions "Obs. Badge #".
     */
    OBSERVER_BADGEID,
    TICKET_OBSERVED_DATE_TIME,
    TICKET_OBSERVED_DATE_TIME_OFFSET,
    // Contact Lookup fields
    NVT_CONTACT_LOOKUP_DISABLED,
    NVT_CONTACT_LOOKUP_TICKETS_DISABLED,
    NVT_CONTACT_LOOKUP_INCLUDE_CLOSED_TICKETS,
    NVT_CONTACT_LOOKUP_INCLUDE_CLOSED_TICKETS_RANGE,
    NVT_REALTIME_LOOKUP_ERROR,
    NVT_REALTIME_LOOKUP_NO_CONTACT_WARNING,
    NVT_CONTACT_ID_TEXT,
    NVT_VOID_REASON,
    NVT_SAVE_SCREEN, // Reworded delivery screen
    SELECT_BYLAW_PER_SPLIT_TICKET,
    UNITID,
    // Added after UNITID so that earlier ordinals stay as they were
    TICKET_CONTACT_NAME,
    TICKET_CONTACT_ADDRESS_SEARCH,
    TICKET_CONTACT_CITY_ZIP,
    NVT_UNKNOWN_CONTACT_NAME_ENABLED,
    NVT_HIDE_ISSUE_TICKET,
    OBS_VOID_REASON,
    OBSERVATION_COMPLIED_DATE,
    PREVENT_REISSUING_EXISTING_TICKET_NUMBER,
    OFFICER_SIGNATURE,
    PERMIT_AMOUNT,
    PERMIT_PAYMENT_METHOD,
    PERMIT_CREDIT_CARD_AUTHORIZATION,
    PERMIT_CREDIT_CARD_EXP_DATE,
    PERMIT_CREDIT_CARD_NOTE,
    PERMIT_CREDIT_CARD_NUMBER,
    PERMIT_CREDIT_CARD_TYPE,
    PERMIT_EVENT_NAME,
    PERMIT_EVENT_NUM,
    PERMIT_EVENT_START_DATE,
    PERMIT_EVENT_END_DATE,
    RELEASE_OFFICE_NAME,
    RELEASE_OFFICE_ADDRESS_BR1,
    RELEASE_OFFICE_ADDRESS_BR2,
    RELEASE_OFFICE_ADDRESS_BR3,
    TOW_COMPANY_NAME,
    TOW_COMPANY_CONTACT_INFO,
    TOW_COMPANY_CONTACT_INFO_BR1,
    TOW_COMPANY_CONTACT_INFO_BR2,
    TOW_ISSUE_DATE_TIME,
    TOW_REASON_NAME,
    /**
     * New constants go after this one, never in the middle, so that ordinals already produced by
     * convertArray keep decoding to the same fields.
     */
    VEHICLE_STOCK_NUMBER;

    /**
     * Ordered field lists, one per record kind. getSubList and convertArray both keep the order
     * within each array, so callers iterating them see fields in the listed order. Besides stored
     * values, the lists hold screen-style entries such as SUMMARY_SCREEN and DELIVERY_SCREEN,
     * which getLabel captions like any other field.
     */
    public static final DataFields allTicketFields[] = {AGENCYID, TICKET_NUMBER, TICKET_ISSUE_DATE_TIME, BADGEID, PRECINCTID, PERMIT_NUMBER, DOUBLE_PERMIT_NUMBER, PLATE_NUMBER, DOUBLE_PLATE_NUMBER, STATEID, PLATETYPEID, VEHICLE_VIN, VIN_STATEID, VEHICLE_REGISTRATION_EXPIRATION_DATE, BYLAWID, VIOLCODEID_0, LOCATION_METER_NUMBER, LOCATION_BLOCK_NUMBER, DIRECTIONID, LOCATION_STREET, LOCATION_CROSS_STREET_1, LOCATION_CROSS_STREET_2, MAKEID, MODELID, COLORID, BODYTYPEID, VEHICLE_YEAR, VEHICLE_STEM_1, VEHICLE_STEM_2, TIME_CHECK_VEHICLE_CHALK_TIME, TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS, PASS_EXPIRATION_TIME, PASS_ELAPSED_TIME_TICKS, VEHICLE_VIN4, TICKET_PUBLIC_COMMENTS, CASE_NUMBER, TICKET_PRIVATE_COMMENTS, TICKET_CPI_OPTION, TICKET_AMOUNT, TICKET_DISCOUNT_AMOUNT, TICKET_DISCOUNT_DATE, TICKET_UPLIFT_AMOUNT, TICKET_UPLIFT_DATE, GPS_ACCURACY, GPS_LATITUDE, GPS_LONGITUDE, VHITID, SUMMARY_SCREEN, DELIVERY_SCREEN, TICKET_DELIVERY_OPTION, TICKET_DELIVERY_EMAIL};
    /**
     * The non-vehicle ticket list uses the NVT_ variants for location, bylaw, comments and case
     * number, and replaces the plate and vehicle section with TICKET_CONTACT_ fields. It shares
     * AGENCYID, the ticket number, the amounts and the GPS fields with allTicketFields.
     */
    public static final DataFields allNonVehicleTicketFields[] = {AGENCYID, TICKET_NUMBER, TICKET_ISSUE_DATE_TIME, BADGEID, TICKET_OBSERVED_DATE_TIME, OBSERVER_BADGEID, PRECINCTID, TICKET_CONTACT_ACCOUNT_NUMBER, TICKET_CONTACT_ID_NUMBER, TICKET_CONTACT_FIRST_NAME, TICKET_CONTACT_LAST_NAME, TICKET_CONTACT_ADDRESS, TICKET_CONTACT_STREET1, TICKET_CONTACT_STREET2, TICKET_CONTACT_STREET3, TICKET_CONTACT_ZIP, TICKET_CONTACT_CITY, TICKET_CONTACT_STATE, TICKET_CONTACT_DOB, NVT_BYLAW, VIOLCODEID_0, NVT_LOCATION_BLOCK_NUM, NVT_LOCATION_DIRECTION, NVT_LOCATION_STREET, NVT_LOCATION_CROSS_STREET_1, NVT_LOCATION_CROSS_STREET_2, NVT_PUBLIC_COMMENTS, NVT_CASE_NUMBER, NVT_PRIVATE_COMMENTS, TICKET_AMOUNT, TICKET_DISCOUNT_AMOUNT, TICKET_DISCOUNT_DATE, TICKET_UPLIFT_AMOUNT, TICKET_UPLIFT_DATE, GPS_ACCURACY, GPS_LATITUDE, GPS_LONGITUDE, NVT_SUMMARY_SCREEN, TICKET_DELIVERY_OPTION, NVT_SAVE_SCREEN};
    /**
     * The tow list reuses the ticket list's plate, vehicle and location fields. It adds tow
     * status, company, vehicle condition and registered-owner fields, and ends with
     * TOW_SUMMARY_SCREEN.
     */
    public static final DataFields allTowFields[] = {AGENCYID, TOW_NUMBER, TICKET_NUMBER, TOW_DATE, STATUSID, BADGEID, BADGEID_LAST_EDITED, PRECINCTID, PERMIT_NUMBER, DOUBLE_PERMIT_NUMBER, PLATE_NUMBER, DOUBLE_PLATE_NUMBER, STATEID, PLATETYPEID, VEHICLE_VIN, VIN_STATEID, VEHICLE_VIN4, VEHICLE_REGISTRATION_EXPIRATION_DATE, LOCATION_METER_NUMBER, LOCATION_BLOCK_NUMBER, DIRECTIONID, LOCATION_STREET, MAKEID, MODELID, COLORID, BODYTYPEID, VEHICLE_YEAR, CASE_NUMBER, TOW_REASON, TOW_COMPANY, TOWED_TO_LOCATION, RELOCATION, TOW_DRIVER_NAME, STOCK_NUMBER, VEHICLE_CONDITION_TYPE, VEHICLE_CONDITION_FRONT, VEHICLE_CONDITION_SIDE, VEHICLE_CONDITION_REAR, VEHICLE_CONTENTS, TOW_SERIAL_NUMBER, TOW_COMMENTS, VEHICLE_REGISTERED_OWNER_NAME, VEHICLE_REGISTERED_OWNER_ADDRESS, DATE_LAST_MODIFIED, TOW_VEHICLE_TICKETS, IMAGE_REVIEW, GPS_ACCURACY, GPS_LATITUDE, GPS_LONGITUDE, TOW_SUMMARY_SCREEN};
    /**
     * Unlike the ticket, tow and special-event lists, the timing list starts with UNITID instead
     * of AGENCYID. It holds ten entries and uses the plain elapsed-time field rather than the
     * _TICKS one.
     */
    public static final DataFields allTimingFields[] = {UNITID, BADGEID, PLATE_NUMBER, STATEID, VEHICLE_VIN, VEHICLE_STEM_1, VEHICLE_STEM_2, LOCATION, TIME_CHECK_VEHICLE_CHALK_TIME, TIME_CHECK_VEHICLE_ELAPSED_TIME};
    /**
     * Carries the CRCD_ card entries together with event, permit type and location section IDs.
     * Unlike the ticket, tow and lot lists, it has no BADGEID.
     */
    public static final DataFields allSpecialEventsFields[] = {AGENCYID, EVENTID, PTYPEID, PERMIT_NUMBER, PLATE_NUMBER, STATEID, VEHICLE_VIN, PERMIT_BASE_AMOUNT, PLOCSECID, PAYMENT_TYPE, PERMIT_CREATION_DATE, CRCD_TYPE, CRCD_NUMBER, CRCD_EXP_DATE, CRCD_TRANS_ID, CRCD_AUTH_CODE};
    /**
     * Pairs PERMIT_TYPE and PERMIT_LOCATION with the EMPTY_SPACES and USED_SPACES counts.
     * LOT_UTILIZATION and LOT_COUNT have captions in getLabel but are not in this list.
     */
    public static final DataFields allLotCountFields[] = {AGENCYID, BADGEID, LOT_SURVEY_DATE, PERMIT_TYPE, PERMIT_LOCATION, EMPTY_SPACES, USED_SPACES, LOT_WEATHER, LOT_CONDITION, LOT_COMMENTS, LOT_SUMMARY};
    /**
     * Field notes carry no AGENCYID. They are identified by FIELD_NOTES_GUID, and
     * FIELD_NOTES_DELETE is the last entry.
     */
    public static final DataFields allFieldNoteFields[] = {BADGEID, FIELD_NOTES_GUID, FIELD_NOTES_CREATION_DATE, LOCATION_METER_NUMBER, LOCATION_BLOCK_NUMBER, LOCATION_STREET, DIRECTIONID, FIELD_NOTE_TEXT, FIELD_NOTES_DELETE};


    /**
     * Maps each constant to its ordinal, position for position, so the result has the same length
     * and order as source. For example, {AGENCYID, ALG_DISPLAY_DUPLICATE_PERMITS} becomes {0, 1},
     * because those are the first two constants declared. An empty array yields an empty array; a
     * null array or a null element throws NullPointerException.
     */
    public static int[] convertArray(DataFields[] source) {
        int array[] = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            array[i] = source[i].ordinal();
        }
        return array;
    }

    /**
     * Inverse of the other convertArray: each int is used as an index into values(), so {0, 1}
     * yields {AGENCYID, ALG_DISPLAY_DUPLICATE_PERMITS}. A negative int, or one at or above the
     * number of constants, throws ArrayIndexOutOfBoundsException rather than being skipped.
     * Round-tripping returns the original fields only while declaration order is unchanged.
     */
    public static DataFields[] convertArray(int[] source) {
        DataFields array[] = new DataFields[source.length];
        for (int i = 0; i < source.length; i++) {
            array[i] = DataFields.values()[source[i]];
        }
        return array;
    }

    /**
     * Several constants share a caption (STATEID, VIN_STATEID and TICKET_CONTACT_STATE all read
     * "State / Province"), so a caption cannot be mapped back to a field. Some cases read Config
     * or ClientGUID at call time, so the same field can yield different text as settings change. A
     * null field throws NullPointerException from the switch.
     */
    public static String getLabel(DataFields field) {
        switch (field) {

            case TICKET_NUMBER:
                return "Ticket #";

            case CASE_NUMBER:
            case NVT_CASE_NUMBER:
                return "Case Number";

            case TICKET_AMOUNT:
                return "Amount";
            case TICKET_PUBLIC_COMMENTS:
            case NVT_PUBLIC_COMMENTS:
                return "Public Comments";
            case TICKET_PRIVATE_COMMENTS:
            case NVT_PRIVATE_COMMENTS:
                return "Private Comments";
            case TICKET_CPI_OPTION:
                return "CPI";
            case TICKET_UPLIFT_AMOUNT:
                return "Uplift";
            case TICKET_UPLIFT_DATE:
                return "Uplift after";
            case TICKET_SECOND_UPLIFT_AMOUNT:
                return "Uplift";
            case TICKET_SECOND_UPLIFT_DATE:
                return "Uplift after";
            case TICKET_DISCOUNT_AMOUNT:
                return "Discount";
            case TICKET_DISCOUNT_DATE:
                return "Discount by";
            case TICKET_VOID_REASON:
            case NVT_VOID_REASON:
                return "Ticket Void Reason";
            case MAKEID:
                return "Make";
            case BODYTYPEID:
                return "Body Type";
            case COLORID:
                return "Color";
            case MODELID:
                return "Model";
            case VEHICLE_YEAR:
                return "Model Year";
            case VEHICLE_STEM_1:
                return "Stem 1";
            case VEHICLE_STEM_2:
                return "Stem 2";
            case TIME_CHECK_VEHICLE_CHALK_TIME:
                return "Chalk Time";
            case PASS_EXPIRATION_TIME:
                return "Pass Expiration Time";
            case PASS_ELAPSED_TIME:
            case PASS_ELAPSED_TIME_TICKS:
            case TIME_CHECK_VEHICLE_ELAPSED_TIME:
            case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS:
                return "Elapsed Time";
            case VEHICLE_VIN4:
                return "4 digit VIN";
            case VEHICLE_VIN:
                return "VIN";
            case VIN_STATEID:
                return "State / Province";
            case VIOLCODEID_0:
                // With Config.getMaxViolations() at 3 this yields "Violation 1"; at 1 it yields
                // just "Violation", since a single slot needs no number.
                return "Violation" + (Config.getMaxViolations() > 1 ? " 1" : "");
            case VIOLCODEID_1:
                return "Violation 2";
            case VIOLCODEID_2:
                return "Violation 3";
            case VIOLSECTION_0:
                // Same rule as the violation code, with a Section suffix: "Violation 1 Section"
                // when more than one violation is allowed, otherwise "Violation Section".
                return "Violation" + (Config.getMaxViolations() > 1 ? " 1" : "") + " Section";
            case VIOLSECTION_1:
                return "Violation 2 Section";
            case VIOLSECTION_2:
                return "Violation 3 Section";

            case LOCATION:
                return "Location";
            case LOCATION_BLOCK_NUMBER:
                return "Block Number";
            case NVT_LOCATION_BLOCK_NUM:
                return "Street Number";
            case LOCATION_METER_NUMBER:
                return "Meter Number";
            case DIRECTIONID:
            case NVT_LOCATION_DIRECTION:
                return "Direction";
            case LOCATION_STREET:
            case NVT_LOCATION_STREET:
                return "Street";
            case LOCATION_CROSS_STREET_1:
            case NVT_LOCATION_CROSS_STREET_1:
                return "Cross Street 1";
            case LOCATION_CROSS_STREET_2:
            case NVT_LOCATION_CROSS_STREET_2:
                return "Cross Street 2";

            case TICKET_ISSUE_DATE_TIME:
                return "Issue Date";
            case BADGEID:
                return "Badge #";
            case OBSERVER_BADGEID:
                return "Obs. Badge #";

            case STATEID:
                return "State / Province";
            case PLATE_NUMBER:
                return "Plate Number";
            case DOUBLE_PLATE_NUMBER:
                return "Verify Plate #";
            case PLATETYPEID:
                return "Plate Type";

            case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                return "Reg. Exp. Date";

            case NVT_BYLAW:
            case BYLAWID:
                return "Bylaw";
            case NVT_BYLAWID_1:
            case BYLAWID_1:
                return "Bylaw 2";
            case NVT_BYLAWID_2:
            case BYLAWID_2:
                return "Bylaw 3";

            // Both the non-vehicle save screen and the vehicle delivery screen show "Ticket
            // Delivery", so renaming one here renames it for both flows.
            case NVT_SAVE_SCREEN:
            case DELIVERY_SCREEN:
                return "Ticket Delivery";
            case SUMMARY_SCREEN:
            case NVT_SUMMARY_SCREEN:
                return "Ticket Summary";

            case TOW_SUMMARY_SCREEN:
                return "Summary";

            case EVENTID:
                return "Event";
            case PTYPEID:
                return "Permit Type";
            case PLOCSECID:
                return "Location";
            case PERMIT_NUMBER:
                return "Permit Number";
            case DOUBLE_PERMIT_NUMBER:
                return "Verify Permit #";
            case PAYMENT_TYPE:
                return "Payment Type";
            case PERMIT_CREATION_DATE:
                return "Issued At";
            case PERMIT_BASE_AMOUNT:
                return "Amount";
            case PERMIT_VOID_REASON:
                return "Permit Void Reason";

            case CHANGE_PRECINCTID:
            // The precinct-change entry and the precinct field share one caption, so both read
            // "Precinct".
            case PRECINCTID:
                return "Precinct";

            case TOW_NUMBER:
                return "Boot/Tow #";
            case TOW_DATE:
                return "Boot/Tow Date";
            case STOCK_NUMBER:
                return "Boot/Tow Stock Number";
            case TOW_DRIVER_NAME:
                return "Tow Driver Name";
            case TOW_COMPANY:
                return "Company";
            case TOW_SERIAL_NUMBER:
                // When ClientGUID reports one specific client identifier, the serial number field
                // is captioned as an event number; every other client sees "Serial Number". equals
                // is called on the returned value, so a null from getClientGUID would throw here.
                if (ClientGUID.getClientGUID().equals("43969633-86C5-470B-A4B5-EBD476866B3C")){
                    return "Event Number";
                } else {
                    return "Serial Number";
                }
            case TOW_COMMENTS:
                return "Comments";
            case TOW_REASON:
                return "Reason";
            case RELOCATION:
                return "Relocated To";
            case TOWED_TO_LOCATION:
                return "Towed To";
            case TOW_VOID_REASON:
                return "Tow Void Reason";

            case IMAGE_REVIEW:
                return "Images";
            case VEHICLE_CONDITION_TYPE:
                return "Vehicle Type";
            case VEHICLE_CONDITION_FRONT:
                return "Front Condition";
            case VEHICLE_CONDITION_SIDE:
                return "Side Condition";
            case VEHICLE_CONDITION_REAR:
                return "Rear Condition";
            case VEHICLE_CONTENTS:
                return "Vehicle Contents";
            case STATUSID:
                return "Current Tow Status";


            case TIMING_ENTRY_WIZARD_PLATE:
                // Each wizard case recurses once into the base field's case. Changing, say, the
                // PLATE_NUMBER caption therefore also changes the wizard step's caption.
                return getLabel(PLATE_NUMBER);
            case TIMING_ENTRY_WIZARD_STATE:
                return getLabel(STATEID);
            case TIMING_ENTRY_WIZARD_VIN:
                return getLabel(VEHICLE_VIN);
            case TIMING_ENTRY_WIZARD_METER:
                return getLabel(LOCATION_METER_NUMBER);
            case TIMING_ENTRY_WIZARD_STEM1:
                return getLabel(VEHICLE_STEM_1);
            case TIMING_ENTRY_WIZARD_STEM2:
                return getLabel(VEHICLE_STEM_2);

            case PERMIT_TYPE:
                return "Permit Type";
            case PERMIT_LOCATION:
                return "Location";
            case EMPTY_SPACES:
                return "Empty Spaces";
            case USED_SPACES:
                return "Used Spaces";
            case LOT_UTILIZATION:
                return "Lot Utilization";
            case LOT_COUNT:
                return "Lot Counts";
            case LOT_SURVEY_DATE:
                return "Survey Date";
            case LOT_WEATHER:
                return "Lot Weather";
            case LOT_CONDITION:
                return "Lot Condition";
            case LOT_COMMENTS:
                return "Lot Comments";
            case LOT_SUMMARY:
                return "Lot Survey Summary";
            case FIELD_NOTE_TEXT:
                return "Field Note";
            case TICKET_CANCEL_REASONS:
                return "Cancel Reason";

            case TICKET_CONTACT_ACCOUNT_NUMBER:
                return "Account Number";
            case TICKET_CONTACT_ID_NUMBER:
                // A custom caption from Config wins. A null or empty value falls back to "Contact
                // ID".
                String contactText = Config.getNVTContactIDLabel();
                return contactText == null || contactText.isEmpty()
                        ? "Contact ID"
                        : contactText;
            case TICKET_CONTACT_FIRST_NAME:
                return "First Name";
            case TICKET_CONTACT_LAST_NAME:
                return  "Last Name";
            case TICKET_CONTACT_ADDRESS:
                return "Street Address";
            case TICKET_CONTACT_CITY:
                return "City";
            case TICKET_CONTACT_STATE:
                return "State / Province";
            case TICKET_CONTACT_ZIP:
                return "Zip / Postal";
            case TICKET_CONTACT_DOB:
                return "Date of Birth";
            case TICKET_OBSERVED_DATE_TIME:
                return "Observed Date";

            case UNITID:
                return "Unit ID";

            case OBSERVATION_PRIVATE_COMMENT:
                return "Private Comment";
            case OBSERVATION_PUBLIC_COMMENT:
                return "Public Comment";
            case OBSERVATION_DATE_TIME:
                return "Observation Date";

            default:
                // Unlisted fields fall back to toString(), which this enum does not override, so
                // the caption is the constant name; GPS_LATITUDE shows as "GPS_LATITUDE". Adding a
                // case above is how a field gets a readable caption.
                return field.toString();
        }

    }

    // This returns the subtraction of rhs from lhs
    public static DataFields[] getSubList(DataFields[] lhs, DataFields... rhs) {
        // Walks lhs in order and keeps each entry not found in rhs, so lhs order and any repeats
        // in lhs survive, while rhs order does not matter. The list is sized to lhs.length because
        // the result can never be longer. For example, getSubList(allTimingFields, BADGEID,
        // LOCATION) keeps the other eight timing fields, starting with UNITID and PLATE_NUMBER.
        // With no rhs arguments, every lhs entry is kept.
        List<DataFields> temp = new ArrayList<>(lhs.length);
        for (DataFields l : lhs) {
            if (!ArrayUtils.contains(rhs, l)) {
                temp.add(l);
            }
        }
        return ArrayUtils.toArray(DataFields.class, temp);
    }
}
