/*
 * Sells one special-event permit, driven by a payment dialog opened as the screen starts. The
 * event, permit type and location/section ids come from the launching intent and are handed to
 * PermitSaleOptionsDialog; its result callback runs sellPermit with the type, section, payment
 * type and card result the user picked. sellPermit looks up the event's check-in permit type,
 * builds and saves the permit, and then prints or closes. It then starts a realtime upload on a
 * new thread. Dismissing the dialog closes the activity.
 */
package com.garroro.aimsmobile.special_events;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.EventLookup;
import com.garroro.aimsmobile.algorithms.SavePermit;
import com.garroro.aimsmobile.data.CreditCardResult;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.hardware.card_readers.CardReader;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * SellPermit sells a permit for a special event: it asks the user for the payment,
 * saves the permit, prints a receipt if receipts are enabled and uploads the
 * realtime data.
 */
public class SellPermit extends AIMSMobileActivity {
    /**
     * The event id.
     */
    int eventid;
    /**
     * The permit type id.
     */
    int ptypeid;
    /**
     * The permit location/section id.
     */
    int plocsecid;
    /**
     * Created in onCreate and dismissed in onDestroy, so it must be non-null by the time the
     * activity is destroyed.
     */
    PermitSaleOptionsDialog permit_options_dialog;
    /**
     * Check-in permit type of the current event, or null if none was found. It is a field, so a
     * value found by an earlier sale stays set when a later lookup fails or finds no row.
     */
    Integer allowed_chkin_ptypeid = null;
    /**
     * Initializes the activity, starting the dialog to ask the user for the payment type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_permit);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        CardReader.writeLog(CardReader.LogLevels.DEBUG, "SellPermit entered");

        Bundle extras = getIntent().getExtras();
        // Each id is set only when its extra is present; a missing key leaves the field at its
        // Java default of 0.
        if (extras.containsKey("eventid"))
            eventid = extras.getInt("eventid");
        if (extras.containsKey("ptypeid"))
            ptypeid = extras.getInt("ptypeid");
        if (extras.containsKey("plocsecid"))
            plocsecid = extras.getInt("plocsecid");
        permit_options_dialog = new PermitSaleOptionsDialog(this, eventid, ptypeid, plocsecid, false);
        permit_options_dialog
                .setDialogResult(new PermitSaleOptionsDialog.DialogResult() {
                    @Override
                    public void finish(int ptypeid, int plocsecid, PaymentTypes payment_type,
                                       CreditCardResult creditCardResult) {
                        sellPermit(payment_type, creditCardResult, ptypeid, plocsecid);
                    }
                });
        // Closing the dialog by any route ends the activity, so cancelling the payment returns to
        // the previous screen.
        permit_options_dialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
        CardReader.writeLog(CardReader.LogLevels.DEBUG, "Creating PermitSaleOptions Dialog from SellPermit");
        // Showing a dialog on an activity that is finishing or destroyed fails in Android because
        // its window is gone, so the show is skipped and a warning is logged instead.
        if(!isDestroyed() && !isFinishing()) {
            permit_options_dialog
                    .show();
            CardReader.writeLog(CardReader.LogLevels.DEBUG, "PermitSaleOptions Dialog created");
        }
        else
        {
            CardReader.writeLog(CardReader.LogLevels.WARNING, "Unable to create PermitSaleOptions Dialog, as activity was destroyed or finishing");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        permit_options_dialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves and prints a permit with the given information. Also determines the created permit number and amount.
     * @param payment_type The permit payment type.
     * @param creditCardResult The credit card result if payment_type is credit card.
     * @param ptypeid The permit type id.
     * @param plocsecid The permit location/section id.
     */
    private void sellPermit(PaymentTypes payment_type, CreditCardResult creditCardResult,
                            int ptypeid, int plocsecid) {
        try {
            DataFile creditcardpermittypes = DataFiles.EventCheckinTypes;
            DataFile.WhereCriteria criteria = new DataFile.WhereCriteria() {
                @Override
                public boolean returnRow(DataFile.DataFileRow row) {
                    // The EVENTID field is cast straight to Integer and compared with this
                    // activity's event id.
                    int row_eventid = (Integer)row.getField("EVENTID").getValue();
                    return row_eventid == eventid;
                }
            };
            // look up the check-in permit type of this event, which is sold free of charge
            DataFile.DataFileTable table = creditcardpermittypes.Select(criteria);
            // Only the first matching row is used; any further check-in types for the same event
            // are ignored.
            if (table.rows.length > 0) {
                allowed_chkin_ptypeid = (Integer)table.rows[0].getField("PTYPEID").getValue();
            }
        } catch (DataFileException e) {
            // without check-in types every permit type is charged
        }
        // -1 marks a missing event or permit type; in that case nothing is saved and an error
        // dialog is shown.
        if (this.eventid != -1 && ptypeid != -1) {
            Permit newpermit = new Permit();
            newpermit.agencyid = AIMSMobile.getAgencyID();
            // The next number is only read here; it is stored as the last number at the save step,
            // and only after the permit itself was saved.
            SeqNumberAlgorithm.PermitNumberAlgorithm number_algo = new SeqNumberAlgorithm.PermitNumberAlgorithm(this);
            newpermit.Number = number_algo.getNextNumber();
            newpermit.eventid = this.eventid;

            // Integer.equals compares values, which Integer == would not. For example, with
            // check-in type 7 and ptypeid 7 the amount is 0; any other type takes its price from
            // EventLookup.
            if (allowed_chkin_ptypeid != null && allowed_chkin_ptypeid.equals(ptypeid)) {
                newpermit.ptypeid = ptypeid;
                newpermit.Amount = new BigDecimal(0);
            } else {
                newpermit.ptypeid = ptypeid;
                newpermit.Amount = EventLookup.getPermitAmount(ptypeid);
            }
            // A plocsecid of -1 means no location/section, so the permit's field is left unset.
            if (plocsecid != -1) {
                newpermit.plocsecid = plocsecid;
            }
            newpermit.PaymentType = payment_type;
            newpermit.CreditCardResult = creditCardResult;
            newpermit.CreationDate = new Date();
            try {
                SavePermit.save(newpermit, DataFields.allSpecialEventsFields);
                new SeqNumberAlgorithm.PermitNumberAlgorithm(this).saveLastNumber(newpermit.Number);
                // The local capacity count is updated only after a successful save.
                PermitCapacities.MarkLocalPermitSold(this.eventid, ptypeid, plocsecid);
                // Check-in permits take neither branch: no receipt is printed and finish is not
                // called from here.
                if (this.allowed_chkin_ptypeid == null
                        || !this.allowed_chkin_ptypeid.equals(ptypeid)) {
                    // When the preference has never been set, it reads as true, so receipts are
                    // printed by default.
                    boolean printReceipts = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("printReceipts", true);
                    if (printReceipts)
                        PrinterActivity.PrintReturn(this, newpermit);
                    else {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                }
            } catch (final DataFileException e) {
                // Save failures are shown and logged on the UI thread. The log records the
                // exception message and its full stack trace.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showErrorDialog(SellPermit.this, "Error", "Error saving permit");
                        CardReader.writeLog(CardReader.LogLevels.ERROR, "Error saving permit in SellPermit: " + e.getMessage());
                        CardReader.writeLog(CardReader.LogLevels.ERROR, "Dumping error stack trace: " + Arrays.toString(e.getStackTrace()));
                    }
                });
            }
            // The upload runs on its own thread, whether the save succeeded or failed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RealtimeAlarm.UploadRealtimeData(SellPermit.this);
                }
            }).start();
        } else {
            // Shown on the UI thread because sellPermit is called from the dialog callback.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showErrorDialog(SellPermit.this, "Error", "Error selling permit! Required field is missing.");
                }
            });
        }
    }
}
