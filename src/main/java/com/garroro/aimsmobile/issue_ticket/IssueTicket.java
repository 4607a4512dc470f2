/*
 * Runs the multi-screen wizard that builds a parking ticket. Each enabled DataFields screen is a
 * ViewPager page, and a PageChangeListener sends skip, load, check and save decisions to the
 * static skipPage, setValue, canMove and savePage. Those statics take any WizardActivity, so
 * single-field dialogs, tows and reissues share the same rules. The Ticket field is the shared
 * state: lookup, camera, barcode, voice and dialog activities start for a result, and
 * onActivityResult puts the Ticket they return back into that field. Attachments belong to a
 * ticket only through the file-name prefix "<unit id>.<ticket number>.". SaveTicket splits, stores
 * and prints the ticket, and the printer result then decides which comment, CPI and option dialogs
 * follow.
 */
package com.garroro.aimsmobile.issue_ticket;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.PagerAdapter;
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
import com.garroro.aimsmobile.algorithms.ClientGUID;
import com.garroro.aimsmobile.algorithms.RegStickerScan;
import com.garroro.aimsmobile.algorithms.SaveTicket;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.CPIValues;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TicketDeliveryOptions;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.hardware.cameras.CameraReview;
import com.garroro.aimsmobile.hardware.cameras.LPRPortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.BarcodeScannerUtils;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.hardware.microphone.MicrophoneActivity;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime_lookups.AggregateLookup;
import com.garroro.aimsmobile.realtime_lookups.EventEnforcementNoteLookup;
import com.garroro.aimsmobile.realtime_lookups.PermitLookup;
import com.garroro.aimsmobile.realtime_lookups.VehicleLookup;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.tow.IssueTow;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;
import com.garroro.aimsmobile.wizard.WizardPagerAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A WizardActivity whose pages come from allTicketScreens. It also carries the static field logic
 * that other wizard activities call with their own Ticket.
 */
public class IssueTicket extends WizardActivity {

    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Set once onResume has removed leftover attachments for the current ticket number. It goes
     * into the saved instance state, so a restart after rotation does not delete photos taken for
     * this ticket.
     */
    boolean oldTicketAttachmentsDeleted = false;
    /**
     * Read from the "clear_attachments" extra and true by default. When false, onResume keeps any
     * files that already carry this ticket's number prefix.
     */
    boolean clear_attachments = true;
    /**
     * When true, onResume skips the attachment cleanup, just as a false clear_attachments does.
     */
    boolean reissuing = false;
    /**
     * Static because canMove is static and reads it. onCreate captures it from the incoming
     * ticket, and canMove writes it back for reissued tickets when
     * USE_ORIGINAL_ISSUE_DATE_ON_REISSUED_TICKETS is enabled. Any new IssueTicket instance
     * overwrites it.
     */
    private static Date original_issue_date = null;
    
    /**
     * Child activities get a serialized copy and return another copy, so each result handler
     * replaces this reference outright. The listener and the static helpers always read the
     * current field, so they see the replacement.
     */
    protected Ticket ticket = null;

    /**
     * Taken from the "image" extra. onResume then moves CameraReview.temporary_image into the
     * image directory under this ticket's prefix, once only.
     */
    private boolean sync_image = false;

    /**
     * DataFields.getSubList applied to allTicketFields with the listed fields. getAllScreens hands
     * the result to the wizard base class as its screen list.
     */
    public static final DataFields[] allTicketScreens = DataFields.getSubList(DataFields.allTicketFields,
        DataFields.AGENCYID,
        DataFields.TICKET_NUMBER,
        DataFields.TICKET_ISSUE_DATE_TIME,
        DataFields.BADGEID,
        DataFields.PRECINCTID,
        DataFields.TICKET_AMOUNT,
        DataFields.TICKET_DISCOUNT_DATE,
        DataFields.TICKET_DISCOUNT_AMOUNT,
        DataFields.TICKET_UPLIFT_DATE,
        DataFields.TICKET_UPLIFT_AMOUNT,
        DataFields.VEHICLE_STEM_1,
        DataFields.VEHICLE_STEM_2,
        DataFields.TIME_CHECK_VEHICLE_CHALK_TIME,
        DataFields.TIME_CHECK_VEHICLE_ELAPSED_TIME,
        DataFields.TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS,
        DataFields.PASS_EXPIRATION_TIME,
        DataFields.PASS_ELAPSED_TIME,
        DataFields.PASS_ELAPSED_TIME_TICKS,
        DataFields.TICKET_PRIVATE_COMMENTS,
        DataFields.GPS_ACCURACY,
        DataFields.GPS_LATITUDE,
        DataFields.GPS_LONGITUDE,
        DataFields.VHITID,
        DataFields.TICKET_DELIVERY_OPTION,
        DataFields.TICKET_DELIVERY_EMAIL
    );

    /**
     * Every instance shares the same static array, so the screen order is fixed for the class and
     * not built per ticket.
     */
    @Override
    protected DataFields[] getAllScreens() {
        return allTicketScreens;
    }

    /**
     * Builds or restores the ticket, then attaches the pager and its listener. Sources are applied
     * in order: incoming extras first, then a saved instance state, which wins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_issue_ticket);

        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // When cleared() is true, the activity stops before the busy flag is set and before any
        // ticket exists, so nothing below runs.
        if(this.cleared()) {
            this.stop();
            return;
        }

        // Marks the app busy for as long as the wizard is open. The overridden finish is where the
        // flag is cleared.
        AIMSMobile.setBusy(true);

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("ticket"))
            ticket = (Ticket) extras.getSerializable("ticket");

        // A fresh ticket takes the badge and precinct of the current session. Agency and number
        // are filled elsewhere; onResume draws the number.
        if(ticket == null) {
            ticket = new Ticket();
            ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
            ticket.Location.precinctid = AIMSMobile.getPrecinctID();
        }

        // The plate extra overrides the plate even on a ticket passed in, so a caller can seed a
        // plate from a scan or lookup.
        if(extras != null && extras.containsKey("plate_number"))
            ticket.Vehicle.PlateNumber = extras.getString("plate_number");

        if(extras != null && extras.containsKey("image"))
            sync_image = extras.getBoolean("image");

        // A "location" extra of false sets skip_saved_location. setValue then leaves the block and
        // direction screens empty instead of filling in the last values used.
        if(extras != null && extras.containsKey("location"))
            skip_saved_location = !extras.getBoolean("location");

        if(extras != null && extras.containsKey("clear_attachments"))
            clear_attachments = extras.getBoolean("clear_attachments");

        // Restored after the extras so that, after a rotation or process restart, the edits made
        // so far win over the ticket originally passed in.
        if(savedInstanceState != null && savedInstanceState.containsKey("ticket"))
            ticket = (Ticket) savedInstanceState.getSerializable("ticket");

        // Captured after any restore, so this is the issue date of the ticket being edited.
        // canMove may put it back on reissue.
        original_issue_date = ticket.IssueDate;

        this.viewPager = (ViewPager) this.findViewById(R.id.activity_issue_ticket_viewpager);
        pagerAdapter = new WizardPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The listener gets this activity and the pager. Its overrides forward to the static
        // helpers with this.ticket.
        viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));

        // The bottom-bar keyboard button toggles the soft keyboard against the window of the
        // tapped view.
        ImageButton keyboard = (ImageButton) this.findViewById(R.id.bottom_action_bar_button_keyboard);
        keyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Until SaveTicket marks the ticket saved, every resume draws the next sequence number
        // again. File names built later always use whatever number is current at that moment.
        if(!ticket.getSaved())
            ticket.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(this).getNextNumber();

        // Deletes leftovers from an unsaved ticket that used the same number, before new
        // attachments are made. Matching needs the trailing dot. With unit "U7" and number "1042",
        // "U7.1042.a.jpg" is removed and "U7.10421.a.jpg" is kept. Exceptions for single files are
        // swallowed.
        if(clear_attachments && !oldTicketAttachmentsDeleted && !reissuing) {
            File[] images = AIMSMobile.imageDir.listFiles();
            File[] images2 = AIMSMobile.imageDir.listFiles();
            if(images != null && images.length > 0) {
                for (File remove : images) {
                    try {
                        if(remove.getName().startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "."))
                            remove.delete();
                    } catch (Exception ex) {

                    }
                }
            }

            // The second listing is scanned with the same prefix test.
            if(images2 != null && images2.length > 0) {
                for (File remove : images2) {
                    try {
                        if(remove.getName().startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "."))
                            remove.delete();
                    } catch (Exception ex) {

                    }
                }
            }

            // Set so that later resumes, for example after returning from the camera, do not
            // delete photos just taken for this ticket.
            oldTicketAttachmentsDeleted = true;
        }

        // The flag is cleared before the copy, so a failed copy is not retried on the next resume.
        // The file is named "<unit>.<number>.<timestamp>.jpg" so the summary photo count and the
        // cancel cleanup both find it. Failures are dropped quietly.
        if(sync_image) {
            sync_image = false;
            try {
                FileUtils.copy(CameraReview.temporary_image, new File(AIMSMobile.imageDir, AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp() + ".jpg"));
                CameraReview.temporary_image.delete();
            }
            catch(Exception ex) {

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard so it does not stay open over the activity that comes next.
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void finish() {
        // All exits from the wizard, whether cancel, save or print flow, go through finish, so the
        // busy flag set in onCreate is always cleared here.
        AIMSMobile.setBusy(false);
        super.finish();
    }

    /**
     * Sends each child result by request code. Several branches chain a further dialog, and the
     * printer branch decides how the wizard ends. Every branch that reads extras expects a
     * non-null data Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of single-field edit dialogs, such as those opened from the summary. The
        // returned ticket replaces the current one, and a visible summary is refreshed with it.
        if(requestCode == Constants.TICKET_FRAGMENT_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                if(data.getSerializableExtra("ticket") != null)
                    ticket = (Ticket) data.getSerializableExtra("ticket");

                IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                if(fragment instanceof TicketSummaryFragment)
                    fragment.setValue(ticket);

                if(data.hasExtra("data_field")) {
                    DataFields field = DataFields.valueOf(DataFields.class, data.getStringExtra("data_field"));
                    // Choosing a make goes straight on to the model picker when models are
                    // enabled, because savePage clears the model whenever the make changes.
                    if(field == DataFields.MAKEID && Config.isFieldEnabled(DataFields.MODELID)) {
                        Intent models = new Intent(this, EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);

                        Bundle model_bundle = new Bundle();
                        model_bundle.putString("data_field", DataFields.MODELID.toString());
                        model_bundle.putSerializable("ticket", ticket);

                        models.putExtras(model_bundle);

                        startActivityForResult(models, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                    }
                    else if(field == DataFields.BYLAWID || field == DataFields.BYLAWID_1 || field == DataFields.BYLAWID_2) {
                        Intent violations = new Intent(this, EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);

                        Bundle violation_bundle = new Bundle();
                        if (field == DataFields.BYLAWID_2)
                            violation_bundle.putString("data_field", DataFields.VIOLCODEID_2.toString());
                        else if (field == DataFields.BYLAWID_1)
                            violation_bundle.putString("data_field", DataFields.VIOLCODEID_1.toString());
                        else {
                            violation_bundle.putString("data_field", DataFields.VIOLCODEID_0.toString());
                        }
                        violation_bundle.putSerializable("ticket", ticket);

                        violations.putExtras(violation_bundle);

                        startActivityForResult(violations, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                    }
                    else if(field == DataFields.VIOLCODEID_0) {
                        // An "extra" result of true asks for another violation. A second slot
                        // opens only when Config allows more than one. With a bylaw per split
                        // ticket the bylaw screen opens first and leads to its violation screen
                        // through the branch above.
                        if(data.hasExtra("extra") && data.getBooleanExtra("extra", false)) {
                            if(Config.getMaxViolations() > 1) {
                                Intent block = new Intent(this, EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);

                                Bundle block_bundle = new Bundle();
                                if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)){
                                    block_bundle.putString("data_field", DataFields.BYLAWID_1.toString());
                                } else {
                                    block_bundle.putString("data_field", DataFields.VIOLCODEID_1.toString());
                                }
                                block_bundle.putSerializable("ticket", ticket);

                                block.putExtras(block_bundle);

                                startActivityForResult(block, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                            }
                        }
                    }
                    else if(field == DataFields.VIOLCODEID_1) {
                        if(data.hasExtra("extra") && data.getBooleanExtra("extra", false)) {
                            // Same chaining for the third violation, which needs a maximum above
                            // two. Nothing chains past VIOLCODEID_2.
                            if(Config.getMaxViolations() > 2) {
                                Intent block = new Intent(this, EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);

                                Bundle block_bundle = new Bundle();
                                if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)){
                                    block_bundle.putString("data_field", DataFields.BYLAWID_2.toString());
                                } else {
                                    block_bundle.putString("data_field", DataFields.VIOLCODEID_2.toString());
                                }
                                block_bundle.putSerializable("ticket", ticket);

                                block.putExtras(block_bundle);

                                startActivityForResult(block, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                            }
                        }
                    }
                }
            }
        }
        else if (requestCode == Constants.BARCODE_SCANNER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("object")) {
                    String barcode = data.getStringExtra("object");
                    this.processBarcodeScan(barcode);
                }
            } else {
                // A cancelled scan brings the keyboard back so the value can be typed.
                KeyboardUtils.showKeyboardToggle(this, true);
            }
        }
        else if(requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first of the up to five candidates requested is used. The recognizer
                // must return at least one match.
                String text = matches.get(0);

                IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                DataFields field = this.getDataField(viewPager.getCurrentItem());

                switch (field) {
                    case PERMIT_NUMBER:
                    case DOUBLE_PERMIT_NUMBER:
                    case PLATE_NUMBER:
                    case DOUBLE_PLATE_NUMBER:
                    case VEHICLE_VIN:
                    case VEHICLE_VIN4:
                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                    case LOCATION_METER_NUMBER:
                    case LOCATION_BLOCK_NUMBER:
                    case VEHICLE_YEAR:
                        // Code-like fields lose spaces and underscores that dictation puts in. For
                        // example, "ABC 12_3" becomes "ABC123". Free-text fields keep the text as
                        // spoken.
                        text = text.replace(" ", "").replace("_", "");
                        break;
                }
                fragment.setValue(text);
            }
            else {
                KeyboardUtils.showKeyboardToggle(this, true);
            }
        }
        else if(requestCode == Constants.AGGREGATE_LOOKUP_REQUEST_CODE) {
            // Cleared on every result code so that canMove can start a new lookup later.
            this.lookup_running = false;
            if(resultCode == RESULT_OK && data.getSerializableExtra("ticket") != null) {
                ticket = (Ticket) data.getSerializableExtra("ticket");

                IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                if(fragment instanceof StringFragment)
                    KeyboardUtils.showKeyboardToggle(this, false);
            }
        }
        else if(requestCode == Constants.VEHICLE_LOOKUP_REQUEST_CODE) {
            this.lookup_running = false;
            if(resultCode == RESULT_OK) {
                if(data.getSerializableExtra("ticket") != null) {
                    ticket = (Ticket) data.getSerializableExtra("ticket");

                    IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                    
                    // Checks ticket_exists for null before unboxing, since the lookup may leave it
                    // unset. The warning always shows, but confirming it closes the wizard only
                    // when PREVENT_REISSUING_EXISTING_TICKET_NUMBER is enabled.
                    if (ticket != null && ticket.realtime_vehicle != null &&
                        ticket.realtime_vehicle.ticket_exists != null &&
                        ticket.realtime_vehicle.ticket_exists) {

                        DialogHelper.showConfirmDialog(this,
                            "Number Exists",
                            "Ticket #" + ticket.Number + " was found to already exist within " +
                                    "AIMS. If a ticket is issued with a ticket number that " +
                                    "already exists within AIMS, the ticket will be considered " +
                                    "invalid," +
                                    " and will not properly sync to AIMS. Please verify that the " +
                                    "'previous ticket number' setting on this device is set " +
                                    "correctly",
                            new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    if (Config.isFieldEnabled(DataFields.PREVENT_REISSUING_EXISTING_TICKET_NUMBER)) {
                                        finish();
                                    }

                                }
                        }
                        );
                    }
                    else if(fragment instanceof StringFragment)
                        KeyboardUtils.showKeyboardToggle(this, false);
                }
            }
            else if(resultCode == RESULT_CANCELED) {
                // When the lookup is cancelled, the pager goes back to the screen that started it:
                // the VIN screen if a VIN is set, else the state screen if plate and state are
                // set, else the plate screen.
                if(ticket.Vehicle.hasVINSet()) {
                    for (int i = 0; i < getNumEnabledScreens(); i++) {
                        if (this.getDataField(i) == DataFields.VEHICLE_VIN) {
                            this.viewPager.setCurrentItem(i);
                            break;
                        }
                    }
                }
                else if(ticket.Vehicle.hasPlateStateSet()) {
                    for (int i = 0; i < getNumEnabledScreens(); i++) {
                        if (this.getDataField(i) == DataFields.STATEID) {
                            this.viewPager.setCurrentItem(i);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < getNumEnabledScreens(); i++) {
                        if (this.getDataField(i) == DataFields.PLATE_NUMBER) {
                            this.viewPager.setCurrentItem(i);
                            break;
                        }
                    }
                }
            }
        }
        else if(requestCode == Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE) {
            this.lookup_running = false;
            if(resultCode == RESULT_OK && data.getSerializableExtra("ticket") != null) {

                // The LPR camera returns a ticket with plate and state filled. Fragments for those
                // screens may already exist with old values, so they are updated directly when
                // present.
                this.ticket = (Ticket) data.getSerializableExtra("ticket");
                int viewpager_index = this.getDataFieldIndex(DataFields.STATEID);
                if (viewpager_index > 0) {
                    IWizardFragment _fragment = this.getFragmentByPosition(viewpager_index);
                    if (_fragment != null)
                        _fragment.setValue(this.ticket.Vehicle.stateid);
                }
                viewpager_index = this.getDataFieldIndex(DataFields.PLATE_NUMBER);
                if (viewpager_index >= 0 && this.getFragmentByPosition(viewpager_index) != null)
                    this.getFragmentByPosition(viewpager_index).setValue(this.ticket.Vehicle.PlateNumber);

            }
            // Runs whatever the camera result, so the keyboard comes back on a text screen even
            // after a cancelled capture.
            IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());

            if (fragment instanceof StringFragment) {
                KeyboardUtils.showKeyboardToggle(this, true);
            }

        }
        else if(requestCode == Constants.PERMIT_LOOKUP_REQUEST_CODE) {
            this.lookup_running = false;
            if(resultCode == RESULT_OK) {
                if(data.getSerializableExtra("ticket") != null) {
                    ticket = (Ticket) data.getSerializableExtra("ticket");

                    IWizardFragment fragment;
                    int viewpager_index = this.getDataFieldIndex(DataFields.STATEID);
                    if (viewpager_index > 0) {
                        fragment = this.getFragmentByPosition(viewpager_index);
                        if (fragment != null)
                            fragment.setValue(ticket.Vehicle.stateid);
                    }
                    viewpager_index = this.getDataFieldIndex(DataFields.PLATE_NUMBER);
                    if (viewpager_index > 0 && this.getFragmentByPosition(viewpager_index) != null)
                        this.getFragmentByPosition(viewpager_index).setValue(ticket.Vehicle.PlateNumber);

                    fragment = getFragmentByPosition(this.viewPager.getCurrentItem());
                    if (fragment instanceof StringFragment)
                        KeyboardUtils.showKeyboardToggle(this, false);
                }
            }
            else if(resultCode == RESULT_CANCELED) {
                if(Config.isFieldEnabled(DataFields.DOUBLE_PERMIT_NUMBER)) {
                    for (int i = 0; i < this.getAllScreens().length; i++) {
                        if (this.getDataField(i) == DataFields.DOUBLE_PERMIT_NUMBER) {
                            this.viewPager.setCurrentItem(i);
                            break;
                        }
                    }
                }
                else {
                    for (int i = 0; i < this.getAllScreens().length; i++) {
                        if (this.getDataField(i) == DataFields.PERMIT_NUMBER) {
                            this.viewPager.setCurrentItem(i);
                            break;
                        }
                    }
                }

                KeyboardUtils.showKeyboard(this);
            }
        }
        else if(requestCode == Constants.EVENT_ENFORCEMENT_NOTE_REQUEST_CODE) {
            // This lookup's result only ends the lookup. The ticket is not replaced.
            this.lookup_running = false;
        }
        else if (requestCode == Constants.PRINTER_ACTIVITY_REQUEST_CODE) {
            // Each OK print result takes the first remaining sub ticket, prompts, and prints it.
            // The result of that print lands here again, so a ticket split into three yields the
            // main page plus two prompted pages. The follow-up dialogs run only after the last
            // page or a failed print.
            boolean printing_sub_ticket = Config.isFieldEnabled(DataFields.SPLIT_TICKETS) && resultCode == RESULT_OK && ticket.SubTickets.size() > 0;

            if(printing_sub_ticket) {
                final Ticket sub_ticket = ticket.SubTickets.remove(0);
                DialogHelper.showConfirmDialog(this, "Additional Page(s)",
                        "Additional page(s) pending\r\nPress OK when ready for additional page(s)",
                        new DialogHelper.DialogButtonClick() {
                            @Override
                            public void onClick() {
                                PrinterActivity.PrintReturn(IssueTicket.this, sub_ticket);
                            }
                        });
            }
            else {
                // After printing, the private comments dialog comes first when enabled, opened
                // with save and no back button.
                if(Config.isFieldEnabled(DataFields.TICKET_PRIVATE_COMMENTS)) {
                    Intent comments = new Intent(this, EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);

                    Bundle card_bundle = new Bundle();
                    card_bundle.putString("data_field", DataFields.TICKET_PRIVATE_COMMENTS.toString());
                    card_bundle.putSerializable("ticket", ticket);
                    card_bundle.putBoolean("save", true);
                    card_bundle.putBoolean("hide_back", true);

                    comments.putExtras(card_bundle);

                    // Comments are started for a result so that request code 15 can open the CPI
                    // and options dialogs after them.
                    if(Config.isFieldEnabled(DataFields.TICKET_CPI_OPTION) && !Config.isFieldEnabled(DataFields.TICKET_CPI_BEFORE_PRINT)) {
                        startActivityForResult(comments, Constants.PRIVATE_COMMENTS_REQUEST_CODE);
                    }else {
                        if(Config.isFieldEnabled(DataFields.NEW_TOW_PROMPT) || Config.isFieldEnabled(DataFields.TICKET_COPY_PROMPT) || Config.isFieldEnabled(DataFields.ISSUE_ANOTHER_TICKET_PROMPT)) {
                            Intent ticket_options = new Intent(this, EDCFragmentDialogActivity.EDCTicketOptionsFragmentDialog.class);
                            Bundle options_bundle2 = new Bundle();
                            options_bundle2.putSerializable("ticket", ticket);
                            ticket_options.putExtras(options_bundle2);
                            startActivity(ticket_options);
                            finish();
                        }
                        startActivity(comments);
                        finish();
                    }
                }
                else if(Config.isFieldEnabled(DataFields.TICKET_CPI_OPTION) && !Config.isFieldEnabled(DataFields.TICKET_CPI_BEFORE_PRINT)) {
                    Intent cpi = new Intent(this, EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);

                    Bundle card_bundle = new Bundle();
                    card_bundle.putString("data_field", DataFields.TICKET_CPI_OPTION.toString());
                    card_bundle.putSerializable("ticket", ticket);
                    card_bundle.putBoolean("save", true);
                    card_bundle.putBoolean("hide_back", true);

                    cpi.putExtras(card_bundle);
                    startActivity(cpi);
                    finish();
                }
                else if (Config.isFieldEnabled(DataFields.NEW_TOW_PROMPT) || Config.isFieldEnabled(DataFields.TICKET_COPY_PROMPT) || Config.isFieldEnabled(DataFields.ISSUE_ANOTHER_TICKET_PROMPT)) {
                    Intent ticket_options = new Intent(this, EDCFragmentDialogActivity.EDCTicketOptionsFragmentDialog.class);
                    Bundle options_bundle2 = new Bundle();
                    options_bundle2.putSerializable("ticket", ticket);
                    ticket_options.putExtras(options_bundle2);
                    startActivity(ticket_options);
                    finish();
                }
                else {
                    finish();
                }
            }
        }
        else if(requestCode == Constants.PRIVATE_COMMENTS_REQUEST_CODE) {
            // Reached after the comments dialog opened for a result. It starts the options dialog
            // and the CPI dialog, each only when its flag allows, then ends the wizard.
            if(Config.isFieldEnabled(DataFields.NEW_TOW_PROMPT) || Config.isFieldEnabled(DataFields.TICKET_COPY_PROMPT) || Config.isFieldEnabled(DataFields.ISSUE_ANOTHER_TICKET_PROMPT)) {
                Intent ticket_options = new Intent(this, EDCFragmentDialogActivity.EDCTicketOptionsFragmentDialog.class);
                Bundle options_bundle2 = new Bundle();
                options_bundle2.putSerializable("ticket", ticket);
                ticket_options.putExtras(options_bundle2);
                startActivity(ticket_options);
            }
            if(Config.isFieldEnabled(DataFields.TICKET_CPI_OPTION) && !Config.isFieldEnabled(DataFields.TICKET_CPI_BEFORE_PRINT)) {
                Intent cpi = new Intent(this, EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);

                Bundle card_bundle = new Bundle();
                card_bundle.putString("data_field", DataFields.TICKET_CPI_OPTION.toString());
                card_bundle.putSerializable("ticket", ticket);
                card_bundle.putBoolean("save", true);
                card_bundle.putBoolean("hide_back", true);

                cpi.putExtras(card_bundle);
                startActivity(cpi);
            }
            finish();
        }
    }

    /**
     * The label of the button that saves a ticket: "Save" when printing is disabled and no printer
     * is set, otherwise "Print".
     */
    static String saveButtonText() {
        // Both conditions are needed for "Save". For example, type "PrinterDisabled" with a stored
        // MAC address still gives "Print".
        if(AIMSMobile.preferences.getString(R.string.setting_printer_type, "").equals("PrinterDisabled") && AIMSMobile.preferences.getString(R.string.setting_printer_mac_address, "").isEmpty())
            return "Save";
        return "Print";
    }

    /**
     * Binds the generic page-change callbacks to this activity's current ticket. Each call reads
     * the ticket field afresh, so it sees tickets replaced by onActivityResult.
     */
    private class PageChangeListener extends WizardPageChangeListener {
        public PageChangeListener(WizardActivity activity, ViewPager viewPager) {
            super(activity, viewPager);
        }

        @Override
        protected boolean skipPage(DataFields dataField) {
            return IssueTicket.skipPage(ticket, dataField);
        }

        @Override
        protected void setFragmentValue(DataFields dataField, IWizardFragment fragment) {
            // The right bottom button is made visible again on every page change, because the
            // delivery screen hides it.
            Button save = (Button) IssueTicket.this.findViewById(R.id.bottom_action_bar_button_right);
            save.setVisibility(View.VISIBLE);

            // When delivery is enabled the last page is DELIVERY_SCREEN, otherwise SUMMARY_SCREEN,
            // and that page's button takes the save or print label. The delivery screen hides the
            // button because its own buttons save through processFragmentClick.
            if(Config.isFieldEnabled(DataFields.DELIVERY_AIMS_MOBILE) && dataField == DataFields.DELIVERY_SCREEN
                    || !Config.isFieldEnabled(DataFields.DELIVERY_AIMS_MOBILE) && dataField == DataFields.SUMMARY_SCREEN){

                if(dataField == DataFields.DELIVERY_SCREEN)
                    save.setVisibility(View.INVISIBLE);
                save.setText(saveButtonText());
            }
            else{
                save.setText(activity.getString(R.string.bottom_action_bar_button_right));
            }


            // A page that is not yet created has no fragment to fill. setValue then runs when the
            // fragment is shown.
            if(fragment != null) {
                IssueTicket.setValue(IssueTicket.this, ticket, dataField, fragment);
            }
        }

        @Override
        protected void savePage(DataFields dataField, Object value) {
            IssueTicket.savePage(IssueTicket.this, ticket, dataField, value);
            // Saving a meter number can fill BlockNumber from the meter table. The block screen is
            // refreshed here so it does not keep showing the value it had before.
            if(dataField == DataFields.LOCATION_METER_NUMBER && ticket.Location != null && ticket.Location.BlockNumber != null) {
                // refresh the block number screen with the block taken from the meter
                int location_block_number_index = getDataFieldIndex(DataFields.LOCATION_BLOCK_NUMBER);
                if (location_block_number_index > 0) {
                    IWizardFragment fragment = getFragmentByPosition(location_block_number_index);

                    if (fragment != null) {
                        IssueTicket.setValue(IssueTicket.this, ticket, DataFields.LOCATION_BLOCK_NUMBER, fragment);
                    }
                }
            }



        }

        @Override
        protected boolean canMove(DataFields dataField, Object value) {
            return IssueTicket.canMove(IssueTicket.this, ticket, dataField, value);
        }
    }

    /**
     * Returns true to hide a screen. Any field that Config has disabled is hidden first. The
     * remaining cases hide screens that depend on earlier answers, so the result can change as the
     * ticket is filled in.
     */
    public static boolean skipPage(Ticket ticket, DataFields dataField) {
        if(!Config.isFieldEnabled(dataField))
            return true;

        switch(dataField) {
            case DOUBLE_PERMIT_NUMBER:
                // The confirmation screen appears only after a permit number has been saved.
                return ticket.PermitNumber == null;
            case PLATE_NUMBER:
                // Plate and VIN are alternatives. With a VIN already set the plate screen is
                // hidden, unless ALLOW_PLATE_STATE_VIN allows both.
                return ticket.Vehicle.hasVINSet() && !Config.isFieldEnabled(DataFields.ALLOW_PLATE_STATE_VIN);
            case DOUBLE_PLATE_NUMBER:
                // The confirm-plate, state and plate type screens apply only once a plate has been
                // entered.
                return !ticket.Vehicle.hasPlateSet();
            case STATEID:
                return !ticket.Vehicle.hasPlateSet();
            case PLATETYPEID:
                return !ticket.Vehicle.hasPlateSet();
            case VEHICLE_VIN:
                return ticket.Vehicle.hasPlateStateSet() && !Config.isFieldEnabled(DataFields.ALLOW_PLATE_STATE_VIN);
            case VIN_STATEID:
                // The VIN state is asked only when there is no plate/state, a VIN is set and
                // ALLOW_VIN_STATE is enabled.
                return !(!ticket.Vehicle.hasPlateStateSet() && ticket.Vehicle.hasVINSet() && Config.isFieldEnabled(DataFields.ALLOW_VIN_STATE));
            case BYLAWID:
                return !Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW);
            case BYLAWID_1:
                // Grouped as (violation 1 exists, or REMEMBER_VIOLATIONS is on and a remembered
                // violation 1 exists) and SELECT_BYLAW_PER_SPLIT_TICKET is on. The -1 placeholder
                // added by the add button counts as existing.
                return !((ticket.getViolation(1) != null || Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) &&
                        new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context).settingExist(R.string.issue_ticket_violation_1)) &&
                        Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET));
            case BYLAWID_2:
                return !((ticket.getViolation(2) != null || Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) &&
                        new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context).settingExist(R.string.issue_ticket_violation_2)) &&
                        Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET));
            case VIOLCODEID_1:
                // Hidden only when slot 1 is empty and there is nothing remembered to show. For
                // example, with REMEMBER_VIOLATIONS on and a stored violation 1, the screen shows
                // even on a fresh ticket.
                return ticket.getViolation(1) == null && (!Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) ||
                        !new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context).settingExist(R.string.issue_ticket_violation_1));
            case VIOLCODEID_2:
                return ticket.getViolation(2) == null && (!Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) ||
                        !new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context).settingExist(R.string.issue_ticket_violation_2));
            case LOCATION_METER_NUMBER:
                try {
                    boolean meterViolation = false;

                    // Shown only when at least one chosen violation has METERVIOLATION set in the
                    // Violations data. A read failure, including for the -1 placeholder, hides the
                    // screen.
                    for(int i = 0; i < ticket.getViolationsCount(); i++) {
                        if(ticket.getViolation(i) != null) {
                            boolean meter_violation = (boolean) DataFiles.Violations.Select(ticket.getViolation(i).getViolCodeID(), "METERVIOLATION")[0];

                            if(meter_violation)
                                meterViolation = true;
                        }
                    }

                    return !meterViolation;
                } catch(Exception ex) {
                    return true;
                }
            case CASE_NUMBER:
                try {
                    boolean caseViolation = false;

                    for(int i = 0; i < ticket.getViolationsCount(); i++) {
                        if(ticket.getViolation(i) != null) {
                            // Same rule for the case number screen, using the CASENUMVIOLATION
                            // column.
                            boolean case_violation = (boolean) DataFiles.Violations.Select(ticket.getViolation(i).getViolCodeID(), "CASENUMVIOLATION")[0];

                            if(case_violation)
                                caseViolation = true;
                        }
                    }

                    return !caseViolation;
                } catch(Exception ex) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Checks the value being left and may start a lookup activity. It returns false to keep the
     * pager on the page. Error dialogs go through runOnUiThread, so callers off the UI thread are
     * allowed. Lookups start only when lookup_running is false, and they set it, so at most one
     * runs at a time. Moving on is still allowed while a lookup result is pending.
     */
    public static boolean canMove(final WizardActivity activity, Ticket ticket, final DataFields dataField, Object value) {
        boolean can_move = true;
        switch(dataField) {
            case LOCATION_STREET:
                if(value == null) {
                    // An empty street is rejected either way. With RESTRICT_LOCATION_INPUT the
                    // message asks for a list entry instead of free text.
                    if (Config.isFieldEnabled(DataFields.RESTRICT_LOCATION_INPUT)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(activity, "Invalid Location", "Please select location from the list");
                            }
                        });
                    }
                    else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a street");
                            }
                        });
                    }
                    can_move = false;
                }
                else if(Config.isFieldEnabled(DataFields.EVENT_ENFORCEMENT_NOTE_LOOKUP_ENABLED)) {
                    // The enforcement note lookup runs after a valid street, and the move goes
                    // ahead at once. Its result only clears lookup_running.
                    if(!activity.lookup_running) {
                        activity.lookup_running = true;

                        final Intent lookups = new Intent(activity, EventEnforcementNoteLookup.class);
                        lookups.putExtra("ticket", ticket);

                        activity.startActivityForResult(lookups, Constants.EVENT_ENFORCEMENT_NOTE_REQUEST_CODE);
                    }
                }

                break;
            case PERMIT_NUMBER:
                // With a confirmation screen enabled, the lookup waits for the second entry, so an
                // unconfirmed permit is never looked up.
                if(value != null && !Config.isFieldEnabled(DataFields.DOUBLE_PERMIT_NUMBER) && !activity.lookup_running) {
                    activity.lookup_running = true;

                    final Intent permitLookup = new Intent(activity, PermitLookup.class);
                    permitLookup.putExtra("ticket", ticket);

                    activity.startActivityForResult(permitLookup, Constants.PERMIT_LOOKUP_REQUEST_CODE);
                }

                break;
            case DOUBLE_PERMIT_NUMBER:
                // A null second entry never equals the first, so leaving it blank counts as a
                // mismatch. For example, "A123" against "A124" blocks the move.
                if(ticket.PermitNumber != null && !ticket.PermitNumber.equals((String) value)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "Permit numbers do not match");
                        }
                    });

                    can_move = false;
                }
                else if(value != null && !activity.lookup_running) {
                    activity.lookup_running = true;

                    final Intent permitLookup = new Intent(activity, PermitLookup.class);
                    permitLookup.putExtra("ticket", ticket);

                    activity.startActivityForResult(permitLookup, Constants.PERMIT_LOOKUP_REQUEST_CODE);
                }

                break;
            case PLATE_NUMBER:
                // Only the single-field dialog looks the vehicle up from the plate screen. In the
                // wizard the lookup waits until the state or plate type screen, where the full key
                // is known.
                if(activity instanceof EDCFragmentDialogActivity.EDCTicketFragmentDialog) {
                    if(!activity.lookup_running) {
                        activity.lookup_running = true;

                        final Intent vehLookup = new Intent(activity, VehicleLookup.class);
                        vehLookup.putExtra("ticket", ticket);

                        activity.startActivityForResult(vehLookup, Constants.VEHICLE_LOOKUP_REQUEST_CODE);
                    }
                }

                break;
            case DOUBLE_PLATE_NUMBER:
                if(ticket.Vehicle.hasPlateSet() && !ticket.Vehicle.PlateNumber.equals((String)value)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "Plate numbers do not match");
                        }
                    });

                    can_move = false;
                }

                break;
            case STATEID:
                // A plate requires a state. Once plate and state are set, the lookup starts here
                // unless lookups are disabled or a plate type screen follows, which then runs the
                // lookup itself.
                if(ticket.Vehicle.hasPlateSet() && ticket.Vehicle.stateid == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a state / province");
                        }
                    });

                    can_move = false;
                }
                else if(ticket.Vehicle.hasPlateStateSet() && !Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED) && !Config.isFieldEnabled(DataFields.PLATETYPEID)) {
                    // Tows may turn the lookup off separately with VEH_LOOKUP_DISABLED_IN_TOWS.
                    if(!activity.lookup_running && !((activity instanceof IssueTow) && Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED_IN_TOWS))) {
                        activity.lookup_running = true;

                        final Intent vehLookup = new Intent(activity, VehicleLookup.class);
                        vehLookup.putExtra("ticket", ticket);

                        activity.startActivityForResult(vehLookup, Constants.VEHICLE_LOOKUP_REQUEST_CODE);
                    }
                }

                break;
            case PLATETYPEID:
                // A plate requires a plate type. Leaving this screen runs the vehicle lookup with
                // plate, state and type.
                if (ticket.Vehicle.hasPlateSet() && ticket.Vehicle.platetypeid == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a plate type");
                        }
                    });
                    can_move = false;
                }
                else if (ticket.Vehicle.hasPlateStateSet() && !Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED) && !activity.lookup_running) {
                    activity.lookup_running = true;

                    final Intent vehLookup = new Intent(activity, VehicleLookup.class);
                    vehLookup.putExtra("ticket", ticket);

                    activity.startActivityForResult(vehLookup, Constants.VEHICLE_LOOKUP_REQUEST_CODE);
                }
                break;
            case VEHICLE_VIN:
                // A failed check digit warns only once per activity through vin_warning. A second
                // try with the same VIN passes this test and goes on to the checks below.
                if(value != null && !activity.vin_warning && !Vehicle.CheckVINCheckDigit((String) value)) {
                    activity.vin_warning = true;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "Potentially invalid VIN detected. Please verify that you entered it correctly.");
                        }
                    });
                    can_move = false;
                }
                else if(!ticket.Vehicle.hasPlateStateSet() && !ticket.Vehicle.hasVINSet()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a plate or VIN");
                        }
                    });
                    can_move = false;
                }
                else if(ticket.Vehicle.hasVINSet() && !Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED) && !activity.lookup_running) {
                    if(!((activity instanceof IssueTow) && Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED_IN_TOWS))) {
                        activity.lookup_running = true;

                        final Intent vehLookup = new Intent(activity, VehicleLookup.class);
                        vehLookup.putExtra("ticket", ticket);

                        activity.startActivityForResult(vehLookup, Constants.VEHICLE_LOOKUP_REQUEST_CODE);
                    }
                }

                break;
            case VEHICLE_VIN4:
                // A four-digit VIN is required unless VEHICLE_VIN4_OPT makes it optional.
                if (value == null && !Config.isFieldEnabled(DataFields.VEHICLE_VIN4_OPT)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a 4 digit VIN");
                        }
                    });
                    can_move = false;
                }
                break;
            case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                if (value == null && !Config.isFieldEnabled(DataFields.VEHICLE_REGISTRATION_EXPIRATION_DATE_OPT)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a registration expiration date");
                        }
                    });
                    can_move = false;
                }
                else if(value != null) {
                    try {
                        // Before parsing, the value must split on "/" into as many parts as the
                        // format, each at least as long as its format part. For example, with
                        // format "MM/yy", "3/24" is rejected because "3" is shorter than "MM",
                        // while "03/24" goes on to parsing. SimpleDateFormat alone would accept
                        // "3/24".
                        String format = Config.getRegExpDateFormat();
                        String[] format_split = format.split("/");
                        String[] value_split = ((String) value).split("/");

                        if (value_split.length != format_split.length) {
                            throw new ParseException("Invalid Value", 0);
                        }

                        for (int i = 0; i < value_split.length; i++) {
                            if (value_split[i].length() < format_split[i].length()) {
                                throw new ParseException("Invalid Value", 0);
                            }
                        }

                        SimpleDateFormat printFormat = new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault());
                        printFormat.parse((String) value);
                    }
                    catch(ParseException ex) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(activity, "Invalid Value", "Invalid registration expiration date");
                            }
                        });
                        can_move = false;
                    }
                }
                break;
            case BYLAWID:
                // Every bylaw slot is required once its screen is shown.
                if (value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a bylaw");
                        }
                    });
                    can_move = false;
                }
                break;
            case BYLAWID_1:
                if (value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a bylaw");
                        }
                    });
                    can_move = false;
                }
                break;
            case BYLAWID_2:
                if (value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a bylaw");
                        }
                    });
                    can_move = false;
                }
                break;
            case VIOLCODEID_0:
                // A violation is required. After a valid choice, the aggregate lookup runs only if
                // the AggregateGroups data holds at least one group.
                if (value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a violation");
                        }
                    });
                    can_move = false;
                }
                else {
                    if(!activity.lookup_running) {
                        try {
                            // Run only if there is at least one aggregate group
                            if(DataFiles.AggregateGroups.Select().rows.length > 0) {
                                // The slot index is the last character of the enum name, so
                                // "VIOLCODEID_0" gives 0. The lookup is told which slot to check.
                                int index = Integer.parseInt(dataField.toString().substring(dataField.toString().length() - 1));
                                activity.lookup_running = true;

                                Intent lookups = new Intent(activity, AggregateLookup.class);
                                lookups.putExtra("number", index);
                                lookups.putExtra("ticket", ticket);

                                activity.startActivityForResult(lookups, Constants.AGGREGATE_LOOKUP_REQUEST_CODE);
                            }
                        }
                        catch(DataFileException ex) {

                        }
                    }
                }
                break;
            case VIOLCODEID_1:
                if(value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a violation");
                        }
                    });
                    can_move = false;
                }
                else {
                    if(!activity.lookup_running) {
                        try {
                            // Run only if there is at least one aggregate group
                            if(DataFiles.AggregateGroups.Select().rows.length > 0) {
                                // Same aggregate rule for the second slot, index 1 from
                                // "VIOLCODEID_1".
                                int index = Integer.parseInt(dataField.toString().substring(dataField.toString().length() - 1));
                                activity.lookup_running = true;

                                Intent lookups = new Intent(activity, AggregateLookup.class);
                                lookups.putExtra("number", index);
                                lookups.putExtra("ticket", ticket);

                                activity.startActivityForResult(lookups, Constants.AGGREGATE_LOOKUP_REQUEST_CODE);
                            }
                        }
                        catch(DataFileException ex) {

                        }
                    }
                }
                break;
            case VIOLCODEID_2:
                if(value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a violation");
                        }
                    });
                    can_move = false;
                }
                else {
                    if(!activity.lookup_running) {
                        try {
                            // Run only if there is at least one aggregate group
                            if(DataFiles.AggregateGroups.Select().rows.length > 0) {
                                // Same aggregate rule for the third slot, index 2 from
                                // "VIOLCODEID_2".
                                int index = Integer.parseInt(dataField.toString().substring(dataField.toString().length() - 1));
                                activity.lookup_running = true;

                                Intent lookups = new Intent(activity, AggregateLookup.class);
                                lookups.putExtra("number", index);
                                lookups.putExtra("ticket", ticket);

                                activity.startActivityForResult(lookups, Constants.AGGREGATE_LOOKUP_REQUEST_CODE);
                            }
                        }
                        catch(DataFileException ex) {

                        }
                    }
                }
                break;
            case MAKEID:
                // Make, model, color and body type each block the move while nothing is selected.
                if(value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a make");
                        }
                    });
                    can_move = false;
                }
                break;
            case MODELID:
                if(value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a model");
                        }
                    });
                    can_move = false;
                }
                break;
            case COLORID:
                if(value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a color");
                        }
                    });
                    can_move = false;
                }
                break;
            case BODYTYPEID:
                if(value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a body type");
                        }
                    });
                    can_move = false;
                }
                break;
            case VEHICLE_YEAR:
                if(value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a model year");
                        }
                    });
                    can_move = false;
                }
                else if(value != null) {
                    try {
                        // The year must parse as an integer. savePage later expands short years.
                        Integer.parseInt((String) value);
                    }
                    catch(NumberFormatException ex) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(activity, "Invalid Value", "Invalid vehicle year");
                            }
                        });
                        can_move = false;
                    }
                }
                break;
            case TICKET_CPI_OPTION:
                // A CPI must be chosen on its screen.
                if (value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a CPI");
                        }
                    });
                    can_move = false;
                }
                break;
            case SUMMARY_SCREEN:
                // The checks run in a fixed order and report only the first missing field. For
                // example, a ticket missing both badge and violation reports "Badge #".
                String missing_field_string = null;

                if(ticket.agencyid == null)
                    missing_field_string = "Agency ID";
                else if(ticket.badgeid == null)
                    missing_field_string = "Badge #";
                else if(ticket.Number == null || ticket.Number.trim().isEmpty())
                    missing_field_string = "Ticket #";
                else if(!ticket.Vehicle.hasPlateStateSet() && !ticket.Vehicle.hasVINSet())
                    missing_field_string  = "Plate/State or VIN";
                else if(ticket.getViolation(0) == null)
                    missing_field_string = "Violation #1";
                else if(ticket.Location.Street == null || ticket.Location.Street.trim().isEmpty())
                    missing_field_string = "Location Street";
                else if(ticket.Vehicle.makeid == null)
                    missing_field_string = "Vehicle Make";

                if (Config.isFieldEnabled(DataFields.REQUIRE_PICTURE_FOR_TICKET)) {
                    // When photos are required and the image directory does not exist, the count
                    // is treated as zero.
                    if (!AIMSMobile.imageDir.exists()) {
                        final int num_required_photos = GetNumRequiredPhotos();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (num_required_photos == 1) {
                                    DialogHelper.showErrorDialog(activity, "Picture Required", "At least " + num_required_photos + " picture is required for this ticket.");
                                } else {
                                    DialogHelper.showErrorDialog(activity, "Pictures Required", "At least " + num_required_photos + " pictures are required for this ticket.");
                                }
                            }
                        });
                        can_move = false;
                        break;
                    } else {
                        // Counts this ticket's .jpg files but leaves out LPR plate crops. For
                        // example, with two required, "U7.1042.a.jpg" plus "U7.1042.b-lpr.jpg"
                        // counts as one, so the move is blocked. The break leaves the switch,
                        // skipping the missing-field check and the processing_click reset.
                        File[] images = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") &&
                                        name.endsWith(".jpg") && !name.contains("-lpr.jpg");
                            }
                        });

                        final int num_required_photos = GetNumRequiredPhotos();

                        if (images.length < num_required_photos) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (num_required_photos == 1) {
                                        DialogHelper.showErrorDialog(activity, "Picture Required", "At least " + num_required_photos + " picture is required for this ticket.");
                                    } else {
                                        DialogHelper.showErrorDialog(activity, "Pictures Required", "At least " + num_required_photos + " pictures are required for this ticket.");
                                    }
                                }
                            });
                            can_move = false;
                            break;
                        }
                    }
                }

                if(missing_field_string != null) {
                    final String f = missing_field_string;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Missing required field", "Missing required field: \"" + f + "\"");
                        }
                    });
                    can_move = false;
                }
                else if(!Config.isFieldEnabled(DataFields.DELIVERY_AIMS_MOBILE) || activity instanceof ReissueTicket){
                    // This overrides the issue time that savePage sets on the summary, so a
                    // reissue keeps the original date.
                    if(Config.isFieldEnabled(DataFields.USE_ORIGINAL_ISSUE_DATE_ON_REISSUED_TICKETS) && activity instanceof ReissueTicket)
                        ticket.IssueDate = original_issue_date;
                    IssueTicket.SaveTicket(activity, ticket);
                    return false;
                }
                break;
            case DELIVERY_SCREEN:
                // With delivery enabled, the delivery screen saves instead. instanceof also
                // matches subclasses.
                if(activity instanceof IssueTicket) {
                    IssueTicket.SaveTicket(activity, ticket);
                    return false;
                }
                return true;
        }
        
        activity.processing_click = false;
        return can_move;
    }

    /**
     * When Version().isGreaterThanOrEqual with the two given strings is true, the count configured
     * in Config applies. Otherwise exactly one photo is required.
     */
    private static int GetNumRequiredPhotos() {
        if (new Version().isGreaterThanOrEqual("9.0.34.88", "9.0.35.88")) {
            return Config.getNumRequiredPhotos();
        }

        return 1;
    }

    /**
     * Runs in this order: record the number, split the violations into sub tickets, copy timing
     * images, store every ticket, mark the ticket saved, flag the timing entry in the background,
     * then print. If anything throws, a toast appears and processing_click is reset. Steps already
     * done are not undone.
     */
    public static void SaveTicket(final WizardActivity activity, final Ticket ticket) {
        try {
            // Saving the last number makes the next draw continue past this ticket's number.
            new SeqNumberAlgorithm.TicketNumberAlgorithm(activity).saveLastNumber(ticket.Number);

            if(Config.isFieldEnabled(DataFields.SPLIT_TICKETS)) {
                // The image and audio lists are taken before the loop, so copies made for one sub
                // ticket are not copied again for the next. Matching uses the
                // "<unit>.<number>." prefix.
                final File[] ticketImages = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".");
                    }
                });

                final File[] ticketAudio = AIMSMobile.audioDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".");
                    }
                });

                int num_violation = 1;
                // The loop ends only when getViolationsCount falls to one, which relies on
                // setViolation(1, null, true) lowering the count. A ticket with three violations
                // keeps the first and gives two sub tickets, each with a newly drawn and saved
                // number.
                while(ticket.getViolationsCount() > 1) {
                    Ticket subTicket = new Ticket(ticket);
                    subTicket.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(activity).getNextNumber();
                    new SeqNumberAlgorithm.TicketNumberAlgorithm(activity).saveLastNumber(subTicket.Number);

                    // The copy starts without violations, then takes the main ticket's second
                    // violation as its only one.
                    subTicket.ClearAllViolations(false);
                    ViolationInfo violationInfo = ticket.getViolation(1);
                    // with a bylaw per split ticket, the sub ticket takes the bylaw chosen for its violation
                    if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)){
                        // num_violation counts sub tickets made. The first takes bylawid_1 and the
                        // second bylawid_2. A later one keeps the bylaw already on its violation.
                        if (num_violation == 1 ) {
                            violationInfo.setByLawID(ticket.bylawid_1);
                            subTicket.Location.bylawid = ticket.bylawid_1;
                        } else if (num_violation == 2) {
                            violationInfo.setByLawID(ticket.bylawid_2);
                            subTicket.Location.bylawid = ticket.bylawid_2;
                        }
                    }

                    subTicket.setViolation(0, violationInfo, true);

                    ticket.setViolation(1, null, true);
                    // a sub ticket carries no sub tickets of its own

                    subTicket.SubTickets.clear();
                    ticket.SubTickets.add(subTicket);

                    // Attachments are copied by replacing the number text in each name. For
                    // example, "U7.1042.a.jpg" becomes "U7.1043.a.jpg" for sub ticket 1043. The
                    // lists were taken before the loop, so copies are never copied again.
                    for(File image : ticketImages) {
                        FileUtils.copy(image, new File(AIMSMobile.imageDir, image.getName().replace(ticket.Number, subTicket.Number)));
                    }
                    for (File audio : ticketAudio) {
                        FileUtils.copy(audio, new File(AIMSMobile.audioDir, audio.getName().replace(ticket.Number, subTicket.Number)));
                    }
                    num_violation++;
                }
            }

            // Photos from the timing check are found by the entry GUID in their file name and
            // copied under the main ticket's prefix. The copy happens after splitting, so sub
            // tickets do not get them. The counter suffix keeps names apart when the timestamp
            // repeats.
            if(!(AIMSMobile.timingDir==null) && !(ticket.timingEntryGUID== null) && AIMSMobile.timingDir.listFiles().length>0){
                int num_timing_image = 1;
                for(File timing_image :AIMSMobile.timingDir.listFiles()) {
                    if(timing_image ==null)
                        continue;

                    final String guid = ticket.timingEntryGUID.toString();

                    if(timing_image.getName().contains(guid)){
                        String name = AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp() + "-" + num_timing_image + ".jpg";
                        FileUtils.copy(timing_image, new File(AIMSMobile.imageDir, name));
                        num_timing_image++;
                    }

                }
            }

            // Stores the main ticket first, then each sub ticket.
            for(Ticket sub : ticket.getSelfPlusSubTickets()){
                SaveTicket.save(sub);
            }

            // Marking the ticket saved stops onResume from drawing a new number for it.
            ticket.setSaved(true);

            // The timing entry is flagged as ticketed both locally and on the server in a
            // background thread. The shared lock keeps open, update and close together with other
            // users of the timing database.
            if(!(ticket.timingEntryGUID==null)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TimingSQLiteHelper timingSQLiteHelper = new TimingSQLiteHelper(activity);
                        synchronized(TimingSQLiteHelper.getLockingObject()) {
                            timingSQLiteHelper.open();
                            timingSQLiteHelper.markLocalTimingEntryTicketed(ticket.timingEntryGUID.toString());
                            timingSQLiteHelper.markServerTimingEntryTicketed(ticket.timingEntryGUID.toString());
                            timingSQLiteHelper.close();
                        }
                    }
                }).start();
            }

            // Printing gets the ticket with its sub tickets. onActivityResult handles the printer
            // result code and prompts for each remaining sub ticket.
            PrinterActivity.PrintReturn(activity, ticket);
        }
        catch(Exception ex) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Saving ticket failed", Toast.LENGTH_LONG).show();
                    activity.processing_click = false;
                }
            });
        }
    }

    /**
     * Writes one screen's value into the ticket and, for some fields, into the issue-ticket
     * preferences so the next ticket can start from it. Text screens pass a String, picklists an
     * Integer, and the delivery screen a String[]. Confirmation screens save nothing.
     */
    public static void savePage(WizardActivity activity, Ticket ticket, DataFields dataField, Object value) {
        SharedPreferencesAccessor.IssueTicketPreferencesAccessor preferencesAccessor = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(activity);
        switch(dataField) {
            case PERMIT_NUMBER:
                ticket.PermitNumber = value != null ? ((String) value).trim() : null;
                break;
            case DOUBLE_PERMIT_NUMBER:
                break;
            case PLATE_NUMBER:
                // A saved plate clears the VIN, so a ticket stored from the plate screen never
                // carries both.
                ticket.Vehicle.PlateNumber = value == null ? null : ((String) value).trim();

                if(ticket.Vehicle.hasPlateSet())
                    ticket.Vehicle.setVIN(null);

                if(Config.isFieldEnabled(DataFields.PERMIT_NUMBER)) {
                }
                break;
            case DOUBLE_PLATE_NUMBER:
                break;
            case STATEID:
                // A state is kept only with a plate. Saving it without a plate clears it.
                if(ticket.Vehicle.hasPlateSet())
                    ticket.Vehicle.stateid = (Integer) value;
                else
                    ticket.Vehicle.stateid = null;
                break;
            case PLATETYPEID:
                ticket.Vehicle.platetypeid = (Integer) value;
                break;
            case VEHICLE_VIN:
                // Any non-null VIN is stored trimmed, whether or not its check digit passed.
                if(value != null || !(Vehicle.CheckVINCheckDigit((String) value) || activity.vin_warning)) {
                    ticket.Vehicle.setVIN(value != null ? ((String) value).trim() : null);
                }
                break;
            case VIN_STATEID:
                // Here the state goes with the VIN, and only when no plate/state is set, so it
                // never overwrites a plate's state.
                if(!ticket.Vehicle.hasPlateStateSet())
                    ticket.Vehicle.stateid = (Integer) value;
                break;
            case VEHICLE_VIN4:
                if(value != null)
                    ticket.Vehicle.VIN4 = value != null ? ((String) value).trim() : null;
                break;
            case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                try {
                    // A date that fails to parse is stored as null. canMove has already rejected
                    // badly formed entries.
                    ticket.Vehicle.RegExpDate = value == null ? null : new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).parse((String) value);
                }
                catch(ParseException ex) {
                    ticket.Vehicle.RegExpDate = null;
                }
                break;
            case LOCATION_METER_NUMBER:
                if(value != null) {
                    ticket.Location.MeterNumber = value != null ? ((String) value).trim() : null;

                    if(!StringUtils.isNullOrEmpty(ticket.Location.MeterNumber)) {
                        try {
                            // The first MeterLocations row for the meter supplies block, street
                            // and direction. A meter not found, or a read error, leaves those
                            // fields as they were.
                            final DataFile.DataFileTable table = DataFiles.MeterLocations.Select(ticket.Location.MeterNumber);

                            if(table.rows.length > 0) {
                                final DataFile.DataFileRow row = table.rows[0];

                                ticket.Location.BlockNumber = (String) row.getField("BLOCKNUMBER").getValue();
                                ticket.Location.Street = (String) row.getField("DESCRIPTION").getValue();
                                ticket.Location.directionid = (Integer) row.getField("DIRECTIONID").getValue();
                            }
                        } catch(DataFileException ex) {

                        }
                    }
                }
                break;
            case LOCATION_BLOCK_NUMBER:
                ticket.Location.BlockNumber = value != null ? ((String) value).trim() : null;
                // The raw, untrimmed block text is remembered, and setValue offers it when the
                // next ticket's block is empty.
                preferencesAccessor.putString(R.string.issue_ticket_block, (String)value);
                break;
            case DIRECTIONID:
                ticket.Location.directionid = (Integer) value;
                // The direction is remembered, with -1 for none, so setValue can prefill it.
                if(value != null)
                    preferencesAccessor.putInt(R.string.issue_ticket_direction, ticket.Location.directionid);
                else
                    preferencesAccessor.putInt(R.string.issue_ticket_direction, -1);
                break;
            case LOCATION_STREET:
                ticket.Location.Street = value != null ? ((String) value).trim() : null;
                // The street is remembered for the next ticket. Its location id is then looked up
                // among active locations for the session's agency and precinct.
                preferencesAccessor.putString(R.string.issue_ticket_location, (String)value);

                try {
                    final DataFile.DataFileTable table = DataFiles.Locations.Select(DataFile.BinarySearchComparison.get(
                            "AGENCYID", AIMSMobile.getAgencyID(), "PRECINCTID", AIMSMobile.getPrecinctID()),
                            new String[] { "AGENCYID", "PRECINCTID", "DESCRIPTION" },
                            new String[] { "VIEWORDER", "DESCRIPTION", "LOCATIONID", "ACTIVE" },
                            DataFile.WhereCriteria.get("ACTIVE", true),
                            -1
                    );
                    table.SortBy("VIEWORDER", "DESCRIPTION");

                    boolean found = false;
                    // The loop does not stop at the first match, so with duplicate descriptions
                    // the last in VIEWORDER/DESCRIPTION order gives the id. An unknown street gets
                    // id 0. A null street throws inside the try, and locationid stays as it was.
                    for (DataFile.DataFileRow row : table.rows) {
                        String description = (String) row.getField("DESCRIPTION").getValue();

                        if (ticket.Location.Street.equals(description)) {
                            ticket.Location.locationid = (Integer) row.getField("LOCATIONID").getValue();
                            found = true;

                        }
                    }
                    if(!found)
                        ticket.Location.locationid = 0;

                } catch (Exception ex) {

                }

                break;
            case LOCATION_CROSS_STREET_1:
                ticket.Location.crossStreet1 = value != null ? ((String) value).trim() : null;

                try {
                    // Same lookup for the first cross street, setting crossStreet1id, or 0 when it
                    // is not found.
                    final DataFile.DataFileTable table = DataFiles.Locations.Select(DataFile.BinarySearchComparison.get(
                            "AGENCYID", AIMSMobile.getAgencyID(), "PRECINCTID", AIMSMobile.getPrecinctID()),
                            new String[] { "AGENCYID", "PRECINCTID", "DESCRIPTION" },
                            new String[] { "VIEWORDER", "DESCRIPTION", "LOCATIONID", "ACTIVE" },
                            DataFile.WhereCriteria.get("ACTIVE", true),
                            -1
                    );
                    table.SortBy("VIEWORDER", "DESCRIPTION");

                    boolean found = false;
                    for (DataFile.DataFileRow row : table.rows) {
                        String description = (String) row.getField("DESCRIPTION").getValue();

                        if (ticket.Location.crossStreet1.equals(description)) {
                            ticket.Location.crossStreet1id = (Integer) row.getField("LOCATIONID").getValue();
                            found = true;

                        }
                    }
                    if(!found)
                        ticket.Location.crossStreet1id = 0;

                } catch (Exception ex) {

                }

                break;
            case LOCATION_CROSS_STREET_2:
                ticket.Location.crossStreet2 = value != null ? ((String) value).trim() : null;

                try {
                    // Same lookup for the second cross street, setting crossStreet2id.
                    final DataFile.DataFileTable table = DataFiles.Locations.Select(DataFile.BinarySearchComparison.get(
                            "AGENCYID", AIMSMobile.getAgencyID(), "PRECINCTID", AIMSMobile.getPrecinctID()),
                            new String[] { "AGENCYID", "PRECINCTID", "DESCRIPTION" },
                            new String[] { "VIEWORDER", "DESCRIPTION", "LOCATIONID", "ACTIVE" },
                            DataFile.WhereCriteria.get("ACTIVE", true),
                            -1
                    );
                    table.SortBy("VIEWORDER", "DESCRIPTION");

                    boolean found = false;
                    for (DataFile.DataFileRow row : table.rows) {
                        String description = (String) row.getField("DESCRIPTION").getValue();

                        if (ticket.Location.crossStreet2.equals(description)) {
                            ticket.Location.crossStreet2id = (Integer) row.getField("LOCATIONID").getValue();
                            found = true;

                        }
                    }
                    if(!found)
                        ticket.Location.crossStreet2id = 0;

                } catch (Exception ex) {

                }

                break;
            case MAKEID:
                // A changed or cleared make resets the model, because models belong to one make.
                // For example, makeid 5 to 7 clears the model, while saving 5 again keeps it.
                if(ticket.Vehicle.makeid == null || value == null || ticket.Vehicle.makeid.intValue() != (Integer) value) {
                    ticket.Vehicle.makeid = (Integer) value;
                    ticket.Vehicle.modelid = null;
                }
                break;
            case MODELID:
                ticket.Vehicle.modelid = (Integer) value;
                break;
            case COLORID:
                ticket.Vehicle.colorid = (Integer) value;
                break;
            case BODYTYPEID:
                ticket.Vehicle.bodytypeid = (Integer) value;
                break;
            case VEHICLE_YEAR:
                try {
                    int year = Integer.parseInt((String) value);
                    // One- and two-digit entries go through Misc.calculateFourDigitYear, so "98"
                    // is expanded, while "1998" or even "998" is stored as is. Text that does not
                    // parse stores null.
                    if(((String) value).length() < 3)
                        year = Misc.calculateFourDigitYear(year);
                    ticket.Vehicle.year = year;
                } catch(NumberFormatException ex) {
                    ticket.Vehicle.year = null;
                }
                break;
            case TICKET_PUBLIC_COMMENTS:
                ticket.PublicComments = value != null ? ((String) value).trim() : null;

                // With copying on, a non-empty comment is remembered for the next ticket. With
                // copying off, any remembered comment is removed.
                if(Config.isFieldEnabled(DataFields.TICKET_PUBLIC_COMMENTS_COPY) && ticket.PublicComments != null && !ticket.PublicComments.isEmpty()){
                    preferencesAccessor.putString(R.string.issue_ticket_public_comments, ticket.PublicComments);
                }
                if(!Config.isFieldEnabled(DataFields.TICKET_PUBLIC_COMMENTS_COPY) && preferencesAccessor.settingExist(R.string.issue_ticket_public_comments)) {
                    preferencesAccessor.removeSetting(R.string.issue_ticket_public_comments);
                }
                break;
            case TICKET_PRIVATE_COMMENTS:
                ticket.PrivateComments = value != null ? ((String) value).trim() : null;

                // The same remember-or-remove rule applies to private comments.
                if(Config.isFieldEnabled(DataFields.TICKET_PRIVATE_COMMENTS_COPY) && ticket.PrivateComments != null && !ticket.PrivateComments.isEmpty()){
                    preferencesAccessor.putString(R.string.issue_ticket_private_comments, ticket.PrivateComments);
                }
                if(!Config.isFieldEnabled(DataFields.TICKET_PRIVATE_COMMENTS_COPY) && preferencesAccessor.settingExist(R.string.issue_ticket_private_comments)) {
                    preferencesAccessor.removeSetting(R.string.issue_ticket_private_comments);
                }
                break;
            case CASE_NUMBER:
                ticket.CaseNumber = value == null ? null : ((String) value).trim();

                // the prefilled "yy-" prefix alone counts as no case number
                if(Config.isFieldEnabled(DataFields.CASE_NUMBER) && value != null && !value.toString().equals((new Date().toString().substring(new Date().toString().length() - 2)) + "-"))
                    ticket.CaseNumber = value.toString().trim();
                else
                    ticket.CaseNumber = null;
                break;
            case VIOLCODEID_0:
            case VIOLCODEID_1:
            case VIOLCODEID_2:
                // Slot index from the enum name's last digit. With REMEMBER_VIOLATIONS the code is
                // stored per slot; with it off, any stored code is removed. A null value clears
                // the slot and leaves the memory alone.
                int violation_index = Integer.parseInt(dataField.toString().substring(dataField.toString().length() - 1));
                if (value != null) {
                    ticket.setViolation(violation_index, new ViolationInfo((Integer) value), true);
                    int setcode;
                    switch(dataField){
                        case VIOLCODEID_1:
                            setcode = R.string.issue_ticket_violation_1;
                            break;
                        case VIOLCODEID_2:
                            setcode = R.string.issue_ticket_violation_2;
                            break;
                        case VIOLCODEID_0:
                        default:
                            setcode = R.string.issue_ticket_violation_0;
                            break;
                    }
                    if (Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) && ticket.getViolation(violation_index) != null){
                        preferencesAccessor.putInt(setcode, ticket.getViolation(violation_index).getViolCodeID());
                    }
                    if (!Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) && preferencesAccessor.settingExist(setcode)){
                        preferencesAccessor.removeSetting(setcode);
                    }
                }
                else
                    ticket.setViolation(violation_index, null, true);
                break;
            case BYLAWID:
                ticket.Location.bylawid = (Integer) value;
                // Violations must belong to the chosen bylaw, so changing it clears them all.
                ticket.ClearAllViolations(true);
                break;
            case BYLAWID_1:
                // A null choice leaves the earlier bylaw in place.
                if(value != null)
                    ticket.bylawid_1 = (Integer) value;
                break;
            case BYLAWID_2:
                if(value != null)
                    ticket.bylawid_2 = (Integer) value;
                break;
            case TICKET_CPI_OPTION:
                // The CPI is stored by ordinal into CPIValues.values(), and setValue gives back
                // ordinal(), so the two round-trip.
                if(value instanceof Integer)
                    ticket.CPI = CPIValues.values()[(Integer) value];
                break;
            case DELIVERY_SCREEN:
                // The array is {option name, optional email}. valueOf throws on a name that
                // TicketDeliveryOptions does not define.
                if(value instanceof String[]){
                    String[] values = (String[]) value;
                    if(values.length > 0){
                        ticket.delivery_option = TicketDeliveryOptions.valueOf(values[0]);
                        if(values.length > 1)
                            ticket.delivery_email = values[1];
                    }
                }
                break;
            case SUMMARY_SCREEN:
                // The issue time and GPS fix are stamped when the summary is left, not when the
                // ticket was started.
                ticket.IssueDate = new Date();
                ticket.gpsCoordinate = PingAlarm.getMostRecentLocation();
                break;
            default:
                // A screen with no save case shows a toast naming the field, so a new screen added
                // to the list without a case here is visible at once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Saving value for screen \"" + dataField.toString() + "\" not enabled", Toast.LENGTH_LONG).show();
                    }
                });
                break;
        }
    }

    /**
     * Fills a fragment from the ticket as its page is shown. Empty fields fall back to remembered
     * preferences unless skip_saved_location or a Config flag says otherwise. Picklist screens
     * also get their items built here.
     */
    public static void setValue(WizardActivity activity, Ticket ticket, DataFields dataField, IWizardFragment fragment) {
        SharedPreferencesAccessor.IssueTicketPreferencesAccessor preferencesAccessor = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(activity);
        switch(dataField) {
            case PERMIT_NUMBER:
                fragment.setValue(ticket.PermitNumber);
                break;
            case DOUBLE_PERMIT_NUMBER:
                break;
            case PLATE_NUMBER:
                fragment.setValue(ticket.Vehicle.PlateNumber);

                SharedPreferencesAccessor.SettingPreferencesAccessor settingPreferencesAccessor = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                boolean lpr_plate_search_default_to_keyboard = settingPreferencesAccessor.getBoolean("default_to_keyboard", false);
                
                // Landing on an empty plate screen in an IssueTicket (or subclass) opens the LPR
                // camera on its own. That needs LPR enabled, no plate/state, default_to_keyboard
                // off, and no lookup running. The "-lpr.jpg" suffix keeps the crop out of the
                // summary photo count.
                if((ticket.Vehicle.PlateNumber == null || ticket.Vehicle.PlateNumber.isEmpty()) && activity instanceof IssueTicket && !ticket.Vehicle.hasPlateStateSet() && Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) && !lpr_plate_search_default_to_keyboard && !activity.lookup_running) {
                    // launch the lpr camera
                    final String filename = AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp() + "-lpr.jpg";
                    activity.lookup_running = true;

                    activity.startActivityForResult(new Intent(activity, LPRPortraitCamera.class)
                                    .putExtra("ticket", ticket)
                                    .putExtra("plate_search", false)
                                    .putExtra("filename", filename), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
                }
                break;
            case DOUBLE_PLATE_NUMBER:
                break;
            case STATEID:
                // A missing state is shown as -1.
                if(ticket.Vehicle.stateid != null)
                    fragment.setValue(ticket.Vehicle.stateid);
                else
                    fragment.setValue(-1);
                break;
            case PLATETYPEID:
                fragment.setValue(ticket.Vehicle.platetypeid);
                break;
            case VEHICLE_VIN:
                fragment.setValue(ticket.Vehicle.getVIN());
                break;
            case VIN_STATEID:
                if(ticket.Vehicle.stateid != null)
                    fragment.setValue(ticket.Vehicle.stateid);
                break;
            case VEHICLE_VIN4:
                fragment.setValue(ticket.Vehicle.VIN4);
                break;
            case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                if(ticket.Vehicle.RegExpDate == null)
                    fragment.setValue(null);
                else
                    fragment.setValue(new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).format(ticket.Vehicle.RegExpDate));
                break;
            case LOCATION_METER_NUMBER:
                fragment.setValue(ticket.Location.MeterNumber);
                break;
            case LOCATION_BLOCK_NUMBER:
                // An empty block falls back to the remembered block, or to nothing when the caller
                // asked to skip saved location.
                if(ticket.Location.BlockNumber != null && !ticket.Location.BlockNumber.isEmpty()) {
                    fragment.setValue(ticket.Location.BlockNumber);
                }
                else {
                    if (activity.skip_saved_location)
                        fragment.setValue(null);
                    else
                        fragment.setValue(preferencesAccessor.getString(R.string.issue_ticket_block, ""));
                }
                break;
            case DIRECTIONID:
                // A direction that is null or not positive counts as unset. With
                // skip_saved_location it shows 0, otherwise the remembered id, or -1 if none was
                // stored.
                if(ticket.Location.directionid == null || ticket.Location.directionid <= 0) {
                    if(activity.skip_saved_location)
                        fragment.setValue(0);
                    else
                        fragment.setValue(preferencesAccessor.getInt(R.string.issue_ticket_direction, -1));
                }
                else
                    fragment.setValue(ticket.Location.directionid);
                break;
            case LOCATION_STREET:
                // An empty street shows the last street used unless DISABLE_LAST_LOCATION is on.
                if(ticket.Location.Street == null || ticket.Location.Street.isEmpty()){
                    if(!Config.isFieldEnabled(DataFields.DISABLE_LAST_LOCATION))
                        fragment.setValue(preferencesAccessor.getString(R.string.issue_ticket_location, ""));
                    else
                        fragment.setValue(ticket.Location.Street);
                }
                else
                    fragment.setValue(ticket.Location.Street);
                break;
            case LOCATION_CROSS_STREET_1:
                fragment.setValue(ticket.Location.crossStreet1);
                break;
            case LOCATION_CROSS_STREET_2:
                fragment.setValue(ticket.Location.crossStreet2);
                break;
            case MAKEID:
                fragment.setValue(ticket.Vehicle.makeid);
                break;
            case MODELID:
                try {
                    // The model list is rebuilt for the current make on each visit, with active
                    // models only, sorted by description. A read error gives an empty list. The
                    // fragment must be a PicklistFragment.
                    final DataFile.DataFileTable table = DataFiles.ModelsByMake.Select(ticket.Vehicle.makeid, new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return (boolean) row.getField("ACTIVE").getValue();
                        }
                    });
                    table.SortBy("DESCRIPTION");

                    final PicklistItems items = new PicklistItems();
                    for(DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (int) row.getField("MODELID").getValue()));
                    }

                    ((PicklistFragment) fragment).setItems(items);
                } catch(DataFileException ex) {
                    Toast.makeText(activity, "Error reading ModelsByMake.dat file", Toast.LENGTH_LONG).show();
                    ((PicklistFragment) fragment).setItems(new PicklistItems());
                }

                fragment.setValue(ticket.Vehicle.modelid);
                break;
            case COLORID:
                fragment.setValue(ticket.Vehicle.colorid);
                break;
            case BODYTYPEID:
                fragment.setValue(ticket.Vehicle.bodytypeid);
                break;
            case VEHICLE_YEAR:
                fragment.setValue(ticket.Vehicle.year != null ? ticket.Vehicle.year.toString() : null);
                break;
            case TICKET_PUBLIC_COMMENTS:
                if(Config.isFieldEnabled(DataFields.TICKET_PUBLIC_COMMENTS_COPY) && preferencesAccessor.settingExist(R.string.issue_ticket_public_comments) && (ticket.PublicComments == null || ticket.PublicComments.isEmpty()))
                    fragment.setValue(preferencesAccessor.getString(R.string.issue_ticket_public_comments, ""));
                else
                    fragment.setValue(ticket.PublicComments);
                break;
            case TICKET_PRIVATE_COMMENTS:
                if(Config.isFieldEnabled(DataFields.TICKET_PRIVATE_COMMENTS_COPY) && preferencesAccessor.settingExist(R.string.issue_ticket_private_comments) && (ticket.PrivateComments == null || ticket.PrivateComments.isEmpty()))
                    fragment.setValue(preferencesAccessor.getString(R.string.issue_ticket_private_comments, ""));
                else
                    fragment.setValue(ticket.PrivateComments);
                break;
            case CASE_NUMBER:
                if(Config.isFieldEnabled(DataFields.CASE_NUMBER)) {
                    // With case numbers on and no prefix option, an empty case number starts as
                    // the two-digit year and a dash, which savePage treats as empty.
                    if(ticket.CaseNumber == null && !Config.isFieldEnabled(DataFields.CASE_NUMBER_PREFIX))
                        fragment.setValue(new Date().toString().substring(new Date().toString().length() - 2) + "-");
                    else
                        fragment.setValue(ticket.CaseNumber);
                }
                break;
            case VIOLCODEID_0:
            case VIOLCODEID_1:
            case VIOLCODEID_2:
                try {
                    final int violation_index = Integer.parseInt(dataField.toString().substring(dataField.toString().length() - 1));
                    // Builds the choices for one violation slot. The filter keeps the session's
                    // agency, then the slot's bylaw, then removes codes used in other slots.
                    final DataFile.DataFileTable table = DataFiles.Violations.Select(DataFiles.ByLaws.Exists()
                            ? new String[] { "VIOLCODEID", "AGENCYID", "DISPLAYTEXT", "VIEWORDER", "BYLAWID" }
                            : new String[] { "VIOLCODEID", "AGENCYID", "DISPLAYTEXT", "VIEWORDER", "BYLAWID" },
                            new DataFile.WhereCriteria() {
                                @Override
                                public boolean returnRow(DataFile.DataFileRow row) {
                                    try {
                                        if(AIMSMobile.getAgencyID().intValue() != ((Integer) row.getField("AGENCYID").getValue()).intValue())
                                            return false;

                                        // only the violations of the chosen bylaw
                                        if(Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)) {
                                            switch(dataField) {
                                                case VIOLCODEID_2:
                                                    // bylawid_2 and bylawid_1 are ints, and 0 or less
                                                    // means no bylaw was chosen, so the list is not
                                                    // narrowed.
                                                    if(Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW) && DataFiles.ByLaws.Exists() && ticket.bylawid_2 > 0
                                                            && ((Integer) row.getField("BYLAWID").getValue()).intValue() != ticket.bylawid_2)
                                                        return false;
                                                    break;
                                                case VIOLCODEID_1:
                                                    if(Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW) && DataFiles.ByLaws.Exists() && ticket.bylawid_1 > 0
                                                            && ((Integer) row.getField("BYLAWID").getValue()).intValue() != ticket.bylawid_1)
                                                        return false;
                                                    break;
                                                case VIOLCODEID_0:
                                                    if(Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW) && DataFiles.ByLaws.Exists() && ticket.Location.bylawid != null
                                                            && ((Integer) row.getField("BYLAWID").getValue()).intValue() != ticket.Location.bylawid.intValue())
                                                        return false;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        else if(Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW) && DataFiles.ByLaws.Exists() && ticket.Location.bylawid != null
                                                && ((Integer) row.getField("BYLAWID").getValue()).intValue() != ticket.Location.bylawid.intValue())
                                            return false;

                                        // leave out violations already chosen on the other violation screens
                                        for(int i = 0; i < ticket.getViolationsCount(); i++) {
                                            // For example, with code 12 in slot 0, the slot 1 list
                                            // leaves out 12. The -1 placeholder matches no row.
                                            if(i != violation_index && ticket.getViolation(i) != null
                                                    && ((Integer) row.getField("VIOLCODEID").getValue()).intValue() == ticket.getViolation(i).getViolCodeID())
                                                return false;
                                        }
                                        return true;
                                    } catch(Exception ex) {
                                        // A row that cannot be read is left out instead of failing
                                        // the whole list.
                                        return false;
                                    }
                                }
                            });
                    table.SortBy("VIEWORDER", "DISPLAYTEXT");

                    final PicklistItems items = new PicklistItems();
                    for(DataFile.DataFileRow row : table.rows) {
                        items.Items.add(new PicklistItems.PicklistItem((String) row.getField("DISPLAYTEXT").getValue(), ((Integer) row.getField("VIOLCODEID").getValue()).intValue()));
                    }

                    ((PicklistFragment) fragment).setItems(items);
                } catch(Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error reading Violations.dat file", Toast.LENGTH_LONG).show();
                        }
                    });
                    ((PicklistFragment) fragment).setItems(new PicklistItems());
                }

                switch(dataField) {
                    case VIOLCODEID_0:
                        // A remembered code is used only when this slot is empty. A stored value
                        // of 0 or less selects nothing. The -1 placeholder counts as filled, so it
                        // is shown instead of the memory.
                        if(Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) && preferencesAccessor.settingExist(R.string.issue_ticket_violation_0) && ticket.getViolation(0) == null) {
                            int remembered_violation = preferencesAccessor.getInt(R.string.issue_ticket_violation_0, -1);
                            fragment.setValue(remembered_violation > 0 ? remembered_violation : null);
                        }
                        else if(ticket.getViolation(0) != null)
                            fragment.setValue(ticket.getViolation(0).getViolCodeID());
                        else
                            fragment.setValue(null);
                        break;
                    case VIOLCODEID_1:
                        // Same preselection rule for slot 1.
                        if(Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) && preferencesAccessor.settingExist(R.string.issue_ticket_violation_1) && ticket.getViolation(1) == null) {
                            int remembered_violation = preferencesAccessor.getInt(R.string.issue_ticket_violation_1, -1);
                            fragment.setValue(remembered_violation > 0 ? remembered_violation : null);
                        }
                        else if(ticket.getViolation(1) != null)
                            fragment.setValue(ticket.getViolation(1).getViolCodeID());
                        else
                            fragment.setValue(null);
                        break;
                    case VIOLCODEID_2:
                        // Same preselection rule for slot 2.
                        if(Config.isFieldEnabled(DataFields.REMEMBER_VIOLATIONS) && preferencesAccessor.settingExist(R.string.issue_ticket_violation_2) && ticket.getViolation(2) == null) {
                            int remembered_violation = preferencesAccessor.getInt(R.string.issue_ticket_violation_2, -1);
                            fragment.setValue(remembered_violation > 0 ? remembered_violation : null);
                        }
                        else if(ticket.getViolation(2) != null)
                            fragment.setValue(ticket.getViolation(2).getViolCodeID());
                        else
                            fragment.setValue(null);
                        break;
                    default:
                        break;
                }
                break;
            case BYLAWID:
                // Bylaw screens show -1 when nothing is chosen. bylawid_1 and bylawid_2 use 0 or
                // less for unset.
                if(ticket.Location != null && ticket.Location.bylawid != null)
                    fragment.setValue(ticket.Location.bylawid);
                else
                    fragment.setValue(-1);
                break;
            case BYLAWID_1:
                if(ticket.bylawid_1 > 0)
                    fragment.setValue(ticket.bylawid_1);
                else
                    fragment.setValue(-1);
                break;
            case BYLAWID_2:
                if(ticket.bylawid_2 > 0)
                    fragment.setValue(ticket.bylawid_2);
                else
                    fragment.setValue(-1);
                break;
            case TICKET_CPI_OPTION:
                // With no CPI yet, the fragment keeps its own default.
                if(ticket.CPI != null)
                    fragment.setValue(ticket.CPI.ordinal());
                break;
            case DELIVERY_SCREEN:
                // The delivery and summary fragments render the whole ticket.
                fragment.setValue(ticket);
                break;
            case SUMMARY_SCREEN:
                fragment.setValue(ticket);
                break;
            default:
                // A screen with no load case shows a toast naming the field.
                Toast.makeText(activity, "Loading value for screen \"" + dataField.toString() + "\" not enabled", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The ticket is read back in onCreate. The two flags are read back in
        // onRestoreInstanceState.
        outState.putSerializable("ticket", ticket);
        outState.putSerializable("tickets_deleted", oldTicketAttachmentsDeleted);
        outState.putSerializable("clear_attachments", clear_attachments);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring the flag prevents a second attachment cleanup after recreation. getBoolean
        // gives false when the key is missing.
        oldTicketAttachmentsDeleted = savedInstanceState.getBoolean("tickets_deleted");
        clear_attachments = savedInstanceState.getBoolean("clear_attachments");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu depends on the current screen. Before the pager exists, the menu stays empty.
        if(viewPager != null)
            this.setFragmentToolbar(getDataField(viewPager.getCurrentItem()), menu);
        return true;
    }

    /**
     * Adds a voice item for text screens when some activity can handle speech recognition. Audio
     * notes are removed when disabled in Config. A barcode scanner item is added for the permit,
     * plate, VIN and meter screens.
     */
    public void setFragmentToolbar(DataFields field, Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_issue_ticket, menu);

        IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());

        if(fragment instanceof StringFragment || fragment instanceof StringPicklistFragment) {

            Intent mVoiceRecognition = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            if(getPackageManager().queryIntentActivities(mVoiceRecognition, 0).size() > 0) {
                MenuItem voice_recognition = menu.add(0, R.id.voice_recognition_item, Menu.NONE, "Voice Recognition");
                voice_recognition.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                voice_recognition.setIcon(R.drawable.device_access_mic);
            }
        }

        if(Config.isFieldEnabled(DataFields.AUDIO_NOTES_DISABLED)) {
            Menu menu_issue_ticket = menu.findItem(R.id.menu_issue_ticket_submenu).getSubMenu();
            menu_issue_ticket.removeItem(R.id.menu_issue_ticket_audio);
        }

        switch(field) {
            case PERMIT_NUMBER:
            case PLATE_NUMBER:
            case VEHICLE_VIN:
            case LOCATION_METER_NUMBER:
                MenuItem barcode_scanner = menu.add(0, R.id.barcode_scanner_item, Menu.NONE, "Barcode Scanner");
                barcode_scanner.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                barcode_scanner.setIcon(R.drawable.collections_view_as_list_rotated);

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling asks first. On confirm it deletes this ticket's .jpg (LPR crops too), audio
        // .mp4 and video .mp4 files. It clears any vehicle hit on the server in the background,
        // opens the cancel reasons dialog if enabled, and finishes.
        DialogHelper.showConfirmDialog(IssueTicket.this,
                getString(R.string.activity_issue_ticket_cancel_ticket_title),
                getString(R.string.activity_issue_ticket_cancel_ticket_msg),
                new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        if(AIMSMobile.imageDir.exists()) {
                            File[] imagesToDelete = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") &&
                                            name.endsWith(".jpg");
                                }
                            });
                            for (File file : imagesToDelete) {
                                file.delete();
                            }
                        }
                        if(AIMSMobile.audioDir.exists()) {
                            File[] audioToDelete = AIMSMobile.audioDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") &&
                                            name.endsWith(".mp4");
                                }
                            });
                            for (File file : audioToDelete) {
                                file.delete();
                            }
                        }
                        if(AIMSMobile.videoDir.exists()) {
                            File[] videosToDelete = AIMSMobile.videoDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") &&
                                            name.endsWith(".mp4");
                                }
                            });
                            for (File file : videosToDelete) {
                                file.delete();
                            }
                        }

                        // The vehicle hit is cleared off the UI thread, and any error is ignored,
                        // so a network failure never blocks cancelling.
                        if(ticket.vhitid != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    AIMSAPI aimsapi = new AIMSAPI(IssueTicket.this);
                                    try {
                                        aimsapi.ClearVehicleHit(ticket.vhitid);
                                    } catch(Exception ex) {

                                    }
                                }
                            }).start();
                        }

                        if(Config.isFieldEnabled(DataFields.TICKET_CANCEL_REASONS)) {
                            Intent cancel = new Intent(IssueTicket.this, EDCFragmentDialogActivity.EDCCancelTicketFragmentDialog.class);

                            Bundle cancel_bundle = new Bundle();
                            cancel_bundle.putString("data_field", DataFields.TICKET_CANCEL_REASONS.toString());

                            cancel.putExtras(cancel_bundle);

                            startActivity(cancel);
                        }

                        KeyboardUtils.hideKeyboard(IssueTicket.this);
                        finish();
                    }
                },
                DialogHelper.AlertType.two_button);
    }

    /*
        Handles the add and remove buttons on the violation screens, the LPR camera
        button on the plate screen and the buttons of the delivery screen
     */
    @Override
    public void processFragmentClick(DataFields dataField, int buttonID, Object value) {
        switch (dataField) {
            case VIOLCODEID_0:
            case VIOLCODEID_1:
            case VIOLCODEID_2:
                // Add saves the current choice, then puts a -1 placeholder in the next empty slot
                // so skipPage shows the next violation screen. canMove may block the move or start
                // the aggregate lookup.
                if (buttonID == R.id.wizard_ticket_violations_add) {
                    savePage(this, ticket, dataField, value);
                    // placeholder so the next violation screen is shown
                    if (dataField == DataFields.VIOLCODEID_0 && ticket.getViolation(1) == null) {
                        ticket.setViolation(1, new ViolationInfo(-1), true);
                    } else if (dataField == DataFields.VIOLCODEID_1 && ticket.getViolation(2) == null) {
                        ticket.setViolation(2, new ViolationInfo(-1), true);
                    }

                    if (canMove(this, ticket, dataField, value)) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                } else if (buttonID == R.id.wizard_ticket_violations_remove) {
                    final SharedPreferencesAccessor.IssueTicketPreferencesAccessor preferencesAccessor = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context);
                    if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)){
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 2);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    }
                    if (dataField == DataFields.VIOLCODEID_1) {
                        ticket.setViolation(2, null, true);
                        ticket.setViolation(1, null, true);
                        preferencesAccessor.removeSetting(R.string.issue_ticket_violation_2);
                        preferencesAccessor.removeSetting(R.string.issue_ticket_violation_1);
                    } else if (dataField == DataFields.VIOLCODEID_2) {
                        ticket.setViolation(2, null, true);
                        preferencesAccessor.removeSetting(R.string.issue_ticket_violation_2);
                    }
                }
                break;
            case PLATE_NUMBER:
                // The camera button clears default_to_keyboard, which setValue and getValue read
                // before opening the camera on their own.
                if(!lookup_running){
                    final String filename = AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp() + "-lpr.jpg";
                    SharedPreferencesAccessor.SettingPreferencesAccessor settingPreferencesAccessor = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                    settingPreferencesAccessor.putBoolean("default_to_keyboard", false);
                    lookup_running = true;

                    startActivityForResult(new Intent(this, LPRPortraitCamera.class)
                            .putExtra("ticket", ticket)
                            .putExtra("plate_search", false)
                            .putExtra("filename", filename), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
                }

                break;
            case DELIVERY_SCREEN:
                // Saves the delivery choice, then canMove stores the ticket and starts printing.
                savePage(this, ticket, dataField, value);
                canMove(this, ticket, dataField, value);
                break;

        }
    }

    @Override
    public void processKeyTracking(String value) {
        processFragmentKeypress(this, value, viewPager.getCurrentItem());
    }

    /**
     * Puts a scan into the current screen's fragment. The fragment's value is saved later by the
     * normal page flow.
     */
    public void processBarcodeScan(String barcode) {
        final DataFields dataField = this.getDataField(viewPager.getCurrentItem());
        switch (dataField) {
            case PERMIT_NUMBER:
                // For this one client GUID, dashes are removed from permit scans. For example,
                // "12-345" becomes "12345".
                if (ClientGUID.getClientGUID().equals("9E46CC9C-C24C-4F9E-9313-F47022A79F13")) {
                    barcode = barcode.replaceAll("-", "");
                }
                getFragmentByPosition(viewPager.getCurrentItem()).setValue(barcode);
                break;
            case PLATE_NUMBER:
                // RegStickerScan turns a registration sticker scan into the plate value and is
                // given the ticket as well.
                barcode = RegStickerScan.ProcessScan(barcode, ticket);
                getFragmentByPosition(viewPager.getCurrentItem()).setValue(barcode);
                break;
            case VEHICLE_VIN:
                final String barcode_value = barcode;
                if (StringUtils.notNullorEmpty(barcode_value)) {
                    barcode = barcode_value.trim();
                    // The length test uses the trimmed scan, while the fragment gets the value as
                    // scanned. A 17- or 18-character VIN with trailing spaces still passes. Other
                    // lengths are ignored.
                    if (barcode.length() == 17 || barcode.length() == 18) {
                        getFragmentByPosition(viewPager.getCurrentItem()).setValue(barcode_value);
                    }
                }
                break;
            case LOCATION_METER_NUMBER:
                getFragmentByPosition(viewPager.getCurrentItem()).setValue(barcode);
                break;
            default:
                // On any other screen the scan is only shown as a toast.
                Toast.makeText(this, barcode, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow asks to cancel, just like the back button.
                onBackPressed();
                return true;
            case R.id.barcode_scanner_item: {
                Intent scanner = new Intent(this, BarcodeScannerUtils.getDefaultBarcodeScanner());
                // The scanner is told when a plate is expected, so it can read registration
                // stickers.
                if (this.getDataField(viewPager.getCurrentItem()) == DataFields.PLATE_NUMBER)
                    scanner.putExtra("plate_number", true);

                startActivityForResult(scanner, Constants.BARCODE_SCANNER_REQUEST_CODE);
                return true;
            }
            case R.id.menu_issue_ticket_audio:
                if (MicrophoneActivity.validateMicAvailability()) {
                    Intent microphone = new Intent(this, MicrophoneActivity.class);
                    // Audio and photo names start with the ticket prefix, so the summary count and
                    // the cancel cleanup find them.
                    microphone.putExtra("filename", AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp() + ".mp4");
                    startActivity(microphone);
                } else {
                    DialogHelper.showErrorDialog(this, "Error", "Device microphone is in use");
                }
                return true;
            case R.id.menu_issue_ticket_camera:
                if (CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable()) {
                    Intent camera = new Intent(this, PortraitCamera.class);
                    camera.putExtra("filename", AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp());
                    startActivity(camera);
                } else {
                    DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera");
                }
                return true;
            case R.id.voice_recognition_item: {
                Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speech.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                speech.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
                speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Five candidates are requested, but onActivityResult keeps only the first.
                speech.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                try {
                    startActivityForResult(speech, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {

                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Object getObject() {
        return ticket;
    }

    @Override
    public PicklistItems getItems(int position) throws DataFileException {
        // No list comes from here. Picklist items are filled in setValue as each page is shown.
        return null;
    }

    @Override
    public Object getValue(int position) {
        // Gives the first value for a page. Only the permit and plate screens answer; everything
        // else is null.
        DataFields dataField = this.getDataField(position);
        switch (dataField) {
            case PERMIT_NUMBER:
                if (ticket == null) break;

                return ticket.PermitNumber;
            case DOUBLE_PERMIT_NUMBER:
                break;
            case PLATE_NUMBER:
                if (ticket == null || ticket.Vehicle == null) break;

                if ((ticket.Vehicle.PlateNumber == null || ticket.Vehicle.PlateNumber.isEmpty())){

                    SharedPreferencesAccessor.SettingPreferencesAccessor settingPreferencesAccessor = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                    boolean lpr_plate_search_default_to_keyboard = settingPreferencesAccessor.getBoolean("default_to_keyboard", false);

                    if (!ticket.Vehicle.hasPlateStateSet() && Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) && !lpr_plate_search_default_to_keyboard) {
                        if(!lookup_running) {
                            // This launch covers a plate screen at position 0, where the camera
                            // opens as the wizard starts. Later positions open it from setValue.
                            if (position == 0) {
                                final String filename = AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number +"." + FileUtils.getFileNameTimeStamp() + "-lpr.jpg";
                                lookup_running = true;
                                startActivityForResult(new Intent(this, LPRPortraitCamera.class)
                                                .putExtra("ticket", ticket)
                                                .putExtra("plate_search", false)
                                                .putExtra("filename", filename),
                                        Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
                            }
                        }
                    }
                }
                return ticket.Vehicle.PlateNumber;
            case DELIVERY_SCREEN:
                break;
        }

        return null;
    }
}
