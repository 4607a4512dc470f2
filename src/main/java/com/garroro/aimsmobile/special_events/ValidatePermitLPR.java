/*
 * Runs a special-event screen that checks a vehicle's permit by licence plate, or sells one when
 * no usable permit is found. The event, permit type and location section ids come from intent
 * extras or saved state, where -1 means unset, and every later step reads them. A plate from the
 * LPR camera or the manual plate search goes to ProcessPlateReturn on a worker thread. That method
 * ranks the permits found for the plate, then records a check-in or check-out, offers a free
 * allowed check-in permit, or opens the sale dialog that leads to sellPermit. Dialogs started from
 * worker threads are posted through runOnUiThread.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.EventLookup;
import com.garroro.aimsmobile.algorithms.SavePermit;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.CreditCardResult;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.hardware.cameras.LPRPortraitCamera;
import com.garroro.aimsmobile.hardware.card_readers.CardReader;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class ValidatePermitLPR extends AIMSMobileActivity {
    /**
     * Outcome categories passed to PermitInfoDialog. ProcessPlateReturn picks FullMatch,
     * LocMismatch, TypeMismatch, EventOnly, CheckOut or AllowedOnly from how the best permit
     * matched the current selection and from its check-in state.
     */
    public enum LPRValidationResult {
        FullMatch,
        LocMismatch,
        TypeMismatch,
        EventOnly,
        AllowedOnly,
        NoPermit,
        CheckOut
    }

    /**
     * Extra key for a flag that, when true, makes setGUI press the camera button at once.
     * onSaveInstanceState does not store it, so a restored activity does not reopen the camera on
     * its own.
     */
    public static final String ARG_OPN_CAMERA = "open_camera";
    /**
     * Selected event, with -1 for none. sellPermit refuses to sell while it is -1, and
     * ProcessPlateReturn compares each permit's eventid against it.
     */
    int eventid = -1;
    /**
     * Selected permit type, with -1 for none. When it is -1, every permit counts as a type match
     * in the ranking.
     */
    int ptypeid = -1;
    /**
     * Selected location section, with -1 for none. When it is -1, every permit counts as a
     * location match in the ranking.
     */
    int plocsecid = -1;
    TextView event;
    TextView permit;
    TextView location;
    PermitSaleOptionsDialog permit_options_dialog;
    /**
     * The check-in permit type set for this event in EventCheckinTypes, or null if no row exists.
     * It gates the allowed check-in offer for permits from other events, and sellPermit makes
     * permits of this type free.
     */
    Integer allowed_chkin_ptypeid = null;
    /**
     * Created on the UI thread in onActivityResult and dismissed by ProcessPlateReturn on the
     * worker thread after the lookup.
     */
    private ProgressDialogHelper.EDCProgressDialog dialog;

    /**
     * Extras take precedence; saved state is read only when the intent carries no extras. The ids
     * must be set before the check-in type lookup and setGUI, because both read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("ValidatePermitLPR.onCreate() called");

        boolean from_extra = false;
        setContentView(R.layout.activity_validate_lpr_main);
        CardReader.writeLog(CardReader.LogLevels.DEBUG, "ValidatePermitLPR Entered");

        Bundle extras = getIntent().getExtras();
        // Check if extras has eventid
        if (extras != null) {
            eventid = extras.getInt("eventid");
            ptypeid = extras.getInt("ptypeid");
            plocsecid = extras.getInt("plocsecid");
            if(extras.containsKey(ARG_OPN_CAMERA)){
                from_extra = extras.getBoolean(ARG_OPN_CAMERA);
            }
        } else if (savedInstanceState != null) {
            // The values are cast straight from Object to int. This relies on onSaveInstanceState
            // having stored all three keys.
            eventid = (int) savedInstanceState.get("eventid");
            ptypeid = (int) savedInstanceState.get("ptypeid");
            plocsecid = (int) savedInstanceState.get("plocsecid");
            if(savedInstanceState.containsKey(ARG_OPN_CAMERA)){
                from_extra = savedInstanceState.getBoolean(ARG_OPN_CAMERA);
            }
        }


        // look up the permit type used for allowed check-ins at this event
        try {
            // Keeps only rows whose EVENTID is non-null and equals the current eventid. Rows with
            // no EVENTID field or value are skipped.
            DataFile.DataFileTable table = DataFiles.EventCheckinTypes.Select(new DataFile.WhereCriteria() {
                @Override
                public boolean returnRow(DataFile.DataFileRow row) {
                    return row.getField("EVENTID") != null && row.getField("EVENTID").getValue() != null && (int) row.getField("EVENTID").getValue() == eventid;
                }
            });
            // If several rows match, only the first one's PTYPEID is used. If none match,
            // allowed_chkin_ptypeid stays null.
            if (table.rows.length > 0) {
                allowed_chkin_ptypeid = (Integer) table.rows[0].getField("PTYPEID").getValue();
            }
        } catch (DataFileException ex) {

        }

        setGUI(from_extra);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes null in place of the activity while paused. onResume passes this again with the
        // same three ids.
        PermitCapacities.setNewLPRPOSPermitOptions(null, eventid, ptypeid, plocsecid);
    }

    @Override
    public void onResume() {
        super.onResume();
        CardReader.writeLog(CardReader.LogLevels.DEBUG, "ValidatePermitLPR Resumed");
        // finish() only schedules the close and does not return, so the call below still runs once
        // even without an agency.
        if (AIMSMobile.getAgencyID() == null) {
            finish();
        }
        PermitCapacities.setNewLPRPOSPermitOptions(this, eventid, ptypeid, plocsecid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back from savedInstanceState.
        outState.putInt("eventid", eventid);
        outState.putInt("plocsecid", plocsecid);
        outState.putInt("ptypeid", ptypeid);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. The menu's home item also routes here.
        DialogHelper.showConfirmDialog(this, "Exit", "Are you sure you want to exit?", new DialogHelper.DialogButtonClick() {
            @Override
            public void onClick() {
                finish();
            }
        }, DialogHelper.AlertType.two_button);
    }

    /**
     * Wires the camera button and the three selection labels. If from_extras is true, it starts
     * the camera at once.
     */
    private void setGUI(boolean from_extras) {
        ImageButton lookup = (ImageButton) findViewById(R.id.bottom_action_bar_button_right);
        // INVISIBLE hides the button but keeps its layout space.
        if (Config.isFieldEnabled(DataFields.HIDE_EVENT_LPR_CAMERA))
            lookup.setVisibility(View.INVISIBLE);
        else
            lookup.setVisibility(View.VISIBLE);
        lookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the camera for an event plate search and not a general plate search.
                // onActivityResult handles the result under LPR_PORTRAIT_CAMERA_REQUEST_CODE.
                startActivityForResult(new Intent(ValidatePermitLPR.this, LPRPortraitCamera.class).putExtra("event_plate_search", true).putExtra("plate_search", false), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
            }
        });
        ((Button) findViewById(R.id.bottom_action_bar_button_left)).setVisibility(View.INVISIBLE);

        event = (TextView) findViewById(R.id.activity_validate_lpr_main_event_text_view);
        event.setOnClickListener(new EventOnClickListener());
        permit = (TextView) findViewById(R.id.activity_validate_lpr_main_permit_text_view);
        permit.setOnClickListener(new PermitOnClickListener());
        location = (TextView) findViewById(R.id.activity_validate_lpr_main_location_text_view);
        location.setOnClickListener(new LocationOnClickListener());
        // A label whose id is still -1 keeps the text from the layout.
        if (eventid != -1) {
            event.setText("Event:\n" + EventLookup.getEventName(eventid));
        }
        if (ptypeid != -1) {
            permit.setText("Permit:\n" + EventLookup.getPermitTypeName(ptypeid));
        }
        if (plocsecid != -1) {
            location.setText("Location:\n" + EventLookup.getLocationDescription(plocsecid));
        }
        if (from_extras) {
            // callOnClick runs the listener even when the button was made invisible, so the camera
            // can still be opened from the extra.
            lookup.callOnClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_validate_lpr_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Uses the same exit confirmation as the back key.
                onBackPressed();
                return true;
            case R.id.menu_validate_main_lpr_barcode:
                barcodeOnCLick();
                return true;
            // Passes the current eventid to the VIP list. Unlike the other cases this uses break,
            // so the superclass result is returned.
            case R.id.menu_validate_main_lpr_vip_list:
                Intent intent = new Intent(ValidatePermitLPR.this, VIPListing.class);
                intent.putExtra("eventid", eventid);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code yields one of two result kinds: a request to switch between camera and
        // manual search, or a plate number with a state id. The flag key is checked first, so a
        // plate is processed only when that key is absent.
        if (requestCode == Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("event_plate_search")) {
                    if (data.getBooleanExtra("event_plate_search", false)) {
                        // The camera asked for manual entry, so the typed plate search is opened.
                        // Its result returns under EVENT_PLATE_SEARCH_REQUEST_CODE.
                        startActivityForResult(new Intent(ValidatePermitLPR.this, EventPlateSearch.class), Constants.EVENT_PLATE_SEARCH_REQUEST_CODE);
                    }
                } else if (data.hasExtra("plate_number") && data.hasExtra("stateid")) {

                    // Shown before the worker starts, because ProcessPlateReturn dismisses it when
                    // the lookup ends.
                    dialog = ProgressDialogHelper.showEDCProgressDialog(ValidatePermitLPR.this, "Loading", "Please wait...");

                    final String plate_number = data.getStringExtra("plate_number");
                    // A result without a usable state id yields -1, which is passed on as is.
                    final int stateid = data.getIntExtra("stateid", -1);

                    // The vehicle lookup and ranking run off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ProcessPlateReturn(plate_number, stateid);
                        }
                    }).start();

                }
            }
        }
        else if(requestCode == Constants.EVENT_PLATE_SEARCH_REQUEST_CODE){
            if(resultCode == RESULT_OK)
            {
                if (data.hasExtra("event_lpr_plate_search")) {
                    if (data.getBooleanExtra("event_lpr_plate_search", false)) {
                        // The manual search can send the user back to the camera, so the two
                        // screens can hand off repeatedly until a plate is returned.
                        startActivityForResult(new Intent(ValidatePermitLPR.this, LPRPortraitCamera.class).putExtra("event_plate_search", true).putExtra("plate_search", false), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
                    }
                } else if (data.hasExtra("plate_number") && data.hasExtra("stateid")) {

                    dialog = ProgressDialogHelper.showEDCProgressDialog(ValidatePermitLPR.this, "Loading", "Please wait...");

                    final String plate_number = data.getStringExtra("plate_number");
                    final int stateid = data.getIntExtra("stateid", -1);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ProcessPlateReturn(plate_number, stateid);
                        }
                    }).start();

                }
            }
        }
    }

    /**
     * Runs on a worker thread. Deactivated permits are ignored and the first active one seeds the
     * best choice. A later permit replaces it when it matches the event and best does not.
     * Otherwise it replaces best when it matches the selected type and best does not, or when it
     * matches the type and location where best lacked the location. Failing those, it replaces
     * best when it matches the location and best does not. Example: event 5, type 2, location 9.
     * A(5, 3, [9]) seeds, B(5, 2, [4]) replaces it on type, C(5, 2, [9]) replaces B on location,
     * and C is a full match.
     */
    private void ProcessPlateReturn(final String plate_number, final int stateid) {
        Permit[] p_array = com.garroro.aimsmobile.algorithms.ValidatePermit.LookupVehicle(plate_number, stateid, eventid);

        Permit best = null;
        boolean best_event_match = false;
        boolean best_loc_match = false;
        boolean best_type_match = false;
        // find best permit result
        for (Permit tp : p_array) {
            if (!tp.Deactivated) {
                if (best == null) { // only set if best hasn't been initialized yet
                    best = tp;
                    best_event_match = (tp.eventid != null && eventid == tp.eventid);
                    best_type_match = (ptypeid == -1 || (tp.ptypeid != null && ptypeid == tp.ptypeid));
                    best_loc_match = (plocsecid == -1 || (tp.plocsecids != null && tp.plocsecids.contains(plocsecid)));
                } else { // if best is initialized
                    if (tp.eventid != null && eventid == tp.eventid && !best_event_match) { // event matches, best's event doesn't
                        best = tp;
                        best_event_match = true;
                        best_type_match = (ptypeid == -1 || (tp.ptypeid != null && ptypeid == tp.ptypeid));
                        best_loc_match = (plocsecid == -1 || (tp.plocsecids != null && tp.plocsecids.contains(plocsecid)));
                    } else { // event doesn't improve on best
                        // This branch needs a real type selection. With ptypeid -1, only the
                        // location branch below can replace best.
                        if ((ptypeid != -1 && tp.ptypeid != null && ptypeid == tp.ptypeid)) {
                            if (!best_type_match) {
                                best = tp;
                                best_event_match = tp.eventid != null && eventid == tp.eventid;
                                best_type_match = true;
                                best_loc_match = plocsecid == -1 || (tp.plocsecids != null && tp.plocsecids.contains(plocsecid));
                            } else {
                                if (plocsecid != -1 && !best_loc_match && (tp.plocsecids != null && tp.plocsecids.contains(plocsecid))) { // type matches and location matches where best's didn't
                                    best = tp;
                                    best_event_match = tp.eventid != null && eventid == tp.eventid;
                                    best_loc_match = tp.plocsecids != null && tp.plocsecids.contains(plocsecid);
                                    best_type_match = true;
                                }
                            }
                        } else if (plocsecid != -1 && (tp.plocsecids != null && tp.plocsecids.contains(plocsecid)) && !best_loc_match) {
                            best = tp;
                            best_event_match = tp.eventid != null && eventid == tp.eventid;
                            best_type_match = (ptypeid == -1 || (tp.ptypeid != null && ptypeid == tp.ptypeid));
                            best_loc_match = true;
                        }
                    }
                }
            }
        }


        // The lookup is over, so the progress dialog is closed before any result dialog appears.
        dialog.dismiss();

        // An empty lookup, or one where every permit is deactivated, leads here. The sale dialog
        // starts from the current selection, and its callback sells with whatever type, location
        // and payment the user picks.
        if (best == null) {
            // permit not found: offer to sell one
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CardReader.writeLog(CardReader.LogLevels.DEBUG, "PermitSaleOptionsDialog created in ValidatePermitLPR");
                    permit_options_dialog = new PermitSaleOptionsDialog(ValidatePermitLPR.this, eventid, ptypeid, plocsecid);
                    permit_options_dialog.setDialogResult(new PermitSaleOptionsDialog.DialogResult() {
                        @Override
                        public void finish(int selected_ptypeid, int selected_plocsecid, PaymentTypes payment_types, CreditCardResult credit_result) {
                            sellPermit(payment_types, credit_result, selected_ptypeid, selected_plocsecid, plate_number, stateid);
                        }
                    });
                    permit_options_dialog.show();
                }
            });
        } else {
            // checkin/out
            // confirm a not-checked-in state against the local check-in records
            if (!best.CheckedIn) {
                // The permit id is preferred. The permit number is used only when there is no id
                // and the number is not empty.
                if (best.permitid != null) {
                    best.CheckedIn = PermitCheckins.isPermitIDCheckedIn(best.permitid);
                } else if (!StringUtils.isNullOrEmpty(best.Number)) {
                    best.CheckedIn = PermitCheckins.isPermitNumberCheckedIn(best.Number);
                }
            }
            // appropriate action based on validity and checkin/out
            if (best_event_match) {
                if (best.CheckedIn != null && !best.CheckedIn) { // checkin
                    // A full match is saved right away with no prompt. The upload runs on its own
                    // thread, and the info dialog only reports the result.
                    if (best_loc_match && best_type_match) {
                        // full match
                        try {
                            com.garroro.aimsmobile.algorithms.ValidatePermit.SaveValidation(best, PermitCheckins.ValidationType.CHECK_IN);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RealtimeAlarm.UploadRealtimeData(ValidatePermitLPR.this);
                                }
                            }).start();
                        } catch (DataFileException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Error", "Error saving permit validation");
                                }
                            });
                            // Returning here skips the FullMatch dialog, so only the error is
                            // shown.
                            return;
                        }

                        final Permit finalBest1 = best;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new PermitInfoDialog(ValidatePermitLPR.this, finalBest1, LPRValidationResult.FullMatch).show();
                            }
                        });
                    } else {
                        // available result
                        final LPRValidationResult val_result = best_loc_match ? LPRValidationResult.TypeMismatch : (best_type_match ? LPRValidationResult.LocMismatch : LPRValidationResult.EventOnly);

                        final Permit finalBest = best;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new PermitInfoDialog(ValidatePermitLPR.this, finalBest, val_result, new DialogHelper.DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        try {
                                            com.garroro.aimsmobile.algorithms.ValidatePermit.SaveValidation(finalBest, PermitCheckins.ValidationType.CHECK_IN);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RealtimeAlarm.UploadRealtimeData(ValidatePermitLPR.this);
                                                }
                                            }).start();
                                        } catch (DataFileException e) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Error", "Error saving permit validation");
                                                }
                                            });

                                        }
                                    }
                                }).show();
                            }
                        });
                    }
                } else if (best.CheckedIn != null && best.CheckedIn){
                    final Permit finalBest1 = best;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // A checked-in permit for this event is offered for check-out. CHECK_OUT is
                    // saved only when the user confirms.
                    new PermitInfoDialog(ValidatePermitLPR.this, finalBest1, LPRValidationResult.CheckOut, new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            try {
                                com.garroro.aimsmobile.algorithms.ValidatePermit.SaveValidation(finalBest1, PermitCheckins.ValidationType.CHECK_OUT);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RealtimeAlarm.UploadRealtimeData(ValidatePermitLPR.this);
                                    }
                                }).start();
                            } catch (DataFileException e) {
                                DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Error", "Error saving permit validation");
                            }
                        }
                    }).show();
                }});
            }} else {
                // permit is for a different event: offer an allowed check-in permit
                if (allowed_chkin_ptypeid == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Missing Allowed Type Check-In Type", "Allowed Permit found, but no check-in type has been set for this event");
                        }
                    });
                } else {
                    final Permit finalBest = best;
                    // prompt for allowed permit
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Confirming sells a cash permit of the allowed check-in type at the
                            // current location, for the same plate and state. sellPermit gives
                            // that permit a zero amount and prints nothing.
                            new PermitInfoDialog(ValidatePermitLPR.this, finalBest, LPRValidationResult.AllowedOnly, new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    // sell new allowed permit
                                    ValidatePermitLPR.this.sellPermit(PaymentTypes.CASH, null, allowed_chkin_ptypeid, plocsecid, plate_number, stateid);
                                }
                            }).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the sale dialog's callback or from the allowed check-in prompt. Both an event
     * and a permit type are required; otherwise only an error dialog is shown.
     */
    private void sellPermit(PaymentTypes payment_type, CreditCardResult credit_result, int selected_ptypeid, int selected_plocsecid, String plate_number, int stateid) {
        if (eventid != -1 && selected_ptypeid != -1) {
            // create a new permit
            final Permit p = new Permit();
            p.agencyid = AIMSMobile.getAgencyID();
            // With no agency id in the app, the id is taken from the Agencies table only when
            // exactly one active row exists. Otherwise it stays null.
            if (p.agencyid == null) {
                try {
                    DataFile.WhereCriteria criteria = DataFile.WhereCriteria.get("ACTIVE", true);
                    DataFile.DataFileTable table = DataFiles.Agencies.Select(new String[]{"AGENCYID", "ACTIVE", "DESCRIPTION"}, criteria);
                    if (table.rows.length == 1) {
                        p.agencyid = (Integer) table.rows[0].getField("AGENCYID").getValue();
                    }
                } catch (DataFileException ex) {
                }
            }

            // Only the new number is taken here. saveLastNumber is called further down, and only
            // after the permit has saved.
            p.Number = new SeqNumberAlgorithm.PermitNumberAlgorithm(ValidatePermitLPR.this).getNextNumber();
            p.eventid = eventid;
            p.Vehicle_2.PlateNumber = plate_number;
            p.Vehicle_2.stateid = stateid;

            // allowed check-in permits are free; others cost the permit type's amount
            if (allowed_chkin_ptypeid != null && allowed_chkin_ptypeid.equals(selected_ptypeid)) {
                p.ptypeid = selected_ptypeid;
                p.Amount = new BigDecimal(0);
            } else {
                p.ptypeid = selected_ptypeid;
                p.Amount = EventLookup.getPermitAmount(selected_ptypeid);
            }
            // A location of -1 leaves the permit's plocsecid at the Permit default.
            if (selected_plocsecid != -1) {
                p.plocsecid = selected_plocsecid;
            }
            p.PaymentType = payment_type;
            p.CreditCardResult = credit_result;
            p.CreationDate = new Date();

            try {
                SavePermit.save(p, DataFields.allSpecialEventsFields);
                new SeqNumberAlgorithm.PermitNumberAlgorithm(ValidatePermitLPR.this).saveLastNumber(p.Number);
                // The sold count is recorded with the selected location, even when that location
                // is -1.
                PermitCapacities.MarkLocalPermitSold(eventid, selected_ptypeid, selected_plocsecid);

                if (allowed_chkin_ptypeid == null || !allowed_chkin_ptypeid.equals(selected_ptypeid)) {
                    // Receipts print unless the printReceipts preference has been set to false.
                    // When printing is off, a dialog confirms that the permit was created.
                    boolean print_receipts = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("printReceipts", true);

                    if (print_receipts) {
                        PrinterActivity.PrintNoReturn(ValidatePermitLPR.this, p);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Permit Created", "Permit has been created");
                            }
                        });
                    }
                }
            } catch (final DataFileException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Error", "Error saving permit");
                        CardReader.writeLog(CardReader.LogLevels.ERROR, "Error saving permit in ValidatePermitLPR 1: " + e.getMessage());
                        CardReader.writeLog(CardReader.LogLevels.ERROR, "Dumping error stack trace: "+ Arrays.toString(e.getStackTrace()));
                    }
                });
            } catch(final Exception e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Error", "Error saving permit");
                        CardReader.writeLog(CardReader.LogLevels.ERROR, "Error saving permit in ValidatePermitLPR 2: " + e.getMessage());
                        CardReader.writeLog(CardReader.LogLevels.ERROR, "Dumping error stack trace: "+ Arrays.toString(e.getStackTrace()));
                    }
                });
            }
            // The upload is started whether or not the save succeeded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RealtimeAlarm.UploadRealtimeData(ValidatePermitLPR.this);
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showErrorDialog(ValidatePermitLPR.this, "Error", "Error selling permit! Required field is missing.");
                }
            });
        }
    }

    // passes the current event selection on to the barcode validation screen
    public void barcodeOnCLick() {
        Intent i = new Intent(ValidatePermitLPR.this, ValidatePermit.class);
        i.putExtra("eventid", eventid);
        i.putExtra("ptypeid", ptypeid);
        i.putExtra("plocsecid", plocsecid);
        startActivity(i);
        // This screen closes after starting the barcode screen, so it is not left on the back
        // stack.
        finish();
    }

    /**
     * Reopens the wizard with no event, so the whole selection is made again. CLEAR_TOP and
     * finish() keep only one copy of the flow on the stack.
     */
    private class EventOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ValidatePermitLPR.this, SpecialEventsWizard.class);
            intent.putExtra("use_barcode", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Keeps the current event and reopens the wizard so another permit type can be chosen.
     */
    private class PermitOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ValidatePermitLPR.this, SpecialEventsWizard.class);
            intent.putExtra("eventid", eventid);
            intent.putExtra("use_barcode", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Keeps the current event and type and asks the wizard for page 2, so only the location needs
     * to be chosen again.
     */
    private class LocationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ValidatePermitLPR.this, SpecialEventsWizard.class);
            intent.putExtra("eventid", eventid);
            intent.putExtra("use_barcode", false);
            intent.putExtra("ptypeid",ptypeid);
            intent.putExtra("current_page", 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
