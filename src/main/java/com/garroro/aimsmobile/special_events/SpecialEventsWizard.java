/*
 * Runs a three-page picklist wizard that narrows a choice to an event, then a permit type, then a
 * location section, and hands the chosen ids to a permit validation activity. getItems builds each
 * page's picklist from the event data files; the permit-type list depends on the chosen event, and
 * the location list depends on the chosen permit type. The inner PageChangeListener stores each
 * page's pick and resets the later picks when an earlier one changes. Its canMove decides when to
 * leave the wizard for ValidatePermit or ValidatePermitLPR. The ids and the current page are kept
 * in fields that are written to the saved-state bundle and read back on recreation, and onResume
 * jumps to the furthest page the current ids allow.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;
import com.garroro.aimsmobile.wizard.WizardPagerAdapter;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SpecialEventsWizard extends WizardActivity
{
    /**
     * The array order fixes the page positions: 0 is the event, 1 the permit type and 2 the
     * location. getItems indexes this array directly, and setFragmentValue takes current_page from
     * a position in it.
     */
    @Override
    protected DataFields[] getAllScreens() {
        return new DataFields[]{
                DataFields.EVENTID,
                DataFields.PTYPEID,
                DataFields.PLOCSECID
        };
    }

    /**
     * Each value is written only when non-null, so a null eventid stays out of the bundle and
     * onCreate leaves the field null on restore. use_barcode is not written here; onCreate reads
     * it from the intent extras even when restoring.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (eventid != null) {
            outState.putInt(SpecialEventsWizard.ARG_EVENTID, eventid);
        }
        if (ptypeid != null) {
            outState.putInt(SpecialEventsWizard.ARG_PTYPEID, ptypeid);
        }
        if (plocsecid != null) {
            outState.putInt(SpecialEventsWizard.ARG_PLOCSECID, plocsecid);
        }
        if (current_page != null) {
            outState.putInt(SpecialEventsWizard.ARG_PAGE, current_page);
        }
    }

    public static final String ARG_PTYPEID = "ptypeid";
    public static final String ARG_PLOCSECID = "plocsecid";
    public static final String ARG_EVENTID = "eventid";
    public static final String ARG_USEBARCODE = "use_barcode";

    /**
     * Id of the "None (Validate All)" picklist entry. ptypeid and plocsecid start at this value,
     * and savePage resets them to it when an earlier page changes.
     */
    public static final int VALIDATE_ALL = -1; // NONE

    private ViewPager viewPager;

    /**
     * Null means no event has been chosen yet. In that case getItems returns null for the
     * permit-type page.
     */
    private Integer eventid = null;
    private Integer ptypeid = VALIDATE_ALL;
    private Integer plocsecid = VALIDATE_ALL;
    public static final String ARG_PAGE = "current_page";
    /**
     * Page position in getAllScreens order. onResume treats only values above 0 as a page to
     * restore; 0 lets it choose a page from the ids.
     */
    private Integer current_page = 0;
    /**
     * Null means the flag was never given; canMove treats null the same as false.
     */
    private Boolean use_barcode = null;

    @Override
    public void processFragmentClick(DataFields field, int pos, Object value) {

    }

    /**
     * The position goes through getDataField rather than getAllScreens, and any screen other than
     * the three known fields yields null.
     */
    public Object getValue(int position) {
        DataFields screen = getDataField(position);

        switch (screen) {
            case EVENTID:
                return eventid;
            case PTYPEID:
                return ptypeid;
            case PLOCSECID:
                return plocsecid;
        }

        return null;
    }

    /**
     * The position indexes getAllScreens directly. The permit-type page returns null while eventid
     * is null, and the location page returns null while ptypeid is null. Failed data-file reads
     * surface as DataFileException to the caller.
     */
    public PicklistItems getItems(int position) throws DataFileException {
        DataFields screen = getAllScreens()[position];

        switch (screen) {
            case PTYPEID:
                if (eventid != null) {
                    DataFile.DataFileTable permits = DataFiles.EventPermitInfo.Select(eventid);
                    permits.SortBy("DESCRIPTION");
                    PicklistItems items = new PicklistItems();
                    // The Validate All entry is always first, ahead of the permits sorted by
                    // description.
                    items.Items.add(new PicklistItems.PicklistItem("None (Validate All)", VALIDATE_ALL));
                    for (DataFile.DataFileRow row : permits.rows) {
                        items.Items.add(new PicklistItems.PicklistItem(
                                (String)row.getField("DESCRIPTION").getValue(),
                                (Integer)row.getField("PTYPEID").getValue()
                        ));
                    }
                    return items;
                }
                else {
                    return null;
                }
            case PLOCSECID:
                if (ptypeid != null) {
                    DataFile.DataFileTable permits;

                    // With Validate All chosen and the version test passing, the location list
                    // covers every permit type of the event instead of a single type. For example,
                    // if the event's permits have PTYPEID 4 and 7, every location row whose
                    // PTYPEID is 4 or 7 is listed.
                    if (ptypeid == VALIDATE_ALL
                            && (    (new Version().isGreaterThanOrEqual("9.0.26.101") && !new Version().isGreaterThanOrEqual("9.0.27.1")) ||
                                    (new Version().isGreaterThanOrEqual("9.0.27.24") ) ) ) {
                        // Reads only the PTYPEID column of this event's permits, and
                        // DistinctValues collapses repeated ids, so each type is tested once in
                        // the filter below.
                        Object[] ptypeids0 = DataFiles.EventPermitInfo.Select(eventid, new String[]{"PTYPEID"}, DataFile.NO_ROW_FILTER, -1).DistinctValues("PTYPEID");
                        // Copying to an Integer[] gives the filter a typed array to search.
                        // Arrays.copyOf throws ArrayStoreException if any value is not an Integer.
                        final Integer[] ptypeids = Arrays.copyOf(ptypeids0, ptypeids0.length, Integer[].class);
                        permits = DataFiles.EventPermitLocationInfo.Select(new DataFile.WhereCriteria() {
                            @Override
                            public boolean returnRow(DataFile.DataFileRow row) {
                                if (ArrayUtils.contains(ptypeids, row.getField("PTYPEID").getValue())) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                    else {
                        // Otherwise only the locations tied to the single chosen ptypeid are read.
                        permits = DataFiles.EventPermitLocationInfo.Select(ptypeid);
                    }

                    // Rows are not merged by PLOCSECID here, unlike the list built in
                    // setFragmentValue, so a location tied to several permit types can appear once
                    // per row.
                    permits.SortBy("DESCRIPTION");
                    PicklistItems items = new PicklistItems();
                    items.Items.add(new PicklistItems.PicklistItem("None (Validate All)", VALIDATE_ALL));
                    for (DataFile.DataFileRow row : permits.rows)
                    {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("PLOCSECID").getValue()));
                    }
                    return items;
                }
                else {
                    return null;
                }
            case EVENTID:
                // Keeps an event only if its start date is strictly before now and its end date
                // strictly after now. A null date does not exclude the event. For example, an
                // event whose end date equals the current instant is dropped, because after()
                // returns false for equal times.
                DataFile.DataFileTable events = DataFiles.EventInfo.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {
                        boolean valid = true;

                        if (row.getField("STARTDATE").getValue() != null && ((Date) row.getField("STARTDATE").getValue()).before(new Date()) == false) {
                            valid = false;
                        }
                        if (row.getField("ENDDATE").getValue() != null && ((Date) row.getField("ENDDATE").getValue()).after(new Date()) == false) {
                            valid = false;
                        }

                        return valid;
                    }
                });

                // Sorting by NUMBER and then EVENTNAME matches the "NUMBER - EVENTNAME" label
                // built below.
                events.SortBy("NUMBER", "EVENTNAME");
                PicklistItems items = new PicklistItems();
                for (DataFile.DataFileRow row : events.rows)
                {
                    items.Items.add(new PicklistItems.PicklistItem(
                            (String)row.getField("NUMBER").getValue() + " - " + (String)row.getField("EVENTNAME").getValue(),
                            (Integer) row.getField("EVENTID").getValue()
                    ));
                }
                // When no event passes the filter, a dialog is shown whose button finishes the
                // activity, and the empty list is still returned to the caller.
                if (items.Items.size() == 0) {
                    DialogHelper.showConfirmDialog(SpecialEventsWizard.this, "No Events", "No active events were found on this device", new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
                }
                return items;
        }
        // Reached only for a screen other than the three handled above.
        return null;
    }

    public Object getObject() {
        return null;
    }

    @Override
    public void setFragmentToolbar(DataFields field) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_events);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // When cleared() is true, only stop() runs, so no state is read and viewPager is never
        // assigned.
        if (cleared()) {
            stop();
        }
        else {
            // Saved state is read first; intent extras for the ids and page are read only on first
            // creation, so restored values are kept when the activity is recreated.
            if (savedInstanceState != null && savedInstanceState.keySet().contains(ARG_EVENTID)) {
                eventid = savedInstanceState.getInt(ARG_EVENTID);
            }
            if (savedInstanceState != null && savedInstanceState.keySet().contains(ARG_PTYPEID)) {
                ptypeid = savedInstanceState.getInt(ARG_PTYPEID);
            }
            if (savedInstanceState != null && savedInstanceState.keySet().contains(ARG_PLOCSECID)) {
                plocsecid = savedInstanceState.getInt(ARG_PLOCSECID);
            }
            if (savedInstanceState != null && savedInstanceState.keySet().contains(ARG_PAGE)) {
                current_page = savedInstanceState.getInt(ARG_PAGE);
            }

            // Restored only if the bundle holds the key; onSaveInstanceState itself does not write
            // it.
            if (savedInstanceState != null && savedInstanceState.keySet().contains(ARG_USEBARCODE)) {
                use_barcode = savedInstanceState.getBoolean(ARG_USEBARCODE);
            }

            Bundle extras = getIntent().getExtras();
            if (savedInstanceState == null && extras != null && extras.keySet().contains(ARG_EVENTID)) {
                eventid = extras.getInt(ARG_EVENTID);
            }
            if (savedInstanceState == null && extras != null && extras.keySet().contains(ARG_PTYPEID)) {
                ptypeid = extras.getInt(ARG_PTYPEID);
            }
            if (savedInstanceState == null && extras != null && extras.keySet().contains(ARG_PLOCSECID)) {
                plocsecid = extras.getInt(ARG_PLOCSECID);
            }
            if (savedInstanceState == null && extras != null && extras.keySet().contains(ARG_PAGE)) {
                current_page = extras.getInt(ARG_PAGE);
            }

            // Unlike the ids, the barcode extra is read even when restoring, so it overrides any
            // restored value.
            if (extras != null && extras.keySet().contains(ARG_USEBARCODE)) {
                use_barcode = extras.getBoolean(ARG_USEBARCODE);
            }

            // The adapter gets this activity to build its pages, and PageChangeListener supplies
            // the save, validate and load steps for each page change.
            viewPager = (ViewPager) findViewById(R.id.activity_special_events_viewpager);
            viewPager.setAdapter(new WizardPagerAdapter(this));
            viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));

            ((ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The keyboard button toggles the soft keyboard; the page-change callbacks
                    // below hide it on each move.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // finish() is only requested here, so the page selection below still runs in the same
        // call.
        super.onResume();
        if (AIMSMobile.getAgencyID() == null) {
            finish();
        }

        // current_page becomes non-zero once setFragmentValue has recorded a later page or an
        // extra or saved state supplied one, and then that page is restored as-is.
        if (current_page > 0) {
            viewPager.setCurrentItem(current_page);
        }
        else {
            // With no page to restore, the pager goes to the permit-type page when an event is
            // known. If a specific permit type is also known, the second setCurrentItem moves it
            // on to the location page. For example, extras with eventid 12 and ptypeid 5 land on
            // the location page. The comparison unboxes ptypeid, because VALIDATE_ALL is an int.
            if (eventid != null) {
                viewPager.setCurrentItem(getEnabledScreens().indexOf(DataFields.PTYPEID));
            }

            if (eventid != null && ptypeid != VALIDATE_ALL) {
                viewPager.setCurrentItem(getEnabledScreens().indexOf(DataFields.PLOCSECID));
            }
        }
    }

    /**
     * Back closes the whole wizard instead of returning to the previous page.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void processKeyTracking(String keys)
    {
        // Key input goes to whichever page the pager is showing.
        processFragmentKeypress(this, keys, viewPager.getCurrentItem());
    }

    /**
     * Per-page callbacks: savePage stores a pick, canMove checks it and may leave the wizard, and
     * setFragmentValue loads a page's list and current value.
     */
    private class PageChangeListener extends WizardPageChangeListener {

        public PageChangeListener(WizardActivity activity, ViewPager vp) {
            super(activity, vp);
        }

        @Override
        protected void savePage(DataFields page, Object value)
        {
            // The soft keyboard is hidden on every save.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

            // A null value leaves all state unchanged. A new event resets both later picks to
            // Validate All, and a new permit type resets the location, so no later pick outlives
            // the choice it depended on.
            switch(page) {
                case EVENTID:
                    if (value != null) {
                        eventid = (Integer) value;
                        ptypeid = VALIDATE_ALL;
                        plocsecid = VALIDATE_ALL;
                    }
                    break;

                case PTYPEID:
                    if (value != null) {
                        ptypeid = (Integer) value;
                        plocsecid = VALIDATE_ALL;
                    }
                    break;

                case PLOCSECID:
                    if (value != null) {
                        plocsecid = (Integer) value;
                    }
                    break;

                default:
                    // Any screen beyond the three handled ones only gets a toast and nothing is
                    // stored.
                    Toast.makeText(activity, "Saving value for screen \"" + page.toString() + "\" not enabled", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected boolean canMove(DataFields page, Object value)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

            // Returns false whenever the value is missing or another activity is started, so the
            // pager never advances past a page that ends the wizard.
            boolean canProceed = true;

            switch(page) {
                case EVENTID:
                    if (value == null) {
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must select an event to proceed");
                        canProceed = false;
                    }
                    break;

                case PTYPEID:
                    if (value == null) {
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must select a permit type, or select \"None (Validate All)\" to do validation of any permit for the selected event");
                        canProceed = false;
                    }
                    else if (ptypeid == VALIDATE_ALL && (Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) == false || (use_barcode != null && use_barcode == true)
                            || (    !(new Version().isGreaterThanOrEqual("9.0.26.101") && !new Version().isGreaterThanOrEqual("9.0.27.1")) &&
                            !(new Version().isGreaterThanOrEqual("9.0.27.24") ) ))) {
                        // Reached when Validate All is the saved ptypeid and one of these holds:
                        // LPR plate search is disabled, barcode use was requested, or the version
                        // test used in getItems fails. The location page is then skipped and
                        // ValidatePermit opens with plocsecid still at Validate All. Otherwise the
                        // wizard moves on to the location page. The test reads the ptypeid field
                        // rather than the value argument.
                        Intent intent = new Intent(SpecialEventsWizard.this, ValidatePermit.class);
                        intent.putExtra(SpecialEventsWizard.ARG_EVENTID, eventid);
                        intent.putExtra(SpecialEventsWizard.ARG_PTYPEID, ptypeid);
                        intent.putExtra(SpecialEventsWizard.ARG_PLOCSECID, plocsecid);
                        startActivity(intent);
                        finish();
                        canProceed = false;
                    }
                    break;

                case PLOCSECID:
                    if (value == null) {
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must select a location, or select \"None (Validate All)\" to do validation of any location for the selected permit type");
                        canProceed = false;
                    }
                    else {
                        // The LPR screen opens only when plate search is enabled, barcode use was
                        // not requested, and the version test passes; every other case uses
                        // ValidatePermit. Both receive the same three ids.
                        if (Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED)
                                && (use_barcode == null || use_barcode == false)
                                && ((new Version().isGreaterThanOrEqual("9.0.26.101") && !new Version().isGreaterThanOrEqual("9.0.27.1")) ||
                                    (new Version().isGreaterThanOrEqual("9.0.27.24") ) )) {
                            Intent intent = new Intent(SpecialEventsWizard.this, ValidatePermitLPR.class);
                            intent.putExtra(SpecialEventsWizard.ARG_EVENTID, eventid);
                            intent.putExtra(SpecialEventsWizard.ARG_PTYPEID, ptypeid);
                            intent.putExtra(SpecialEventsWizard.ARG_PLOCSECID, plocsecid);
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(SpecialEventsWizard.this, ValidatePermit.class);
                            intent.putExtra(SpecialEventsWizard.ARG_EVENTID, eventid);
                            intent.putExtra(SpecialEventsWizard.ARG_PTYPEID, ptypeid);
                            intent.putExtra(SpecialEventsWizard.ARG_PLOCSECID, plocsecid);
                            startActivity(intent);
                        }
                        // The wizard finishes after either launch, so Back from the validation
                        // screen does not return here.
                        finish();
                        canProceed = false;
                    }
                    break;

                default:
                    break;
            }

            // The click flag is cleared on every path, including those that launch another
            // activity.
            activity.processing_click = false;
            return canProceed;
        }

        protected void setFragmentValue(DataFields page, IWizardFragment fragment) {
            ((Button)findViewById(R.id.bottom_action_bar_button_right)).setText("Next");
            // current_page is taken from the page's index in getAllScreens, the same ordering
            // onResume and onSaveInstanceState rely on.
            current_page = Arrays.asList(getAllScreens()).indexOf(page);

            if (fragment != null) {
                switch (page) {
                    case PTYPEID:
                        try {
                            DataFile.DataFileTable permits = DataFiles.EventPermitInfo.Select(eventid);
                            permits.SortBy("DESCRIPTION");
                            PicklistItems items = new PicklistItems();
                            items.Items.add(new PicklistItems.PicklistItem("None (Validate All)", VALIDATE_ALL));
                            for (DataFile.DataFileRow row : permits.rows) {
                                items.Items.add(new PicklistItems.PicklistItem(
                                        (String) row.getField("DESCRIPTION").getValue(),
                                        (Integer) row.getField("PTYPEID").getValue()
                                ));
                            }
                            ((PicklistFragment) fragment).setItems(items);
                        }
                        catch (DataFileException e) {
                            // On a read failure the page gets an empty list and a toast, and the
                            // stored ptypeid is still set as its value below.
                            Toast.makeText(activity, "Error reading EventPermits.dat file", Toast.LENGTH_LONG).show();
                            ((PicklistFragment) fragment).setItems(new PicklistItems());
                        }
                        fragment.setValue(ptypeid);
                        break;

                    case PLOCSECID:
                        try {
                            DataFile.DataFileTable permits;

                            // Same choice as in getItems: with Validate All chosen and the version
                            // test passing, locations for every permit type of the event are
                            // listed.
                            if (ptypeid == VALIDATE_ALL
                                    && (    (new Version().isGreaterThanOrEqual("9.0.26.101") && !new Version().isGreaterThanOrEqual("9.0.27.1")) ||
                                            (new Version().isGreaterThanOrEqual("9.0.27.24") ) ) ) {
                                Object[] ptypeids0 = DataFiles.EventPermitInfo.Select(eventid, new String[]{"PTYPEID"}, DataFile.NO_ROW_FILTER, -1).DistinctValues("PTYPEID");
                                final Integer[] ptypeids = Arrays.copyOf(ptypeids0, ptypeids0.length, Integer[].class);
                                permits = DataFiles.EventPermitLocationInfo.Select(new DataFile.WhereCriteria() {
                                    @Override
                                    public boolean returnRow(DataFile.DataFileRow row) {
                                        if (ArrayUtils.contains(ptypeids, row.getField("PTYPEID").getValue())) {
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                            }
                            else {
                                permits = DataFiles.EventPermitLocationInfo.Select(ptypeid);
                            }

                            permits.SortBy("DESCRIPTION");
                            // tracks locations already added so each appears only once
                            Map plocsec = new HashMap();
                            PicklistItems locs = new PicklistItems();
                            locs.Items.add(new PicklistItems.PicklistItem("None (Validate All)", VALIDATE_ALL));
                            for (DataFile.DataFileRow row : permits.rows) {
                                // Assigning to int unboxes the id, which throws if a row's
                                // PLOCSECID is null. Because the rows are already sorted by
                                // description, the first description for each id in that order
                                // becomes its label. For example, rows "A Lot" and "B Lot" that
                                // both carry id 10 yield a single entry, "A Lot".
                                int id = (Integer)row.getField("PLOCSECID").getValue();
                                if (!plocsec.containsKey(id)) {
                                    plocsec.put(id, true);
                                    locs.Items.add(new PicklistItems.PicklistItem(
                                            (String) row.getField("DESCRIPTION").getValue(),
                                            (Integer) row.getField("PLOCSECID").getValue()));
                                }
                            }
                            ((PicklistFragment) fragment).setItems(locs);
                        }
                        catch (DataFileException e) {
                            Toast.makeText(activity, "Error reading EventPermits.dat file", Toast.LENGTH_LONG).show();
                            ((PicklistFragment) fragment).setItems(new PicklistItems());
                        }
                        // Set after the list, so an empty list from a failed read still receives
                        // the stored plocsecid.
                        fragment.setValue(plocsecid);
                        break;

                    case EVENTID:
                        // The event page only gets its value here; its list comes from getItems.
                        fragment.setValue(eventid);
                        break;

                    default:
                        Toast.makeText(activity, "Loading value for screen \"" + page.toString() + "\" not enabled", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * No page is ever skipped.
         */
        protected boolean skipPage(DataFields page)
        {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
