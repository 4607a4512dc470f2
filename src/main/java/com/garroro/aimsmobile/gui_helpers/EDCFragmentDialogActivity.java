/*
 * Runs a family of small dialog activities on top of the wizard framework. Each static subclass
 * reads a DataFields value and its working object (ticket, tow, lot count or record number) from
 * the launch intent or from saved state. It builds one wizard fragment for that field and places
 * it into the shared dialog layout through setLayout. The bottom bar's right button checks and
 * stores the value, sometimes persists it, and hands the updated object back with setResult; the
 * left button cancels. Barcode, voice, lookup and chained tow dialogs report back through
 * onActivityResult, while the void, cancel, precinct and post-issue option dialogs write records
 * or start follow-on activities instead of returning data.
 */
package com.garroro.aimsmobile.gui_helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.CancelTicket;
import com.garroro.aimsmobile.algorithms.ClientGUID;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.algorithms.RealtimeHelpers;
import com.garroro.aimsmobile.algorithms.RegStickerScan;
import com.garroro.aimsmobile.algorithms.SaveLotCount;
import com.garroro.aimsmobile.algorithms.SaveNonVehicleTicket;
import com.garroro.aimsmobile.algorithms.SaveTicket;
import com.garroro.aimsmobile.algorithms.SaveTow;
import com.garroro.aimsmobile.algorithms.VoidObservation;
import com.garroro.aimsmobile.algorithms.VoidPermit;
import com.garroro.aimsmobile.algorithms.VoidTicket;
import com.garroro.aimsmobile.algorithms.VoidTow;
import com.garroro.aimsmobile.api.data.RealtimeEventEnforcementNote;
import com.garroro.aimsmobile.data.AccountContact;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.BarcodeScannerUtils;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.IssueAnotherNonVehicleTicket;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.IssueNonVehicleTicket;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.ReissueNonVehicleTicket;
import com.garroro.aimsmobile.issue_ticket.IssueAnotherTicket;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.issue_ticket.ReissueTicket;
import com.garroro.aimsmobile.lot_utilization.AddUtilization;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.tow.IssueTow;
import com.garroro.aimsmobile.tow.ReissueTow;
import com.garroro.aimsmobile.tow.VehicleConditionFragment;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.wizard.ChecklistFragment;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPagerAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Shared base for every dialog below. It holds the one wizard fragment a dialog shows and leaves
 * field data, buttons and results to the subclasses. A subclass must assign fragment before it
 * calls setLayout, so each fragment-based onCreate runs setupFragment, then setContentView, then
 * setLayout. Reversing those steps would either find no container views or add no fragment.
 */
public abstract class EDCFragmentDialogActivity extends WizardActivity {
    /**
     * The single wizard page shown in the dialog. It stays null when the field is missing or setup
     * throws; setLayout then adds nothing, and the subclass has already called finish.
     */
    IWizardFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The wizard base runs first, so the inherited setup is in place before this class changes
        // the action bar.
        super.onCreate(savedInstanceState);

        // Hides the up arrow by default. The login and options dialogs switch it back on after
        // this call, and in those dialogs the arrow is routed to onBackPressed.
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected DataFields[] getAllScreens() {
        // These dialogs edit one field rather than walking a page sequence, so the screen list is
        // empty.
        return new DataFields[0];
    }

    @Override
    public abstract DataFields getDataField(int position);
    @Override
    public abstract Object getObject();
    @Override
    public PicklistItems getItems(int filter) throws DataFileException {
        // No picklist is served through this hook. The precinct dialog passes its items to the
        // fragment in the "items" argument instead.
        return null;
    }
    /**
     * Always null for any filter; the dialogs read values straight from fragment.getValue().
     */
    @Override
    public Object getValue(int filter) { return null; }

    /**
     * Adds the fragment to the content layout that suits its type
     */
    public void setLayout() {
        // The instanceof Fragment check guards the casts below, because IWizardFragment is an
        // interface and not a Fragment. A StringFragment goes into the alternative container and
        // the default content layout is hidden. Any other fragment goes into the default layout
        // and the alternative scroller is hidden, so exactly one of the two containers is visible.
        if (fragment != null && fragment instanceof Fragment) {
            if (fragment instanceof StringFragment) {
                LinearLayout content = findViewById(R.id.dialog_helper_fragment_dialog_content_layout);
                content.setVisibility(View.GONE);

                // The fragment manager here comes from the support library, which matches the
                // android.support.v4 Fragment type the fragment is cast to.
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                // Each add uses a new random tag, so no code finds the fragment by tag; the
                // activity keeps its own reference in fragment instead.
                t.add (R.id.dialog_helper_fragment_dialog_content_layout_alternative, (Fragment)fragment, UUID.randomUUID().toString());
                // commit schedules the transaction rather than running it at once. The fragment's
                // views therefore appear only after this call returns, later in the activity
                // start-up.
                t.commit();
            } else {
                // The alternative container is a ScrollView. It is hidden whenever the fragment is
                // not a StringFragment.
                ScrollView scroller = findViewById(R.id.dialog_helper_fragment_dialog_content_layout_alternative);
                scroller.setVisibility(View.GONE);

                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                // Non-string fragments such as picklists, checklists and vehicle condition pages
                // go into the plain content layout.
                t.add(R.id.dialog_helper_fragment_dialog_content_layout, (Fragment) fragment, UUID.randomUUID().toString());
                t.commit();
            }
        }
    }

    /**
     * Back button does nothing by default
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Prompts for a ticket cancel reason and saves the cancellation
     */
    public static class EDCCancelTicketFragmentDialog extends EDCFragmentDialogActivity {
        /**
         * Field being entered
         */
        private DataFields dataField;

        /**
         * Bottom-bar buttons found after setContentView. The right one saves the cancel reason;
         * the left one is only hidden and never gets a listener.
         */
        private Button leftButton;
        private Button rightButton;

        /**
         * If the back button should be hidden
         */
        public boolean hideBack = true;

        /**
         * Reads the field from the launch intent. Saved state is consulted only when the intent
         * has no extras at all, so an intent with extras but no "data_field" finishes even if
         * saved state holds one. finish() does not end this method, so the later steps still run
         * and rely on the null checks in setupFragment, setupForm and setLayout.
         */
        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey ("data_field")) {
                    // valueOf throws IllegalArgumentException for a name that is not a DataFields
                    // constant, and nothing in onCreate catches it.
                    this.dataField = DataFields.valueOf(extras.getString("data_field"));
                } else {
                    this.finish();
                }
            } else if (bundle != null) {
                if (bundle.containsKey ("data_field")) {
                    this.dataField = DataFields.valueOf(bundle.getString("data_field"));
                } else {
                    this.finish();
                }
            }

            // Must run before setLayout, which adds whatever setupFragment stored in fragment.
            this.setupFragment();

            // The shared dialog layout supplies both fragment containers and the bottom action bar
            // buttons found below.
            this.setContentView(R.layout.dialog_helper_fragment_dialog);
            // Touches outside the window do not dismiss the dialog; it closes only through its
            // buttons or finish calls.
            this.setFinishOnTouchOutside(false);
            this.setLayout();

            this.rightButton = findViewById (R.id.bottom_action_bar_button_right);
            this.leftButton = findViewById (R.id.bottom_action_bar_button_left);
            // hideBack starts true and nothing in this class sets it to false, so the left button
            // is invisible here. INVISIBLE keeps its space in the bar, so the remaining buttons do
            // not shift.
            if (this.hideBack) {
                this.leftButton.setVisibility(View.INVISIBLE);
            }

            // Keyboard toggle button that every fragment dialog in this file wires the same way.
            ImageButton toggle = findViewById(R.id.bottom_action_bar_button_keyboard);
            // Toggles the soft keyboard with the tapped button's window token. Show and hide flags
            // of 0 leave the input method to decide whether to show or hide.
            toggle.setOnClickListener(view -> {
                InputMethodManager inputManager = (InputMethodManager)EDCCancelTicketFragmentDialog.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
            });

            // Runs last because it needs the buttons found above.
            this.setupForm();
        }

        /**
         * Sets up the form for use
         */
        private void setupForm() {
            // A null field means onCreate found no usable input. The dialog closes without wiring
            // any button.
            if (this.dataField == null) {
                this.finish();
            } else {
                try {
                    // Only TICKET_CANCEL_REASONS gets a right-button handler. For any other field
                    // the button stays inert; setupFragment has already called finish for such
                    // fields, so the dialog closes anyway.
                    switch (this.dataField) {
                        case TICKET_CANCEL_REASONS:
                            this.rightButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The picklist value is read as a String. Null or empty means
                                    // no reason was chosen; the user gets an error and the dialog
                                    // stays open.
                                    String value = (String)EDCCancelTicketFragmentDialog.this.fragment.getValue();
                                    if (value == null || value.isEmpty()) {
                                        DialogHelper.showErrorDialog(EDCCancelTicketFragmentDialog.this, "Invalid Cancel Reason", "Please pick a cancel reason out of the list");
                                    } else {
                                        try {
                                            // The field is checked again inside the listener,
                                            // although only the TICKET_CANCEL_REASONS case ever
                                            // registers it.
                                            if (EDCCancelTicketFragmentDialog.this.dataField == DataFields.TICKET_CANCEL_REASONS) {
                                                // Records the cancellation with the current badge's
                                                // id, the chosen reason and the current time. The
                                                // keyboard is hidden before the dialog closes.
                                                CancelTicket.saveCancellation(AIMSMobile.getBadge().getBadgeID(), value, new Date());
                                                KeyboardUtils.hideKeyboard(EDCCancelTicketFragmentDialog.this);
                                                EDCCancelTicketFragmentDialog.this.finish();
                                            }
                                        } catch (DataFileException d) {
                                            // When storage fails, a toast reports it and the
                                            // dialog stays open, so the reason can be submitted
                                            // again.
                                            Toast.makeText(EDCCancelTicketFragmentDialog.this, "Saving void failed", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });

                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any exception while wiring the form is reported with the field name, and the
                    // dialog closes.
                    Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            }
        }

        /**
         * Sets the fragment up
         */
        private void setupFragment() {
            // Same guard as setupForm: without a field there is nothing to build.
            if (this.dataField == null) {
                this.finish();
            } else {
                // The argument bundle is filled by the case below and then by the shared position
                // and prompt lines.
                Bundle args = new Bundle();

                try {
                    switch (this.dataField) {
                        case TICKET_CANCEL_REASONS:
                            // A multi-line string picklist limited to 200 characters collects the
                            // reason.
                            this.fragment = new StringPicklistFragment();
                            args.putInt("max_length", 200);
                            args.putBoolean("multi_line", true);
                            break;

                        default:
                            // For an unknown field, finish() does not stop the lines below.
                            // fragment is still null there, so the setArguments call throws, and
                            // the catch shows the error toast and finishes again.
                            this.finish();
                            break;
                    }

                    // Every fragment gets page position 0 and a prompt made from the field's label
                    // plus a colon. Example: a label of "Reason" gives the prompt "Reason:".
                    args.putInt("position", 0);
                    args.putString("prompt", DataFields.getLabel(this.dataField) + ":");
                    ((Fragment)this.fragment).setArguments(args);
                } catch (Exception e) {
                    Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            }
        }

        /**
         * Handle event bar events
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // The home item is routed to onBackPressed. This class does not override it, so the
            // base class's empty handler makes it a no-op.
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.onBackPressed();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onSaveInstanceState (Bundle outState){
            super.onSaveInstanceState(outState);

            // Only the field name is kept. onCreate reads it back when the restarted activity's
            // intent has no extras.
            outState.putString("data_field", this.dataField.toString());
        }

        @Override
        public DataFields getDataField(int position) {
            // Every position maps to the one field, since the dialog shows a single page.
            return dataField;
        }

        @Override
        public Object getObject() {
            return null;
        }

        /**
         * This dialog ignores fragment clicks and key tracking; only the right button acts.
         */
        @Override
        public void processFragmentClick (DataFields fields, int view, Object extra){}

        @Override
        public void processKeyTracking(String value){}
    }

    /**
     * Edits one field of a tow and returns the updated tow under "tow", with the field name under
     * "data_field". The right button checks and stores the page on a worker thread and can persist
     * it with SaveTow. For VEHICLE_CONDITION_TYPE the dialog relaunches this same class for the
     * front, side and rear condition pages in turn, instead of finishing.
     */
    public static class EDCTowFragmentDialog extends EDCFragmentDialogActivity {
        /**
         * Field on the tow being entered
         */
        public DataFields dataField;
        /**
         * The tow being edited. It arrives serialized in the intent, so the caller sees edits only
         * through the result intent built in finish_positive.
         */
        public Tow tow;

        /**
         * When true, the data is saved when the
         * right button is pressed
         */
        public boolean save = false;

        /**
         * If the back button should be hidden
         */
        public boolean hide_back = false;

        /**
         * Both "data_field" and "tow" are required. The intent is used when it has both, saved
         * state otherwise; with neither, the activity finishes but the rest of onCreate still
         * runs. save and hide_back keep their false defaults when their keys are absent.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);

            // The intent wins over saved state, so a recreated activity whose intent still carries
            // the original tow starts again from that tow, not from the saved one.
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey ("data_field") && extras.containsKey ("tow")) {
                this.dataField = DataFields.valueOf(extras.getString("data_field"));
                this.tow = (Tow) extras.getSerializable("tow");

                // Optional flags. Callers that omit them get a dialog that does not persist and
                // shows the back button.
                if (extras.containsKey("save"))
                    this.save = extras.getBoolean("save");
                if (extras.containsKey("hide_back"))
                    this.hide_back = extras.getBoolean("hide_back");
            } else if (bundle != null && bundle.containsKey ("data_field") && bundle.containsKey("tow")) {
                this.dataField = DataFields.valueOf(bundle.getString("data_field"));
                this.tow = (Tow) bundle.getSerializable("tow");

                if (bundle.containsKey("save"))
                    this.save = bundle.getBoolean("save");
                if (bundle.containsKey("hide_back"))
                    this.hide_back = bundle.getBoolean("hide_back");
            } else {
                this.finish();
            }

            // Builds the fragment before the layout so setLayout has something to add.
            this.setupFragment();

            this.setContentView(R.layout.dialog_helper_fragment_dialog);
            this.setFinishOnTouchOutside(false);
            this.setLayout();

            Button btn;

            btn = findViewById(R.id.bottom_action_bar_button_right);
            // Checking, saving and finishing run on a new thread, off the UI thread. The error
            // dialog and keyboard hiding they trigger are posted back with runOnUiThread. Each tap
            // starts its own thread.
            btn.setOnClickListener(view -> {
                new Thread(() -> {
                    // updateTicket stores the fragment's value into the tow and returns true only
                    // when the page is valid both before and after that store.
                    if (EDCTowFragmentDialog.this.updateTicket()) {
                        // Save the data
                        if (EDCTowFragmentDialog.this.save) {
                            // Persisting happens only when the caller asked for it with save;
                            // otherwise the edited tow just goes back in the result intent.
                            try {
                                DataFields field = EDCTowFragmentDialog.this.dataField;
                                // All three condition pages are saved under
                                // VEHICLE_CONDITION_TYPE. Example: a FRONT page launched with save
                                // true calls SaveTow.Save(tow, VEHICLE_CONDITION_TYPE, false).
                                if (field == DataFields.VEHICLE_CONDITION_FRONT
                                        || field == DataFields.VEHICLE_CONDITION_SIDE
                                        || field == DataFields.VEHICLE_CONDITION_REAR)
                                    field = DataFields.VEHICLE_CONDITION_TYPE;
                                // Save errors are swallowed, so the dialog still returns the
                                // in-memory tow even when persistence failed.
                                SaveTow.Save(EDCTowFragmentDialog.this.tow, field, false);
                            } catch (Exception e) {
                                // save failures are ignored
                            }
                        }

                        // vehicle condition continues to the condition editor instead of finishing
                        if (!EDCTowFragmentDialog.this.lookup_running && EDCTowFragmentDialog.this.dataField != DataFields.VEHICLE_CONDITION_TYPE)
                            EDCTowFragmentDialog.this.finish_positive(null);

                        // if this is a vehicle condition section, start the editor
                        if (EDCTowFragmentDialog.this.dataField == DataFields.VEHICLE_CONDITION_TYPE) {
                            // For VEHICLE_CONDITION_TYPE the dialog does not finish. It launches
                            // another instance of this class for the FRONT page with save true.
                            // Example sequence: FRONT returns OK, onActivityResult launches SIDE;
                            // SIDE returns OK, it launches REAR; REAR returns OK, and this dialog
                            // finally returns the accumulated tow.
                            Intent intent = new Intent(EDCTowFragmentDialog.this, EDCTowFragmentDialog.class);
                            Bundle editorExtras = new Bundle();
                            editorExtras.putString("data_field", DataFields.VEHICLE_CONDITION_FRONT.toString());
                            editorExtras.putSerializable("tow", EDCTowFragmentDialog.this.tow);
                            editorExtras.putBoolean("save", true);
                            intent.putExtras(editorExtras);
                            // startActivityForResult is called from the worker thread. The child's
                            // result returns to onActivityResult under TOW_FRAGMENT_REQUEST_CODE.
                            EDCTowFragmentDialog.this.startActivityForResult(intent, Constants.TOW_FRAGMENT_REQUEST_CODE);
                        }
                    }
                }).start();
            });

            // The left button cancels. It is hidden when the caller set hide_back, but its
            // listener is still attached.
            btn = findViewById(R.id.bottom_action_bar_button_left);
            if (this.hide_back) {
                btn.setVisibility(View.INVISIBLE);
            }
            // Cancelling returns RESULT_CANCELED without the tow, so the caller keeps its own copy
            // unchanged.
            btn.setOnClickListener(view -> EDCTowFragmentDialog.this.finish_negative(null));

            ImageButton toggle = findViewById(R.id.bottom_action_bar_button_keyboard);
            // Same keyboard toggle as the other dialogs.
            toggle.setOnClickListener(view -> {
                InputMethodManager inputManager = (InputMethodManager)EDCTowFragmentDialog.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
            });
        }

        /**
         * Fills the fragment from the tow each time the dialog resumes.
         */
        @Override
        public void onResume(){
            super.onResume();

            // Ordinary fields are filled only while they still have no value. onActivityResult
            // runs before onResume, so a value just set from a scan or voice result is kept.
            // Vehicle condition and checklist fragments are refilled on every resume, even when
            // they already report a value.
            if (this.fragment.getValue() == null || this.fragment instanceof VehicleConditionFragment || this.fragment instanceof ChecklistFragment) {
                IssueTow.setValue(this, this.tow, this.dataField, this.fragment);
            }
        }

        /**
         * Save the tow state so the current
         * page and data can survive activities
         * popping onto the stack
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState (Bundle outState){
            // The super call runs first so the framework saves its own state, including the
            // fragments, before the dialog's fields are added.
            super.onSaveInstanceState(outState);

            // All four inputs are saved, so a recreated dialog can take the saved-state branch of
            // onCreate.
            outState.putString("data_field", this.dataField.toString());
            outState.putSerializable("tow", this.tow);
            outState.putBoolean("save", this.save);
            outState.putBoolean("hide_back", this.hide_back);
        }

        /**
         * Create an action bar fragment for voice recognition and the barcode scanner
         * @param menu Menu to init
         * @return true if menu shown
         */
        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            // The menu is rebuilt from scratch on each call. The voice item appears only for text
            // fragments and only when some installed activity answers ACTION_RECOGNIZE_SPEECH.
            menu.clear();

            // The nested ifs have no braces; the inner block runs only when both conditions hold.
            if (this.fragment instanceof StringFragment || this.fragment instanceof StringPicklistFragment)
                if (this.getPackageManager ().queryIntentActivities (new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size () > 0)
                {
                    MenuItem item = menu.add (0, R.id.voice_recognition_item, 0, "Voice Recognition");
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.device_access_mic);
                }

            // The barcode scanner item is offered only for permit, plate, VIN and meter fields;
            // other fields add nothing here.
            switch(this.dataField) {
                case PERMIT_NUMBER:
                case PLATE_NUMBER:
                case VEHICLE_VIN:
                case LOCATION_METER_NUMBER: {
                    MenuItem item = menu.add(0, R.id.barcode_scanner_item, 0, "Barcode Scanner");
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.collections_view_as_list_rotated);

                    break;
                }
            }
            return true;
        }

        /**
         * Handle event bar events
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // Home goes to the base class's empty onBackPressed; the two added items start
            // activities that answer in onActivityResult.
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.onBackPressed();
                    return true;

                case R.id.barcode_scanner_item:
                    // Opens the app's default scanner activity; the scanned text comes back under
                    // "object".
                    this.startActivityForResult(
                                                new Intent(EDCTowFragmentDialog.this, BarcodeScannerUtils.getDefaultBarcodeScanner()),
                                                Constants.BARCODE_SCANNER_REQUEST_CODE
                    );

                    return true;

                case R.id.voice_recognition_item:
                    // Asks for free-form US English recognition with up to five candidates;
                    // onActivityResult keeps only the first. The package name identifies the
                    // caller to the recognizer.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra (RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass ().getPackage ().getName ());
                    intent.putExtra (RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra (RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                    // If no recognizer is installed the request is dropped without a message. The
                    // menu normally adds this item only when one exists.
                    try {
                        this.startActivityForResult (intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        // no voice recognition activity available
                    }

                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Handle barcode, lookup, voice recognition and vehicle condition activity responses
         * @param requestCode Action responding to
         * @param resultCode Resulting action code
         * @param intent Linking intent
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // This is a barcode scan
            if (requestCode == Constants.BARCODE_SCANNER_REQUEST_CODE) {
                // A successful scan must carry its text under "object". An OK result without it is
                // ignored.
                if (resultCode == RESULT_OK) {
                    if (intent.hasExtra("object"))
                    {
                        this.processBarcodeScan(intent.getStringExtra("object"));
                    }
                } else {
                    // Any result other than RESULT_OK turns the keyboard back on through
                    // showKeyboardToggle.
                    KeyboardUtils.showKeyboardToggle(this, true);
                }
            }

            // This is a voice recognition intent
            else if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE) {
                // The recognizer's results list is read only on RESULT_OK.
                if (resultCode == RESULT_OK) {
                    // Takes the top candidate out of up to five.
                    String value = intent.getStringArrayListExtra (RecognizerIntent.EXTRA_RESULTS)
                            .get(0);

                    switch (this.dataField) {
                        case PERMIT_NUMBER:
                        case PLATE_NUMBER:
                        case VEHICLE_VIN:
                        case LOCATION_METER_NUMBER:
                        case DOUBLE_PERMIT_NUMBER:
                        case DOUBLE_PLATE_NUMBER:
                        case VEHICLE_VIN4:
                        case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                        case LOCATION_BLOCK_NUMBER:
                        case VEHICLE_YEAR:
                            // Identifier-like fields drop spaces and underscores from the spoken
                            // text. Example: "AB 12_3" becomes "AB123"; other fields keep the text
                            // exactly as spoken.
                            value = value.replace (" ", "").replace ("_", "");
                            break;
                    }

                    // The cleaned text replaces whatever the fragment held. onResume then leaves
                    // it in place for ordinary fields because the fragment now has a value.
                    this.fragment.setValue(value);
                }
            }

            // lookup activity responses
            else if (requestCode == Constants.VEHICLE_LOOKUP_REQUEST_CODE) {
                // A finished vehicle lookup clears lookup_running whatever the outcome.
                this.lookup_running = false;
                // Only an OK result carrying a ticket is used. A cancelled lookup leaves the tow
                // as it was and keeps the dialog open.
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    // Tow.fromTicket gets the current tow as well as the looked-up ticket, and the
                    // dialog closes with the result.
                    this.tow = Tow.fromTicket ((Ticket)intent.getSerializableExtra("ticket"), this.tow);
                    this.finish_positive(null);
                }
            } else if (requestCode == Constants.PERMIT_LOOKUP_REQUEST_CODE) {
                // Permit lookups follow the same steps as vehicle lookups.
                this.lookup_running = false;
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    this.tow = Tow.fromTicket ((Ticket)intent.getSerializableExtra("ticket"), this.tow);
                    this.finish_positive(null);
                }
            }

            // This check is separate from the else-if chain above and handles the vehicle
            // condition chain. A child condition page that is cancelled does not return OK, so
            // nothing happens and this dialog stays open on its current page.
            if (requestCode == Constants.TOW_FRAGMENT_REQUEST_CODE && resultCode == RESULT_OK) {
                // The child's tow replaces this one, so each condition page builds on the edits
                // from the page before.
                if (intent.getSerializableExtra("tow") != null) {
                    this.tow = (Tow)intent.getSerializableExtra("tow");
                }

                // if this was the front, go to side
                if (intent.hasExtra("data_field")
                        && DataFields.valueOf(intent.getStringExtra("data_field")) == DataFields.VEHICLE_CONDITION_FRONT) {
                    // After the FRONT page, the SIDE page is launched with the updated tow and
                    // save true.
                    Intent i = new Intent(EDCTowFragmentDialog.this, EDCTowFragmentDialog.class);
                    Bundle extras = new Bundle();
                    extras.putString("data_field", DataFields.VEHICLE_CONDITION_SIDE.toString());
                    extras.putSerializable("tow", this.tow);
                    extras.putBoolean("save", true);
                    i.putExtras(extras);

                    this.startActivityForResult(i, Constants.TOW_FRAGMENT_REQUEST_CODE);
                }

                // if this was the side, go to rear
                if (intent.hasExtra("data_field")
                        && DataFields.valueOf(intent.getStringExtra("data_field")) == DataFields.VEHICLE_CONDITION_SIDE) {
                    // After the SIDE page, the REAR page is launched the same way.
                    Intent i = new Intent(EDCTowFragmentDialog.this, EDCTowFragmentDialog.class);
                    Bundle extras = new Bundle();
                    extras.putString("data_field", DataFields.VEHICLE_CONDITION_REAR.toString());
                    extras.putSerializable("tow", this.tow);
                    extras.putBoolean("save", true);
                    i.putExtras(extras);

                    this.startActivityForResult(i, Constants.TOW_FRAGMENT_REQUEST_CODE);
                }

                // if this was the rear, finish
                if (intent.hasExtra("data_field")
                        && DataFields.valueOf(intent.getStringExtra("data_field")) == DataFields.VEHICLE_CONDITION_REAR) {
                    // After the REAR page the chain is complete, and this dialog returns the tow
                    // that has collected all three pages.
                    this.finish_positive(null);
                }
            }
        }

        /**
         * Handle barcode scan
         * @param object barcode scanned
         */
        public void processBarcodeScan (String object){
            // Routes scanned text by the field being edited; fields without a rule only show the
            // text in a toast.
            switch (this.dataField) {
                case PERMIT_NUMBER:
                    // this client's permit scans have dashes removed
                    if (ClientGUID.getClientGUID().equals("9E46CC9C-C24C-4F9E-9313-F47022A79F13")) {
                        // Example: a scan of "12-34-56" is stored as "123456" for that one client;
                        // for every other client the dashes are kept.
                        object = object.replaceAll("-", "");
                    }

                    this.fragment.setValue(object);
                    break;

                case PLATE_NUMBER:
                    // Plate scans go through RegStickerScan together with the tow. Its return
                    // value, not the raw scan, is put in the fragment.
                    String plate = RegStickerScan.ProcessScan(object, this.tow);
                    this.fragment.setValue(plate);

                    break;
                case VEHICLE_VIN:
                    // A VIN scan is accepted only when its trimmed length is 17 or 18, and
                    // anything else is dropped with no message. Example: a 17-character code with
                    // a trailing space passes the check, but the untrimmed text is what gets
                    // stored.
                    if (StringUtils.notNullorEmpty(object) && (object.trim().length() == 17 || object.trim().length() == 18)) {
                        this.fragment.setValue (object);
                    }
                    break;

                case LOCATION_METER_NUMBER:
                    this.fragment.setValue(object);

                    break;

                // just toast it
                default:
                    // Scans for other fields are only shown briefly and never stored.
                    Toast.makeText(EDCTowFragmentDialog.this, object, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Check if the page is allowed to be moved forward
         */
        private boolean updateTicket() {
            // Returns whether the dialog may finish. The fragment value is read once and used for
            // both checks.
            Object value = this.fragment.getValue();
            // lookup_running is set while the page is checked and stored and cleared after
            // savePage. On the plate error and failed-check paths it is left set, and false is
            // returned.
            this.lookup_running = true;

            // A null plate is refused before canMove is asked. The error dialog is posted to the
            // UI thread because this method runs on the worker thread.
            if (this.dataField == DataFields.PLATE_NUMBER && value == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showErrorDialog(EDCTowFragmentDialog.this, "Error", "Cannot update to empty plate number");
                    }
                });
                return false;
            }

            // canMove is asked twice: once on the entered value before savePage writes it into the
            // tow, and again afterwards. The result therefore reflects the tow after the save.
            if (IssueTow.canMove(this, this.tow, this.dataField, value)) {
                IssueTow.savePage(this, this.tow, this.dataField, value);

                this.lookup_running = false;
                // Returns the second check, so a page that becomes invalid once stored still
                // blocks finishing.
                return IssueTow.canMove(this, this.tow, this.dataField, value);
            } else {
                return false;
            }
        }

        /**
         * Sets the fragment up
         */
        @SuppressWarnings("deprecation")
        private void setupFragment() {
            if (this.dataField == null) {
                this.finish();
            } else {
                Bundle args = new Bundle();

                try {
                    // IssueTow.getFragment picks the fragment type for the field and may add its
                    // own arguments to args. The shared position and prompt are added after it.
                    this.fragment = (IWizardFragment) IssueTow.getFragment(this.dataField, args, this.tow);

                    // Unlike the ticket dialogs, the prompt is always set here, replacing any
                    // prompt the factory put into args.
                    args.putInt("position", 0);
                    args.putString("prompt", DataFields.getLabel(this.dataField) + ":");
                    ((Fragment)this.fragment).setArguments(args);
                } catch (Exception e) {
                    Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            }
        }

        /**
         * Processes the form based on the item clicked
         * @param view view clicked
         */
        @Override
        public void processFragmentClick (DataFields fields, int view, Object extra){
            // Only the vehicle condition clear button is handled. The cast assumes the fragment is
            // a VehicleConditionFragment whenever that view id arrives.
            switch (view) {
                case R.id.wizard_vehicle_condition_clear:
                    ((VehicleConditionFragment) this.fragment).clearPath();
                    break;
            }
        }

        /**
         * Listen for enter being pressed and
         * move ahead
         * @param value Enter key pressed event
         */
        @Override
        public void processKeyTracking(String value){
            // Enter-key tracking goes to the inherited processFragmentKeypress with page 0, the
            // only page.
            processFragmentKeypress(this, value, 0);
        }

        /**
         * Finishes the dialog with save data
         */
        private void finish_positive (Intent intent){
            // Can run on the worker thread. Keyboard hiding is therefore posted to the UI thread,
            // while setResult and finish are called directly.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCTowFragmentDialog.this);
                }
            });

            // A caller-supplied intent keeps its own extras, and the tow and field are added on
            // top.
            if (intent == null)
                intent = new Intent();
            // The result always carries the current tow and field name, so the caller can tell
            // which page it came back from; the condition chain relies on this.
            intent.putExtra("tow", EDCTowFragmentDialog.this.tow);
            intent.putExtra("data_field", EDCTowFragmentDialog.this.dataField.toString());

            EDCTowFragmentDialog.this.setResult(RESULT_OK, intent);
            EDCTowFragmentDialog.this.finish();
        }

        /**
         * Finishes the dialog with no data
         */
        private void finish_negative (Intent intent){
            // Cancel path. It hides the keyboard the same way but returns no tow or field.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCTowFragmentDialog.this);
                }
            });

            if (intent == null)
                intent = new Intent();
            // Callers passing null get an empty intent with RESULT_CANCELED.
            EDCTowFragmentDialog.this.setResult(RESULT_CANCELED, intent);
            EDCTowFragmentDialog.this.finish();
        }

        /**
         * Every position maps to the single field being edited.
         */
        public DataFields getDataField(int position) {
            return dataField;
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}
    }

    /**
     * Lets the user pick a precinct of the current agency, either at login (PRECINCTID) or when
     * changing it later (CHANGE_PRECINCTID). The choice is stored with AIMSMobile.setPrecinctID,
     * and the field name is reported back under "data_field".
     */
    public static class EDCLoginFragmentDialog extends EDCFragmentDialogActivity
    {
        /**
         * Field being entered
         */
        public DataFields dataField;

        /**
         * Found after setContentView. The left button is hidden for both precinct fields and never
         * gets a listener.
         */
        public Button right_button;
        public Button left_button;

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle bundle) {
            // The base onCreate hides the up arrow; this dialog shows it again below.
            super.onCreate(bundle);

            Bundle extras = getIntent().getExtras();
            // Only the field name is needed. Intent extras win, saved state is the fallback, and
            // with neither the activity finishes while onCreate keeps running.
            if (extras != null && extras.containsKey ("data_field")) {
                this.dataField = DataFields.valueOf(extras.getString("data_field"));
            } else if (bundle != null && bundle.containsKey ("data_field")) {
                this.dataField = DataFields.valueOf(bundle.getString("data_field"));
            } else {
                this.finish();
            }

            this.setupFragment();

            this.setContentView(R.layout.dialog_helper_fragment_dialog);
            // Overrides the base default so the up arrow shows; it routes to onBackPressed below.
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.setFinishOnTouchOutside(false);
            this.setLayout();

            // Both buttons must be looked up before setupForm wires them.
            this.right_button = findViewById (R.id.bottom_action_bar_button_right);
            this.left_button = findViewById (R.id.bottom_action_bar_button_left);

            ImageButton toggle = findViewById(R.id.bottom_action_bar_button_keyboard);
            toggle.setOnClickListener(view -> {
                InputMethodManager inputManager = (InputMethodManager)EDCLoginFragmentDialog.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
            });

            this.setupForm();
        }

        /**
         * Save the state so the current
         * page and data can survive activities
         * popping onto the stack
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState (Bundle outState){
            super.onSaveInstanceState(outState);

            // Only the field name is saved; the picklist is rebuilt from the data file on restart.
            outState.putString("data_field", this.dataField.toString());
        }

        /**
         * Handle event bar events
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // The home arrow leads to the field-specific back handling below.
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.onBackPressed();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onBackPressed() {
            // Back depends on the field. At login it asks whether to log out and returns
            // RESULT_CANCELED only if confirmed. When changing the precinct it cancels at once.
            // Any other field ignores back.
            switch (this.dataField) {
                case PRECINCTID:
                    // Two-button confirm dialog. Only the positive button has an action; declining
                    // leaves the precinct picker open.
                    DialogHelper.showConfirmDialog (this, getString(R.string.activity_main_logout_title), getString(R.string.activity_main_logout_msg),
                            new DialogHelper.DialogButtonClick() {
                            @Override
                            public void onClick() {
                                Intent intent = new Intent();
                                // The field name goes back even with a cancel.
                                intent.putExtra("data_field", EDCLoginFragmentDialog.this.dataField.toString());
                                EDCLoginFragmentDialog.this.setResult(RESULT_CANCELED, intent);
                                EDCLoginFragmentDialog.this.finish();
                            }
                        }, DialogHelper.AlertType.two_button);

                    break;
                // The precinct set before this dialog opened stays in force.
                case CHANGE_PRECINCTID:
                    // Changing the precinct: Back only closes the picker and the current precinct stays.
                    setResult(RESULT_CANCELED, new Intent().putExtra("data_field", this.dataField.toString()));
                    finish();
                    break;
            }
        }

        /**
         * Sets the fragment up
         */
        @SuppressWarnings("deprecation")
        private void setupFragment() {
            // Without a field there is nothing to build.
            if (this.dataField == null) {
                this.finish();
            } else {
                Bundle args = new Bundle();

                try {
                    switch (this.dataField) {
                        case CHANGE_PRECINCTID:
                        case PRECINCTID:
                            // Both precinct fields use the same single-choice picklist.
                            this.fragment = new PicklistFragment();

                            // Keeps only active precincts of the current agency. Example: a row
                            // with ACTIVE true and AGENCYID 5 is kept only while getAgencyID() is
                            // 5; inactive rows are dropped whatever their agency.
                            DataFile.DataFileTable table = DataFiles.Precincts.Select (new DataFile.WhereCriteria() {
                                @Override
                                public boolean returnRow(DataFile.DataFileRow row) {
                                    // Fields are unboxed from the row, so a null ACTIVE or
                                    // AGENCYID throws inside the select, and the catch below
                                    // closes the dialog.
                                    return ((Boolean)row.getField("ACTIVE").getValue ())
                                            && ((Integer)row.getField ("AGENCYID").getValue ()).intValue () == AIMSMobile.getAgencyID ().intValue ();
                                }
                            });
                            // Rows are ordered by VIEWORDER, then by DESCRIPTION for equal view
                            // orders, before becoming picklist entries.
                            table.SortBy ("VIEWORDER", "DESCRIPTION");

                            PicklistItems items = new PicklistItems();
                            for (DataFile.DataFileRow row : table.rows) {
                                // Each entry shows the precinct's DESCRIPTION and carries its
                                // PRECINCTID as the value, which the right button later reads back
                                // as an Integer.
                                items.Items.add (new PicklistItems.PicklistItem((String)row.getField ("DESCRIPTION").getValue (),
                                                                                ((Integer)row.getField ("PRECINCTID").getValue ()).intValue ()));
                            }

                            // The items reach the fragment through its arguments under "items".
                            args.putSerializable("items", items);
                            break;

                        default:
                            this.finish();
                            break;
                    }

                    args.putInt("position", 0);
                    args.putString("prompt", DataFields.getLabel(this.dataField) + ":");
                    ((Fragment)this.fragment).setArguments(args);
                } catch (Exception e) {
                    Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            }
        }

        /**
         * Sets up the form for use
         */
        private void setupForm() {
            if (this.dataField == null) {
                this.finish();
            } else {
                try {
                    switch (this.dataField) {
                        case CHANGE_PRECINCTID:
                        case PRECINCTID:
                            // Hiding the left button leaves back as the only way out of this
                            // dialog, handled by onBackPressed.
                            this.left_button.setVisibility (View.INVISIBLE);

                            // The right button accepts the selection.
                            this.right_button.setOnClickListener(view -> {
                                // A null value means nothing was picked, so the dialog stays open
                                // with an error.
                                Integer value = (Integer)EDCLoginFragmentDialog.this.fragment.getValue();
                                if (value == null) {
                                    DialogHelper.showErrorDialog(EDCLoginFragmentDialog.this, "Invalid Precinct", "Please pick a precinct out of the list");
                                } else {
                                    // The precinct is stored before RESULT_OK is returned, so the
                                    // caller already sees the new precinct when it handles the
                                    // result.
                                    AIMSMobile.setPrecinctID(value);

                                    Intent intent = new Intent();
                                    intent.putExtra("data_field", EDCLoginFragmentDialog.this.dataField.toString());
                                    EDCLoginFragmentDialog.this.setResult(RESULT_OK, intent);
                                    EDCLoginFragmentDialog.this.finish();
                                }
                            });

                            break;

                        default:
                            this.finish();
                            break;
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            }
        }

        /**
         * Listen for enter being pressed and
         * move ahead
         * @param value Enter key pressed event
         */
        @Override
        public void processKeyTracking(String value){
            // Enter-key tracking goes to the inherited processFragmentKeypress with page 0.
            processFragmentKeypress(this, value, 0);
        }

        /**
         * Handles processing display item clicks
         * @param view view clicked
         */
        @Override
        public void processFragmentClick (DataFields fields, int view, Object extra){}

        public DataFields getDataField(int position) {
            return dataField;
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}
    }

    /**
     * Edits one field of a lot count and returns it under "count" with the field name. When save
     * is set, every lot-count field is persisted, not only the edited one. Lookups and
     * vehicle-condition chaining are not used here.
     */
    public static class EDCLotCountFragmentDialog extends EDCFragmentDialogActivity {
        /**
         * Field on the lot count being entered
         */
        public DataFields dataField;

        /**
         * The lot count being edited. It arrives serialized and goes back through finish_positive.
         */
        public LotCount count;
        /**
         * When true, the data is saved when the
         * right button is pressed
         */
        public boolean save = false;

        /**
         * If the back button should be hidden
         */
        public boolean hide_back = false;

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);

            Bundle extras = getIntent().getExtras();
            // Needs both "data_field" and "count". The intent is preferred, saved state is the
            // fallback, and otherwise the activity finishes while onCreate continues.
            if (extras != null && extras.containsKey ("data_field") && extras.containsKey("count")) {
                this.dataField = DataFields.valueOf(extras.getString("data_field"));
                this.count = (LotCount) extras.getSerializable("count");

                if (extras.containsKey("save"))
                    this.save = extras.getBoolean("save");
                if (extras.containsKey("hide_back"))
                    this.hide_back = extras.getBoolean("hide_back");
            } else if (bundle != null && bundle.containsKey ("data_field") && bundle.containsKey("count")) {
                this.dataField = DataFields.valueOf(bundle.getString("data_field"));
                this.count = (LotCount) bundle.getSerializable("count");

                if (bundle.containsKey("save"))
                    this.save = bundle.getBoolean("save");
                if (bundle.containsKey("hide_back"))
                    this.hide_back = bundle.getBoolean("hide_back");
            } else {
                this.finish();
            }

            this.setupFragment();

            this.setContentView(R.layout.dialog_helper_fragment_dialog);
            this.setFinishOnTouchOutside(false);
            this.setLayout();

            Button btn;

            btn = findViewById(R.id.bottom_action_bar_button_right);
            // Checking and saving run on a new thread, as in the tow dialog.
            btn.setOnClickListener(view -> {
                new Thread(() -> {
                    if (EDCLotCountFragmentDialog.this.UpdateLotCount()) {
                        // Save the data
                        if (EDCLotCountFragmentDialog.this.save) {
                            try {
                                DataFields field = EDCLotCountFragmentDialog.this.dataField;
                                // SaveLotCount.Save gets DataFields.allLotCountFields rather than
                                // the current field, so the whole lot count is written on each
                                // save. Errors are swallowed and the dialog still returns the
                                // in-memory count.
                                SaveLotCount.Save(EDCLotCountFragmentDialog.this.count, DataFields.allLotCountFields);
                            } catch (Exception e) {
                                // save failures are ignored
                            }
                        }

                        // The dialog finishes only while the inherited lookup_running flag is
                        // clear; UpdateLotCount itself never sets it.
                        if (!EDCLotCountFragmentDialog.this.lookup_running && EDCLotCountFragmentDialog.this.dataField != DataFields.VEHICLE_CONDITION_TYPE)
                            EDCLotCountFragmentDialog.this.finish_positive(null);
                    }
                }).start();
            });

            btn = findViewById(R.id.bottom_action_bar_button_left);
            if (this.hide_back) {
                btn.setVisibility(View.INVISIBLE);
            }
            // Cancel returns RESULT_CANCELED without the count.
            btn.setOnClickListener(view -> EDCLotCountFragmentDialog.this.finish_negative(null));

            ImageButton toggle = findViewById(R.id.bottom_action_bar_button_keyboard);
            toggle.setOnClickListener(view -> {
                InputMethodManager inputManager = (InputMethodManager)EDCLotCountFragmentDialog.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
            });
        }

        @Override
        public void onResume(){
            super.onResume();

            // The fragment is refilled from the lot count on every resume, with no check for a
            // value already shown. onActivityResult runs just before this, so a spoken value set
            // there is followed by this refill.
            AddUtilization.SetLotCountFragmentValue (this.count, this.dataField, this.fragment);
        }

        /**
         * Save the lot count state so the current
         * page and data can survive activities
         * popping onto the stack
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState (Bundle outState){
            super.onSaveInstanceState(outState);

            // Saves all four inputs so the saved-state branch of onCreate can rebuild the dialog.
            outState.putString("data_field", this.dataField.toString());
            outState.putSerializable("count", this.count);
            outState.putBoolean("save", this.save);
            outState.putBoolean("hide_back", this.hide_back);
        }

        /**
         * Create an action bar fragment for voice recognition
         * @param menu Menu to init
         * @return true if menu shown
         */
        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            // The menu is rebuilt on each call and only ever gets the voice item.
            menu.clear();

            // The voice item is added only for text fragments when a speech recognizer is
            // installed.
            if (this.fragment instanceof StringFragment || this.fragment instanceof StringPicklistFragment)
                if (this.getPackageManager ().queryIntentActivities (new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size () > 0)
                {
                    MenuItem item = menu.add (0, R.id.voice_recognition_item, 0, "Voice Recognition");
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.device_access_mic);
                }

            return true;
        }

        /**
         * Handle event bar events
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.onBackPressed();
                    return true;

                case R.id.barcode_scanner_item:
                    this.startActivityForResult(
                            new Intent(EDCLotCountFragmentDialog.this, BarcodeScannerUtils.getDefaultBarcodeScanner()),
                            Constants.BARCODE_SCANNER_REQUEST_CODE
                    );

                    return true;

                case R.id.voice_recognition_item:
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra (RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass ().getPackage ().getName ());
                    intent.putExtra (RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra (RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                    try {
                        this.startActivityForResult (intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        // no voice recognition activity available
                    }

                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Handle voice recognition activity responses
         * @param requestCode Action responding to
         * @param resultCode Resulting action code
         * @param intent Linking intent
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // This is a voice recognition intent
            if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
                // Only voice results are handled. The top candidate is used as spoken, with no
                // cleanup of spaces or underscores.
                String value = intent.getStringArrayListExtra (RecognizerIntent.EXTRA_RESULTS)
                                     .get(0);

                // The spoken text replaces the fragment's value.
                this.fragment.setValue(value);
            }
        }

        /**
         * Check if the page is allowed to be moved forward
         */
        private boolean UpdateLotCount() {
            Object value = this.fragment.getValue();
            // Same check, store and re-check sequence as the tow and ticket dialogs, through
            // AddUtilization and without touching lookup_running.
            if (AddUtilization.CanMoveLotCountFragment(this, this.count, this.dataField, value)) {
                AddUtilization.SaveLotCountFragment(this.count, this.dataField, value);

                // Re-checks against the lot count after the value has been stored into it.
                return AddUtilization.CanMoveLotCountFragment(this, this.count, this.dataField, value);
            } else {
                return false;
            }
        }

        /**
         * Sets the fragment up
         */
        @SuppressWarnings("deprecation")
        private void setupFragment() {
            if (this.dataField == null) {
                this.finish();
            } else {
                Bundle args = new Bundle();

                try {
                    // The lot-count factory receives the activity and may add arguments before
                    // position and prompt are set; the prompt is always overwritten.
                    this.fragment = (IWizardFragment) AddUtilization.GetLotCountFragment(this, this.dataField, args);

                    args.putInt("position", 0);
                    args.putString("prompt", DataFields.getLabel(this.dataField) + ":");
                    ((Fragment)this.fragment).setArguments(args);
                } catch (Exception e) {
                    Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();
                    this.finish();
                }
            }
        }

        /**
         * Selectable lists could click
         * @param view view clicked
         */
        @Override
        public void processFragmentClick (DataFields fields, int view, Object extra){
        }

        /**
         * Listen for enter being pressed and
         * move ahead
         * @param value Enter key pressed event
         */
        @Override
        public void processKeyTracking(String value){
            processFragmentKeypress(this, value, 0);
        }

        /**
         * Finishes the dialog with save data
         */
        private void finish_positive (Intent intent){
            // Can run on the worker thread; keyboard hiding is posted to the UI thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCLotCountFragmentDialog.this);
                }
            });

            if (intent == null)
                intent = new Intent();
            intent.putExtra("count", EDCLotCountFragmentDialog.this.count);
            intent.putExtra("data_field", EDCLotCountFragmentDialog.this.dataField.toString());

            EDCLotCountFragmentDialog.this.setResult(RESULT_OK, intent);
            EDCLotCountFragmentDialog.this.finish();
        }

        /**
         * Finishes the dialog with no data
         */
        private void finish_negative (Intent intent){
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCLotCountFragmentDialog.this);
                }
            });

            if (intent == null)
                intent = new Intent();
            // Cancel path with an empty intent and no count.
            EDCLotCountFragmentDialog.this.setResult(RESULT_CANCELED, intent);
            EDCLotCountFragmentDialog.this.finish();
        }

        public DataFields getDataField(int position) {
            return dataField;
        }

        public Object getObject() {
            return null;
        }
    }

    /**
     * Edits a single field of a ticket in a dialog
     */
    public static class EDCTicketFragmentDialog extends EDCFragmentDialogActivity
    {
        /**
         * Field on the ticket being entered
         */
        public DataFields dataField;

        /**
         * Ticket to populate
         */
        public Ticket ticket;

        /**
         * When true, the data is saved when the
         * right button is pressed
         */
        public boolean save = false;

        /**
         * If the back button should be hidden
         */
        public boolean hide_back = false;

        /**
         * If the save button should be hidden
         */
        public boolean hide_save = false;



        /**
         * Edits one ticket field and returns the whole ticket under "ticket", with the field name
         * under "data_field". Lookups for aggregate, vehicle, permit and enforcement-note data may
         * replace the ticket and close the dialog. Violation add and remove clicks finish it
         * directly.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);
            // When the inherited cleared() reports true, stop() runs and onCreate returns before
            // any field, fragment or layout is set up.
            if (this.cleared ())
            {
                this.stop();
                return;
            }

            // get the set data field to focus on
            Bundle extras = getIntent().getExtras();
            // Needs "data_field" and "ticket"; the optional flags keep their false defaults when
            // absent.
            if (extras != null && extras.containsKey ("data_field") && extras.containsKey ("ticket")) {
                this.dataField = DataFields.valueOf(extras.getString("data_field"));
                this.ticket = (Ticket) extras.getSerializable("ticket");

                if (extras.containsKey("save"))
                    this.save = extras.getBoolean("save");
                if (extras.containsKey("hide_back"))
                    this.hide_back = extras.getBoolean("hide_back");
                if (extras.containsKey("hide_save"))
                    this.hide_save = extras.getBoolean("hide_save");
            } else if (bundle != null && bundle.containsKey ("data_field") && bundle.containsKey("ticket")) {
                this.dataField = DataFields.valueOf(bundle.getString("data_field"));
                this.ticket = (Ticket) bundle.getSerializable("ticket");

                if (bundle.containsKey("save"))
                    this.save = bundle.getBoolean("save");
                if (bundle.containsKey("hide_back"))
                    this.hide_back = bundle.getBoolean("hide_back");
                if (bundle.containsKey("hide_save"))
                    this.hide_save = bundle.getBoolean("hide_save");
            } else {
                this.finish();
            }

            this.setupFragment();

            this.setContentView(R.layout.dialog_helper_fragment_dialog);
            this.setFinishOnTouchOutside (false);
            this.setLayout();

            Button button = findViewById (R.id.bottom_action_bar_button_right);
            // hide_save hides the right button, but its listener is still attached.
            if (this.hide_save) {
                button.setVisibility (View.INVISIBLE);
            }
            // The right button checks, optionally saves, and returns the ticket.
            button.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view)
                {
                    // individual actions on a new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // update the ticket page, and if valid continue
                            if (EDCTicketFragmentDialog.this.updateTicket()) {
                                // Save the data
                                if (EDCTicketFragmentDialog.this.save) {
                                    try {
                                        // Persists only the current field through SaveTicket.
                                        // Errors are swallowed and the dialog still returns the
                                        // in-memory ticket.
                                        SaveTicket.save(EDCTicketFragmentDialog.this.ticket, EDCTicketFragmentDialog.this.dataField);
                                    } catch (Exception e) {
                                        // save failures are ignored
                                    }
                                }

                                // Finishing is skipped while lookup_running is set. The lookup
                                // branches of onActivityResult then finish the dialog with the
                                // returned ticket.
                                if (!EDCTicketFragmentDialog.this.lookup_running)
                                    EDCTicketFragmentDialog.this.finish_positive(null);
                            }
                        }
                    }).start();
                }
            });

            button = findViewById (R.id.bottom_action_bar_button_left);
            if (this.hide_back) {
                button.setVisibility (View.INVISIBLE);
            }
            // The back button cancels and returns no ticket.
            button.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view)
                {
                    EDCTicketFragmentDialog.this.finish_negative(null);
                }
            });

            ImageButton toggle = findViewById (R.id.bottom_action_bar_button_keyboard);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    InputMethodManager inputManager = (InputMethodManager) EDCTicketFragmentDialog.this.getSystemService (Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInputFromWindow(view.getWindowToken (), 0, 0);
                }
            });
        }

        /**
         * Fill the fragment from the ticket if it has no value yet
         */
        @Override
        public void onResume ()
        {
            super.onResume ();

            // Fills the fragment from the ticket only while it is still empty. A value set by a
            // scan or voice result, which arrives before onResume, is therefore kept.
            if (this.fragment.getValue () == null)
                IssueTicket.setValue (this, this.ticket, this.dataField, this.fragment);
        }

        /**
         * Save the ticket state so the current
         * page and data can survive activities
         * popping onto the stack
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState (Bundle outState)
        {
            super.onSaveInstanceState(outState);

            // hide_save is not saved, so after a restore from saved state it takes its false
            // default and the save button shows.
            outState.putString("data_field", this.dataField.toString());
            outState.putSerializable("ticket", this.ticket);
            outState.putBoolean("save", this.save);
            outState.putBoolean("hide_back", this.hide_back);
        }

        /**
         * Create an action bar fragment for the barcode scanner and camera
         * @param menu Menu to init
         * @return true if menu shown
         */
        @Override
        public boolean onCreateOptionsMenu (Menu menu)
        {
            // The menu is rebuilt on each call: voice for text fragments when a recognizer exists,
            // then one field-specific item.
            menu.clear ();

            if (this.fragment instanceof StringFragment || this.fragment instanceof StringPicklistFragment)
                if (this.getPackageManager ().queryIntentActivities (new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size () > 0)
                {
                    MenuItem item = menu.add (0, R.id.voice_recognition_item, 0, "Voice Recognition");
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.device_access_mic);
                }

            switch (this.dataField)
            {
                // Private comments get a camera item for attaching a photo.
                case TICKET_PRIVATE_COMMENTS:
                {
                    MenuItem item = menu.add (0, R.id.camera_item, 0, "Camera");
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.device_access_camera);

                    break;
                }

                // Permit, plate, VIN and meter fields get the barcode scanner item.
                case PERMIT_NUMBER:
                case PLATE_NUMBER:
                case VEHICLE_VIN:
                case LOCATION_METER_NUMBER:
                {
                    MenuItem item = menu.add(0, R.id.barcode_scanner_item, 0, "Barcode Scanner");
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.collections_view_as_list_rotated);

                    break;
                }
            }

            return true;
        }

        /**
         * Handle event bar events
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected (MenuItem item)
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                {
                    this.onBackPressed();
                    return true;
                }

                case R.id.barcode_scanner_item:
                {
                    // The scanned text returns to onActivityResult under "object".
                    this.startActivityForResult (new Intent (EDCTicketFragmentDialog.this, BarcodeScannerUtils.getDefaultBarcodeScanner()), Constants.BARCODE_SCANNER_REQUEST_CODE);
                    return true;
                }

                case R.id.camera_item:
                {
                    // make sure we have a camera
                    if (CameraManager.hasBackFacingCamera ()
                            && CameraManager.backFacingCameraAvailable ())
                    {
                        // Build an intent that opens the fullscreen camera activity so we can take a picture
                        Intent intent = new Intent(this, PortraitCamera.class);
                        // The photo file name is the unit id setting, the ticket number and a
                        // timestamp joined by dots. Example: unit id U7 and ticket 1001 give a
                        // name starting "U7.1001.". An unset unit id makes the name start with a
                        // dot. The embedded number is what the void dialog's reissue step matches
                        // when it copies a ticket's images.
                        intent.putExtra("filename",
                                AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")
                                        + "."
                                        + this.ticket.Number
                                        + "."
                                        + FileUtils.getFileNameTimeStamp());
                        // The camera starts without a request code, so nothing comes back to
                        // onActivityResult.
                        this.startActivity(intent);
                    }

                    // show error
                    else
                    {
                        // Shown when the device lacks a back camera or it is already in use.
                        DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera or camera is currently in use");
                    }

                    // This case breaks instead of returning, so it continues to
                    // super.onOptionsItemSelected below.
                    break;
                }

                case R.id.voice_recognition_item:
                {
                    Intent intent = new Intent (RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra (RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass ().getPackage ().getName ());
                    intent.putExtra (RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra (RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                    try {
                        this.startActivityForResult (intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        // no voice recognition activity available
                    }

                    return true;
                }
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Handle barcode, lookup, and voice recognition activity responses
         * @param requestCode Action responding to
         * @param resultCode Resulting action code
         * @param intent Linking intent
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent)
        {
            // This is a barcode scan
            if (requestCode == Constants.BARCODE_SCANNER_REQUEST_CODE)
            {
                // A successful scan with text under "object" is routed by field; any other result
                // turns the keyboard back on.
                if (resultCode == RESULT_OK)
                {
                    if (intent.hasExtra ("object"))
                    {
                        this.processBarcodeScan (intent.getStringExtra ("object"));
                    }
                }
                else
                {
                    KeyboardUtils.showKeyboardToggle (this, true);
                }
            }

            // This is a voice recognition intent
            else if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    String value = intent.getStringArrayListExtra (RecognizerIntent.EXTRA_RESULTS)
                                         .get(0);

                    // Identifier-like fields drop spaces and underscores. Example: "XY 7_89"
                    // becomes "XY789".
                    switch (this.dataField) {
                        case PERMIT_NUMBER:
                        case PLATE_NUMBER:
                        case VEHICLE_VIN:
                        case LOCATION_METER_NUMBER:
                        case DOUBLE_PERMIT_NUMBER:
                        case DOUBLE_PLATE_NUMBER:
                        case VEHICLE_VIN4:
                        case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                        case LOCATION_BLOCK_NUMBER:
                        case VEHICLE_YEAR:
                            value = value.replace (" ", "").replace ("_", "");
                            break;
                    }

                    this.fragment.setValue(value);
                }
            }

            // lookup activity responses
            else if (requestCode == Constants.AGGREGATE_LOOKUP_REQUEST_CODE) {
                // Each of the four lookup types clears lookup_running. On OK with a ticket, the
                // returned ticket replaces this one wholesale and the dialog finishes. Unlike the
                // tow dialog, nothing is merged.
                this.lookup_running = false;
                // A cancelled lookup or one without a ticket leaves the dialog open with its
                // current ticket.
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    this.ticket = (Ticket) intent.getSerializableExtra("ticket");
                    this.finish_positive(null);
                }
            } else if (requestCode == Constants.VEHICLE_LOOKUP_REQUEST_CODE) {
                this.lookup_running = false;
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    this.ticket = (Ticket) intent.getSerializableExtra("ticket");
                    this.finish_positive(null);
                }
            } else if (requestCode == Constants.PERMIT_LOOKUP_REQUEST_CODE) {
                this.lookup_running = false;
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    this.ticket = (Ticket) intent.getSerializableExtra("ticket");
                    this.finish_positive(null);
                }
            } else if (requestCode == Constants.EVENT_ENFORCEMENT_NOTE_REQUEST_CODE) {
                this.lookup_running = false;
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    this.ticket = (Ticket) intent.getSerializableExtra("ticket");
                    this.finish_positive(null);
                }
            }
        }

        /**
         * Handle barcode scan
         * @param object barcode scanned
         */
        public void processBarcodeScan (String object)
        {
            switch (this.dataField)
            {
                case PERMIT_NUMBER:
                {
                    // this client's permit scans have dashes removed
                    if (ClientGUID.getClientGUID ().equals ("9E46CC9C-C24C-4F9E-9313-F47022A79F13"))
                    {
                        object = object.replaceAll ("-", "");
                    }

                    this.fragment.setValue (object);

                    break;
                }

                case PLATE_NUMBER:
                {
                    // Plate scans go through RegStickerScan together with the ticket, and its
                    // result is what gets stored.
                    String plate = RegStickerScan.ProcessScan (object, this.ticket);
                    this.fragment.setValue (plate);

                    break;
                }

                case VEHICLE_VIN:
                {
                    // A VIN scan needs a trimmed length of 17 or 18, otherwise it is dropped
                    // silently; the untrimmed text is what gets stored.
                    if (StringUtils.notNullorEmpty (object) && (object.trim ().length () == 17 || object.trim ().length () == 18))
                    {
                        this.fragment.setValue (object);
                    }

                    break;
                }

                case LOCATION_METER_NUMBER:
                {
                    this.fragment.setValue (object);

                    break;
                }

                // just toast it
                default:
                {
                    Toast.makeText (this, object, Toast.LENGTH_SHORT).show ();

                    break;
                }
            }
        }

        /**
         * Check if the page is allowed to be moved forward
         */
        private boolean updateTicket ()
        {
            // Returns whether the dialog may finish. lookup_running is held from here until after
            // savePage; on the plate error and failed-check paths it is left set and false is
            // returned.
            Object value = this.fragment.getValue ();
            this.lookup_running = true;

            // A null plate is refused before canMove runs, and the error dialog is posted to the
            // UI thread.
            if (this.dataField == DataFields.PLATE_NUMBER)
            {
                if (value == null)
                {
                    // plate number can't be empty
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(EDCTicketFragmentDialog.this, "Error", "Cannot update to empty plate number");
                        }
                    });

                    return false;
                }
            }

            // First check on the entered value, then savePage writes it into the ticket.
            if (IssueTicket.canMove (this, this.ticket, this.dataField, value))
            {
                // save the dataField
                IssueTicket.savePage (this, this.ticket, this.dataField, value);

                // check if we can still move forward
                this.lookup_running = false;

                // Second check on the ticket after the save; its answer decides whether the dialog
                // finishes.
                return IssueTicket.canMove (this, this.ticket, this.dataField, value);
            }
            else
            {
                return false;
            }
        }

        /**
         * Sets the fragment up
         */
        @SuppressWarnings("deprecation")
        private void setupFragment()
        {
            if (this.dataField == null)
            {
                this.finish();
            }
            else
            {
                Bundle args = new Bundle();

                try
                {
                    // get the fragment for the specified page
                    this.fragment = (IWizardFragment) WizardPagerAdapter.getTicketFragment(this.dataField, args);

                    // add the default arguments
                    args.putInt("position", 0);
                    // The ticket fragment factory may supply its own prompt. The field label plus
                    // a colon is used only when it did not.
                    if(!args.containsKey("prompt")) {
                        args.putString("prompt", DataFields.getLabel(this.dataField) + ":");
                    }
                    ((Fragment)this.fragment).setArguments(args);
                }

                catch (Exception e)
                {
                    Toast.makeText (this, "Error loading control for screen: " + this.dataField.toString (), Toast.LENGTH_LONG).show ();

                    this.finish ();
                }
            }
        }

        /**
         * Processes the form based on the item clicked
         * @param fields field of the fragment clicked
         * @param view view clicked
         */
        @Override
        public void processFragmentClick (DataFields fields, int view, Object extra)
        {
            // Handles clicks reported by the fragment. Fields other than the delivery screen and
            // the three violation slots are ignored.
            switch (fields)
            {
                // The delivery screen stores whatever the click carried and finishes with no
                // canMove check.
                case DELIVERY_SCREEN:
                {
                    // extra holds the clicked item's data and is stored into the ticket as this
                    // page's value.
                    IssueTicket.savePage (this, this.ticket, fields, extra);
                    this.finish_positive(null);

                    break;
                }

                // violations could toggle add/remove buttons
                case VIOLCODEID_0:
                case VIOLCODEID_1:
                case VIOLCODEID_2:
                {
                    // Adding stores the violation, and the dialog finishes only when canMove
                    // accepts the result. Otherwise it stays open with the violation already
                    // stored.
                    if (view == R.id.wizard_ticket_violations_add)
                    {
                        IssueTicket.savePage (this, this.ticket, fields, extra);

                        // The result's "extra" flag is true for the first two violation slots and
                        // false for the third. Example: adding on VIOLCODEID_1 returns extra true,
                        // and on VIOLCODEID_2 returns extra false.
                        boolean save = ((fields == DataFields.VIOLCODEID_0) || (fields == DataFields.VIOLCODEID_1))
                                ? true
                                : false;

                        // canMove is checked after the save, against the ticket that now holds the
                        // added violation.
                        if (IssueTicket.canMove (this, this.ticket, fields, extra))
                        {
                            Intent result = new Intent ();
                            result.putExtra ("extra", save);
                            this.finish_positive (result);
                        }
                    }
                    else if (view == R.id.wizard_ticket_violations_remove)
                    {
                        // Removing clears from the clicked slot to the last, highest first.
                        // VIOLCODEID_1 clears slots 2 then 1; VIOLCODEID_2 clears slot 2;
                        // VIOLCODEID_0 clears nothing before the dialog returns.
                        if (fields == DataFields.VIOLCODEID_1)
                        {
                            this.ticket.setViolation (2, null, true);
                            this.ticket.setViolation (1, null, true);
                        }
                        else if (fields == DataFields.VIOLCODEID_2)
                        {
                            this.ticket.setViolation (2, null, true);
                        }

                        // Removal always finishes with the ticket, whether or not any slot was
                        // cleared.
                        this.finish_positive(null);
                    }

                    break;
                }
            }
        }

        /**
         * Listen for enter being pressed and
         * move ahead
         * @param value Enter key pressed event
         */
        @Override
        public void processKeyTracking(String value){
            processFragmentKeypress(this, value, 0);
        }

        /**
         * Finishes the dialog with save data
         */
        private void finish_positive (Intent intent)
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCTicketFragmentDialog.this);
                }
            });

            if (intent == null)
                intent = new Intent();
            // The result always carries the current ticket and field name; a caller-supplied
            // intent keeps its extra flag as well.
            intent.putExtra("ticket", EDCTicketFragmentDialog.this.ticket);
            intent.putExtra("data_field", EDCTicketFragmentDialog.this.dataField.toString());

            EDCTicketFragmentDialog.this.setResult(RESULT_OK, intent);
            EDCTicketFragmentDialog.this.finish();
        }

        /**
         * Finishes the dialog with no data
         */
        private void finish_negative (Intent intent)
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCTicketFragmentDialog.this);
                }
            });

            if (intent == null)
                intent = new Intent();
            // Cancel returns RESULT_CANCELED without the ticket.
            EDCTicketFragmentDialog.this.setResult (RESULT_CANCELED, intent);
            EDCTicketFragmentDialog.this.finish ();
        }

        public DataFields getDataField(int position) {
            return dataField;
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}
    }

    /**
     * Same single-field ticket editor for non-vehicle tickets, using the IssueNonVehicleTicket
     * helpers and SaveNonVehicleTicket. It has no plate check, no barcode menu item, and handles
     * only aggregate and enforcement-note lookups.
     */
    public static class EDCNonVehicleTicketFragmentDialog extends EDCFragmentDialogActivity
    {
        /**
         * Field on the ticket being entered
         */
        public DataFields dataField;

        /**
         * Ticket to populate
         */
        public Ticket ticket;

        /**
         * When true, the data is saved when the
         * right button is pressed
         */
        public boolean save = false;

        /**
         * If the back button should be hidden
         */
        public boolean hide_back = false;

        /**
         * If the save button should be hidden
         */
        public boolean hide_save = false;



        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);
            // When the inherited cleared() reports true, onCreate stops and returns before any
            // setup.
            if (this.cleared ())
            {
                this.stop();
                return;
            }

            // get the set data field to focus on
            Bundle extras = getIntent().getExtras();
            // Needs "data_field" and "ticket"; the optional flags default to false.
            if (extras != null && extras.containsKey ("data_field") && extras.containsKey ("ticket")) {
                this.dataField = DataFields.valueOf(extras.getString("data_field"));
                this.ticket = (Ticket) extras.getSerializable("ticket");

                if (extras.containsKey("save"))
                    this.save = extras.getBoolean("save");
                if (extras.containsKey("hide_back"))
                    this.hide_back = extras.getBoolean("hide_back");
                if (extras.containsKey("hide_save"))
                    this.hide_save = extras.getBoolean("hide_save");
            } else if (bundle != null && bundle.containsKey ("data_field") && bundle.containsKey("ticket")) {
                this.dataField = DataFields.valueOf(bundle.getString("data_field"));
                this.ticket = (Ticket) bundle.getSerializable("ticket");

                if (bundle.containsKey("save"))
                    this.save = bundle.getBoolean("save");
                if (bundle.containsKey("hide_back"))
                    this.hide_back = bundle.getBoolean("hide_back");
                if (bundle.containsKey("hide_save"))
                    this.hide_save = bundle.getBoolean("hide_save");
            } else {
                this.finish();
            }

            this.setupFragment();

            this.setContentView(R.layout.dialog_helper_fragment_dialog);
            this.setFinishOnTouchOutside (false);
            this.setLayout();

            // hide_save hides the right button while keeping its listener.
            Button button = findViewById (R.id.bottom_action_bar_button_right);
            if (this.hide_save) {
                button.setVisibility (View.INVISIBLE);
            }
            button.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view)
                {
                    // individual actions on a new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // update the ticket page, and if valid continue
                            if (EDCNonVehicleTicketFragmentDialog.this.updateTicket()) {
                                // Save the data
                                if (EDCNonVehicleTicketFragmentDialog.this.save) {
                                    try {
                                        // Persists only the current field; errors are swallowed
                                        // and the dialog still returns the ticket.
                                        SaveNonVehicleTicket.save(EDCNonVehicleTicketFragmentDialog.this.ticket, EDCNonVehicleTicketFragmentDialog.this.dataField);
                                    } catch (Exception e) {
                                        // save failures are ignored
                                    }
                                }

                                // Finishes only while lookup_running is clear. Lookup results
                                // finish the dialog themselves.
                                if (!EDCNonVehicleTicketFragmentDialog.this.lookup_running)
                                    EDCNonVehicleTicketFragmentDialog.this.finish_positive(null);
                            }
                        }
                    }).start();
                }
            });

            button = findViewById (R.id.bottom_action_bar_button_left);
            if (this.hide_back) {
                button.setVisibility (View.INVISIBLE);
            }
            button.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view)
                {
                    EDCNonVehicleTicketFragmentDialog.this.finish_negative(null);
                }
            });

            ImageButton toggle = findViewById (R.id.bottom_action_bar_button_keyboard);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    InputMethodManager inputManager = (InputMethodManager) EDCNonVehicleTicketFragmentDialog.this.getSystemService (Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInputFromWindow(view.getWindowToken (), 0, 0);
                }
            });
        }

        /**
         * Fill the fragment from the ticket if it has no value yet
         */
        @Override
        public void onResume ()
        {
            super.onResume ();

            // Fills the fragment only while it has no value, so a voice result set just before
            // resume is kept.
            if (this.fragment.getValue () == null)
                IssueNonVehicleTicket.setValue(this, this.ticket, this.dataField, this.fragment);
        }

        /**
         * Save the ticket state so the current
         * page and data can survive activities
         * popping onto the stack
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState (Bundle outState)
        {
            super.onSaveInstanceState(outState);

            outState.putString("data_field", this.dataField.toString());
            // As in the ticket dialog, hide_save is not saved and comes back false after a
            // restore.
            outState.putSerializable("ticket", this.ticket);
            outState.putBoolean("save", this.save);
            outState.putBoolean("hide_back", this.hide_back);
        }

        /**
         * Create an action bar fragment for voice recognition and the camera
         * @param menu Menu to init
         * @return true if menu shown
         */
        @Override
        public boolean onCreateOptionsMenu (Menu menu)
        {
            menu.clear ();

            if (this.fragment instanceof StringFragment || this.fragment instanceof StringPicklistFragment)
                if (this.getPackageManager ().queryIntentActivities (new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size () > 0)
                {
                    MenuItem item = menu.add (0, R.id.voice_recognition_item, 0, "Voice Recognition");
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.device_access_mic);
                }

            // Only private comments add an item here, the camera; there is no barcode item for
            // these tickets.
            switch (this.dataField) {
                case TICKET_PRIVATE_COMMENTS: {
                    MenuItem item = menu.add(0, R.id.camera_item, 0, "Camera");
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.device_access_camera);
                }
            }

            return true;
        }

        /**
         * Handle event bar events
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected (MenuItem item)
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                {
                    this.onBackPressed();
                    return true;
                }

                case R.id.barcode_scanner_item:
                {
                    this.startActivityForResult (new Intent (EDCNonVehicleTicketFragmentDialog.this, BarcodeScannerUtils.getDefaultBarcodeScanner()), Constants.BARCODE_SCANNER_REQUEST_CODE);
                    return true;
                }

                case R.id.camera_item:
                {
                    // make sure we have a camera
                    if (CameraManager.hasBackFacingCamera ()
                            && CameraManager.backFacingCameraAvailable ())
                    {
                        // Build an intent that opens the fullscreen camera activity so we can take a picture
                        Intent intent = new Intent(this, PortraitCamera.class);
                        // Photo name of unit id, ticket number and timestamp joined by dots. The
                        // number lets the reissue step find the files later.
                        intent.putExtra("filename",
                                AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")
                                        + "."
                                        + this.ticket.Number
                                        + "."
                                        + FileUtils.getFileNameTimeStamp());
                        this.startActivity(intent);
                    }

                    // show error
                    else
                    {
                        DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera or camera is currently in use");
                    }

                    break;
                }

                case R.id.voice_recognition_item:
                {
                    Intent intent = new Intent (RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra (RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass ().getPackage ().getName ());
                    intent.putExtra (RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra (RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                    try {
                        this.startActivityForResult (intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                    } catch (ActivityNotFoundException a) {
                        // no voice recognition activity available
                    }

                    return true;
                }
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Handle lookup and voice recognition activity responses
         * @param requestCode Action responding to
         * @param resultCode Resulting action code
         * @param intent Linking intent
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent)
        {
            // This is a voice recognition intent
            if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    String value = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                                     .get(0);

                    // these fields drop spaces and underscores from the spoken value
                    switch (this.dataField.ordinal()) {
                        // The field is matched by its enum ordinal rather than by name, so these
                        // numbers follow the declaration order of DataFields and shift if
                        // constants are inserted before them.
                        case 73:
                        case 322:
                        case 323:
                        case 325:
                        case 328:
                        case 329:
                        case 333:
                        case 337:
                        case 345:
                            value = value.replace(" ", "").replace("_", "");
                            break;
                    }

                    this.fragment.setValue(value);
                }
            }

            // lookup activity responses
            else if (requestCode == Constants.AGGREGATE_LOOKUP_REQUEST_CODE) {
                // Aggregate and enforcement-note lookups clear lookup_running. On OK with a
                // ticket, the returned ticket replaces this one and the dialog finishes.
                this.lookup_running = false;
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    this.ticket = (Ticket) intent.getSerializableExtra("ticket");
                    this.finish_positive(null);
                }
            } else if (requestCode == Constants.EVENT_ENFORCEMENT_NOTE_REQUEST_CODE) {
                // A cancelled enforcement-note lookup leaves the dialog open.
                this.lookup_running = false;
                if (resultCode == RESULT_OK && intent.getSerializableExtra("ticket") != null) {
                    this.ticket = (Ticket) intent.getSerializableExtra("ticket");
                    this.finish_positive(null);
                }
            }
        }

        /**
         * Check if the page is allowed to be moved forward
         */
        private boolean updateTicket ()
        {
            Object value = this.fragment.getValue ();
            this.lookup_running = true;

            // Check, store, then re-check through the non-vehicle helpers, with lookup_running
            // held until after the store.
            if (IssueNonVehicleTicket.canMove (this, this.ticket, this.dataField, value))
            {
                // save the dataField
                IssueNonVehicleTicket.savePage (this, this.ticket, this.dataField, value);

                // check if we can still move forward
                this.lookup_running = false;

                // Returns the check made after the value was stored into the ticket.
                return IssueNonVehicleTicket.canMove (this, this.ticket, this.dataField, value);
            }
            else
            {
                return false;
            }
        }

        /**
         * Sets the fragment up
         */
        @SuppressWarnings("deprecation")
        private void setupFragment()
        {
            if (this.dataField == null)
            {
                this.finish();
            }
            else
            {
                Bundle args = new Bundle();

                try
                {
                    // get the fragment for the specified page
                    this.fragment = (IWizardFragment) WizardPagerAdapter.getTicketFragment(this.dataField, args);

                    // add the default arguments
                    args.putInt("position", 0);
                    // The factory's own prompt is kept when it set one; otherwise the field label
                    // plus a colon is used.
                    if(!args.containsKey("prompt")) {
                        args.putString("prompt", DataFields.getLabel(this.dataField) + ":");
                    }
                    ((Fragment)this.fragment).setArguments(args);
                }

                catch (Exception e)
                {
                    Toast.makeText (this, "Error loading control for screen: " + this.dataField.toString (), Toast.LENGTH_LONG).show ();

                    this.finish ();
                }
            }
        }

        /**
         * Processes the form based on the item clicked
         * @param fields field of the fragment clicked
         * @param view view clicked
         */
        @Override
        public void processFragmentClick (DataFields fields, int view, Object extra)
        {
            switch (fields)
            {
                // The delivery screen stores the click's data and finishes without a canMove
                // check.
                case DELIVERY_SCREEN:
                {
                    IssueNonVehicleTicket.savePage (this, this.ticket, fields, extra);
                    this.finish_positive(null);

                    break;
                }

                // violations could toggle add/remove buttons
                case VIOLCODEID_0:
                case VIOLCODEID_1:
                case VIOLCODEID_2:
                {
                    if (view == R.id.wizard_ticket_violations_add)
                    {
                        IssueNonVehicleTicket.savePage (this, this.ticket, fields, extra);

                        // "extra" is true for violation slots 0 and 1 and false for slot 2.
                        boolean save = ((fields == DataFields.VIOLCODEID_0) || (fields == DataFields.VIOLCODEID_1))
                                ? true
                                : false;

                        if (IssueNonVehicleTicket.canMove (this, this.ticket, fields, extra))
                        {
                            Intent result = new Intent ();
                            result.putExtra ("extra", save);
                            this.finish_positive (result);
                        }
                    }
                    else if (view == R.id.wizard_ticket_violations_remove)
                    {
                        // Removing clears from the clicked slot upward, highest first; slot 0
                        // clears nothing.
                        if (fields == DataFields.VIOLCODEID_1)
                        {
                            this.ticket.setViolation (2, null, true);
                            this.ticket.setViolation (1, null, true);
                        }
                        else if (fields == DataFields.VIOLCODEID_2)
                        {
                            this.ticket.setViolation (2, null, true);
                        }

                        this.finish_positive(null);
                    }

                    break;
                }
            }
        }

        /**
         * Listen for enter being pressed and
         * move ahead
         * @param value Enter key pressed event
         */
        @Override
        public void processKeyTracking(String value){
            processFragmentKeypress(this, value, 0);
        }

        /**
         * Finishes the dialog with save data
         */
        private void finish_positive (Intent intent)
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCNonVehicleTicketFragmentDialog.this);
                }
            });

            if (intent == null)
                intent = new Intent();
            // The result carries the current ticket and field name.
            intent.putExtra("ticket", this.ticket);
            intent.putExtra("data_field", this.dataField.toString());

            this.setResult(RESULT_OK, intent);
            this.finish();
        }

        /**
         * Finishes the dialog with no data
         */
        private void finish_negative (Intent intent)
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(EDCNonVehicleTicketFragmentDialog.this);
                }
            });

            if (intent == null)
                intent = new Intent();
            // Cancel returns RESULT_CANCELED without the ticket.
            this.setResult (RESULT_CANCELED, intent);
            this.finish ();
        }

        public DataFields getDataField(int position) {
            return dataField;
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}
    }

    /**
     * Prompts for a void reason and saves the void
     */
    public static class EDCVoidFragmentDialog extends EDCFragmentDialogActivity
    {
        /**
         * Field being entered
         */
        private DataFields dataField;

        /**
         * Number of the record to void; null when the caller gave none, in which case no void is
         * written.
         */
        private String number;
        /**
         * Type code passed only to VoidPermit. It stays 0 when the extra is absent.
         */
        private int type;

        /**
         * Both buttons get listeners in setupForm for every supported void field.
         */
        private Button left_button;
        private Button right_button;

        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);

            // get the set data field to focus on
            Bundle extras = getIntent().getExtras();
            // Intent extras win over saved state, and a missing "data_field" finishes the dialog.
            // "number" and "type" are optional in both sources.
            if (extras != null) {
                if (extras.containsKey ("data_field"))
                {
                    this.dataField = DataFields.valueOf(extras.getString("data_field"));
                }

                // otherwise, fail
                else
                {
                    this.finish();
                }

                // An absent "number" leaves the field null, which later skips the save.
                if (extras.containsKey("number"))
                {
                    this.number = extras.getString("number");
                }

                if (extras.containsKey("type"))
                {
                    this.type = extras.getInt("type");
                }
            } else if (bundle != null) {
                if (bundle.containsKey ("data_field"))
                {
                    this.dataField = DataFields.valueOf(bundle.getString("data_field"));
                }

                // otherwise, fail
                else
                {
                    this.finish();
                }

                if (bundle.containsKey("number"))
                {
                    this.number = bundle.getString("number");
                }

                if (bundle.containsKey("type"))
                {
                    this.type = bundle.getInt("type");
                }
            }

            // Builds the reason picklist before the layout so setLayout can add it.
            this.setupFragment ();

            this.setContentView(R.layout.dialog_helper_fragment_dialog);
            this.setFinishOnTouchOutside (false);
            this.setLayout ();

            // Found after setContentView and wired in setupForm.
            this.right_button = findViewById (R.id.bottom_action_bar_button_right);
            this.left_button = findViewById (R.id.bottom_action_bar_button_left);

            ImageButton toggle = findViewById (R.id.bottom_action_bar_button_keyboard);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    InputMethodManager inputManager = (InputMethodManager) EDCVoidFragmentDialog.this.getSystemService (Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInputFromWindow(view.getWindowToken (), 0, 0);
                }
            });

            this.setupForm ();
        }

        /**
         * Save the state so the current
         * page and data can survive activities
         * popping onto the stack
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState (Bundle outState)
        {
            super.onSaveInstanceState(outState);

            // number may be null; putString stores the null and the restore path reads it back as
            // null.
            outState.putString("data_field", this.dataField.toString());
            outState.putString("number", this.number);
            outState.putInt("type", this.type);
        }

        /**
         * Handle event bar events
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected (MenuItem item)
        {
            // The home arrow goes to the base class's empty onBackPressed, so the buttons are the
            // way out.
            switch (item.getItemId())
            {
                case android.R.id.home:
                {
                    this.onBackPressed ();
                    return true;
                }
            }

            return super.onOptionsItemSelected (item);
        }

        /**
         * This dialog ignores key tracking and fragment clicks.
         */
        @Override
        public void processKeyTracking(String value){}

        @Override
        public void processFragmentClick (DataFields fields, int view, Object extra) {}



        /**
         * Every position maps to the single void-reason field.
         */
        public DataFields getDataField(int position) {
            return dataField;
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}

        /**
         * Sets the fragment up
         */
        @SuppressWarnings("deprecation")
        private void setupFragment ()
        {
            if (this.dataField == null)
            {
                this.finish();
            }
            else
            {
                Bundle args = new Bundle();

                try
                {
                    // Void reasons for tickets, non-vehicle tickets, permits, tows and
                    // observations share one fragment setup.
                    switch (this.dataField)
                    {
                        // reason needed before void can run
                        case TICKET_VOID_REASON:
                        case NVT_VOID_REASON:
                        case PERMIT_VOID_REASON:
                        case TOW_VOID_REASON:
                        case OBS_VOID_REASON:
                        {
                            // A multi-line string picklist limited to 200 characters holds the
                            // reason.
                            this.fragment = new StringPicklistFragment();
                            args.putInt ("max_length", 200);
                            args.putBoolean ("multi_line", true);

                            break;
                        }

                        default:
                        {
                            // For any other field finish() runs, then the null fragment makes
                            // setArguments throw into the catch, which finishes again.
                            this.finish();
                            break;
                        }
                    }

                    // add the default arguments
                    args.putInt("position", 0);
                    args.putString("prompt", DataFields.getLabel(this.dataField) + ":");
                    ((Fragment)this.fragment).setArguments(args);
                }

                catch (Exception e)
                {
                    Toast.makeText (this, "Error loading control for screen: " + this.dataField.toString (), Toast.LENGTH_LONG).show ();

                    this.finish ();
                }
            }
        }

        private void setupForm ()
        {
            // ensure we're fully initialized and not empty
            if (this.dataField == null)
            {
                // Without a field there is nothing to wire.
                this.finish();
            }
            else
            {
                try
                {
                    // Ticket, non-vehicle, permit and tow voids share one handler; observations
                    // have their own.
                    switch (this.dataField)
                    {
                        case TICKET_VOID_REASON:
                        case NVT_VOID_REASON:
                        case PERMIT_VOID_REASON:
                        case TOW_VOID_REASON:
                        {
                            // The left button closes the dialog without any result.
                            this.left_button.setOnClickListener (new View.OnClickListener () {
                                @Override
                                public void onClick (View view)
                                {
                                    EDCVoidFragmentDialog.this.finish();
                                }
                            });

                            // right button saves the void
                            this.right_button.setOnClickListener (new View.OnClickListener () {
                                @Override
                                public void onClick (View view)
                                {
                                    // An empty reason shows an error and keeps the dialog open.
                                    String value = (String)EDCVoidFragmentDialog.this.fragment.getValue ();
                                    if (value == null || value.isEmpty ())
                                    {
                                        DialogHelper.showErrorDialog (EDCVoidFragmentDialog.this, "Invalid Void Reason", "Please pick a void reason out of the list");
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // void ticket
                                            if (EDCVoidFragmentDialog.this.dataField == DataFields.TICKET_VOID_REASON
                                                    || EDCVoidFragmentDialog.this.dataField == DataFields.NVT_VOID_REASON)
                                            {
                                                // Ticket and non-vehicle voids are saved only when a
                                                // number was supplied; with an empty number nothing
                                                // is written.
                                                if (StringUtils.notNullorEmpty(EDCVoidFragmentDialog.this.number)) {
                                                    // Stores the void with the number, the current
                                                    // badge's id and the reason; a DataFileException
                                                    // jumps to the catch below.
                                                    VoidTicket.SaveVoid(EDCVoidFragmentDialog.this.number, AIMSMobile.getBadge().getBadgeID(), value);

                                                    // The realtime upload runs on its own thread after
                                                    // the void is stored, so the dialog does not wait
                                                    // for it.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            RealtimeAlarm.UploadRealtimeData(EDCVoidFragmentDialog.this);
                                                        }
                                                    }).start();

                                                    // With reissue enabled the dialog asks whether to
                                                    // reissue. Both buttons finish the dialog, and yes
                                                    // first opens the matching reissue screen.
                                                    if (Config.isFieldEnabled(DataFields.REISSUE_TICKETS)) {
                                                        DialogHelper.showConfirmDialog(
                                                                EDCVoidFragmentDialog.this,
                                                                "Reissue Ticket?",
                                                                "Would you like to reissue the voided ticket?",
                                                                new DialogHelper.DialogButtonClick() {
                                                                    @Override
                                                                    public void onClick() {
                                                                        // A non-vehicle void reissues through the
                                                                        // non-vehicle screen; a ticket void through the
                                                                        // vehicle ticket screen.
                                                                        if (EDCVoidFragmentDialog.this.dataField == DataFields.NVT_VOID_REASON) {
                                                                            reIssueNonVehicleTicket();
                                                                        } else {
                                                                            reIssueTicket();
                                                                        }
                                                                        EDCVoidFragmentDialog.this.finish();
                                                                    }
                                                                },
                                                                new DialogHelper.DialogButtonClick() {
                                                                    @Override
                                                                    public void onClick() {
                                                                        // Declining still closes the dialog; the void stays
                                                                        // saved.
                                                                        EDCVoidFragmentDialog.this.finish();
                                                                    }
                                                                });
                                                    }
                                                }
                                            }

                                            // void permit
                                            else if (EDCVoidFragmentDialog.this.dataField == DataFields.PERMIT_VOID_REASON
                                                    && StringUtils.notNullorEmpty (EDCVoidFragmentDialog.this.number))
                                            {
                                                // Permit voids also pass the type code, and need a
                                                // non-empty number like the others.
                                                VoidPermit.SaveVoid(EDCVoidFragmentDialog.this.number, EDCVoidFragmentDialog.this.type, AIMSMobile.getBadge().getBadgeID(), value);
                                            }

                                            // void tow
                                            else if (StringUtils.notNullorEmpty (EDCVoidFragmentDialog.this.number))
                                            {
                                                // Reached only for TOW_VOID_REASON, since the
                                                // branches above catch the other fields. A permit
                                                // with an empty number also fails this check, so it
                                                // saves nothing.
                                                VoidTow.SaveVoid (EDCVoidFragmentDialog.this.number, AIMSMobile.getBadge().getBadgeID(), value);
                                            }
                                        }
                                        catch (DataFileException d)
                                        {
                                            // A storage failure is reported, and the finish rule
                                            // below still applies.
                                            Toast.makeText (EDCVoidFragmentDialog.this, "Saving void failed", Toast.LENGTH_LONG).show ();
                                        }

                                        // ticket voids with reissue enabled are finished by the reissue prompt
                                        if (!Config.isFieldEnabled(DataFields.REISSUE_TICKETS)
                                                || (EDCVoidFragmentDialog.this.dataField != DataFields.TICKET_VOID_REASON
                                                    && EDCVoidFragmentDialog.this.dataField != DataFields.NVT_VOID_REASON)) {
                                            // The dialog closes here except for ticket and
                                            // non-vehicle voids while reissue is enabled; those
                                            // are closed by the confirm dialog's buttons. When
                                            // such a void has no number or its save fails, no
                                            // confirm dialog appears and the dialog stays open.
                                            // Example: permit void with number P12 saves and
                                            // closes here.
                                            EDCVoidFragmentDialog.this.finish();
                                        }
                                    }
                                }
                            });

                            break;
                        }

                        // observations only need the left and right buttons
                        case OBS_VOID_REASON:
                        {
                            // The observation void's left button also closes without a result.
                            this.left_button.setOnClickListener (new View.OnClickListener () {
                                @Override
                                public void onClick (View view)
                                {
                                    EDCVoidFragmentDialog.this.finish();
                                }
                            });

                            // right button saves the void
                            this.right_button.setOnClickListener (new View.OnClickListener () {
                                @Override
                                public void onClick (View view)
                                {
                                    // Same reason check as the other void types.
                                    String value = (String)EDCVoidFragmentDialog.this.fragment.getValue ();
                                    if (value == null || value.isEmpty ())
                                    {
                                        DialogHelper.showErrorDialog (EDCVoidFragmentDialog.this, "Invalid Void Reason", "Please pick a void reason out of the list");
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // void observation
                                            if (StringUtils.notNullorEmpty(EDCVoidFragmentDialog.this.number)) {
                                                // An observation void is stored only with a number,
                                                // then the realtime upload starts on its own thread.
                                                VoidObservation.SaveVoid(EDCVoidFragmentDialog.this.number, AIMSMobile.getBadge().getBadgeID(), value);
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        RealtimeAlarm.UploadRealtimeData(EDCVoidFragmentDialog.this);
                                                    }
                                                }).start();
                                            }
                                        }
                                        catch (DataFileException d)
                                        {
                                            // A failed observation void is reported, and the
                                            // dialog still closes below.
                                            Toast.makeText (EDCVoidFragmentDialog.this, "Saving void failed", Toast.LENGTH_LONG).show ();
                                        }

                                        // finish even if the void failed
                                        EDCVoidFragmentDialog.this.finish();
                                    }
                                }
                            });

                            break;
                        }

                        // unknown item
                        default:
                        {
                            // Unknown fields close the dialog with no buttons wired.
                            this.finish ();
                            break;
                        }
                    }
                }

                // catch nullpointers or general exceptions
                catch (Exception e)
                {
                    // Any exception while wiring reports the field name and closes the dialog.
                    Toast.makeText (this, "Error loading control for screen: " + this.dataField.toString (), Toast.LENGTH_LONG).show ();

                    this.finish ();
                }
            }
        }

        /**
         * Opens ReissueTicket with the voided ticket loaded by its number, after copying that
         * ticket's image and audio files under the next ticket number.
         */
        private void reIssueTicket ()
        {
            // The reissue screen is started without a result, and this dialog finishes right after
            // from the confirm handler.
            Intent intent = new Intent(this, ReissueTicket.class);
            Bundle extras = new Bundle();
            // The voided ticket is looked up by its number and passed as the reissue screen's
            // "ticket".
            extras.putSerializable("ticket", GetTickets.GetTicketByNumber(this.number));
            intent.putExtras(extras);

            // The next sequence number is drawn here only to name the copied files; it is not
            // added to the intent.
            String custom = new SeqNumberAlgorithm.TicketNumberAlgorithm(this).getNextNumber ();
            try {
                // Every image whose name contains the old number is copied, not moved, with each
                // occurrence of the number replaced. Example: old 1001 and next 1002 turn
                // "U7.1001.stamp.jpg" into "U7.1002.stamp.jpg". A name that contains the digits
                // twice has both replaced.
                File[] images = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.contains(EDCVoidFragmentDialog.this.number);
                    }
                });
                for (File f : images) {
                    // The copy goes into the same image directory under the renamed file name.
                    File imageFile = new File(AIMSMobile.imageDir, f.getName().replace(this.number, custom));
                    FileUtils.copy(f, imageFile);
                }

                // Audio files are matched and renamed the same way in the audio directory.
                File[] audios = AIMSMobile.audioDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.contains(EDCVoidFragmentDialog.this.number);
                    }
                });
                for (File a : audios) {
                    File audioFile = new File(AIMSMobile.audioDir, a.getName().replace(this.number, custom));
                    FileUtils.copy(a, audioFile);
                }

            } catch (IOException e) {
                // copy failures are ignored
            }

            // An IOException ends copying at the failing file and leaves earlier copies in place,
            // but the reissue screen still opens.
            startActivity(intent);
        }

        /**
         * Non-vehicle version of reIssueTicket: same file copying, then ReissueNonVehicleTicket
         * opens with the voided ticket.
         */
        private void reIssueNonVehicleTicket()
        {
            Intent intent = new Intent (this, ReissueNonVehicleTicket.class);
            Bundle extras = new Bundle();
            extras.putSerializable ("ticket", GetTickets.GetTicketByNumber(this.number));
            intent.putExtras (extras);

            // The drawn number names the copied files only.
            String custom = new SeqNumberAlgorithm.TicketNumberAlgorithm(this).getNextNumber();
            try {
                // Images whose names contain the old number are copied with that number replaced
                // by the new one.
                File[] images = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.contains(EDCVoidFragmentDialog.this.number);
                    }
                });

                for (File f : images) {
                    File imageFile = new File(AIMSMobile.imageDir, f.getName().replace(this.number, custom));
                    FileUtils.copy(f, imageFile);
                }

                // Audio files are copied and renamed the same way.
                File[] audios = AIMSMobile.audioDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.contains(EDCVoidFragmentDialog.this.number);
                    }
                });

                for (File a : audios) {
                    File audioFile = new File(AIMSMobile.audioDir, a.getName().replace(this.number, custom));
                    FileUtils.copy(a, audioFile);
                }

            } catch (IOException e) {
                // copy failures are ignored
            }

            // Opens even if copying stopped early on an IOException.
            startActivity(intent);
        }
    }

    /**
     * Options shown after a ticket is issued: print, tow, issue another or return
     */
    public static class EDCTicketOptionsFragmentDialog extends EDCFragmentDialogActivity {
        /**
         * Field on the ticket being entered
         */
        private DataFields dataField;

        /**
         * The just-issued ticket. The issue-another button mutates this same object before passing
         * it on.
         */
        private Ticket ticket;

        /**
         * button1 to button4 are the print, tow, issue-another and return buttons, matching their
         * view ids.
         */
        private Button button1;
        private Button button2;
        private Button button3;
        private Button button4;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);

            // Needs a "ticket" from the intent or, if the intent has no extras, from saved state;
            // otherwise the activity finishes while onCreate continues.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("ticket")) {
                    this.ticket = (Ticket) extras.getSerializable("ticket");
                } else {
                    this.finish();
                }
            } else if (bundle != null) {
                if (bundle.containsKey("ticket")) {
                    this.ticket = (Ticket) bundle.getSerializable("ticket");
                } else {
                    this.finish();
                }
            }

            // Uses the options layout rather than the fragment dialog layout, so setLayout is
            // never called.
            this.setContentView(R.layout.wizard_ticket_options);
            // Shows the up arrow, which leads to onBackPressed and closes the options.
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.setFinishOnTouchOutside(false);

            button1 = this.findViewById(R.id.wizard_ticket_options_print);
            button2 = this.findViewById(R.id.wizard_ticket_options_tow);
            button3 = this.findViewById(R.id.wizard_ticket_options_issue_another);
            button4 = this.findViewById(R.id.wizard_ticket_options_return);

            // Each optional row is hidden as a whole when its prompt setting is off; the return
            // row always stays.
            if (!Config.isFieldEnabled(DataFields.TICKET_COPY_PROMPT)) {
                this.findViewById(R.id.wizard_ticket_options_print_layout).setVisibility(View.GONE);
            }

            // The tow row shows only when the new-tow prompt is enabled.
            if (!Config.isFieldEnabled(DataFields.NEW_TOW_PROMPT)) {
                this.findViewById(R.id.wizard_ticket_options_tow_layout).setVisibility(View.GONE);
            }

            // The issue-another row shows only when that prompt is enabled.
            if (!Config.isFieldEnabled(DataFields.ISSUE_ANOTHER_TICKET_PROMPT)) {
                this.findViewById(R.id.wizard_ticket_options_issue_another_ticket_layout).setVisibility(View.GONE);
            }

            this.setupForm();
        }

        /**
         * Save the ticket state so the current
         * page and data can survive activities
         * popping onto the stack
         *
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Only the ticket is needed to rebuild the options.
            outState.putSerializable("ticket", this.ticket);
        }

        /**
         * Handle event bar events
         *
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.onBackPressed();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void processKeyTracking(String value) {
        }

        @Override
        public void processFragmentClick(DataFields fields, int view, Object extra) {
        }

        public DataFields getDataField(int position) {
            return dataField;
        }

        @Override
        public void onBackPressed() {
            // Back closes the options without a result, unlike the base class, which ignores back.
            this.finish();
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}

        private void setupForm() {
            try {
                // Listeners are set even on hidden rows; hidden buttons just cannot be tapped.
                this.button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Printing starts while the options stay open.
                        PrinterActivity.PrintNoReturn (EDCTicketOptionsFragmentDialog.this, EDCTicketOptionsFragmentDialog.this.ticket);
                    }
                });

                this.button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a tow from the issued ticket and opens ReissueTow with it; the
                        // options stay open.
                        Tow tow = Tow.fromTicket(EDCTicketOptionsFragmentDialog.this.ticket);

                        Intent intent = new Intent(EDCTicketOptionsFragmentDialog.this, ReissueTow.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("tow", tow);
                        intent.putExtras(extras);

                        startActivity(intent);
                    }
                });

                this.button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reuses and mutates the same ticket object, keeping its other details for
                        // the next ticket.
                        Ticket t = EDCTicketOptionsFragmentDialog.this.ticket;
                        // The next ticket gets a new sequence number.
                        t.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(EDCTicketOptionsFragmentDialog.this).getNextNumber();
                        // The vehicle is cleared to an empty Vehicle, so the next ticket starts
                        // without the previous car.
                        t.Vehicle = new Vehicle ();

                        Intent intent = new Intent(EDCTicketOptionsFragmentDialog.this, IssueAnotherTicket.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("ticket", t);
                        intent.putExtras(extras);

                        EDCTicketOptionsFragmentDialog.this.startActivity(intent);
                        // The options close once the next ticket screen is started.
                        EDCTicketOptionsFragmentDialog.this.finish();
                    }
                });

                // Return just closes the options.
                this.button4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EDCTicketOptionsFragmentDialog.this.finish();
                    }
                });
            } catch (Exception e) {
                Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();

                this.finish();
            }
        }
    }

    /**
     * Options shown after a non-vehicle ticket is issued: print, issue another or return
     */
    public static class EDCNonVehicleTicketOptionsFragmentDialog extends EDCFragmentDialogActivity {
        /**
         * Field on the ticket being entered
         */
        private DataFields dataField;

        /**
         * The just-issued non-vehicle ticket; issuing another mutates it in place.
         */
        private Ticket ticket;

        /**
         * button1, button3 and button4 are print, issue-another and return; there is no tow button
         * here.
         */
        private Button button1;
        private Button button3;
        private Button button4;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("ticket")) {
                    this.ticket = (Ticket) extras.getSerializable("ticket");
                } else {
                    this.finish();
                }
            } else if (bundle != null) {
                if (bundle.containsKey("ticket")) {
                    this.ticket = (Ticket) bundle.getSerializable("ticket");
                } else {
                    this.finish();
                }
            }

            // Shares the vehicle ticket options layout.
            this.setContentView(R.layout.wizard_ticket_options);
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.setFinishOnTouchOutside(false);

            button1 = this.findViewById(R.id.wizard_ticket_options_print);
            button3 = this.findViewById(R.id.wizard_ticket_options_issue_another);
            button4 = this.findViewById(R.id.wizard_ticket_options_return);

            // The tow row is always hidden because this layout is shared with the vehicle options.
            this.findViewById(R.id.wizard_ticket_options_tow_layout).setVisibility(View.GONE);

            // Print and issue-another rows follow the same prompt settings as the vehicle version.
            if (!Config.isFieldEnabled(DataFields.TICKET_COPY_PROMPT)) {
                this.findViewById(R.id.wizard_ticket_options_print_layout).setVisibility(View.GONE);
            }

            if (!Config.isFieldEnabled(DataFields.ISSUE_ANOTHER_TICKET_PROMPT)) {
                this.findViewById(R.id.wizard_ticket_options_issue_another_ticket_layout).setVisibility(View.GONE);
            }

            this.setupForm();
        }

        /**
         * Save the ticket state so the current
         * page and data can survive activities
         * popping onto the stack
         *
         * @param outState state bundle to fill
         */
        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putSerializable("ticket", this.ticket);
        }

        /**
         * Handle event bar events
         *
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.onBackPressed();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void processKeyTracking(String value) {
        }

        @Override
        public void processFragmentClick(DataFields fields, int view, Object extra) {
        }

        public DataFields getDataField(int position) {
            return dataField;
        }

        @Override
        public void onBackPressed() {
            this.finish();
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}

        private void setupForm() {
            try {
                this.button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PrinterActivity.PrintNoReturn (EDCNonVehicleTicketOptionsFragmentDialog.this, EDCNonVehicleTicketOptionsFragmentDialog.this.ticket);
                    }
                });

                this.button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same ticket object is reused for the next one.
                        Ticket t = EDCNonVehicleTicketOptionsFragmentDialog.this.ticket;
                        // The next ticket gets a new sequence number.
                        t.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(EDCNonVehicleTicketOptionsFragmentDialog.this).getNextNumber();
                        // The account contact is reset to an empty one.
                        t.AccountContact = new AccountContact ();
                        // The realtime contact is cleared; everything else carries over to
                        // IssueAnotherNonVehicleTicket.
                        t.realtime_contact = null;

                        Intent intent = new Intent(EDCNonVehicleTicketOptionsFragmentDialog.this, IssueAnotherNonVehicleTicket.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("ticket", t);
                        intent.putExtras(extras);

                        EDCNonVehicleTicketOptionsFragmentDialog.this.startActivity(intent);
                        // The options close after the next ticket screen starts.
                        EDCNonVehicleTicketOptionsFragmentDialog.this.finish();
                    }
                });

                this.button4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EDCNonVehicleTicketOptionsFragmentDialog.this.finish();
                    }
                });
            } catch (Exception e) {
                Toast.makeText(this, "Error loading control for screen: " + this.dataField.toString(), Toast.LENGTH_LONG).show();

                this.finish();
            }
        }
    }

    /**
     * String adapter that draws each note description in its own row layout. As a non-static inner
     * class it needs an enclosing EDCFragmentDialogActivity instance; the notes dialog, itself
     * such an activity, supplies one implicitly.
     */
    private class EventEnforcementNoteLookupAdapter extends ArrayAdapter<String> {
        /**
         * Created once from the adapter's context and reused for every row.
         */
        private LayoutInflater inflater;

        /**
         * resourceID is passed straight to ArrayAdapter; getView below inflates the row layout
         * itself rather than using that id.
         */
        EventEnforcementNoteLookupAdapter (Context context, int resourceID) {
            // The adapter starts empty, and items are added one by one later.
            super(context, resourceID);
            this.inflater = LayoutInflater.from (context);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is never reused. Passing parent
            // with attachToRoot false gives the row its layout params without adding it.
            View v = this.inflater.inflate (R.layout.activity_event_enforcement_note_lookup_row, parent, false);

            // Only the label view is filled, with the item string at this position.
            TextView textView = v.findViewById (R.id.activity_event_enforcement_note_lookup_row_label);
            textView.setText(this.getItem(position));

            return v;
        }
    }

    /**
     * Shows a read-only list of event enforcement notes loaded from the local data file. Back or
     * the left button closes it; there is no result.
     */
    public static class EDCEventEnforcementNotesDialog extends EDCFragmentDialogActivity {
        /**
         * Field on the ticket being entered
         */
        private DataFields dataField;

        /**
         * Filled once in setupForm. Its size decides whether any picklist items are built.
         */
        private ArrayList<RealtimeEventEnforcementNote> notes = new ArrayList<>();
        /**
         * Holds the note descriptions that the list view shows.
         */
        private EventEnforcementNoteLookupAdapter listAdapter;

        private LinearLayout content;
        private View bottom_action_bar;

        private LinearLayout progress_layout;
        private ProgressBar progress_bar;

        private TextView label;
        private ListView list;

        private Button bottom_action_bar_left_button;
        private Button bottom_action_bar_right_button;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Touches outside the window do not dismiss it.
            this.setFinishOnTouchOutside(false);
            // Uses the note lookup layout, with its own progress, content and bottom bar views.
            this.setContentView(R.layout.activity_event_enforcement_note_lookup);

            Point size = new Point(0, 0);
            this.getWindowManager().getDefaultDisplay().getSize(size);
            // The window first takes 90% of the screen width and 30% of its height. Example: a
            // 1080 by 1920 display gives a 972 by 576 window.
            this.getWindow().setLayout((int) (size.x * 0.9), (int) (size.y * 0.3));

            this.content = this.findViewById(R.id.activity_event_enforcement_note_lookup_content_layout);
            // Content and bottom bar start hidden so only the progress views show. setupForm runs
            // right away in onCreate and reverses this.
            this.content.setVisibility(View.GONE);

            this.bottom_action_bar = this.findViewById(R.id.activity_event_enforcement_note_lookup_bottom_bar);
            // The bottom bar is hidden until the notes are loaded.
            this.bottom_action_bar.setVisibility(View.GONE);

            this.progress_layout = this.findViewById(R.id.activity_event_enforcement_note_lookup_progress_layout);
            this.progress_bar = this.findViewById(R.id.activity_event_enforcement_note_lookup_progress_bar);

            // Runs synchronously, so the progress state is replaced before the first frame.
            this.setupForm();
        }

        /**
         * Handle event bar events
         *
         * @param item Menu event to handle
         * @return true if event handled
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.onBackPressed();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // Nothing beyond the framework state is saved; the notes are reloaded on recreation.
            super.onSaveInstanceState(outState);
        }

        @Override
        public void processKeyTracking(String value) {
        }

        @Override
        public void processFragmentClick(DataFields fields, int view, Object extra) {
        }

        public DataFields getDataField(int position) {
            return dataField;
        }

        public Object getObject() {
            return null;
        }

        public void setFragmentToolbar(DataFields fields) {}

        @Override
        public void onBackPressed() {
            // Back simply closes the dialog.
            this.finish();
        }

        /**
         * Sets up the form for use
         */
        private void setupForm() {
            // Replaces the initial 90% by 30% size with a full-screen window.
            this.getWindow().setLayout(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // Shows content and bar and hides the progress views now that loading is done in
            // place.
            this.content.setVisibility(View.VISIBLE);
            this.bottom_action_bar.setVisibility(View.VISIBLE);
            this.progress_layout.setVisibility(View.GONE);
            this.progress_bar.setVisibility(View.GONE);

            // The adapter is created empty before the notes are read.
            this.listAdapter = new EventEnforcementNoteLookupAdapter (this,
                    R.id.activity_event_enforcement_note_lookup_row_label);
            // Prompt label above the list.
            this.label = this.findViewById(R.id.activity_event_enforcement_note_lookup_content_picklist_prompt);

            this.list = findViewById(R.id.activity_event_enforcement_note_lookup_content_list_view);
            this.list.setAdapter(this.listAdapter);

            this.bottom_action_bar_left_button = this.findViewById(R.id.bottom_action_bar_button_left);
            // The left button behaves like back and closes the dialog.
            this.bottom_action_bar_left_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EDCEventEnforcementNotesDialog.this.onBackPressed();
                }
            });

            this.bottom_action_bar_right_button = this.findViewById(R.id.bottom_action_bar_button_right);
            // The right button is hidden because the list is view-only.
            this.bottom_action_bar_right_button.setVisibility(View.GONE);

            // Fixed heading for the list.
            this.label.setText ("Enforcement Notes:");

            DataFile.BinarySearchComparison.get("AGENCYID", AIMSMobile.getAgencyID(), "PRECINCTID", AIMSMobile.getPrecinctID());
            try {
                // Select with no criteria returns every note row in the file.
                DataFile.DataFileTable notes = DataFiles.EventEnforcementNotes.Select();
                // Each row's event id, name, start and end dates, location id and text are copied
                // into a note object. A wrong field type throws a ClassCastException.
                for (DataFile.DataFileRow row : notes.rows) {
                    RealtimeEventEnforcementNote what = new RealtimeEventEnforcementNote();
                    what.eventid = (Integer) row.getField ("EVENTID").getValue();
                    what.EventName = (String) row.getField ("EVENTNAME").getValue();
                    what.StartDate = (Date) row.getField ("STARTDATE").getValue();
                    what.EndDate = (Date) row.getField ("ENDDATE").getValue();
                    what.tlocationid = (Integer) row.getField ("TLOCATIONID").getValue();
                    what.Text = (String) row.getField ("TEXT").getValue();

                    // Any failure while reading stops the loop. Notes added before it stay in the
                    // list and the dialog still opens.
                    this.notes.add (what);
                }
            } catch (Exception e) {
                // failure to load notes
            }

            // Starts as an empty array, so no notes means an empty list.
            PicklistItems.PicklistItem[] items = new PicklistItems.PicklistItem[] {
            };
            if(this.notes.size() >= 1)
            {
                // With one or more notes, RealtimeHelpers turns them into picklist items, passing
                // an empty string as its second argument.
                items = RealtimeHelpers.getEventEnforcementNoteInfos (this.notes.toArray(new RealtimeEventEnforcementNote[this.notes.size()]), "");
            }
            // Only each item's Description is shown; the item values are not kept.
            for (PicklistItems.PicklistItem item : items) {
                this.listAdapter.add (item.Description);
            }
        }
    }
}
