/*
 * Maps each wizard screen position to a fragment and a Bundle of display options for the
 * ViewPager. getItem asks the owning WizardActivity which DataFields value sits at the position.
 * It passes that field to the static getTicketFragment, which picks the fragment type and fills
 * the bundle, often with picklist rows read from DataFiles tables and filtered by Config and
 * AIMSMobile state. If that returns null, getItem falls back to getEventFragment for event
 * picklists. Both builders write into the same bundle, and getItem then adds the default prompt
 * and the position. An unknown screen or any exception shows a Toast and finishes the activity.
 */
package com.garroro.aimsmobile.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.CPIValues;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.NonVehicleTicketAddressFragment;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.NonVehicleTicketSaveFragment;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.NonVehicleTicketSummaryFragment;
import com.garroro.aimsmobile.issue_ticket.TicketDeliveryFragment;
import com.garroro.aimsmobile.issue_ticket.TicketSummaryFragment;
import com.garroro.aimsmobile.issue_ticket.TicketViolationsFragment;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Version;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wizard Page Adapter Class
 *
 * Manages the fragments for each screen.
 */

public class WizardPagerAdapter extends FragmentPagerAdapter {
    /**
     * Owning wizard: it supplies the position-to-field mapping, the screen count and the event
     * picklist items, and getItem finishes it when a screen cannot be built.
     */
    private final WizardActivity activity;

    public WizardPagerAdapter(WizardActivity activity) {
        // Pages are managed through the activity's support fragment manager.
        super(activity.getSupportFragmentManager());

        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // One bundle is shared by both builders, so keys written by getTicketFragment, including
        // ALL_CAPS which it always sets, are still present when getEventFragment fills the bundle
        // for event screens.
        final Bundle arguments = new Bundle();
        Fragment fragment;

        // Any exception from the builders, such as a DataFileException while reading a table, is
        // handled by the catch below rather than reaching the pager.
        try {
            // Build the arguments
            fragment = WizardPagerAdapter.getTicketFragment(activity.getDataField(position), arguments);

            // See if the ticket was null
            if (fragment == null) {
                // See if its an event
                fragment = getEventFragment(position, arguments);
            }

            // Safety check
            if (fragment == null) {
                // Reached when neither builder recognised the field, or when CASE_NUMBER or
                // NVT_CASE_NUMBER is disabled in Config; a bare StringFragment is still returned
                // so the pager gets a non-null item while the activity finishes.
                Toast.makeText(activity, "Screen \"" + activity.getDataField(position).toString() + "\" has no rendering defined", Toast.LENGTH_LONG).show();
                fragment = new StringFragment();
                activity.finish();
            } else {
                // The default prompt is the field label plus a colon, so a label of "Make" gives
                // "Make:"; it is used only when the builder did not set PROMPT itself, as it does
                // for the contact name, city/ZIP and CPI screens.
                String title = getPageTitle(position) + ":";

                if (!arguments.containsKey(PROMPT)) {
                    arguments.putString(PROMPT, title);
                }

                arguments.putInt(POSITION, position);

                // Arguments are attached only on this success path; the fallback StringFragments
                // in both error paths receive no arguments.
                fragment.setArguments(arguments);
            }
        } catch (Exception e) {
            // Errors while building end the wizard just like an unknown field, and a
            // StringFragment without arguments is returned so getItem never returns null.
            Toast.makeText(activity, "Error loading control for screen: " + activity.getDataField(position).toString(), Toast.LENGTH_LONG).show();
            activity.finish();

            fragment = new StringFragment();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // The page count follows the activity's enabled screens, and positions 0 to count-1 are
        // the indices later passed to activity.getDataField.
        return activity.getNumEnabledScreens();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the label of the field at the position; getItem also builds the default
        // prompt from this title.
        return DataFields.getLabel(activity.getDataField(position));
    }

    // Fragment argument keys
    public static final String PROMPT = "prompt";
    /**
     * Keys ending in _2 configure the second input of a TwoItemFragment, alongside their
     * first-input counterparts.
     */
    public static final String PROMPT_2 = "prompt_2";

    /**
     * Holds a serialized PicklistItems list of label and integer id pairs.
     */
    public static final String ITEMS = "items";
    public static final String MAX_LENGTH = "max_length";
    public static final String MAX_LENGTH_2 = "max_length_2";
    public static final String HINT = "hint";
    /**
     * Set by getItem for every fragment it builds successfully.
     */
    public static final String POSITION = "position";

    /**
     * Set only for PLATE_NUMBER, and only when LPR_PLATE_SEARCH_ENABLED is on in Config.
     */
    public static final String BUTTON = "button";
    /**
     * getTicketFragment puts ALL_CAPS true for every field it is called with, including the fields
     * it returns null for.
     */
    public static final String ALL_CAPS = "all_caps";
    public static final String ALL_CAPS_2 = "all_caps_2";
    public static final String NUMERIC = "numeric";
    public static final String NUMERIC_2 = "numeric_2";
    public static final String MULTI_LINE = "multi_line";
    public static final String REGEX_FILTER = "regex_filter";
    public static final String AUTOMATIC_SLASH = "automatic_slash";
    public static final String CHAR_FILTER = "char_filter";
    /**
     * Set for the vehicle year, registration expiration and case number inputs.
     */
    public static final String NUMERIC_KEYBOARD = "numeric_keyboard";
    public static final String FIELD_1_DISABLED = "field_1_disabled";
    /**
     * FIELD_2_DISABLED is set for the contact name screen when TICKET_CONTACT_FIRST_NAME is
     * disabled in Config.
     */
    public static final String FIELD_2_DISABLED = "field_2_disabled";

    /**
     * Returns a fragment configured with all of the necessary information
     *
     * @param field      The field to return a fragment for
     * @param bundle     The bundle to post to the fragment
     * @return Fragment  The fragment, null if not found
     */
    public static Fragment getTicketFragment(DataFields field, Bundle bundle) throws DataFileException {
        Fragment fragment = null;

        // Each case picks a fragment and writes its options into the caller's bundle; a field with
        // no case leaves fragment null, which getItem treats as a signal to try the event screens.
        switch (field) {
            // Fields that use a PicklistFragment
            //  PICKLIST ITEMS
            case STATEID:
            case VIN_STATEID:
            case PLATETYPEID:
            case BODYTYPEID:
            case COLORID:
            case MAKEID:
            case DIRECTIONID:
            case NVT_LOCATION_DIRECTION:
                {
                // One items list is filled by whichever branch matches, and it is stored under
                // ITEMS after the branch.
                final PicklistItems items = new PicklistItems();

                // Picklist rows come from the matching DataFiles table: only rows whose ACTIVE
                // field is true, sorted by VIEWORDER then DESCRIPTION, each shown by DESCRIPTION
                // with the table's own id column as its value.
                if (field == DataFields.STATEID) {
                    fragment = new PicklistFragment();
                    DataFile.DataFileTable table = DataFiles.States.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return (Boolean) row.getField("ACTIVE").getValue();
                        }
                    });
                    table.SortBy("VIEWORDER", "DESCRIPTION");
                    for (DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("STATEID").getValue()));
                    }
                } else if (field == DataFields.VIN_STATEID) {
                    fragment = new PicklistFragment();
                    DataFile.DataFileTable table = DataFiles.States.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return (Boolean) row.getField("ACTIVE").getValue();
                        }
                    });
                    table.SortBy("VIEWORDER", "DESCRIPTION");
                    for (DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("STATEID").getValue()));
                    }

                    ((PicklistFragment) fragment).toggleUncheck(true);
                } else if (field == DataFields.COLORID) {
                    fragment = new PicklistFragment();
                    DataFile.DataFileTable table = DataFiles.Colors.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return (Boolean) row.getField("ACTIVE").getValue();
                        }
                    });
                    table.SortBy("VIEWORDER", "DESCRIPTION");
                    for (DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("COLORID").getValue()));
                    }
                } else if (field == DataFields.PLATETYPEID) {
                    fragment = new PicklistFragment();
                    DataFile.DataFileTable table = DataFiles.PlateTypes.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return (Boolean) row.getField("ACTIVE").getValue();
                        }
                    });
                    table.SortBy("VIEWORDER", "DESCRIPTION");
                    for (DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("PLATETYPEID").getValue()));
                    }
                } else if (field == DataFields.BODYTYPEID) {
                    fragment = new PicklistFragment();
                    DataFile.DataFileTable table = DataFiles.BodyTypes.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return (Boolean) row.getField("ACTIVE").getValue();
                        }
                    });
                    table.SortBy("VIEWORDER", "DESCRIPTION");
                    for (DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("BODYTYPEID").getValue()));
                    }
                } else if (field == DataFields.MAKEID) {
                    fragment = new PicklistFragment();
                    DataFile.DataFileTable table = DataFiles.Makes.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return (Boolean) row.getField("ACTIVE").getValue();
                        }
                    });
                    // Makes are sorted by DESCRIPTION alone, ignoring VIEWORDER.
                    table.SortBy("DESCRIPTION");
                    for (DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("MAKEID").getValue()));
                    }
                } else if(field == DataFields.DIRECTIONID || field == DataFields.NVT_LOCATION_DIRECTION){
                    fragment = new PicklistFragment();
                    DataFile.DataFileTable table = DataFiles.Directions.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return ((Boolean)row.getField("ACTIVE").getValue() &&
                                    ((Integer)row.getField("AGENCYID").getValue()).intValue() == AIMSMobile.getAgencyID().intValue());
                        }
                    });
                    table.SortBy("VIEWORDER", "DESCRIPTION");
                    for(DataFile.DataFileRow row : table.rows){
                        items.Items.add(new PicklistItems.PicklistItem((String)row.getField("DESCRIPTION").getValue(), (Integer)row.getField("DIRECTIONID").getValue()));
                    }

                    ((PicklistFragment) fragment).toggleUncheck(true);
                }

                bundle.putSerializable(ITEMS, items);
                break;
            }
            case MODELID:
                // MODELID gets a PicklistFragment but no ITEMS entry here.
                fragment = new PicklistFragment();
                break;

            // Date type fragments
            //  DATE FORMATS
            case TICKET_OBSERVED_DATE_TIME:
                fragment = new DateTimeFragment();
                break;

            // Text Type
            case TICKET_PUBLIC_COMMENTS:
            case NVT_PUBLIC_COMMENTS:
            case TICKET_PRIVATE_COMMENTS:
            case NVT_PRIVATE_COMMENTS:
                {
                    fragment = new StringPicklistFragment();
                    // Comment screens allow up to 200 characters across multiple lines.
                    bundle.putInt(MAX_LENGTH, 200);
                    bundle.putBoolean(MULTI_LINE, true);
                    break;
                }

            case PERMIT_NUMBER:
            case DOUBLE_PERMIT_NUMBER:
                {
                // Permit numbers allow 17 characters and have no character filter.
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 17);
                break;
                }

            case VEHICLE_YEAR:
                {
                fragment = new StringFragment();
                // The length limit and the regex filter both derive from the configured pattern,
                // so a pattern such as yyyy gives a MAX_LENGTH of 4; the hint shows the lowercased
                // pattern plus today's date rendered with it.
                String format = Config.getVehicleYearFormat();
                bundle.putInt(MAX_LENGTH, format.length());
                bundle.putString(REGEX_FILTER, InputFilters.createRegExStringFromDateFormat(format));
                bundle.putString(HINT, "Date Format: " + format.toLowerCase(Locale.getDefault()) + " (ex: " + new SimpleDateFormat(format, Locale.getDefault()).format(new Date()) + ")");
                bundle.putBoolean(NUMERIC_KEYBOARD, true);
                break;
                }

            case PLATE_NUMBER:
            case DOUBLE_PLATE_NUMBER:
                {
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 12);

                // PLATE_NUMBER and DOUBLE_PLATE_NUMBER share the 12-character limit and the plate
                // character filter, but only PLATE_NUMBER can get the button.
                if (field == DataFields.PLATE_NUMBER && Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED)) {
                    bundle.putBoolean(BUTTON, true);
                }

                bundle.putCharArray(CHAR_FILTER, InputFilters.PLATE_ALLOWED_CHARS);
                break;
                }

            case VEHICLE_VIN:
                {
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 18);
                bundle.putCharArray(CHAR_FILTER, InputFilters.VIN_ALLOWED_CHARS);

                break;
            }

            case VEHICLE_VIN4:
                {
                fragment = new StringFragment();
                // Uses the same character filter as VEHICLE_VIN but accepts only 4 characters,
                // against 18 for the full VIN.
                bundle.putInt(MAX_LENGTH, 4);
                bundle.putCharArray(CHAR_FILTER, InputFilters.VIN_ALLOWED_CHARS);

                break;
                }

            case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                {
                fragment = new StringFragment();
                // Same scheme as VEHICLE_YEAR with AUTOMATIC_SLASH added; a pattern like MM/yy
                // would give a MAX_LENGTH of 5, slash included.
                String format = Config.getRegExpDateFormat();
                bundle.putInt(MAX_LENGTH, format.length());
                bundle.putString(REGEX_FILTER, InputFilters.createRegExStringFromDateFormat(format));
                bundle.putBoolean(AUTOMATIC_SLASH, true);
                bundle.putString(HINT, "Date Format: " + format.toLowerCase(Locale.getDefault()) + " (ex: " + new SimpleDateFormat(format, Locale.getDefault()).format(new Date()) + ")");
                bundle.putBoolean(NUMERIC_KEYBOARD, true);
                break;
                }

            // Ticket information
            case BYLAWID:
            case NVT_BYLAW:
            case BYLAWID_1:
            case NVT_BYLAWID_1:
            case BYLAWID_2:
            case NVT_BYLAWID_2:
                {
                if (fragment == null) {
                    fragment = new PicklistFragment();
                }

                final PicklistItems items = new PicklistItems();

                // The field is copied into a final local so the anonymous filter class can read
                // it.
                final DataFields finalField = field;
                // Bylaw rows pass through agency, active, precinct and ticket-type filters in
                // order, and failing any one of them drops the row.
                DataFile.DataFileTable table = DataFiles.ByLaws.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(final DataFile.DataFileRow row) {
                        try {
                            // The agency filter applies only when an agency ID is set and the
                            // table has an AGENCYID column; otherwise bylaws from every agency
                            // pass.
                            if(AIMSMobile.getAgencyID() != null && DataFiles.ByLaws.ColumnExists("AGENCYID") && ((Integer) row.getField("AGENCYID").getValue()).intValue() != AIMSMobile.getAgencyID().intValue()){
                                return false;
                            }

                            if(!((Boolean)row.getField("ACTIVE").getValue())){
                                return false;
                            }

                            // When precincts are enabled, the cross-reference file exists and a
                            // precinct is set, a bylaw is kept only if the rows selected for the
                            // current precinct ID include its BYLAWID.
                            if (Config.isFieldEnabled(DataFields.PRECINCTID) && DataFiles.PrecinctToBylawXref.Exists() && AIMSMobile.getPrecinctID() != null) {
                                // check for precinct bylaw mapping
                                DataFile.DataFileTable records = DataFiles.PrecinctToBylawXref.Select(AIMSMobile.getPrecinctID(), new DataFile.WhereCriteria() {
                                    @Override
                                    public boolean returnRow(DataFile.DataFileRow row2) {
                                        return ((Integer) row2.getField("BYLAWID").getValue()).intValue() == ((Integer) row.getField("BYLAWID").getValue()).intValue();
                                    }
                                });

                                if (records.rows.length == 0) {
                                    return false;
                                }
                            }

                            // The ticket-type split needs both a valid non-vehicle license and
                            // NON_VEHICLE_TICKETS enabled: flagged bylaws are hidden from BYLAWID,
                            // BYLAWID_1 and BYLAWID_2, and unflagged ones from the three NVT bylaw
                            // fields; otherwise both kinds appear on every bylaw screen.
                            if (Licensing.ValidNonVehicleTicketLicense()) {
                                //license is valid so filter out NVT bylaws
                                if (Config.isFieldEnabled(DataFields.NON_VEHICLE_TICKETS) && ((Boolean) row.getField("NONVEHICLETICKETS").getValue())) {
                                    if (finalField == DataFields.BYLAWID || finalField == DataFields.BYLAWID_1 || finalField == DataFields.BYLAWID_2) {
                                        return false;
                                    }
                                }

                                //filter out regular bylaws on the nvt screen(s)
                                if (Config.isFieldEnabled(DataFields.NON_VEHICLE_TICKETS) && !((Boolean) row.getField("NONVEHICLETICKETS").getValue())) {
                                    if (finalField == DataFields.NVT_BYLAW || finalField == DataFields.NVT_BYLAWID_1) {
                                        return false;
                                    } else if (finalField == DataFields.NVT_BYLAWID_2) {
                                        return false;
                                    }
                                }
                            }

                            return true;
                        } catch (Exception ex) {
                            // An exception while reading a row, for example a null value being
                            // unboxed, excludes only that row instead of aborting the whole list.
                            return false;
                        }
                    }
                });
                table.SortBy("VIEWORDER", "DESCRIPTION");
                for (DataFile.DataFileRow row : table.rows) {
                    items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("BYLAWID").getValue()));
                }

                bundle.putSerializable(ITEMS, items);
                break;
                }

            case NVT_LOCATION_STREET:
            case LOCATION_STREET:
            case LOCATION_CROSS_STREET_1:
            case LOCATION_CROSS_STREET_2:
            case NVT_LOCATION_CROSS_STREET_1:
            case NVT_LOCATION_CROSS_STREET_2:
                {
                if (fragment == null) {
                    fragment = new StringPicklistFragment();
                }

                // Street screens use a StringPicklistFragment limited to 200 characters.
                bundle.putInt(MAX_LENGTH, 200);
                break;
                }

            case LOCATION_BLOCK_NUMBER:
            case NVT_LOCATION_BLOCK_NUM:
                {
                fragment = new StringFragment();
                if(new Version().isGreaterThanOrEqual("8.0.73.64")){
                    bundle.putInt(MAX_LENGTH, 7);
                }else{
                    bundle.putInt(MAX_LENGTH, 5);
                }
                break;
                }

            case LOCATION_METER_NUMBER:
                {
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 8);
                break;
                }

            //  Contact information
            case TICKET_CONTACT_NAME:
                {
                // The name screen uses two all-caps inputs of up to 60 characters each, last name
                // first; its own PROMPT keeps getItem from adding the label prompt.
                fragment = new TwoItemFragment();
                bundle.putString(PROMPT, "Last Name");
                bundle.putString(PROMPT_2, "First Name");
                bundle.putInt(MAX_LENGTH, 60);
                bundle.putInt(MAX_LENGTH_2, 60);
                bundle.putBoolean(ALL_CAPS, true);
                bundle.putBoolean(ALL_CAPS_2, true);
                if (!Config.isFieldEnabled(DataFields.TICKET_CONTACT_FIRST_NAME)) {
                    bundle.putBoolean(FIELD_2_DISABLED, true);
                }
                break;
                }

            case TICKET_CONTACT_ADDRESS_SEARCH:
                {
                // Address search is a plain 100-character input, while the address screen below
                // uses NonVehicleTicketAddressFragment with the same limit.
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 100);
                break;
                }

            case TICKET_CONTACT_ADDRESS:
                {
                fragment = new NonVehicleTicketAddressFragment();
                bundle.putInt(MAX_LENGTH, 100);
                break;
                }

            case TICKET_CONTACT_CITY_ZIP:
                {
                // City allows 50 characters and ZIP allows 10, both in capitals.
                fragment = new TwoItemFragment();
                bundle.putString(PROMPT, "City");
                bundle.putString(PROMPT_2, "ZIP Code");
                bundle.putInt(MAX_LENGTH, 50);
                bundle.putInt(MAX_LENGTH_2, 10);
                bundle.putBoolean(ALL_CAPS, true);
                bundle.putBoolean(ALL_CAPS_2, true);
                break;
                }

            case TICKET_CONTACT_ID_NUMBER:
                {
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 50);
                break;
                }

            case TICKET_CONTACT_ACCOUNT_NUMBER:
                {
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 25);
                break;
                }

            case TICKET_CONTACT_DOB:
                {
                fragment = new StringFragment();
                bundle.putInt(MAX_LENGTH, 300);
                break;
                }

            case TICKET_CONTACT_STATE:
                {
                // Contact state uses the same active, sorted States list as STATEID, without the
                // toggleUncheck call.
                fragment = new PicklistFragment();

                DataFile.DataFileTable table = DataFiles.States.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {
                        return (Boolean) row.getField("ACTIVE").getValue();
                    }
                });
                table.SortBy("VIEWORDER", "DESCRIPTION");

                final PicklistItems items = new PicklistItems();
                for (DataFile.DataFileRow row : table.rows) {
                    items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("STATEID").getValue()));
                }

                bundle.putSerializable(ITEMS, items);
                break;
                }

            //  Violations
            case VIOLCODEID_0:
            case VIOLCODEID_1:
            case VIOLCODEID_2:
                fragment = new TicketViolationsFragment();
                break;

            case DELIVERY_SCREEN:
                fragment = new TicketDeliveryFragment();
                break;

            case SUMMARY_SCREEN:
                fragment = new TicketSummaryFragment();
                break;

            case TICKET_CPI_OPTION:
                fragment = new PicklistFragment();
                // PROMPT is stored with putSerializable, but it is still a String under the PROMPT
                // key, so getItem's containsKey check leaves "Ticket was..." in place.
                bundle.putSerializable(PROMPT, "Ticket was...");

                final PicklistItems cpiItems = new PicklistItems();
                // Item ids are CPIValues ordinals, so reordering that enum changes the stored
                // values.
                cpiItems.Items.add(new PicklistItems.PicklistItem("Placed on the Vehicle", CPIValues.VEHICLE.ordinal()));
                cpiItems.Items.add(new PicklistItems.PicklistItem("Given to the Owner", CPIValues.OWNER.ordinal()));

                bundle.putSerializable(ITEMS, cpiItems);
                break;

            //  Non-Vehicle Ticket Screens
            case NVT_SUMMARY_SCREEN:
                fragment = new NonVehicleTicketSummaryFragment();
                break;

            case NVT_SAVE_SCREEN:
                fragment = new NonVehicleTicketSaveFragment();
                break;

            case CASE_NUMBER:
            case NVT_CASE_NUMBER:
                {
                    // Check if the case number is enabled
                    if ((Config.isFieldEnabled(DataFields.CASE_NUMBER) && field == DataFields.CASE_NUMBER) || (Config.isFieldEnabled(DataFields.NVT_CASE_NUMBER) && field == DataFields.NVT_CASE_NUMBER)) {
                        fragment = new StringFragment();
                        bundle.putInt(MAX_LENGTH, 9);
                        bundle.putBoolean(NUMERIC_KEYBOARD, true);
                        bundle.putCharArray(CHAR_FILTER, new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' });
                    }
                    break;
                }
            default:
                break;
        }
        // Runs after every case, including unmatched fields, so ALL_CAPS is true in every bundle
        // passed through here, event screens included.
        bundle.putBoolean(ALL_CAPS, true);

        return fragment;
    }



    /**
     * Handles event picklist screens: EVENTID, PTYPEID and PLOCSECID each get a PicklistFragment
     * whose items come from activity.getItems(position), and any other field returns null, which
     * getItem reports as having no rendering; getItem calls it only after getTicketFragment
     * returned null.
     */
    public Fragment getEventFragment(int position, Bundle bundle) throws DataFileException {
        Fragment fragment = null;

        DataFields field = activity.getDataField(position);
        switch(field){
            case EVENTID:
                {
                fragment = new PicklistFragment();
                bundle.putSerializable(ITEMS, activity.getItems(position));
                break;
                }
            case PTYPEID:
                {
                fragment = new PicklistFragment();
                bundle.putSerializable(ITEMS, activity.getItems(position));
                break;
                }
            case PLOCSECID:
                {
                fragment = new PicklistFragment();
                bundle.putSerializable(ITEMS, activity.getItems(position));
                break;
                }
            default:
                break;
        }

        return fragment;
    }
}
