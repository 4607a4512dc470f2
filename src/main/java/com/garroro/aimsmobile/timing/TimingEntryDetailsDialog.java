/*
 * Shows one timing entry in a dialog that the user closes through its buttons or the back key. The
 * constructor decides once whether the entry is a vehicle entry or a location entry, and onCreate
 * fills the labels from the entry plus badge and state lookups. That flag and view_only then
 * decide which buttons appear and what they do. Accept only closes the dialog, Issue builds a
 * Ticket from the entry and opens IssueTicket, and Delete marks the entry Removed and writes it
 * through TimingSQLiteHelper.
 */
package com.garroro.aimsmobile.timing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimingEntryDetailsDialog extends Dialog {

    private final Context context;
    private final TimingEntry entry;
    /**
     * Computed once in the constructor; it drives both which labels are shown and which buttons
     * are wired.
     */
    private final boolean timing_by_vehicle;
    /**
     * When true, the issue button row and the cancel/delete button are hidden, so only Accept
     * remains.
     */
    private final boolean view_only;

    private TextView entry_type;

    private TextView unit_info;
    private TextView plate_info_1;
    private TextView plate_info_2;
    private View plate_seperator;

    private TextView location_1;
    private TextView location_2;
    private TextView location_3;

    private TextView time_info_1;
    private TextView time_info_2;

    public TimingEntryDetailsDialog(Context context, TimingEntry entry, boolean view_only) {
        super(context, R.style.default_dialog);
        this.context = context;
        this.entry = entry;

        // The entry counts as a vehicle entry when it has both a plate and a state, or any
        // non-null VIN. For example, a plate with a null stateid and a null vin is treated as a
        // location entry. An empty VIN still counts here, and the plate is shown instead further
        // down.
        if ((entry.platenumber != null && entry.stateid != null) || entry.vin != null) //Check if it is timing by vehicle.
            timing_by_vehicle = true;
        else timing_by_vehicle = false;

        this.view_only = view_only;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_by_location_detail_dialog);
        setTitle("Timing Entry Details");

        // Touches and normal cancel are blocked, but the back key still closes the dialog through
        // the onBackPressed override.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        entry_type = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_entry_type);

        unit_info = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_unit_info);
        plate_info_1 = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_plate_info_1);
        plate_info_2 = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_plate_info_2);
        plate_seperator = findViewById(R.id.activity_timing_by_location_detail_dialog_plate_info_seperator);

        location_1 = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_location_line_1);
        location_2 = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_location_line_2);
        location_3 = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_location_line_3);

        time_info_1 = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_timing_info_1);
        time_info_2 = (TextView) findViewById(R.id.activity_timing_by_location_detail_dialog_timing_info_2);

        // Starts empty, so the label reads "Badge " with no number if no row matches or the lookup
        // throws.
        String badge = new String();

        try {
            // Scans every badge row for the agency; a later matching row overwrites an earlier
            // one, so the last match wins.
            for (DataFile.DataFileRow state_row : DataFiles.BadgeNumbers.Select(AIMSMobile.getAgencyID(),
                    new String[]{"BADGEID", "BADGENUMBER"}).rows) {
                // The value is cast to int; if it is not an Integer, the exception goes to the
                // empty catch and the badge found so far is kept.
                if ((int) state_row.getField("BADGEID").getValue() == entry.badgeid)
                    badge = (String) state_row.getField("BADGENUMBER").getValue();
            }
        } catch (Exception e) {
        }

        unit_info.setText("Unit " + entry.UnitID + " : Badge " + badge);
        location_1.setText("Location: " + entry.getLocation());

        // The second location line is never used in this dialog.
        location_2.setVisibility(View.GONE);

        // The meter line is shown only when the meter number is non-null and non-empty.
        if (entry.meternumber == null || entry.meternumber.isEmpty()) {
            location_3.setVisibility(View.GONE);
        } else
            location_3.setText("Meter Number: " + entry.meternumber);


        time_info_1.setText("Chalk Time: " + new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault())
                .format(entry.ChalkTime));
        // Elapsed time is now minus the chalk time in milliseconds. For example, a chalk time 90
        // minutes ago passes 5,400,000 to Misc.calculateElapsedTime. The value is computed once
        // and is not refreshed while the dialog stays open.
        time_info_2.setText("Elapsed Time: " + Misc.calculateElapsedTime(new Date().getTime() - entry.ChalkTime.getTime()));

        if (timing_by_vehicle) {

            entry_type.setText("Timing By Vehicle");

            String plate_description;
            StringBuilder plate_seperated;

            // A non-blank VIN, checked after trimming, is preferred; otherwise the plate is shown
            // with its state code.
            if (entry.vin != null && !entry.vin.trim().isEmpty()) {
                plate_description = entry.vin;
            } else {
                String state_code;
                try {
                    // Takes the CODE of the first row returned for the state id. Any failure, such
                    // as no rows, leaves the code empty, giving text like "ABC123, ".
                    state_code = (String) DataFiles.States.Select(entry.stateid, 1).rows[0]
                            .getField("CODE").getValue();
                } catch (Exception e) {
                    state_code = new String();
                }

                plate_description = entry.platenumber + ", " + state_code;
            }

            plate_info_1.setText(plate_description);

            plate_seperated = new StringBuilder();

            if (entry.Stem1 != null)
                plate_seperated.append("Stem 1: " + entry.Stem1);

            if (entry.Stem2 != null) {
                // The gap is added only if Stem 1 was written, giving "Stem 1: X     Stem 2: Y",
                // or either part alone.
                if (plate_seperated.length() > 0) plate_seperated.append("     ");
                plate_seperated.append("Stem 2: " + entry.Stem2);
            }

            // With no stems at all, plate_info_2 keeps whatever text the layout gave it.
            if (plate_seperated.length() > 0) plate_info_2.setText(plate_seperated.toString());

        } else {

            entry_type.setText("Timing By Location");

            plate_info_1.setVisibility(View.GONE);
            plate_info_2.setVisibility(View.GONE);

            plate_seperator.setVisibility(View.GONE);
        }

        findViewById(R.id.activity_timing_by_location_detail_dialog_button_accept).setOnClickListener(new AcceptlListener());

        // There are three modes: an editable vehicle entry gets Issue and a cancel button
        // relabelled Delete; view-only hides both; an editable location entry gets Issue but no
        // cancel button.
        if (timing_by_vehicle && !view_only) {
            findViewById(R.id.activity_timing_by_location_detail_dialog_issue_button).setOnClickListener(new IssueTicketListener());
            ((Button) findViewById(R.id.activity_timing_by_location_detail_dialog_button_cancel)).setText("Delete");
            findViewById(R.id.activity_timing_by_location_detail_dialog_button_cancel).setOnClickListener(new DeleteListener());
        } else if (view_only) {
            findViewById(R.id.activity_timing_by_location_detail_dialog_issue_button_layout).setVisibility(View.GONE);
            findViewById(R.id.activity_timing_by_location_detail_dialog_button_cancel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_timing_by_location_detail_dialog_issue_button).setOnClickListener(new IssueTicketListener());
            findViewById(R.id.activity_timing_by_location_detail_dialog_button_cancel).setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {

        // Dismisses directly so back closes the dialog even though setCancelable(false) was set.
        dismiss();
    }

    private class AcceptlListener implements Button.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    private class IssueTicketListener implements Button.OnClickListener {

        @Override
        public void onClick(View v) {

            // The dialog is dismissed before the ticket screen is launched.
            dismiss();
            Ticket ticket = new Ticket();
            ticket.timeCheckInfo.chalkTime = entry.ChalkTime;
            // Elapsed time is recomputed at the moment of the click, so it can be later than the
            // value shown in the dialog.
            ticket.timeCheckInfo.setElapsedTime((new Date().getTime() - entry.ChalkTime.getTime()));

            // Only vehicle entries link the ticket back to the timing entry's guid.
            if (timing_by_vehicle)
                ticket.timingEntryGUID = entry.guid;

            // The badge comes from the app's current badge, not from entry.badgeid.
            ticket.badgeid = AIMSMobile.getBadge().getBadgeID();

            ticket.Location.locationid = entry.locationid;
            ticket.Location.Street = entry.Location;
            ticket.Location.directionid = entry.directionid;
            ticket.Location.precinctid = entry.precinctid;
            ticket.Location.BlockNumber = entry.blocknumber;
            ticket.Location.MeterNumber = entry.meternumber;


            ticket.Vehicle.PlateNumber = entry.platenumber;
            ticket.Vehicle.stateid = entry.stateid;
            ticket.Vehicle.setVIN(entry.vin);
            ticket.Vehicle.StemPosition1 = entry.Stem1;
            ticket.Vehicle.StemPosition2 = entry.Stem2;

            // The Ticket travels as an intent extra, so it must be Serializable or Parcelable for
            // putExtra to accept it.
            context.startActivity(new Intent(context, IssueTicket.class).putExtra("ticket", ticket));
        }
    }

    private class DeleteListener implements Button.OnClickListener {

        @Override
        public void onClick(View v) {

            DialogHelper.showConfirmDialog(context, "Delete Timing Entry?", "Are you sure you want to delete this timing entry?", new DialogHelper.DialogButtonClick() {

                @Override
                public void onClick() {

                    // Set before any write so that both the local record and the server update
                    // carry the removal.
                    entry.Removed = true;

                    TimingSQLiteHelper timing_sql_helper = new TimingSQLiteHelper(context);

                    // The shared lock serializes this open/write/close sequence with other code
                    // that uses the same locking object.
                    synchronized (TimingSQLiteHelper.getLockingObject()) {
                        timing_sql_helper.open();

                        // Acts as an upsert: the local row is updated if it exists, otherwise it
                        // is inserted.
                        if (timing_sql_helper.timingEntryExistsLocal(entry))
                            timing_sql_helper.updateTimingEntryLocal(entry, true);
                        else timing_sql_helper.insertTimingEntryLocal(entry, true);

                        timing_sql_helper.updateTimingEntryServer(entry, true);

                        timing_sql_helper.close();
                    }

                    TimingEntryDetailsDialog.this.dismiss();

                    // Only a TimingByLocation host gets its timing reset; any other context just
                    // sees the dialog close.
                    if(context instanceof TimingByLocation)
                        ((TimingByLocation) context).ResetTiming();
                }
            }, DialogHelper.AlertType.two_button);
        }
    }
}
