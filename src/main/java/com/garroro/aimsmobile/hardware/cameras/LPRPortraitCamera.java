/*
 * Runs a portrait camera screen that photographs a licence plate, sends the image through
 * OpenALPR.ProcessImage on a worker thread, and writes the best reading (plate, state, make,
 * colour and model) into a working Ticket. The Snap listener names the picture and then picks one
 * of three flows using the plate_search and event_plate_search extras. Plate search confirms the
 * reading and starts a realtime VehicleLookup, whose answer comes back through onActivityResult
 * and leads to IssueTicket or IssueTow. Ticket issue saves the photo and returns the ticket to the
 * caller, and event search returns only the plate and state. Every flow reads the shared
 * CameraReview.temporary_image after takePicture calls back, and shows its dialogs on the UI
 * thread through runOnUiThread. The torch on/off choice is stored in camera preferences and is
 * applied again on each resume and each menu build.
 */
package com.garroro.aimsmobile.hardware.cameras;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.openalpr.OpenALPR;
import com.garroro.aimsmobile.api.openalpr.data.PlateLookup;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.LPRLookupConfirmation;
import com.garroro.aimsmobile.hardware.cameras.camera.CameraActivity;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.EDCCameraPreview;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.issue_ticket.PlateSearch;
import com.garroro.aimsmobile.realtime_lookups.VehicleLookup;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.tow.IssueTow;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

/**
 * Allows the user to take a picture using the camera of the device running the android application.
 */
public class LPRPortraitCamera extends CameraActivity {
    /**
     * The single click handler for the snap button, kept in a field so onDestroy can dismiss the
     * progress dialog it may still be showing.
     */
    private Snap snap;
    /**
     * Set again on every onResume from the fragment manager and null before that. flashOnClick
     * does nothing while it is null, and the polling thread waits for it.
     */
    EDCCameraPreview preview;
    /**
     * Checked before event_plate_search in Snap.onClick, so a caller that wants the event flow
     * must also pass plate_search as false. When neither flag is true, the ticket-issue flow runs.
     */
    private boolean plate_search = true;
    private boolean event_plate_search = false;
    /**
     * Set when a realtime VehicleLookup is launched and cleared in onActivityResult, so repeated
     * taps on the confirmation button start at most one lookup until its result comes back.
     */
    private boolean lookup_running = false;
    /**
     * Working ticket filled by ParseLPRLookup and read by the dialog handlers. Cancel and
     * follow-up buttons assign a new Ticket instead of clearing this one, so any holder of the old
     * reference keeps its data.
     */
    private Ticket current_ticket = new Ticket();
    /**
     * Name used for the captured image when the launching intent carries a "filename" extra.
     * Otherwise Snap builds a name from the current date and time.
     */
    private String filename = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a scanning dialog that may still be on screen, because the activity window it
        // belongs to is going away. snap is always set in onCreate, so it exists here.
        snap.destroy();
    }

    /**
     * Overridden from parent activity when created.
     *
     * @param savedInstanceState Saved state of this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves a breadcrumb in the crash-report log, so reports show that this screen was
        // opened.
        FirebaseCrashlytics.getInstance().log("LPRPortraitCamera.onCreate() called");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_camera_lpr_portrait);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("filename"))
            filename = extras.getString("filename");

        // Extras take precedence over saved state: the saved ticket is read only when the
        // launching intent carried no extras at all. A recreated activity that still has its
        // intent extras therefore takes the ticket from the intent again.
        if (extras != null) {
            if (extras.containsKey("ticket"))
                current_ticket  = (Ticket)extras.getSerializable("ticket");
            if (extras.containsKey("plate_search"))
                this.plate_search = extras.getBoolean("plate_search");
            if (extras.containsKey("event_plate_search"))
                this.event_plate_search = extras.getBoolean("event_plate_search");
        }
        else if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ticket"))
                current_ticket  = (Ticket)savedInstanceState.getSerializable("ticket");
        }

        // editable is inherited from CameraActivity. Without the extra it is left unchanged.
        if(extras != null && extras.containsKey("editable")){
            editable = extras.getBoolean("editable");
        }

        //HIDES THE KEYBOARD
        KeyboardUtils.hideKeyboard(this);

        // One Snap is created per activity instance, so every tap of the button shares the same
        // listener and its progress dialog field.
        this.snap = new Snap();
        findViewById(R.id.activity_camera_portrait_snap_button).setOnClickListener(this.snap);
    }

    /**
     * Overridden when activity starts. Initializes preview and flash.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The preview fragment is looked up by id in the layout set in onCreate. The polling
        // thread below waits until this lookup has produced a visible fragment before it touches
        // the torch.
        preview =
                (EDCCameraPreview)getSupportFragmentManager().findFragmentById(R.id.activity_camera_portrait_preview);

        // Polls once a second until the preview fragment found above is visible, then applies the
        // saved torch setting. Looper.prepare gives this thread a message queue for the calls made
        // on it, and Looper.loop handles any pending messages before the thread ends.
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                while (preview == null || !preview.isVisible()) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException ie){
                        ie.printStackTrace();
                    }
                }

                // flashEnabled reads the stored preference, defaulting to off, so the torch comes
                // back in the state the user last chose.
                preview.setTorch(flashEnabled());

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the realtime vehicle lookup request is handled. Other request codes, and non-OK
        // results, leave the screen as it is apart from clearing lookup_running.
        switch (requestCode) {
            //RESULT OF THE REALTIME VEHICLE LOOKUP
            case Constants.VEHICLE_LOOKUP_REQUEST_CODE:
                // Cleared for every result of this request, OK or not, so the next confirmation
                // tap can start a new lookup.
                lookup_running = false;
                if (resultCode == RESULT_OK) {
                    //NOW WE ASK USER IF THEY WOULD LIKE TO ISSUE A TICKET
                    String prefix = "";
                    // Fetching the next tow number is part of the permission test: a null or empty
                    // number hides the Boot/Tow choice even when the module, licence and badge
                    // rights all allow it.
                    String tow_number = new SeqNumberAlgorithm.TowNumberAlgorithm(this).getNextNumber();
                    // The Boot/Tow option appears only when all of these hold: the tow module
                    // field is enabled, the tow licence is valid, a next tow number exists, and
                    // the badge has both add and edit tow rights.
                    boolean tow_allowed = Config.isFieldEnabled(DataFields.TOW_MODULE) &&
                            Licensing.ValidTowLicense() &&
                            ((tow_number != null && !tow_number.isEmpty())) &&
                            AIMSMobile.getBadge().getAddTow() &&
                            AIMSMobile.getBadge().getEditTow();
                    // The lookup screen marks an empty result only by the presence of this extra;
                    // its value is never read.
                    boolean no_results_found = (data.getSerializableExtra("no_results_found") != null);

                    if(no_results_found){
                        prefix += "No information found.";
                    }

                    String message;
                    String title;
                    if(!tow_allowed) {
                        message = prefix + "Would you like to issue a ticket to this vehicle?";
                        title = "Issue Ticket?";
                    }
                    else {
                        message = prefix + "Would you like to issue a ticket or boot/tow to this vehicle?";
                        title = "Issue Ticket/Tow?";
                    }

                    // The ticket returned by the lookup replaces the working ticket only in the
                    // no-results case, so its vehicle data carries into the handlers below.
                    if(no_results_found && data.hasExtra("ticket")){
                        current_ticket = (Ticket)data.getSerializableExtra("ticket");
                    }

                    if(!tow_allowed) {
                        // Two-button form: the first handler opens IssueTicket and the second only
                        // discards the working ticket.
                        DialogHelper.showConfirmDialog(
                                this,
                                title,
                                message,
                                new DialogHelper.DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        //The current_ticket variable can currently be the first (and
                                        //only retrieved vehicle, or it can be the original ticket.
                                        //In either case we're going to want the same base data.
                                        Vehicle _vehicle = current_ticket.Vehicle;
                                        // Rebuilding the ticket keeps only the vehicle, then
                                        // stamps the current badge id and precinct id, so any
                                        // other fields from an earlier ticket are dropped.
                                        current_ticket = new Ticket();
                                        current_ticket.Vehicle = _vehicle;
                                        current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                                        current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                                        // The LPR photo is copied into the image folder, under the
                                        // next ticket number, before IssueTicket starts.
                                        attachLPRPhotoToTicket();

                                        Intent intent = new Intent(LPRPortraitCamera.this, IssueTicket.class);
                                        intent.putExtra("ticket", current_ticket);
                                        intent.putExtra("clear_attachments", false);
                                        startActivity(intent);
                                    }
                                },
                                new DialogHelper.DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        current_ticket = new Ticket();
                                    }
                                });
                    }
                    else {
                        // The first handler opens IssueTicket, the second opens IssueTow, and the
                        // third only discards the working ticket.
                        DialogHelper.showConfirmDialog(
                                this,
                                title,
                                message,
                                "Ticket", "Boot/Tow",
                                new DialogHelper.DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        //The current_ticket variable can currently be the first (and
                                        //only retrieved vehicle, or it can be the original ticket.
                                        //In either case we're going to want the same base data.
                                        Vehicle _vehicle = current_ticket.Vehicle;
                                        current_ticket = new Ticket();
                                        current_ticket.Vehicle = _vehicle;
                                        current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                                        current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                                        attachLPRPhotoToTicket();

                                        Intent intent = new Intent(LPRPortraitCamera.this, IssueTicket.class);
                                        intent.putExtra("ticket", current_ticket);
                                        intent.putExtra("clear_attachments", false);
                                        startActivity(intent);
                                    }
                                },
                                new DialogHelper.DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        //The current_ticket variable can currently be the first (and
                                        //only retrieved vehicle, or it can be the original ticket.
                                        //In either case we're going to want the same base data.
                                        Vehicle _vehicle = current_ticket.Vehicle;
                                        current_ticket = new Ticket();
                                        current_ticket.Vehicle = _vehicle;
                                        current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                                        current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                                        // The tow photo name starts with "Tow." and uses the next
                                        // tow number, so it cannot clash with a ticket photo name.
                                        attachLPRPhotoToTow();

                                        Intent intent = new Intent(LPRPortraitCamera.this, IssueTow.class);
                                        // The tow is built from the rebuilt ticket, so it carries
                                        // the vehicle, badge id and precinct id set just above.
                                        intent.putExtra("tow", Tow.fromTicket(current_ticket));
                                        startActivity(intent);
                                    }
                                },
                                new DialogHelper.DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        current_ticket = new Ticket();
                                    }
                                });
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing on each stop means this screen is closed whenever it leaves the foreground,
        // rather than being kept for a later return.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_lpr_portrait_camera, menu);
        // Only the flash item is changed; its icon shows the stored torch preference at the moment
        // the menu is built.
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.menu_camera_portrait_flash) {
                if(flashEnabled()) {
                    item.setIcon(R.drawable.device_access_flash_on);
                }
                else {
                    item.setIcon(R.drawable.device_access_flash_off);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_camera_portrait_flash:
                // The toggle happens first, so the icon set below reflects the newly stored value.
                flashOnClick();
                if(flashEnabled()) {
                    item.setIcon(R.drawable.device_access_flash_on);
                }
                else {
                    item.setIcon(R.drawable.device_access_flash_off);
                }
                return true;
            case R.id.menu_camera_manual_entry:
                //UPDATE PREFERENCES FILE AND MAKE IT DEFAULT TRUE
                if(event_plate_search) {
                    Intent intent = new Intent();
                    intent.putExtra("event_plate_search", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                // Stores the choice to start from the keyboard next time. The write goes through
                // the application-wide context rather than this activity.
                SharedPreferencesAccessor.SettingPreferencesAccessor prefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                prefs.putBoolean("default_to_keyboard", true);
                onBackPressed();
                // Plate-search mode then opens PlateSearch; the other modes only leave this
                // screen.
                if(plate_search)
                    startActivity(new Intent(LPRPortraitCamera.this, PlateSearch.class));
                break;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Home and manual entry both break out of the switch and reach the onBackPressed
                // call below. Only the flash item returns without leaving the screen.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    /**
     * Flips the stored torch preference and applies it to the preview. When no preview has been
     * found yet, neither the preference nor the torch changes.
     */
    public void flashOnClick() {
        boolean flash_on;
        if(preview != null) {
            flash_on = !flashEnabled();
            SharedPreferencesAccessor.CameraPreferencesAccessor prefs = new SharedPreferencesAccessor.CameraPreferencesAccessor(this);
            prefs.putBoolean(R.string.camera_preferences_flash_on, flash_on);
            preview.setTorch(flash_on);
        }
    }

    /**
     * Reads the torch preference and returns false when it has never been set.
     */
    private boolean flashEnabled() {
        SharedPreferencesAccessor.CameraPreferencesAccessor prefs = new SharedPreferencesAccessor.CameraPreferencesAccessor(this);
        return prefs.getBoolean(R.string.camera_preferences_flash_on, false);
    }

    /**
     * Inner class used to take the photo
     */
    private class Snap
            implements View.OnClickListener {
        /**
         * Assigned on every tap and dismissed by whichever flow runs. destroy also dismisses it if
         * the activity ends first.
         */
        private ProgressDialogHelper.EDCProgressDialog progressDialog = null;

        /**
         * Dismisses the dialog only if it exists and is still showing, then drops the reference.
         * Calling destroy again is harmless.
         */
        public void destroy(){
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        @Override
        public void onClick(View v) {
            // The dialog is created before capture starts and handed to the chosen flow, which
            // dismisses it on the UI thread once recognition returns.
            progressDialog = ProgressDialogHelper.showEDCProgressDialog(LPRPortraitCamera.this, "Scanning", "Please Wait...");

            ((EDCCameraPreview)getSupportFragmentManager().findFragmentById(R.id.activity_camera_portrait_preview)).getCameraManager().lprpreview = true;

            // Without a caller-supplied name, the current Date's string form plus ".jpg" is used
            // as the file name.
            String file_name;

            if (LPRPortraitCamera.this.filename != null) {
                file_name = LPRPortraitCamera.this.filename;
            } else {
                file_name = new Date().toString() + ".jpg";
            }

            // plate_search wins over event_plate_search. When neither is set, the capture goes to
            // the ticket-issue flow.
            if (plate_search) {
                LPRPlateSearch(file_name, progressDialog);
            } else if (event_plate_search) {
                LPREventPlateSearch(file_name, progressDialog);
            } else {
                LPRIssueTicket(file_name, progressDialog);
            }
        }
    }

    /**
     * Plate-search flow: takes the picture, recognises it, and either offers a realtime lookup of
     * the found plate or, when nothing is read, offers to start a ticket or tow without vehicle
     * data.
     */
    private void LPRPlateSearch(final String file_name, final ProgressDialogHelper.EDCProgressDialog progressDialog) {

        // takePicture runs the callback once the shot is taken. Recognition then reads the shared
        // CameraReview.temporary_image, not file_name.
        preview.takePicture(file_name, new Runnable() {
            @Override
            public void run() {
                // ProcessImage runs on its own thread so the UI thread is not blocked. Its result
                // is posted back through runOnUiThread because Android views and dialogs must be
                // built on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        final PlateLookup lookup = OpenALPR.ProcessImage(CameraReview.temporary_image);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog != null) progressDialog.dismiss();

                                // A lookup counts as a hit only when it is non-null and has at
                                // least one result. Only the first result is used, here and in the
                                // helpers below.
                                if (lookup != null && lookup.results != null && lookup.results.size() != 0 ) {
                                    // Writes the plate, state and any matched make, colour and
                                    // model into current_ticket before the dialog reads the plate
                                    // and state from it.
                                    ParseLPRLookup(lookup);
                                    final LPRLookupConfirmation lookup_confirmation_dialog = new LPRLookupConfirmation(
                                            LPRPortraitCamera.this,
                                            current_ticket.Vehicle.PlateNumber,
                                            current_ticket.Vehicle.stateid,
                                            "LPR Lookup",
                                            "Found vehicle: \r\n\t" + LPRLookupToString(lookup) +
                                                    "\r\n\r\n Perform realtime lookup?"
                                    );

                                    lookup_confirmation_dialog.setFirstClick(new DialogHelper.DialogButtonClick() {
                                        @Override
                                        public void onClick() {
                                            // Guards against a second tap starting another
                                            // VehicleLookup while the first is still open.
                                            if (!lookup_running) {
                                                lookup_running = true;
                                                // Plate and state are read back from the dialog,
                                                // which was seeded with the recognised values, so
                                                // the lookup uses whatever the dialog returns.
                                                current_ticket.Vehicle.PlateNumber = lookup_confirmation_dialog.GetPlate();
                                                current_ticket.Vehicle.stateid = lookup_confirmation_dialog.GetStateId();
                                                Intent intent = new Intent(LPRPortraitCamera.this, VehicleLookup.class)
                                                        .putExtra("ticket", current_ticket);
                                                // The answer arrives in onActivityResult under
                                                // VEHICLE_LOOKUP_REQUEST_CODE.
                                                startActivityForResult(intent, Constants.VEHICLE_LOOKUP_REQUEST_CODE);
                                            }
                                        }
                                    });

                                    lookup_confirmation_dialog.setSecondClick(new DialogHelper.DialogButtonClick() {
                                        @Override
                                        public void onClick() {
                                            current_ticket = new Ticket();
                                        }
                                    });

                                    // Skipped when the activity is finishing, because Android
                                    // cannot show a dialog in a window that is going away.
                                    if(!isFinishing())
                                        lookup_confirmation_dialog.show();
                                } else {
                                    //No results found. Either no vehicle in image, or plate number not recognized. Provide user with
                                    //option to issue a ticket or boot/tow to this vehicle

                                    String tow_number = new SeqNumberAlgorithm.TowNumberAlgorithm(LPRPortraitCamera.this).getNextNumber();
                                    boolean tow_allowed = Config.isFieldEnabled(DataFields.TOW_MODULE) &&
                                            Licensing.ValidTowLicense() &&
                                            ((tow_number != null && !tow_number.isEmpty())) &&
                                            AIMSMobile.getBadge() != null && AIMSMobile.getBadge().getAddTow() &&
                                            AIMSMobile.getBadge().getEditTow();


                                    String title;
                                    String message;
                                    if(!tow_allowed){
                                        title = "Issue Ticket?";
                                        message = "No information found." +
                                                "Would you like to issue a ticket to this vehicle?";
                                    }
                                    else {
                                        title = "Issue Ticket/Tow?";
                                        message = "No information found." +
                                                "Would you like to issue a ticket or boot/tow to this vehicle?";
                                    }

                                    if(!tow_allowed) {
                                        DialogHelper.showConfirmDialog(LPRPortraitCamera.this,
                                                title,
                                                message,
                                                new DialogHelper.DialogButtonClick() {
                                                    @Override
                                                    public void onClick() {
                                                        // With no recognition result, the new ticket has no
                                                        // vehicle data, only the badge id and precinct id.
                                                        current_ticket = new Ticket();
                                                        current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                                                        current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                                                        attachLPRPhotoToTicket();

                                                        Intent intent = new Intent(LPRPortraitCamera.this, IssueTicket.class);
                                                        intent.putExtra("ticket", current_ticket);
                                                        intent.putExtra("clear_attachments", false);
                                                        startActivity(intent);
                                                    }
                                                },
                                                new DialogHelper.DialogButtonClick() {
                                                    @Override
                                                    public void onClick() {
                                                        current_ticket = new Ticket();
                                                    }
                                                });
                                    }
                                    else {
                                        DialogHelper.showConfirmDialog(LPRPortraitCamera.this,
                                                title,
                                                message,
                                                "Ticket", "Boot/Tow",
                                                new DialogHelper.DialogButtonClick() {
                                                    @Override
                                                    public void onClick() {
                                                        current_ticket = new Ticket();
                                                        current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                                                        current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                                                        attachLPRPhotoToTicket();

                                                        Intent intent = new Intent(LPRPortraitCamera.this, IssueTicket.class);
                                                        intent.putExtra("ticket", current_ticket);
                                                        intent.putExtra("clear_attachments", false);
                                                        startActivity(intent);
                                                    }
                                                },
                                                new DialogHelper.DialogButtonClick() {
                                                    @Override
                                                    public void onClick() {
                                                        current_ticket = new Ticket();
                                                        current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                                                        current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                                                        attachLPRPhotoToTow();

                                                        Intent intent = new Intent(LPRPortraitCamera.this, IssueTow.class);
                                                        intent.putExtra("tow", Tow.fromTicket(current_ticket));
                                                        startActivity(intent);
                                                    }
                                                },
                                                new DialogHelper.DialogButtonClick() {
                                                    @Override
                                                    public void onClick() {
                                                        current_ticket = new Ticket();
                                                    }
                                                });
                                    }
                                }
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Ticket-issue flow: takes the picture, recognises it, and on confirmation saves the photo for
     * the caller's ticket and returns the ticket as this activity's result.
     */
    private void LPRIssueTicket(final String filename, final ProgressDialogHelper.EDCProgressDialog progressDialog) {
        preview.takePicture(filename, new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        final PlateLookup lookup = OpenALPR.ProcessImage(CameraReview.temporary_image);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog != null) progressDialog.dismiss();

                                if (lookup != null && lookup.results != null && lookup.results.size() != 0) {
                                    ParseLPRLookup(lookup);
                                    final LPRLookupConfirmation lookup_confirmation_dialog = new LPRLookupConfirmation(
                                            LPRPortraitCamera.this,
                                            current_ticket.Vehicle.PlateNumber,
                                            current_ticket.Vehicle.stateid,
                                            "LPR Lookup",
                                            "Found vehicle: \r\n\t" + LPRLookupToString(lookup) + "\r\n\r\nContinue?"
                                    );

                                    lookup_confirmation_dialog.setFirstClick(new DialogHelper.DialogButtonClick() {
                                        @Override
                                        public void onClick() {
                                            try {
                                                // The photo is saved into the image folder only when
                                                // the file name contains the ticket number. Older
                                                // "-lpr.jpg" files for the same unit id and ticket
                                                // number are deleted first, so each ticket keeps one
                                                // LPR photo. Example: unit U1 with ticket 100
                                                // removes every file starting "U1.100." and ending
                                                // "-lpr.jpg".
                                                if (current_ticket != null && filename.contains(current_ticket.Number)) {
                                                    if (AIMSMobile.imageDir.exists()) {
                                                        File[] files = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                                                            @Override
                                                            public boolean accept(File dir, String name) {
                                                                return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + current_ticket.Number + ".") &&
                                                                        name.endsWith("-lpr.jpg");
                                                            }
                                                        });

                                                        for (File theFile : files) {
                                                            theFile.delete();
                                                        }
                                                    }

                                                    FileUtils.copy(CameraReview.temporary_image, new File(AIMSMobile.imageDir, filename));
                                                }
                                            } catch (Exception e) {
                                            } finally {
                                                // The finally block runs even if the save above
                                                // fails. When new Version() compares at or above the
                                                // given string, a non-empty photo whose name starts
                                                // with "T-" is also copied to the timing folder with
                                                // ".jpg" added.
                                                if (new Version().isGreaterThanOrEqual("9.0.31.3")) {
                                                    try {
                                                        if (filename.startsWith("T-") && CameraReview.temporary_image.length() > 0) {
                                                            FileUtils.copy(CameraReview.temporary_image, new File(AIMSMobile.timingDir, filename+".jpg"));
                                                        }
                                                    } catch (IOException e) {
                                                        //failed, but not important enough to break
                                                    }
                                                }

                                                // The shared temporary image is deleted here in
                                                // every case, before the ticket is returned.
                                                CameraReview.temporary_image.delete();
                                            }
                                            //Provide ticket data to activity Add Ticket to populate
                                            try {
                                                // Plate and state come from the confirmation dialog.
                                                // If reading them throws, the recognised values
                                                // already in the ticket are kept.
                                                current_ticket.Vehicle.PlateNumber = lookup_confirmation_dialog.GetPlate();
                                                current_ticket.Vehicle.stateid = lookup_confirmation_dialog.GetStateId();
                                            }
                                            catch (Exception ex) {
                                            }

                                            // The ticket goes back to the caller as the activity
                                            // result instead of a new screen being started.
                                            Intent intent = new Intent();
                                            intent.putExtra("ticket", current_ticket);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });

                                    // This button does nothing, so the working ticket and the
                                    // temporary image stay as they are and the user can snap
                                    // again.
                                    lookup_confirmation_dialog.setSecondClick(new DialogHelper.DialogButtonClick() {
                                        @Override
                                        public void onClick() {

                                        }
                                    });

                                    // Skipped when the activity is finishing or already destroyed,
                                    // since the dialog needs a live window.
                                    if(!isFinishing() && !isDestroyed())
                                        lookup_confirmation_dialog.show();

                                } else {
                                    //Results are empty. No vehicle in image, or plate number not recognized.
                                    DialogHelper.showConfirmDialog(LPRPortraitCamera.this,
                                            "LPR Lookup",
                                            "No information found. Would you like to proceed anyway?",
                                            new DialogHelper.DialogButtonClick() {
                                                @Override
                                                public void onClick() {
                                                    // Same save and cleanup as the found-vehicle path.
                                                    // Here nothing was parsed, so the ticket is returned
                                                    // with only what it held before the snap.
                                                    try {
                                                        if (current_ticket != null && filename.contains(current_ticket.Number)) {
                                                            if (AIMSMobile.imageDir.exists()) {
                                                                File[] files = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                                                                    @Override
                                                                    public boolean accept(File dir, String name) {
                                                                        return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + current_ticket.Number + ".") &&
                                                                                name.endsWith("-lpr.jpg");
                                                                    }
                                                                });

                                                                for (File theFile : files) {
                                                                    theFile.delete();
                                                                }
                                                            }

                                                            FileUtils.copy(CameraReview.temporary_image, new File(AIMSMobile.imageDir, filename));
                                                        }
                                                    } catch (Exception e) {
                                                    } finally {
                                                        if (new Version().isGreaterThanOrEqual("9.0.31.3")) {
                                                            try {
                                                                if (filename.startsWith("T-") && CameraReview.temporary_image.length() > 0) {
                                                                    FileUtils.copy(CameraReview.temporary_image, new File(AIMSMobile.timingDir, filename+".jpg"));
                                                                }
                                                            } catch (IOException e) {
                                                                //failed, but not important enough to break
                                                            }
                                                        }

                                                        CameraReview.temporary_image.delete();
                                                    }

                                                    Intent intent = new Intent();
                                                    intent.putExtra("ticket", current_ticket);
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                }
                                            },
                                            new DialogHelper.DialogButtonClick() {
                                                @Override
                                                public void onClick() {

                                                }
                                            });
                                }
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Event search flow: takes the picture, recognises it, and returns the confirmed plate and
     * state to the caller. If nothing is read, it asks whether to switch to manual entry.
     */
    private void LPREventPlateSearch(final String file_name, final ProgressDialogHelper.EDCProgressDialog progressDialog) {
        preview.takePicture(file_name, new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        final PlateLookup lookup = OpenALPR.ProcessImage(CameraReview.temporary_image);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog != null) progressDialog.dismiss();

                                if (lookup != null && lookup.results != null && lookup.results.size() != 0) {
                                    ParseLPRLookup(lookup);
                                    final LPRLookupConfirmation lookup_confirmation_dialog = new LPRLookupConfirmation(
                                            LPRPortraitCamera.this,
                                            current_ticket.Vehicle.PlateNumber,
                                            current_ticket.Vehicle.stateid,
                                            "LPR Lookup",
                                            "Found vehicle: \r\n\t" + LPRLookupToString(lookup) + "\r\n\r\nContinue?"
                                    );

                                    lookup_confirmation_dialog.setFirstClick(new DialogHelper.DialogButtonClick() {
                                        @Override
                                        public void onClick() {
                                            // Guards against a second tap returning a result
                                            // twice.
                                            if (!lookup_running) {
                                                lookup_running = true;
                                                current_ticket.Vehicle.PlateNumber = lookup_confirmation_dialog.GetPlate();
                                                current_ticket.Vehicle.stateid = lookup_confirmation_dialog.GetStateId();

                                                // Only the plate and state are returned, as separate
                                                // extras; the ticket itself is not passed back.
                                                Intent intent = new Intent();
                                                intent.putExtra("plate_number", current_ticket.Vehicle.PlateNumber);
                                                intent.putExtra("stateid", current_ticket.Vehicle.stateid);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        }
                                    });

                                    lookup_confirmation_dialog.setSecondClick(new DialogHelper.DialogButtonClick() {
                                        @Override
                                        public void onClick() {
                                            current_ticket = new Ticket();
                                        }
                                    });

                                    if(!isFinishing() && !isDestroyed())
                                        lookup_confirmation_dialog.show();
                                } else {
                                    //Results are empty. No vehicle in image, or plate number not recognized.
                                    DialogHelper.showConfirmDialog(
                                            LPRPortraitCamera.this,
                                            "No information found.",
                                            "No information found. Would you like to enter vehicle manually?",
                                            new DialogHelper.DialogButtonClick() {
                                                @Override
                                                public void onClick() {
                                                    //Kick out of camera and go to plate search
                                                    current_ticket = new Ticket();
                                                    // Tells the caller to switch to manual vehicle
                                                    // entry, using the same extra that the manual-entry
                                                    // menu item sends.
                                                    Intent intent = new Intent();
                                                    intent.putExtra("event_plate_search", true);
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                }
                                            },
                                            new DialogHelper.DialogButtonClick() {
                                                @Override
                                                public void onClick() {
                                                    current_ticket = new Ticket();
                                                }
                                            }
                                    );
                                }
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Copies the first recognition result into current_ticket.Vehicle. The plate is always
     * overwritten, while state, make, colour and model ids change only when a row in the matching
     * reference table compares equal, ignoring case. When nothing matches, the earlier value is
     * kept.
     */
    public void ParseLPRLookup(PlateLookup lookup) {
        current_ticket.Vehicle.PlateNumber = lookup.results.get(0).plate;

        String State = lookup.results.get(0).region;
        // Region matching ignores case: a region of "ny" matches a CODE of "NY". State is captured
        // by the anonymous class, so it must stay effectively final.
        DataFile.WhereCriteria where_criteria = new DataFile.WhereCriteria() {
            @Override
            public boolean returnRow(DataFile.DataFileRow row) {
                return ((String)row.getField("CODE").getValue()).compareToIgnoreCase(State) == 0;
            }
        };
        try {
            DataFile.DataFileTable table = DataFiles.States.Select(where_criteria);
            // The first matching row supplies stateid. With no match, or if the select throws, the
            // earlier stateid is kept.
            if (table.rows.length > 0) {
                current_ticket.Vehicle.stateid = (Integer)table.rows[0].getField("STATEID").getValue();
            }
        } catch(Exception e) {

        }

        // Highest-confidence pick: the strict greater-than keeps the first of tied entries, and
        // entries with confidence of 0 or less are never chosen, which leaves target_value null.
        // Example: make entries (ford, 0.4) and (toyota, 0.7) pick toyota.
        double highest_confidence = 0;
        DataFile.DataFileTable table;
        String target_value = null;

        if (lookup.results.get(0).vehicle != null && lookup.results.get(0).vehicle.make != null) {
            for (int i = 0; i < lookup.results.get(0).vehicle.make.size(); i++) {
                if (lookup.results.get(0).vehicle.make.get(i).confidence > highest_confidence) {
                    highest_confidence = lookup.results.get(0).vehicle.make.get(i).confidence;
                    target_value = lookup.results.get(0).vehicle.make.get(i).name;
                }
            }
            // Copied into a final local so the anonymous filter below can use it.
            final String _make = target_value;

            DataFile.WhereCriteria where_criteria1 = new DataFile.WhereCriteria() {
                @Override
                public boolean returnRow(DataFile.DataFileRow row) {
                    return ((String) row.getField("DESCRIPTION").getValue()).compareToIgnoreCase(_make) == 0;
                }
            };
            try {
                table = DataFiles.Makes.Select(where_criteria1);

                if (table.rows.length > 0) {
                    // The first matching row's MAKEID is used; a failed select leaves makeid
                    // unchanged.
                    current_ticket.Vehicle.makeid = (Integer) table.rows[0].getField("MAKEID").getValue();
                }
            } catch (Exception e) {
            }
        }

        // Reset between categories so the colour pick cannot inherit the make's score or name.
        highest_confidence = 0;
        target_value = null;

        if (lookup.results.get(0).vehicle != null && lookup.results.get(0).vehicle.color != null) {
            for (int i = 0; i < lookup.results.get(0).vehicle.color.size(); i++) {
                if (lookup.results.get(0).vehicle.color.get(i).confidence > highest_confidence) {
                    highest_confidence = lookup.results.get(0).vehicle.color.get(i).confidence;
                    target_value = lookup.results.get(0).vehicle.color.get(i).name;
                }
            }
            final String _color = target_value;

            DataFile.WhereCriteria where_criteria2 = new DataFile.WhereCriteria() {
                @Override
                public boolean returnRow(DataFile.DataFileRow row) {
                    return ((String)row.getField("DESCRIPTION").getValue()).compareToIgnoreCase(_color) == 0;
                }
            };

            try {
                table = DataFiles.Colors.Select(where_criteria2);

                if (table.rows.length > 0) {
                    current_ticket.Vehicle.colorid = (Integer) table.rows[0].getField("COLORID").getValue();
                }
            } catch (Exception e) {
            }
        }

        highest_confidence = 0;
        target_value = null;

        if (lookup.results.get(0).vehicle != null && lookup.results.get(0).vehicle.make_model != null) {
            for (int i = 0; i < lookup.results.get(0).vehicle.make_model.size(); i++) {
                if (lookup.results.get(0).vehicle.make_model.get(i).confidence > highest_confidence) {
                    highest_confidence = lookup.results.get(0).vehicle.make_model.get(i).confidence;
                    target_value = lookup.results.get(0).vehicle.make_model.get(i).name;
                }
            }
            try {
                // Model names are split on underscore and the second piece is looked up:
                // "toyota_camry" looks up "camry". A name without an underscore, or no pick at
                // all, throws inside this try and leaves modelid unchanged.
                final String _model = target_value.split("_")[1];

                DataFile.WhereCriteria where_criteria3 = new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {
                        return ((String)row.getField("DESCRIPTION").getValue()).compareToIgnoreCase(_model) == 0;
                    }
                };

                table = DataFiles.Models.Select(where_criteria3);

                if (table.rows.length > 0) {
                    current_ticket.Vehicle.modelid = (Integer) table.rows[0].getField("MODELID").getValue();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the dialog text: the plate, then the upper-cased region, then a tab-indented line of
     * colour, make and model, each picked by highest confidence and capitalised. Example: plate
     * ABC123, region "ny", colour white, make toyota and model toyota_camry give "ABC123 NY", a
     * new line, then "White Toyota Camry".
     */
    public String LPRLookupToString(PlateLookup lookup) {
        String result = "";
        result += lookup.results.get(0).plate;
        // A null region leaves only a trailing space after the plate.
        result += " " + (lookup.results.get(0).region != null ? lookup.results.get(0).region.toUpperCase() : "") + "\r\n\t";

        //Color, make and model of the vehicle, separated by spaces
        String description = "";

        String color = null;
        double highest_confidence = 0;
        if(lookup.results.get(0).vehicle != null && lookup.results.get(0).vehicle.color != null) {
            for (int i = 0; i < lookup.results.get(0).vehicle.color.size(); i++) {
                if (lookup.results.get(0).vehicle.color.get(i).confidence > highest_confidence) {
                    highest_confidence = lookup.results.get(0).vehicle.color.get(i).confidence;
                    color = lookup.results.get(0).vehicle.color.get(i).name;
                }
            }
            // Only the first letter is upper-cased; the rest of the name is kept as the recogniser
            // gave it.
            description += (color != null && color.length() > 0 ? color.substring(0, 1).toUpperCase() + color.substring(1) : "");
        }
        highest_confidence = 0;
        String make = null;
        if(lookup.results.get(0).vehicle != null && lookup.results.get(0).vehicle.make != null) {
            for (int i = 0; i < lookup.results.get(0).vehicle.make.size(); i++) {
                if (lookup.results.get(0).vehicle.make.get(i).confidence > highest_confidence) {
                    highest_confidence = lookup.results.get(0).vehicle.make.get(i).confidence;
                    make = lookup.results.get(0).vehicle.make.get(i).name;
                }
            }
            // The separating space is added only when something comes before it, so a missing
            // colour leaves no leading space.
            description += (description.length() > 0 ? " " : "") + (make != null && make.length() > 0 ? make.substring(0, 1).toUpperCase() + make.substring(1) : "");
        }
        highest_confidence = 0;
        String model = null;
        if(lookup.results.get(0).vehicle != null && lookup.results.get(0).vehicle.make_model != null) {
            for (int i = 0; i < lookup.results.get(0).vehicle.make_model.size(); i++) {
                if (lookup.results.get(0).vehicle.make_model.get(i).confidence > highest_confidence) {
                    highest_confidence = lookup.results.get(0).vehicle.make_model.get(i).confidence;
                    model = lookup.results.get(0).vehicle.make_model.get(i).name;
                }
            }
            // A model list with no positive-confidence entry adds nothing to the description.
            if (model != null) {
                // Same underscore rule as ParseLPRLookup: only the part after the first "_" is
                // shown; a name without one is shown whole.
                String[] model_parts = model.split("_");
                model = model_parts.length > 1 ? model_parts[1] : model;
                description += (description.length() > 0 ? " " : "") + (model != null && model.length() > 0 ? model.substring(0,1).toUpperCase() + model.substring(1) : "");
            }
        }
        return result + description;
    }

    /**
     * Copies the temporary image into the image folder as unit id, next ticket number and file
     * timestamp joined by dots, ending in "-ps.jpg". Nothing is copied when the folder is missing,
     * and an IOException from the copy is dropped. The flows call it just before opening
     * IssueTicket.
     */
    public void attachLPRPhotoToTicket() {
        try {
            if (AIMSMobile.imageDir.exists()) {
                String fileName = AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + new SeqNumberAlgorithm.TicketNumberAlgorithm(this).getNextNumber() +
                        "." + FileUtils.getFileNameTimeStamp() + "-ps.jpg";
                FileUtils.copy(
                        CameraReview.temporary_image,
                        new File(
                                AIMSMobile.imageDir,
                                fileName
                        )
                );
            }
        }
        catch (IOException e) {

        }
    }

    /**
     * Like attachLPRPhotoToTicket, but the name starts with "Tow." and uses the next tow number.
     * The flows call it just before opening IssueTow.
     */
    public void attachLPRPhotoToTow() {
        try {
            if (AIMSMobile.imageDir.exists()) {
                String fileName = "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + new SeqNumberAlgorithm.TowNumberAlgorithm(this).getNextNumber() +
                        "." + FileUtils.getFileNameTimeStamp() + "-ps.jpg";
                FileUtils.copy(
                        CameraReview.temporary_image,
                        new File(
                                AIMSMobile.imageDir,
                                fileName
                        )
                );
            }
        }
        catch (IOException e) {

        }
    }

    /**
     * Nothing is drawn over the preview on this screen.
     */
    @Override
    public void reDrawOverlay(){}
}
