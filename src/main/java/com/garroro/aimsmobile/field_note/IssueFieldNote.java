/*
 * Runs a step-by-step wizard that records a field note: meter number, block number, direction,
 * street and free text, one page each. The inner PageChangeListener and pager adapter pass every
 * page event to the static savePage, canMove, setValue, skipPage and getFragment methods, all of
 * which work on the shared current_field_note. onCreate must fill that note before any page is
 * shown. Passing the text page saves the note, copies camera media named with the "M.FN." prefix
 * into the notes folder and finishes the activity. onDestroy then deletes the working media once
 * the activity is finishing.
 */
package com.garroro.aimsmobile.field_note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.SaveFieldNote;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.FieldNote;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;
import com.garroro.aimsmobile.wizard.WizardViewPager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class IssueFieldNote extends WizardActivity {

    /**
     * The pages this wizard walks through, returned by getAllScreens. Built by getSubList from the
     * full field note list and the four record-keeping fields named here.
     */
    public static final DataFields[] allFieldNoteFields = DataFields.getSubList(DataFields.allFieldNoteFields, new DataFields[]{DataFields.FIELD_NOTES_GUID, DataFields.FIELD_NOTES_CREATION_DATE, DataFields.BADGEID, DataFields.FIELD_NOTES_DELETE});

    private FragmentPagerAdapter pagerAdapter;
    protected WizardViewPager viewPager;
    /**
     * The note being edited, read by every page callback when it runs. It stays null only until
     * onCreate assigns it from the intent, the saved state or a new object.
     */
    protected FieldNote current_field_note = null;

    /**
     * Copies one page's value into the note. The cast depends on the field: direction expects an
     * Integer and the others expect a String. Fields not listed here change nothing.
     */
    public static void savePage(WizardActivity activity, FieldNote field_note, DataFields df, Object value) {
        switch (df) {
            case LOCATION_METER_NUMBER:
                field_note.Location.MeterNumber = (String) value;
                // If the meternumber changed, update the block number, street and direction accordingly
                if (!StringUtils.isNullOrEmpty(field_note.Location.MeterNumber)) {
                    try {
                        com.garroro.aimsmobile.util.DataFile.DataFileTable table = DataFiles.MeterLocations.Select(field_note.Location.MeterNumber);
                        // Only the first matching row is used. With no match, or if the lookup
                        // throws, the block, street and direction keep whatever they held before.
                        if (table.rows.length > 0) {
                            com.garroro.aimsmobile.util.DataFile.DataFileRow row = table.rows[0];
                            field_note.Location.BlockNumber = (String) row.getField("BLOCKNUMBER").getValue();
                            field_note.Location.Street = (String) row.getField("DESCRIPTION").getValue();
                            field_note.Location.directionid = ((Integer) row.getField("DIRECTIONID").getValue());
                        }
                    } catch (DataFileException ex) {
                    }
                }
                break;
            case LOCATION_BLOCK_NUMBER:
                field_note.Location.BlockNumber = (String) value;
                break;
            case DIRECTIONID:
                field_note.Location.directionid = (Integer) value;
                break;
            case LOCATION_STREET:
                field_note.Location.Street = (String) value;
                break;
            case FIELD_NOTE_TEXT:
                field_note.FieldNote = (String) value;
                break;
        }
    }

    /**
     * Decides whether the wizard may leave a page and resets processing_click on every path. Error
     * dialogs are posted with runOnUiThread so they appear on the UI thread whichever thread calls
     * this.
     */
    public static boolean canMove(final WizardActivity activity, com.garroro.aimsmobile.data.FieldNote cr, DataFields df, Object value) {
        boolean result;
        switch (df) {
            case LOCATION_STREET:
                // Only null blocks the street page; an empty string passes. The setting picks
                // which message is shown, but the page is blocked either way.
                if (value == null) {
                    if (Config.isFieldEnabled(DataFields.RESTRICT_LOCATION_INPUT)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(activity, "Invalid Location", "Please select location from the list");
                            }
                        });
                        result = false;
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a street");
                            }
                        });
                        result = false;
                    }
                } else {
                    result = true;
                }
                break;
            case FIELD_NOTE_TEXT:
                // The text page is the last step. A non-null, non-empty text saves the note, keeps
                // its media and closes the wizard in one move.
                if (value != null && !value.equals("")) {
                    try {
                        SaveFieldNote.Save(cr);
                        // Hold onto any pictures or videos taken for the field note
                        try {
                            // Copying has to happen before finish, because onDestroy deletes every
                            // "M.FN." file in imageDir and videoDir once the activity is
                            // finishing.
                            for (java.io.File file : AIMSMobile.imageDir.listFiles()) {
                                if (file.getName().startsWith("M.FN.")) {
                                    FileUtils.copy(file, new File(AIMSMobile.notesDir, file.getName()));
                                }
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            for (java.io.File file : AIMSMobile.videoDir.listFiles()) {
                                if (file.getName().startsWith("M.FN.")) {
                                    FileUtils.copy(file, new File(AIMSMobile.notesDir, file.getName()));
                                }
                            }
                        } catch (Exception ex) {
                        }
                        // Goes through the finish override below, which also clears the busy flag
                        // set in onCreate.
                        activity.finish();
                        result = true;
                    } catch (DataFileException e) {
                        // When the save fails, the activity stays open, a toast is queued and the
                        // method still returns true.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Saving field note failed", Toast.LENGTH_LONG).show();
                                activity.processing_click = false;
                            }
                        });
                        result = true;

                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a field note");
                        }
                    });
                    result = false;
                }
                break;
            default:
                result = true;
                break;
        }
        // The click has been handled, allow the next one
        activity.processing_click = false;
        return result;
    }

    /**
     * Fills a fragment from the note when its page is shown. Only non-empty strings and a
     * direction of zero or more are pushed, so blank fields leave the fragment's own default.
     */
    public static void setValue(WizardActivity activity, FieldNote field_note, DataFields df, IWizardFragment fragment) {
        switch (df) {
            case LOCATION_METER_NUMBER:
                if (field_note.Location.MeterNumber != null && !field_note.Location.MeterNumber.isEmpty()) {
                    fragment.setValue(field_note.Location.MeterNumber);
                }
                break;
            case LOCATION_BLOCK_NUMBER:
                if (field_note.Location.BlockNumber != null && !field_note.Location.BlockNumber.isEmpty()) {
                    fragment.setValue(field_note.Location.BlockNumber);
                }
                break;
            case DIRECTIONID:
                if (field_note.Location.directionid != null && field_note.Location.directionid >= 0) {
                    fragment.setValue(field_note.Location.directionid);
                }
                break;
            case LOCATION_STREET:
                if (field_note.Location.Street != null && !field_note.Location.Street.isEmpty()) {
                    fragment.setValue(field_note.Location.Street);
                }
                break;
            case FIELD_NOTE_TEXT:
                if (field_note.FieldNote != null && !field_note.FieldNote.isEmpty()) {
                    fragment.setValue(field_note.FieldNote);
                }
                break;
        }
    }

    /**
     * The meter, block and direction pages can each be switched off in Config. The street and text
     * pages are never skipped.
     */
    public static boolean skipPage(com.garroro.aimsmobile.data.FieldNote cr, DataFields df) {
        switch (df) {
            case LOCATION_METER_NUMBER:
                return !Config.isFieldEnabled(DataFields.LOCATION_METER_NUMBER);
            case LOCATION_BLOCK_NUMBER:
                return !Config.isFieldEnabled(DataFields.LOCATION_BLOCK_NUMBER);
            case DIRECTIONID:
                return !Config.isFieldEnabled(DataFields.DIRECTIONID);
            case FIELD_NOTE_TEXT:
            case LOCATION_STREET:
            default:
                return false;
        }
    }

    /**
     * Chooses the fragment class for a page and fills the arguments bundle it will receive. Any
     * field not listed returns null, which the pager adapter treats as an error.
     */
    public static Fragment getFragment(DataFields df, Bundle arguments, com.garroro.aimsmobile.data.FieldNote cr) throws DataFileException {
        Fragment fragment = null;
        switch (df) {
            case LOCATION_METER_NUMBER:
                fragment = new StringFragment();
                arguments.putInt("max_length", 8);
                break;
            case LOCATION_BLOCK_NUMBER:
                fragment = new StringFragment();
                // Block numbers allow 7 characters on the version named here or later, and 5 on
                // older ones.
                if (new Version().isGreaterThanOrEqual("8.0.73.64")) {
                    arguments.putInt("max_length", 7);
                } else {
                    arguments.putInt("max_length", 5);
                }
                break;
            case DIRECTIONID:
                PicklistFragment picklistFragment = new PicklistFragment();
                fragment = picklistFragment;

                // Keeps only active directions that belong to the current agency. They are then
                // ordered by VIEWORDER, with DESCRIPTION breaking ties.
                DataFile.DataFileTable rows = DataFiles.Directions.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {
                        return (Boolean) row.getField("ACTIVE").getValue() && ((Integer) row.getField("AGENCYID").getValue()).intValue() == AIMSMobile.getAgencyID().intValue();
                    }
                });

                rows.SortBy("VIEWORDER", "DESCRIPTION");

                PicklistItems items = new PicklistItems();
                for (DataFile.DataFileRow row : rows.rows) {
                    // Each picklist entry shows the direction's description and carries its
                    // DIRECTIONID, the same Integer that savePage stores.
                    PicklistItems.PicklistItem item = new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), ((Integer) row.getField("DIRECTIONID").getValue()).intValue());
                    items.Items.add(item);
                }

                PicklistFragment castFragment = (PicklistFragment) fragment;
                picklistFragment.toggleUncheck(true);
                arguments.putSerializable("items", items);
                break;
            case LOCATION_STREET:
                fragment = new StringPicklistFragment();
                arguments.putInt("max_length", 200);
                break;
            case FIELD_NOTE_TEXT:
                fragment = new StringPicklistFragment();
                arguments.putBoolean("multi_line", true);
                break;
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_field_note);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (cleared()) {
            this.stop();
        } else {
            AIMSMobile.setBusy(true);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("field_note")) {
                current_field_note = (FieldNote) bundle.getSerializable("field_note");
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("field_note")) {
                current_field_note = (FieldNote) savedInstanceState.getSerializable("field_note");
            }

            if (current_field_note == null) {
                current_field_note = new FieldNote();
                current_field_note.badgeid = AIMSMobile.getBadge().getBadgeID();
                current_field_note.Location.precinctid = AIMSMobile.getPrecinctID();
                // The guid is the badge ID, " - ", then Date.toString(). For example, badge 123
                // gives "123 - " followed by the current date text.
                current_field_note.guid = current_field_note.badgeid.toString() + " - " + new Date().toString();
            }

            viewPager = (WizardViewPager) findViewById(R.id.activity_issue_field_note_viewpager);
            pagerAdapter = new IssueFieldNotePagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            // Connects the wizard's page events to this activity's static rules through the inner
            // listener.
            viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));

            ImageButton keyboard = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
            keyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The bottom bar's keyboard button shows or hides the soft keyboard for the
                    // window.
                    imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt for the current page, so the voice item appears only on pages that accept typed
        // text.
        setFragmentToolbar(getDataField(viewPager.getCurrentItem()), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.camera_item:
                // Generate timestamp
                Calendar cal = Calendar.getInstance();
                cal.setTime(current_field_note.CreationDate);
                // Joins month, day, the last two digits of the year, hour, minute and second from
                // the note's CreationDate, with no separators or zero padding.
                String timestamp = "" + cal.get(java.util.Calendar.MONTH) + cal.get(java.util.Calendar.DAY_OF_MONTH) + String.valueOf(cal.get(java.util.Calendar.YEAR)).substring(2) + cal.get(java.util.Calendar.HOUR_OF_DAY) + cal.get(java.util.Calendar.MINUTE) + cal.get(java.util.Calendar.SECOND);

                Intent startCameraIntent = new Intent(this, com.garroro.aimsmobile.hardware.cameras.PortraitCamera.class);
                // The "M.FN." prefix is how canMove finds the media to keep and how onDestroy
                // finds the media to delete. The unit ID comes from preferences and falls back to
                // an empty string.
                startCameraIntent.putExtra("filename", "M.FN." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + timestamp + "." + FileUtils.getFileNameTimeStamp());
                startActivity(startCameraIntent);
                break;
        }
        // Returns false for every item except home, including after the camera has been launched.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed only to be recreated (e.g. on rotation): the restored note keeps its media.
        if (!isFinishing())
            return;

        //
        // Cleanup photos
        //
        for (File file : AIMSMobile.imageDir.listFiles()) {
            // Only the working files in imageDir and videoDir are removed. Copies placed in
            // notesDir by a successful save are left in place.
            if (file.getName().startsWith("M.FN.")) {
                file.delete();
            }
        }

        //
        // Cleanup video
        //
        for (File file : AIMSMobile.videoDir.listFiles()) {
            if (file.getName().startsWith("M.FN.")) {
                file.delete();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the edited note under the same key that onCreate checks after the intent extras,
        // so the restored note takes priority.
        state.putSerializable("field_note", current_field_note);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the activity leaves the foreground.
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        // Verify that they want to cancel the field note
        DialogHelper.showConfirmDialog(IssueFieldNote.this, getString(R.string.activity_issue_cancel_field_note_title), getString(R.string.activity_issue_cancel_field_note_msg), new DialogHelper.DialogButtonClick() {
            @Override
            public void onClick() {
                // Confirming finishes the activity, so onDestroy sees isFinishing and removes any
                // photos or videos taken for this note.
                IssueFieldNote.this.finish();
            }

        }, DialogHelper.AlertType.two_button);
    }

    @Override
    public void finish() {
        // Every exit path comes through here: saving, cancelling and the adapter's error cases.
        // Each one therefore clears the busy flag set in onCreate.
        AIMSMobile.setBusy(false);
        super.finish();
    }

    @Override
    public void processKeyTracking(String keyString) {
        // Hardware key input is passed to the fragment on the current page.
        WizardActivity.processFragmentKeypress(this, keyString, viewPager.getCurrentItem());
    }

    @Override
    protected DataFields[] getAllScreens() {
        return allFieldNoteFields;
    }

    public void setFragmentToolbar(DataFields dataField, Menu menu) {
        IWizardFragment view = getFragmentByPosition(viewPager.getCurrentItem());
        // The voice item is added only for text-entry fragments, and only when some installed
        // activity handles ACTION_RECOGNIZE_SPEECH.
        if ((view instanceof StringFragment || view instanceof StringPicklistFragment) && this.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0) {
            MenuItem voiceRecognitionItem = menu.add(0, R.id.voice_recognition_item, 0, "Voice Recognition");
            voiceRecognitionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            voiceRecognitionItem.setIcon(R.drawable.device_access_mic);
        }
    }

    @Override
    public Object getObject() {
        return current_field_note;
    }

    @Override
    public Object getValue(int position) {
        // Only the block number page supplies a value here. Every other page gets null.
        DataFields dataField = getDataField(position);
        switch (dataField) {
            case LOCATION_BLOCK_NUMBER:
                if (current_field_note != null && current_field_note.Location != null) {
                    return current_field_note.Location.BlockNumber;
                }
            // If the note or its location is null, the block number case falls through to this
            // default and returns null.
            default:
                return null;
        }
    }

    @Override
    public PicklistItems getItems(int position) throws DataFileException {
        return null;
    }

    @Override
    public void processFragmentClick(DataFields dataField, int position, Object value) {
    }

    /**
     * Routes the base listener's hooks to the static rules. It reads current_field_note each time
     * it is called, so it always sees the note chosen in onCreate.
     */
    private class PageChangeListener extends WizardPageChangeListener {

        public PageChangeListener(WizardActivity activity, ViewPager viewPager) {
            super(activity, viewPager);
        }

        @Override
        protected boolean canMove(DataFields df, Object value) {
            return IssueFieldNote.canMove(activity, current_field_note, df, value);
        }

        @Override
        protected boolean skipPage(DataFields df) {
            return IssueFieldNote.skipPage(current_field_note, df);
        }

        @Override
        protected void savePage(DataFields df, Object value) {
            IssueFieldNote.savePage(IssueFieldNote.this, current_field_note, df, value);
        }

        @Override
        protected void setFragmentValue(DataFields df, IWizardFragment fragment) {
            IssueFieldNote.setValue(activity, current_field_note, df, fragment);
            switch (df) {
            }
            // Swiping is switched back on after each page has been filled from the note.
            viewPager.allowSwipe = true;
        }
    }

    /**
     * Creates one fragment per enabled screen, adding the arguments shared by all pages to the
     * ones getFragment sets.
     */
    private class IssueFieldNotePagerAdapter extends FragmentPagerAdapter {
        public IssueFieldNotePagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            try {
                Fragment fragment = IssueFieldNote.getFragment(getDataField(position), arguments, current_field_note);
                if (fragment != null) {
                    if (fragment instanceof StringFragment) {
                        // Every StringFragment page, such as meter and block number, is set to all
                        // caps.
                        arguments.putBoolean("all_caps", true);
                    }
                    // The prompt is the page label followed by a colon, so a label X shows as
                    // "X:".
                    arguments.putString("prompt", getPageTitle(position) + ":");
                    arguments.putInt("position", position);
                    fragment.setArguments(arguments);
                } else {
                    // A screen with no fragment defined shows a toast, returns a placeholder so
                    // the pager still has a page, and closes the wizard.
                    Toast.makeText(IssueFieldNote.this, "Screen \"" + getDataField(position).toString() + "\" has no rendering defined", Toast.LENGTH_LONG).show();
                    fragment = new StringFragment();
                    fragment.setArguments(arguments);
                    finish();
                }
                return fragment;
            } catch (Exception ex) {
                // Any exception while building a page, such as a failed directions lookup, ends
                // the wizard. A blank fragment is still returned.
                Toast.makeText(IssueFieldNote.this, "Error loading control for screen: " + getDataField(position).toString(), Toast.LENGTH_LONG).show();
                IssueFieldNote.this.finish();
            }
            return new StringFragment();
        }

        @Override
        public int getCount() {
            // The page count follows the number of enabled screens, not the full length of
            // allFieldNoteFields.
            return getNumEnabledScreens();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return DataFields.getLabel(getDataField(position));
        }
    }
}
