/*
 * Shows one pass's plate, purchase time, expiration time and time remaining, and lets the user
 * start a ticket for that plate. onCreate reads the pass and the zone description from the
 * launching intent, falling back to the saved instance state. onSaveInstanceState writes both back
 * under the same keys, so the screen survives recreation. onResume redraws the fields through
 * refreshStallInfo, so the remaining time is recomputed from the current clock. The Ticket button
 * closes this screen and opens IssueTicket with a ticket prefilled from the badge, precinct, plate
 * and zone.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.whoosh;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.data.WhooshDataStructures;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This activity showcases the detailed status of a single Whoosh pass.
 * This activity receives the pass as an Intent extra (located under the key: "ticket")
 * and the zone description (located under the key: "ZONEDESC").
 *
 */
public class WhooshPassDetail extends AIMSMobileActivity {

    /**
     * Pass shown here; restored in onCreate and saved again in onSaveInstanceState under the key
     * "ticket", and read by refreshStallInfo and the Ticket button.
     */
    private WhooshDataStructures.Ticket ticket;
    /**
     * Zone description that becomes the new ticket's Street; it is kept across recreation the same
     * way as the pass.
     */
    private String zoneDesc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stall_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // if AIMS is in a cleared state, close this activity
        if (cleared()) {
            // Returning right after stop() skips reading extras and wiring buttons, so nothing
            // below runs in a cleared state.
            stop();
            return;
        }

        Bundle intentExtras = getIntent().getExtras();
        // Intent extras take precedence, so a recreated activity still shows the pass it was
        // launched with; the saved copy fills in only when the intent lacks the key.
        if (intentExtras != null && intentExtras.containsKey("ticket")) {
            ticket = (WhooshDataStructures.Ticket) intentExtras.getSerializable("ticket");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("ticket")) {
            ticket = (WhooshDataStructures.Ticket) savedInstanceState.getSerializable("ticket");
        }

        if (intentExtras != null && intentExtras.containsKey("ZONEDESC")) {
            zoneDesc = intentExtras.getString("ZONEDESC");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("ZONEDESC")) {
            zoneDesc = savedInstanceState.getString("ZONEDESC");
        }

        // setup back button
        Button leftActionBarButton = (Button) findViewById(R.id.bottom_action_bar_button_left);
        leftActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // setup "Ticket" button
        Button rightActionBarButton = (Button) findViewById(R.id.bottom_action_bar_button_right);
        rightActionBarButton.setText("Ticket");
        rightActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only asks for this screen to close; the handler keeps running and
                // starts IssueTicket below, so the detail screen does not stay in the back stack
                // behind it.
                finish();
                Ticket newticket = new Ticket();
                newticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                newticket.Location.precinctid = AIMSMobile.getPrecinctID();
                newticket.Vehicle.PlateNumber = ticket.plate;
                newticket.Location.Street = zoneDesc;

                // pass expired within the last day: carry its expiration over as the chalk time
                if (ticket.endDate != null && ticket.endDate.getTime() < (new Date()).getTime() && ticket.endDate.getTime() >= (new Date()).getTime() - 86400000){
                    // 86400000 ms is 24 hours. A pass that ended 2 hours ago gets chalkTime =
                    // endDate and an elapsed time of 7200000 ms. A pass still running, or one that
                    // ended 25 hours ago, leaves passInfo untouched.
                    newticket.passInfo.chalkTime = ticket.endDate;
                    newticket.passInfo.setElapsedTime((new Date()).getTime() - ticket.endDate.getTime());
                }
                Intent intent = new Intent(WhooshPassDetail.this, IssueTicket.class);
                intent.putExtra("ticket",newticket);
                intent.putExtra("location",false);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action bar UP button clicked
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume, not only in onCreate, recomputes the time remaining against
        // the current clock whenever the user comes back to this screen.
        refreshStallInfo();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys that onCreate reads, so its fallback branches find them after
        // recreation.
        outState.putSerializable("ticket", ticket);
        outState.putString("ZONEDESC", zoneDesc);
    }


    /**
     * This method sets the TextView to the given information about the current pass.
     *
     */
    private void refreshStallInfo() {
        ((TextView) findViewById(R.id.activity_stall_detail_stallnumber)).setText("Plate #: " + ticket.plate);
        ((TextView) findViewById(R.id.activity_stall_detail_purchase_date)).setText("Purchase Date: " + ((ticket.startDate != null) ?
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.startDate) + " " +
                        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.startDate) : "n/a"));
        ((TextView) findViewById(R.id.activity_stall_detail_exp_date)).setText("Expiration Date: " + ((ticket.endDate != null) ?
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.endDate) + " " +
                        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.endDate) : "n/a"));

        // Stays null when the pass has no end date, which shows "Current" instead of a countdown;
        // an expired pass gives a negative value that is still passed to DateUtils.
        Long remaining = null;
        if (ticket.endDate != null) {
            remaining = ticket.endDate.getTime() - (new Date()).getTime();
        }
        ((TextView) findViewById(R.id.activity_stall_detail_time_remaining)).setText("Time: " + ((remaining == null) ? "Current" : DateUtils.getDisplayTimeRemaining(remaining)));

        TextView tv = (TextView) findViewById(R.id.activity_stall_detail_status_code);
        // The status code field of this layout has no value for a pass, so it is hidden.
        tv.setVisibility(View.GONE);
    }

}
