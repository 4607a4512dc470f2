/*
 * Screen that shows one parking stall's stall number, purchase and expiration times, remaining
 * time and status, and can start ticket issuing for it. onCreate takes the stall and a zone
 * description from the launching intent, falling back to saved instance state, and wires the two
 * bottom buttons. onResume fills the text views from that stall each time the screen comes to the
 * front. onSaveInstanceState stores both values under the same keys onCreate reads, so they
 * survive recreation. The Ticket button closes this screen and passes a prefilled Ticket to
 * IssueTicket.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.stalls;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.StallItem;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ParkeonStallDetail extends AIMSMobileActivity {

	/**
	 * Set in onCreate and read by refreshStallInfo on every resume and by the Ticket button.
	 */
	private StallItem stall;
	private String zoneDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stall_detail);

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// When cleared() is true, no extras are read and neither button gets a listener.
		if (cleared())
			stop();
		else {

			// For each key separately, the intent extra takes precedence over saved state.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null && bundle.containsKey("STALL")) {
				stall = (StallItem) bundle.getSerializable("STALL");
			} else if (savedInstanceState != null && savedInstanceState.containsKey("STALL"))
				stall = (StallItem) savedInstanceState.getSerializable("STALL");

			if (bundle != null && bundle.containsKey("ZONEDESC")) {
				zoneDesc = bundle.getString("ZONEDESC");
			} else if (savedInstanceState != null && savedInstanceState.containsKey("ZONEDESC"))
				zoneDesc = savedInstanceState.getString("ZONEDESC");

			// back button
			Button backButton = (Button) findViewById(R.id.bottom_action_bar_button_left);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// 1st button
			Button button1 = (Button) findViewById(R.id.bottom_action_bar_button_right);
			button1.setText("Ticket");
			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// finish() only marks this activity to close; the rest of the handler still
					// runs and starts the ticket screen.
					finish();

					// go to ticket screen with the stall's location and timing
					Ticket ticket = new Ticket();
					ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
					ticket.Location.precinctid = AIMSMobile.getPrecinctID();

					// Meter, street and timing are each copied only when their own configuration
					// field is enabled, independently of the others.
					if (Config
							.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_METER))
						ticket.Location.MeterNumber = stall.StallNumber;

					if (Config
							.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_STREET))
						ticket.Location.Street = zoneDesc;

					// Timing is copied only when the stall expired within the last 24 hours
					// (1000*60*60*24 = 86,400,000 ms). For example, an expiry 30 minutes ago sets
					// chalkTime to that expiry and the elapsed time to 1,800,000 ms. An expiry
					// still in the future, or one two days old, leaves passInfo untouched.
					if (Config
							.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_TIMING)
							&& stall.GetExpirationDate() != null
							&& stall.GetExpirationDate().getTime() < new Date()
									.getTime()
							&& stall.GetExpirationDate().getTime() >= new Date()
									.getTime() - 1000 * 60 * 60 * 24) {
						ticket.passInfo.chalkTime = stall.GetExpirationDate();
						ticket.passInfo
								.setElapsedTime((new Date()).getTime()
										- stall.GetExpirationDate().getTime());
					}

					Intent intent = new Intent(ParkeonStallDetail.this,
							IssueTicket.class);
					intent.putExtra("ticket", ticket);
					intent.putExtra("location", false);
					startActivity(intent);
				}
			});

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar Up arrow behaves like the back button and closes only this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// refresh the displayed stall info
		refreshStallInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys match those read in onCreate, so a recreated activity finds the same stall and zone
		// description.
		outState.putSerializable("STALL", stall);
		outState.putSerializable("ZONEDESC", zoneDesc);
	}

	private void refreshStallInfo() {
		TextView stallnumText = (TextView) findViewById(R.id.activity_stall_detail_stallnumber);
		stallnumText.setText("Stall #: " + stall.StallNumber);

		TextView datepurchaseText = (TextView) findViewById(R.id.activity_stall_detail_purchase_date);
		// The date and time parts are formatted separately in the device locale's short styles and
		// joined with a space; a null date shows n/a.
		datepurchaseText
				.setText("Purchase Date: "
						+ (stall.PurchaseDate != null ? (DateFormat
								.getDateInstance(DateFormat.SHORT,
										Locale.getDefault())
								.format(stall.PurchaseDate)
								+ " " + DateFormat.getTimeInstance(
								DateFormat.SHORT, Locale.getDefault()).format(
								stall.PurchaseDate)) : "n/a"));

		TextView dateExpText = (TextView) findViewById(R.id.activity_stall_detail_exp_date);
		dateExpText
				.setText("Expiration Date: "
						+ (stall.GetExpirationDate() != null ? (DateFormat
								.getDateInstance(DateFormat.SHORT,
										Locale.getDefault())
								.format(stall.GetExpirationDate())
								+ " " + DateFormat.getTimeInstance(
								DateFormat.SHORT, Locale.getDefault()).format(
								stall.GetExpirationDate())) : "n/a"));

		// A null remaining time is shown as "Current"; any other value is formatted by DateUtils.
		Long timeRemaining = stall.getTimeRemaining();
		TextView timeRemainingText = (TextView) findViewById(R.id.activity_stall_detail_time_remaining);
		timeRemainingText
				.setText("Time: "
						+ (timeRemaining == null ? "Current"
								: DateUtils
										.getDisplayTimeRemaining(timeRemaining)));

		TextView statusText = (TextView) findViewById(R.id.activity_stall_detail_status_code);
		statusText.setText("Status: " + stall.StatusCode);
	}
}
