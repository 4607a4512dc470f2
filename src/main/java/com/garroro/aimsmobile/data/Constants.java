/*
 * Holds shared string keys and integer codes that screens use to pass values, store settings and
 * match activity results; the class has no behavior of its own.
 */
package com.garroro.aimsmobile.data;

@SuppressWarnings("unused")
public class Constants {

    // DB SETTINGS
    public static final String DEFAULT_ZIP = "default_zip";
    /**
     * Both DB setting keys are lowercase with underscores. Because lookups compare whole strings,
     * changing the text would break access to values stored under the old key.
     */
    public static final String DEFAULT_CITY = "default_city";

    // Payment Types
    public static final String STALL = "STALL";
    /**
     * STALL and PASS are uppercase while TICKET and TOW are lowercase. String comparison is
     * case-sensitive, so each value must be kept exactly as written.
     */
    public static final String PASS = "PASS";
    public static final String TICKET = "ticket";
    public static final String TOW = "tow";
    public static final String DEFAULT_SETTINGS_LOADED = "default_settings_loaded";
    /**
     * Has the value 15, the same as PRIVATE_COMMENTS_REQUEST_CODE. A handler that receives both
     * codes cannot tell them apart by number alone.
     */
    public static final int PERMISSION_CHECK = 15;
    public static final String VERIFY_TICKET_NUMBER = "verifyTicketNum";
    public static final String WISEPAD_SLEEP_TIME = "wisepad_sleep_time";

    // TICKET FIELDS
    public static final String EXTRA = "extra";
    public static final String FRAGMENT = "fragment";
    public static final String FRAGMENT_BUNDLE = "fragment_bundle";
    public static final String HIDE_BACK = "hide_back";
    public static final String HIDE_SAVE = "hide_save";
    public static final String TYPE = "type";
    public static final String VIOLATION = "violation";

    // PERMIT FIELDS
    public static final String ZONE = "ZONE";
    public static final String ZONEID = "ZONEID";
    public static final String ZONEDESC = "ZONEDESC";
    /**
     * The value is lowercase "vhitid", unlike the uppercase ZONE and PASSLOC keys around it, and
     * it must match that exact text wherever it is used.
     */
    public static final String VHITID = "vhitid";
    public static final String PASSLOCID = "PASSLOCID";
    public static final String PASSLOCDESC = "PASSLOCDESC";
    public static final String DEMO_MODE = "demo_mode";
    public static final String STATEID = "stateid";
    public static final String PLATE_SEARCH = "plate_search";

    // Observation Fields
    public static final String OBSERVATION = "observation";

    // OTHER FIELDS
    public static final String COUNT = "count";
    public static final String FILENAME = "filename";
    public static final String LOCATION = "location";
    public static final String SENT_TIMING = "sent_timing";
    public static final String IMAGE = "image";
    public static final String DATA_FIELD = "data_field";
    public static final String NO_RESULTS_FOUND = "no_results_found";
    public static final String NUMBER = "number";
    public static final String OBJECT = "object";
    public static final String VALUE = "value";

    // REMEMBER FEATURE FIELDS
    public static final String FIELD_NOTE = "field_note";
    /**
     * The text is "CREATIONDATE", all capitals with no underscore, which differs from the
     * constant's name. Code that matches on the text must use this exact value.
     */
    public static final String CREATION_DATE = "CREATIONDATE";
    public static final String EDITABLE = "editable";

    // SEARCH FIELDS
    public static final String EVENT_LPR_PLATE_SEARCH = "event_lpr_plate_search";
    public static final String VEHICLE = "vehicle";
    public static final String PERMIT = "permit";
    public static final String TIMING_ENTRY = "timing_entry";

    // DELIVERY FIELDS
    public static final String RETURN = "return";
    public static final String FULL_SCREEN = "full_screen";
    public static final String REPORT = "report";

    // Custom Dialog View/Edit
    public static final String VIEWONLY = "view_only";

    // COMMON FRAGMENT COMMUNICATION FIELDS
    public static final String CLEAR_ATTACHMENTS = "clear_attachments";
    public static final String MESSAGEID = "messageid";
    public static final String MESSAGETITLE = "message_title";

    // Notification Channel id
    public static final String CHANNEL_ID = "1";

    public static final String SAVE = "save";
    public static final String EDIT = "edit";

    /**
     * Equal in value to TICKET_FRAGMENT_REQUEST_CODE (1), so this value cannot be used to tell the
     * two apart wherever both are checked.
     */
    public static final int RESULT_ADD_CONTACT = 1;

    // GEOFENCE FIELDS
    public static final String GEOFENCEID = "geofenceid";
    public static final String GEOFENCEDESC = "geofencedesc";
    public static final String EVENTID = "eventid";
    public static final String PTYPEID = "ptypeid";
    public static final String PLOCSECID = "plocsecid";
    public static final String PLATE_NUMBER = "plate_number";

    // INTENTS
    public static final String INTENT = "INTENT";

    // EVENT ENFORCEMENT NOTE
    public static final int EVENT_ENFORCEMENT_NOTE_REQUEST_CODE = 17;
    /**
     * The *_REQUEST_CODE constants in this class use each value from 1 to 19 exactly once. Giving
     * a new request code the value 20 keeps them all distinct.
     */
    public static final int CONTACT_LOOKUP_REQUEST_CODE = 18;
    public static final int EVENT_PLATE_SEARCH_REQUEST_CODE = 19;

    /**
     * Its text differs from EVENT_LPR_PLATE_SEARCH, so the two keys refer to separate entries even
     * though their names are alike.
     */
    public static final String EVENT_PLATE_SEARCH = "event_plate_search";


    // REQUEST CODES
    /*
    TICKET REQUEST CODE               1
    LOGIN REQUEST CODE                2
    VOID REQUEST CODE                 3
    VEHICLE LOOKUP REQUEST CODE       4
    PERMIT LOOKUP REQUEST_CODE        5
    PRINTER ACTIVITY REQUEST CODE     6
    ANDROID CAMERA REQUEST CODE       7
    EDC CAMERA REQUEST CODE           8
    BARCODE SCANNER REQUEST CODE      9
    SIGNATURE REQUEST CODE            10
    VOICE RECOGNITION REQUEST CODE    11
    AGGREGATE LOOKUP REQUEST CODE     12
    TOW FRAGMENT REQUEST CODE         13
    LOT COUNT REQUEST CODE            14
    */
    public static final int TICKET_FRAGMENT_REQUEST_CODE = 1;
    public static final int LOGIN_FRAGMENT_REQUEST_CODE = 2;
    public static final int VOID_FRAGMENT_REQUEST_CODE = 3;
    public static final int VEHICLE_LOOKUP_REQUEST_CODE = 4;
    public static final int PERMIT_LOOKUP_REQUEST_CODE = 5;
    public static final int PRINTER_ACTIVITY_REQUEST_CODE = 6;
    public static final int ANDROID_CAMERA_REQUEST_CODE = 7;
    public static final int EDC_CAMERA_REQUEST_CODE = 8;
    public static final int BARCODE_SCANNER_REQUEST_CODE = 9;
    public static final int SIGNATURE_ACTIVITY_REQUEST_CODE = 10;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 11;
    public static final int AGGREGATE_LOOKUP_REQUEST_CODE = 12;
    public static final int TOW_FRAGMENT_REQUEST_CODE = 13;
    public static final int LOT_COUNT_REQUEST_CODE = 14;
    public static final int PRIVATE_COMMENTS_REQUEST_CODE = 15;
    public static final int LPR_PORTRAIT_CAMERA_REQUEST_CODE = 16;

}
