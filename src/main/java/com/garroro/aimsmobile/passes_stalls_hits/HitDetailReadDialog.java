/*
 * Shows a read-only summary of one vehicle read (plate, state code, GPS position, read date) with
 * two ways out: close, or start a ticket from it. The Ticket button's listener dismisses the
 * dialog and starts a background ClaimVehicleHit call for the read's vhitid without waiting for
 * it. It then fills a new Ticket with the badge, precinct, plate and state and launches
 * IssueTicket with it. If the context is an Activity, that Activity is finished, so the screen
 * behind the dialog closes as the issue screen opens.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.VehicleHitReadInfo;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Locale;

public class HitDetailReadDialog extends Dialog {

    private final Context context;
    /**
     * onCreate and the listener read fields from this object directly, so it must be non-null.
     */
    private final VehicleHitReadInfo read;

    public HitDetailReadDialog(Context context, VehicleHitReadInfo read){
        super(context, R.style.default_dialog);
        this.context = context;
        this.read = read;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hit_detail_read_dialog);
        setTitle("Vehicle Read Detail");
        // Both kinds of cancel are turned off, and onBackPressed calls dismiss instead, so every
        // close path goes through dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ((TextView) findViewById(R.id.activity_hit_detail_read_dialog_plate))
                .setText("Plate: "+ (StringUtils.isNullOrEmpty(read.PlateNumber) ? "n/a" : read.PlateNumber));

        if(read.stateid != null){
            String stateCode = "n/a";
            try {
                // The state is looked up by id and CODE is taken from the first row; if the lookup
                // throws DataFileException, the label keeps "n/a".
                stateCode = (String) DataFiles.States.Select(read.stateid).rows[0].getField("CODE").getValue();
            } catch (DataFileException e){ }

            ((TextView) findViewById(R.id.activity_hit_detail_read_dialog_state))
                    .setText("State: "+ stateCode);
        } else {
            // With no stateid, the state line is hidden rather than shown as "n/a".
            findViewById(R.id.activity_hit_detail_read_dialog_state)
                    .setVisibility(View.GONE);
        }

        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, e.g. 40.7128
        // shows as "40.71" and 12.5 as "12.5".
        DecimalFormat df = new DecimalFormat("#.##");
        ((TextView) findViewById(R.id.activity_hit_detail_read_dialog_location))
                .setText("Location: "+ df.format(read.gpsX) +", "+ df.format(read.gpsY));

        ((TextView) findViewById(R.id.activity_hit_detail_read_dialog_date))
                .setText("Read Date: "+ (read.readDate != null ?
                        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(read.readDate) +" "+
                                DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(read.readDate) : "n/a"));

        findViewById(R.id.activity_hit_detail_read_dialog_button_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        final Button accept = (Button) findViewById(R.id.activity_hit_detail_read_dialog_button_accept);
        accept.setOnClickListener(new IssueTicketListener());
        // The label is set in code, overriding whatever text the layout gives this button.
        accept.setText("Ticket");
    }

    @Override
    public void onBackPressed(){
        dismiss();
    }

    private class IssueTicketListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();

            Ticket ticket = new Ticket();
            ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
            ticket.Location.precinctid = AIMSMobile.getPrecinctID();

            // The claim runs on its own thread and its result is not awaited; an
            // AIMSAPIConnectException there does not stop the ticket from being opened.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AIMSAPI(context).ClaimVehicleHit(read.vhitid);
                    } catch (AIMSAPIConnectException e) { }
                }
            }).start();

            ticket.Vehicle.PlateNumber = read.PlateNumber;
            ticket.Vehicle.stateid = read.stateid;

            // The Ticket travels as an extra under the key "ticket", so it must be a type putExtra
            // accepts, such as Serializable or Parcelable.
            context.startActivity((new Intent(context, IssueTicket.class)).putExtra("ticket", ticket));

            // A non-Activity context is left running; only an Activity can be finished here.
            if(context instanceof Activity)
                ((Activity) context).finish();
        }
    }

}
