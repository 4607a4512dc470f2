/*
 * Runs a paged form that collects a vehicle timing entry (plate, state, optional VIN, meter and
 * two stem positions) and stores it in the local timing database. A ViewPager fed by
 * TimingEntryPagerAdapter builds one input fragment per enabled screen. PageChangeListener copies
 * each page's value into the shared current_entry, validates it, decides which pages to skip and
 * relabels the next button. Plate capture, voice recognition, barcode scanning and the vehicle
 * lookup run as child activities; their results return through onActivityResult and are written
 * into current_entry and the visible fragment. The entry is saved when the last enabled screen
 * passes validation, or when a successful lookup returns while the last screen is state or VIN.
 */
package com.garroro.aimsmobile.timing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.LPRPortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.BarcodeScannerUtils;
import com.garroro.aimsmobile.realtime_lookups.VehicleLookup;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Wizard activity for timing entries; the inherited helpers getDataField, getNumEnabledScreens,
 * getDataFieldIndex and getFragmentByPosition all take ViewPager positions counted over enabled
 * screens only.
 */
public class TimingEntryWizard extends WizardActivity {
    FragmentPagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * The entry being built; every page reads from and writes to this one object, and it is what
     * gets saved to the database and put into the saved-state bundle under "timing_entry".
     */
    TimingEntry current_entry;
    /**
     * True while an LPR camera or vehicle lookup started here is pending; each launch checks it
     * first so that repeated page changes or clicks start only one, and onActivityResult clears it
     * for both of those request codes whatever the result.
     */
    boolean lookup_running = false;

    /**
     * Screen order, cached on the first getAllScreens call; because the field is static, the
     * version check runs once per process and is shared by every instance.
     */
    private static DataFields[] dataFields = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("TimingEntryWizard.onCreate() called");

        setContentView(R.layout.activity_timing_entry_wizard);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        //exit out if user cannot access this screen
        if (cleared()) {
            stop();
        } else{


            // Intent extras are checked before the saved-state bundle, so when both hold
            // "timing_entry" the one from the launching intent wins; when neither has it, a new
            // TimingEntry starts the wizard.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("timing_entry"))
                current_entry = (TimingEntry)bundle.getSerializable("timing_entry");
            else if(savedInstanceState != null && savedInstanceState.containsKey("timing_entry"))
                current_entry = (TimingEntry)savedInstanceState.getSerializable("timing_entry");
            else {
                current_entry = new TimingEntry();
            }

            viewPager = (ViewPager) findViewById(R.id.activity_timing_entry_wizard_viewpager);
            pagerAdapter = new TimingEntryPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            // Every page change goes through PageChangeListener, which saves, validates and skips
            // pages as defined in the inner class below.
            viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));

            ImageButton keyboard_button = ((ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard));
            keyboard_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Toggles the soft keyboard for the button's window: shows it when hidden and
                    // hides it when shown.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt for the current page's field each time it is created, so the visible
        // action buttons follow the page.
        DataFields field = getDataField(viewPager.getCurrentItem());
        setFragmentToolbar(field, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.voice_recognition_item:
                // Asks the speech recognizer for up to five free-form US English guesses;
                // onActivityResult uses only the first one.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                // setFragmentToolbar adds this item only when a recognizer activity exists; the
                // catch covers one that cannot be found at launch, and the press is still reported
                // as handled.
                try {
                    startActivityForResult(intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                }

                return true;
            case R.id.camera_item:
                Intent intent_camera = new Intent(this, PortraitCamera.class);
                // Capture names are "T-", the entry guid and the value of GetNumTimingAttachments,
                // e.g. "T-{guid}-2" when it returns 2; onDestroy removes files by this "T-"
                // prefix.
                intent_camera.putExtra("filename", "T-" + current_entry.guid + "-" + TimingEntry.GetNumTimingAttachments(current_entry));
                startActivity(intent_camera);
                return true;
            case R.id.barcode_scanner_item:
                // The scanner activity class comes from BarcodeScannerUtils; its result comes back
                // under BARCODE_SCANNER_REQUEST_CODE with the scanned text in the "object" extra.
                Intent barcodeScanner = new Intent(this, BarcodeScannerUtils.getDefaultBarcodeScanner());
                startActivityForResult(barcodeScanner, Constants.BARCODE_SCANNER_REQUEST_CODE);
                return true;
            default:
                return false;
        }
    }

    /**
     * Routes results from the four child activities by request code; each branch writes into the
     * fragment of the current page or into current_entry, and the lookup and LPR branches clear
     * lookup_running before checking the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //voice recognition
        if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the recognizer's top guess is applied to the current page.
                final String resultValue = results.get(0);

                IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                DataFields dataField = getDataField(viewPager.getCurrentItem());

                String formatted_string = resultValue;

                // For identifier-like fields, spaces and underscores are stripped, so spoken "ABC
                // 123" becomes "ABC123"; all other fields keep the recognizer text unchanged.
                switch (dataField) {
                    case VEHICLE_YEAR:
                    case PERMIT_NUMBER:
                    case DOUBLE_PERMIT_NUMBER:
                    case PLATE_NUMBER:
                    case DOUBLE_PLATE_NUMBER:
                    case VEHICLE_VIN:
                    case VEHICLE_VIN4:
                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                    case LOCATION_METER_NUMBER:
                    case LOCATION_BLOCK_NUMBER:
                    case TIMING_ENTRY_WIZARD_PLATE:
                    case TIMING_ENTRY_WIZARD_VIN:
                        formatted_string = formatted_string.replace(" ", "");
                        formatted_string = formatted_string.replace("_", "");
                        break;

                }
                fragment.setValue(formatted_string);
            }
        } else if (requestCode == Constants.BARCODE_SCANNER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                    if (data.hasExtra("object")) {
                        IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                        fragment.setValue(data.getStringExtra("object"));
                    }
            } else {
                // Any non-OK scan result calls the keyboard helper with true, as the LPR branch
                // does when it returns to a text page.
                KeyboardUtils.showKeyboardToggle(this, true);
            }
        } else if(requestCode == Constants.VEHICLE_LOOKUP_REQUEST_CODE){
            //lookup result
            lookup_running = false;

            // A successful lookup finishes the wizard only when the last enabled screen is state
            // or VIN, meaning no meter or stem page follows; otherwise nothing more happens here.
            if(resultCode == Activity.RESULT_OK){
                IWizardFragment curr_fragment = getFragmentByPosition(viewPager.getCurrentItem());
                if(curr_fragment instanceof StringFragment){
                    KeyboardUtils.showKeyboardToggle(this, false);
                }

                //if the last screen is state or VIN, save and finish
                if(getDataField(getNumEnabledScreens() - 1) == DataFields.TIMING_ENTRY_WIZARD_STATE || getDataField(getNumEnabledScreens() - 1) == DataFields.TIMING_ENTRY_WIZARD_VIN){
                    // The open, insert and close sequence is held under the shared
                    // TimingSQLiteHelper lock, so it does not interleave with other code that
                    // takes the same lock.
                    TimingSQLiteHelper data_source = new TimingSQLiteHelper(this);
                    synchronized (TimingSQLiteHelper.getLockingObject()) {
                        data_source.open();
                        data_source.insertTimingEntryLocal(current_entry, true);
                        data_source.close();
                    }
                    finish();
                }
            } else if(resultCode == Activity.RESULT_CANCELED){
                //return to the state field
                for(int field = 0; field < getNumEnabledScreens(); field++){
                    if(getDataField(field) == DataFields.TIMING_ENTRY_WIZARD_STATE){
                        viewPager.setCurrentItem(field);
                        break;
                    }
                }
            }

        } else if(requestCode == Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE){
            lookup_running = false;

            // A returned Ticket supplies plate and state. They are copied into current_entry first
            // and then pushed into the state and plate fragments, so the entry holds them even
            // when a fragment is missing.
            if(resultCode == Activity.RESULT_OK && data.getSerializableExtra("ticket") != null){
                Ticket t = (Ticket)data.getSerializableExtra("ticket");

                current_entry.platenumber = t.Vehicle.PlateNumber;
                current_entry.stateid = t.Vehicle.stateid;

                int field = getDataFieldIndex(DataFields.TIMING_ENTRY_WIZARD_STATE);

                // Each index is checked before it is used, and a null fragment is skipped, so a
                // page without a fragment keeps only the current_entry copy.
                if(field > 0){
                    IWizardFragment fragment = getFragmentByPosition(field);
                    if(fragment != null)
                        fragment.setValue(current_entry.stateid);
                }

                field = getDataFieldIndex(DataFields.TIMING_ENTRY_WIZARD_PLATE);
                if(field >= 0 && getFragmentByPosition(field) != null){
                    getFragmentByPosition(field).setValue(current_entry.platenumber);
                }
            }

            //open keyboard
            IWizardFragment curr_fragment = getFragmentByPosition(viewPager.getCurrentItem());

            if(curr_fragment instanceof StringFragment){
                KeyboardUtils.showKeyboardToggle(this, true);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same "timing_entry" key that onCreate reads, so a recreated activity
        // resumes with the partly filled entry unless an intent extra overrides it.
        savedInstanceState.putSerializable("timing_entry", current_entry);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back and the up arrow both ask for confirmation; only the positive button ends the
        // wizard, and nothing is saved on this path.
        DialogHelper.showConfirmDialog(this, "Cancel Entry?", "Are you sure you want to cancel this vehicle timing entry?", new DialogHelper.DialogButtonClick() {
            @Override
            public void onClick() {
                KeyboardUtils.showKeyboardToggle(TimingEntryWizard.this, true);
                TimingEntryWizard.this.finish();
            }
        }, DialogHelper.AlertType.two_button);
    }

    @Override
    public void onDestroy() {
        // Deletes every file in the image and video directories whose name starts with the "T-"
        // prefix used for this wizard's captures; listFiles yields null for a missing or
        // unreadable directory, so each loop is guarded.
        super.onDestroy();

        //clean up any images that have not been saved
        File[] images = AIMSMobile.imageDir.listFiles();
        File[] videos = AIMSMobile.videoDir.listFiles();

        if (images != null)
            for (File image : images)
                if (image.getName().startsWith("T-"))
                    image.delete();

        if (videos != null)
            for (File video : videos)
                if (video.getName().startsWith("T-"))
                    video.delete();
    }

    @Override
    protected DataFields[] getAllScreens(){
        if(dataFields == null){
            Version version = new Version();
            if(version.isGreaterThanOrEqual("8.0.77.23")){
                dataFields = new DataFields[]{DataFields.TIMING_ENTRY_WIZARD_PLATE, DataFields.TIMING_ENTRY_WIZARD_STATE, DataFields.TIMING_ENTRY_WIZARD_VIN, DataFields.TIMING_ENTRY_WIZARD_METER, DataFields.TIMING_ENTRY_WIZARD_STEM1, DataFields.TIMING_ENTRY_WIZARD_STEM2};
            } else{
                dataFields = new DataFields[]{DataFields.TIMING_ENTRY_WIZARD_PLATE, DataFields.TIMING_ENTRY_WIZARD_STATE, DataFields.TIMING_ENTRY_WIZARD_METER, DataFields.TIMING_ENTRY_WIZARD_STEM1, DataFields.TIMING_ENTRY_WIZARD_STEM2};
            }
        }

        return dataFields;
    }


    public void setFragmentToolbar(DataFields field, Menu menu){
        menu.clear();

        //voice recognition
        PackageManager pm = getPackageManager();
        IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());

        if(fragment instanceof StringFragment || fragment instanceof StringPicklistFragment){
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            //check to see if voice recognition is available
            List<?> activities = pm.queryIntentActivities(intent, 0);
            if (activities.size() > 0) {
                MenuItem item = menu.add(0, R.id.voice_recognition_item, 0, "Voice Recognition");
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.device_access_mic);
            }
        }

        switch(field){
            case TIMING_ENTRY_WIZARD_VIN:
            case TIMING_ENTRY_WIZARD_PLATE:
                Version version = new Version();
                if(version.isGreaterThanOrEqual("9.0.31.3")){
                    MenuItem item = menu.add(0, R.id.camera_item, 0, "Capture Image/Video");
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.device_access_camera);
                }

                //barcode scanner
                MenuItem item = menu.add(0, R.id.barcode_scanner_item, 0, "Barcode Scanner");
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.collections_view_as_list_rotated);

                break;
            case TIMING_ENTRY_WIZARD_STATE:
            case TIMING_ENTRY_WIZARD_STEM1:
            case TIMING_ENTRY_WIZARD_STEM2:
                Version v = new Version();
                if(v.isGreaterThanOrEqual("9.0.31.3")){
                    MenuItem item_camera = menu.add(0, R.id.camera_item, 0, "Capture Image/Video");
                    item_camera.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item_camera.setIcon(R.drawable.device_access_camera);
                }
                break;
        }
    }

    @Override
    public Object getObject() {
        // Gives the base wizard code the entry being edited.
        return current_entry;
    }

    @Override
    public Object getValue(int position) {
        DataFields dataField = getDataField(position);

        switch(dataField){
            case TIMING_ENTRY_WIZARD_PLATE:
                SharedPreferencesAccessor.SettingPreferencesAccessor settings_data = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                final boolean default_to_keyboard = settings_data.getBoolean("default_to_keyboard", false);

                if(current_entry != null && current_entry.platenumber == null && current_entry.stateid == null && Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) && !default_to_keyboard && !lookup_running && position == 0){
                    //display camera
                    lookup_running = true;

                    Ticket t = new Ticket();
                    t.timingEntryGUID = current_entry.guid;
                    // The Ticket carries only the entry guid, and the filename ends in "-lpr",
                    // e.g. "T-{guid}-0-lpr" when the attachment count is 0; the result comes back
                    // under LPR_PORTRAIT_CAMERA_REQUEST_CODE.
                    startActivityForResult(new Intent(TimingEntryWizard.this, LPRPortraitCamera.class).putExtra("ticket", t).putExtra("plate_search", false).putExtra("filename", "T-" + current_entry.guid + "-" + TimingEntry.GetNumTimingAttachments(current_entry) + "-lpr"), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
                }
                break;
        }

        return null;
    }

    @Override
    public void processFragmentClick(DataFields field, int position, Object entry) {
        switch(field){
            case TIMING_ENTRY_WIZARD_PLATE:

                if(!lookup_running){
                    //display camera
                    lookup_running = true;
                    startActivityForResult(new Intent(TimingEntryWizard.this, LPRPortraitCamera.class).putExtra("ticket", new Ticket()).putExtra("plate_search", false).putExtra("filename", "T-" + current_entry.guid + "-" + TimingEntry.GetNumTimingAttachments(current_entry) + "-lpr"), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
                }
                break;
        }
    }

    @Override
    public PicklistItems getItems(int position) throws DataFileException {
        return null;
    }

    @Override
    public void processKeyTracking(String s) {

    }

    /**
     * Creates one fragment per enabled screen on demand and configures it through an argument
     * Bundle; the count and titles come from the wizard's enabled screen list.
     */
    private class TimingEntryPagerAdapter extends FragmentPagerAdapter {
        public TimingEntryPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            try {
                Bundle bundle = new Bundle();

                DataFields field = getDataField(position);
                switch (field) {
                    case TIMING_ENTRY_WIZARD_PLATE:
                        fragment = new StringFragment();
                        bundle.putInt("max_length", 12);
                        bundle.putBoolean("all_caps", true);
                        bundle.putCharArray("char_filter", InputFilters.PLATE_ALLOWED_CHARS);
                        if(Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED)){
                            // The "button" argument is set only when LPR plate search is enabled,
                            // which matches the camera launch that processFragmentClick performs
                            // for the plate field.
                            bundle.putBoolean("button", true);
                        }
                        break;
                    case TIMING_ENTRY_WIZARD_VIN:
                        fragment = new StringFragment();
                        bundle.putInt("max_length", 18);
                        bundle.putBoolean("all_caps", true);
                        bundle.putCharArray("char_filter", InputFilters.VIN_ALLOWED_CHARS);
                        break;
                    case TIMING_ENTRY_WIZARD_STATE:
                        fragment = new PicklistFragment();

                        // Keeps only rows whose ACTIVE field is true, then sorts them by VIEWORDER
                        // and DESCRIPTION. Each picklist item shows DESCRIPTION and carries the
                        // integer STATEID, which savePage later stores as stateid.
                        DataFile.DataFileTable table = DataFiles.States.Select(
                                new DataFile.WhereCriteria() {
                                    @Override
                                    public boolean returnRow(DataFile.DataFileRow row) {
                                        // The cast expects ACTIVE to hold a Boolean; a null or
                                        // another type throws and is handled by the catch below.
                                        return (boolean) row.getField("ACTIVE").getValue();
                                    }
                                }
                        );
                        table.SortBy("VIEWORDER", "DESCRIPTION");

                        PicklistItems items = new PicklistItems();

                        for (DataFile.DataFileRow row : table.rows)
                            items.Items.add(new PicklistItems.PicklistItem(
                                    (String) row.getField("DESCRIPTION").getValue(),
                                    (int) row.getField("STATEID").getValue()));

                        bundle.putSerializable("items", items);
                        break;
                    case TIMING_ENTRY_WIZARD_METER:
                        fragment = new StringFragment();
                        bundle.putInt("max_length", 8);
                        bundle.putBoolean("all_caps", true);
                        break;
                    case TIMING_ENTRY_WIZARD_STEM1:
                    case TIMING_ENTRY_WIZARD_STEM2:
                        fragment = new StemFragment();
                        break;
                    default:
                        fragment = null;
                }

                // Reached through the default case. The activity is finished, but a placeholder
                // StringFragment is still returned so that the pager gets an object.
                if(fragment == null){
                    Toast.makeText(TimingEntryWizard.this, "Screen \"" + getDataField(position).toString() + "\" has no rendering defined", Toast.LENGTH_LONG).show();

                    fragment = new StringFragment();
                    finish();
                } else {
                    // The prompt is the page title plus a colon, e.g. a label "Plate" becomes
                    // "Plate:"; the position is passed alongside it.
                    bundle.putString("prompt", getPageTitle(position) + ":");
                    bundle.putInt("position", position);

                    fragment.setArguments(bundle);
                }
            } catch (Exception e) {
                // Any exception while building a page, such as a bad state row, shows the field
                // name, returns a placeholder and finishes the wizard.
                Toast.makeText(TimingEntryWizard.this, "Error loading control for screen: " + getDataField(position).toString(), Toast.LENGTH_LONG).show();
                fragment = new StringFragment();
                finish();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Counts only enabled screens, so pager positions line up with the indexing of
            // getDataField.
            return getNumEnabledScreens();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return DataFields.getLabel(getDataField(position));
        }
    }

    /**
     * Supplies the field-specific hooks of the base page-change logic: savePage stores a page's
     * value, canMove validates it and may start the lookup or save, skipPage hides pages, and
     * setFragmentValue fills a page from current_entry.
     */
    private class PageChangeListener extends WizardPageChangeListener {
        public PageChangeListener(WizardActivity activity, ViewPager viewPager) {
            super(activity, viewPager);
        }

        @Override
        protected void savePage(DataFields field, Object value) {
            switch(field){
                case TIMING_ENTRY_WIZARD_PLATE:
                    if(value instanceof String)
                        current_entry.platenumber = (String)value;
                    break;
                case TIMING_ENTRY_WIZARD_VIN:
                    if(value instanceof String)
                        current_entry.vin = (String)value;
                    break;
                case TIMING_ENTRY_WIZARD_STATE:
                    if(value instanceof Integer)
                        current_entry.stateid = (Integer)value;
                    break;
                case TIMING_ENTRY_WIZARD_STEM1:
                    if(value instanceof Integer)
                        current_entry.Stem1 = (Integer)value;
                    else
                        current_entry.Stem1 = null;
                    break;
                case TIMING_ENTRY_WIZARD_STEM2:
                    if(value instanceof Integer)
                        current_entry.Stem2 = (Integer)value;
                    else
                        current_entry.Stem2 = null;
                    break;
                case TIMING_ENTRY_WIZARD_METER:
                    if(value instanceof String)
                        current_entry.meternumber = (String)value;
                    break;
            }
        }

        @Override
        protected boolean canMove(DataFields fieldValue, Object value) {
            boolean result = true;
            switch(fieldValue){
                case TIMING_ENTRY_WIZARD_PLATE:
                    //if vin is not enabled, then user must enter plate
                    if(getAllScreens()[2] != DataFields.TIMING_ENTRY_WIZARD_VIN && (!(value instanceof String) || value == null || ((String)value).isEmpty())){
                        result = false;
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a plate number");
                    }

                    break;
                case TIMING_ENTRY_WIZARD_VIN:
                    //without a VIN, a plate and state are required
                    if((!(value instanceof String) || value == null || ((String)value).isEmpty()) &&
                            (current_entry.platenumber == null || current_entry.platenumber.isEmpty() || current_entry.stateid == null)){
                        result = false;
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a Plate or VIN number");
                    }

                    break;
                case TIMING_ENTRY_WIZARD_STATE:
                    if(!(value instanceof Integer) || value == null){
                        result = false;
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must select a state");

                        break;
                    }

                    // Existing entries are fetched for the current location, location id,
                    // direction and block. Each filter becomes null when its value is zero, null
                    // or empty.
                    List<TimingEntry> overloading_timing_entries = new ArrayList<TimingEntry>(0);

                    TimingSQLiteHelper data_source = new TimingSQLiteHelper(TimingEntryWizard.this);

                    synchronized (TimingSQLiteHelper.getLockingObject()) {
                        data_source.open();
                        overloading_timing_entries = data_source.getAllEntries((current_entry.Location != null && current_entry.locationid != 0) ? current_entry.Location : null, (current_entry.locationid != 0) ? current_entry.locationid : null, (current_entry.directionid != null && current_entry.directionid != 0) ? current_entry.directionid : null, (current_entry.blocknumber != null && !current_entry.blocknumber.isEmpty()) ? current_entry.blocknumber : null);
                        data_source.close();
                    }

                    // An entry counts as a duplicate only if it is not Removed and matches
                    // current_entry's plate, ignoring case, and stateid. The first match blocks
                    // moving on and offers to open it in TimingSummary.
                    for (final TimingEntry entry : overloading_timing_entries) {
                        if (entry.Removed || entry.platenumber == null || !entry.platenumber.equalsIgnoreCase(current_entry.platenumber) || entry.stateid == null || !entry.stateid.equals(current_entry.stateid))
                            continue;

                        result = false;
                        DialogHelper.showConfirmDialog(TimingEntryWizard.this, "Duplicate Timing Entry", "Timing Entry already exists for current Block Number, Direction and Location. View Details?", new DialogHelper.DialogButtonClick() {
                            @Override
                            public void onClick() {
                                Intent return_intent = new Intent(TimingEntryWizard.this, TimingSummary.class);
                                return_intent.putExtra("timing_entry", entry);
                                startActivity(return_intent);
                            }
                        }, DialogHelper.AlertType.two_button);
                        break;
                    }

                    break;
                case TIMING_ENTRY_WIZARD_STEM1:
                case TIMING_ENTRY_WIZARD_STEM2:
                    if(!(value instanceof Integer) || value == null){
                        result = false;
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must select a stem position");
                    }

                    break;
            }

            if(result){
                // When no lookup is pending, passing the VIN or state page starts VehicleLookup
                // with plate, state, VIN and guid in a new Ticket; the save for that case happens
                // in onActivityResult. The else-if runs only for other pages, or while a lookup is
                // already pending.
                if((fieldValue == DataFields.TIMING_ENTRY_WIZARD_VIN || fieldValue == DataFields.TIMING_ENTRY_WIZARD_STATE) && !lookup_running){
                    //look up vehicle info
                    lookup_running = true;
                    Ticket t = new Ticket();
                    t.Vehicle.PlateNumber = current_entry.platenumber;
                    t.Vehicle.stateid = current_entry.stateid;
                    t.Vehicle.setVIN(current_entry.vin);
                    t.timingEntryGUID = current_entry.guid;

                    startActivityForResult(new Intent(TimingEntryWizard.this, VehicleLookup.class).putExtra("ticket", t), Constants.VEHICLE_LOOKUP_REQUEST_CODE);
                }else if(getDataField(getNumEnabledScreens() - 1) == fieldValue){
                    AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith("T-" + current_entry.guid);
                        }
                    });

                    AIMSMobile.videoDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith("T-" + current_entry.guid);
                        }
                    });

                    // Passing the last enabled page saves current_entry under the shared database
                    // lock and finishes; this is the step that setFragmentValue labels "Finish".
                    TimingSQLiteHelper data_source = new TimingSQLiteHelper(activity);
                    synchronized (TimingSQLiteHelper.getLockingObject()) {
                        data_source.open();
                        data_source.insertTimingEntryLocal(current_entry, true);
                        data_source.close();
                        activity.finish();
                    }
                }
            }

            activity.processing_click = false;
            return result;
        }

        @Override
        protected boolean skipPage(DataFields fieldValue) {
            boolean skip = false;

            switch(fieldValue){
                case TIMING_ENTRY_WIZARD_VIN:
                    if(!(current_entry.platenumber == null || current_entry.platenumber.trim().isEmpty() || current_entry.stateid == null)){
                        skip = true;
                    }
                    break;
                case TIMING_ENTRY_WIZARD_STATE:
                    if(current_entry.platenumber == null || current_entry.platenumber.trim().isEmpty()){
                        skip = true;
                    }

                    break;
                case TIMING_ENTRY_WIZARD_METER:
                    skip = !Config.isFieldEnabled(DataFields.METER_IN_TIMING);

                    break;
            }

            return skip;
        }

        @Override
        protected void setFragmentValue(DataFields fieldValue, IWizardFragment fragment) {
            if(fragment != null){
                Button right_button = (Button)findViewById(R.id.bottom_action_bar_button_right);
                right_button.setText("Next");

                switch(fieldValue){
                    case TIMING_ENTRY_WIZARD_PLATE:
                        fragment.setValue(current_entry.platenumber);

                        SharedPreferencesAccessor.SettingPreferencesAccessor settings_data = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                        final boolean default_to_keyboard = settings_data.getBoolean("default_to_keyboard", false);

                        // Same camera auto-launch as getValue, minus the position check, so
                        // reaching an empty plate page opens the LPR camera once unless the user
                        // prefers the keyboard or a lookup is pending.
                        if(current_entry.platenumber == null && current_entry.stateid == null && Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) && !default_to_keyboard && !lookup_running){

                            //display camera
                            lookup_running = true;
                            startActivityForResult(new Intent(TimingEntryWizard.this, LPRPortraitCamera.class).putExtra("ticket", new Ticket()).putExtra("plate_search", false).putExtra("filename", "T-" + current_entry.guid + "-" + TimingEntry.GetNumTimingAttachments(current_entry) + "-lpr"), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
                        }
                        break;
                    case TIMING_ENTRY_WIZARD_VIN:
                        fragment.setValue(current_entry.vin);

                        if(!Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_METER) && !Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_STEM1) && !Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_STEM2))
                            right_button.setText("Finish");

                        break;
                    case TIMING_ENTRY_WIZARD_STATE:
                        if (current_entry.stateid != null)
                            fragment.setValue(current_entry.stateid);
                        else
                            fragment.setValue(-1);

                        if (!Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_METER) && !Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_STEM1) && !Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_STEM2))
                            right_button.setText("Finish");

                        break;
                    case TIMING_ENTRY_WIZARD_METER:
                        fragment.setValue(current_entry.meternumber);

                        if (!Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_STEM1) && !Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_STEM2))
                            right_button.setText("Finish");

                        break;
                    case TIMING_ENTRY_WIZARD_STEM1:
                        fragment.setValue(current_entry.Stem1);

                        if (!Config.isFieldEnabled(DataFields.TIMING_ENTRY_WIZARD_STEM2))
                            right_button.setText("Finish");

                        break;
                    case TIMING_ENTRY_WIZARD_STEM2:
                        fragment.setValue(current_entry.Stem2);

                        // Stem 2 is the final screen in both screen lists, so it always shows
                        // "Finish".
                        right_button.setText("Finish");

                        break;
                }
            }
        }
    }
}
