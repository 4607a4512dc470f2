/*
 * Shows the details of one parking stall in a zone, found by a zone id and stall number read from
 * the launching intent's extras or, failing that, from the saved instance state. Each resume
 * fetches the stall from the API on a worker thread and fills the text views on the UI thread. The
 * expiration date kept from that load feeds the Ticket button, which closes this screen and opens
 * IssueTicket with a Ticket prefilled from the badge and precinct and, depending on which data
 * fields are enabled, the stall number, zone description and chalk timing.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.StallItem;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class StallDetail extends AIMSMobileActivity {
	/**
	 * Stays -1 when neither the extras nor the saved state carry a zone id.
	 */
	private int zoneid=-1;
	public static final String ARG_ZONEID = "zoneid";
	private String stall_number = null;
	public static final String ARG_STALL_NUMBER = "stallnumber";
	/**
	 * Null until a load succeeds, so pressing Ticket before the stall arrives adds no timing to
	 * the ticket.
	 */
	private Date expirationDate = null;
	/**
	 * Non-null while a load is running: refreshStallInfo returns early when it is set, and the
	 * worker thread clears it in its finally block.
	 */
	private ProgressDialogHelper.EDCProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_stall_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// When cleared() is true, stop() is called and no buttons or arguments are set up, so
		// zoneid and stall_number keep their defaults.
		if(cleared()) { 
			stop();
		} else {
			Button leftbutton = (Button)findViewById(R.id.bottom_action_bar_button_left);
			leftbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			Button rightbutton = (Button)findViewById(R.id.bottom_action_bar_button_right);
			rightbutton.setText("Ticket");
			rightbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Finishing before starting IssueTicket means leaving the ticket screen does
					// not come back to this detail view.
					finish();
					Intent intent = new Intent(StallDetail.this, IssueTicket.class);
					Ticket t = new Ticket();
					t.badgeid = AIMSMobile.getBadge().getBadgeID();
					t.Location.precinctid = AIMSMobile.getPrecinctID();
					if(Config.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_METER)) {
						t.Location.MeterNumber = stall_number; 
					}
					if(Config.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_STREET)) {
						try {
							// The first matching zone row's DESCRIPTION becomes the street; any
							// failure, such as no row or a non-String value, is swallowed and
							// Street stays unset.
							t.Location.Street = (String) DataFiles.Zones.Select(zoneid).rows[0].getField("DESCRIPTION").value;
						} catch (Exception e) { /* Ignore */ }
					}
					if(Config.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_TIMING)) {
						// Timing is copied only if the stall expired within the last 24 hours
						// (1000*60*60*24 ms). Example: it expired at 10:00 and now is 10:30, so
						// chalk time is 10:00 and elapsed time is 1,800,000 ms. An unexpired
						// stall, or one that expired 25 hours ago, adds no timing.
						if(expirationDate != null && expirationDate.getTime() < (new Date()).getTime() && (expirationDate.getTime()) >= (new Date()).getTime() - (1000*60*60*24)) {
							t.passInfo.chalkTime = expirationDate;
							t.passInfo.setElapsedTime((new Date()).getTime() - expirationDate.getTime());
						}
					}
					intent.putExtra("ticket", t);
					intent.putExtra("location", false);
					startActivity(intent);
				}
			});

			// Each argument is looked up separately, and the intent extras win over the saved
			// state.
			Bundle extras = this.getIntent().getExtras();
			if(extras != null && extras.containsKey(ARG_ZONEID)) {
				this.zoneid = extras.getInt(ARG_ZONEID);
			} else if(savedInstanceState != null && savedInstanceState.containsKey(ARG_ZONEID)) {
				this.zoneid = savedInstanceState.getInt(ARG_ZONEID);
			}

			if(extras != null && extras.containsKey(ARG_STALL_NUMBER)) {
				this.stall_number = extras.getString(ARG_STALL_NUMBER);
			} else if(savedInstanceState != null && savedInstanceState.containsKey(ARG_STALL_NUMBER)) {
				this.stall_number = savedInstanceState.getString(ARG_STALL_NUMBER);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, including a return from another screen.
		refreshStallInfo();
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  outState.putInt(ARG_ZONEID, this.zoneid);
	  // Lets onCreate recover both arguments when a recreated activity has no extras for them.
	  outState.putString(ARG_STALL_NUMBER, this.stall_number);
	}
	
	private void refreshStallInfo()
	{
		if(dialog != null) { return; }
		dialog = ProgressDialogHelper.showEDCProgressDialog(this, "Loading", "Loading Stall Details");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs off the UI thread because it is a network call; a null result means the
					// stall is not in this zone.
					final StallItem stall = new AIMSAPI(AIMSMobile.context).GetStallInfo(stall_number, zoneid);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(stall == null) {
								DialogHelper.showConfirmDialog(StallDetail.this, "Stall Not Found", "This stall was no longer found in this zone", new DialogHelper.DialogButtonClick() {
									@Override
									public void onClick() {
										StallDetail.this.finish();
									}
								});
							} else {
								// Kept for the Ticket button's timing check.
								expirationDate = stall.GetExpirationDate();
								((TextView)findViewById(R.id.activity_stall_detail_stallnumber)).setText("Space #: " + stall_number);
								((TextView)findViewById(R.id.activity_stall_detail_purchase_date)).setText("Purchase Date: " + (stall.PurchaseDate != null ? (DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault()).format(stall.PurchaseDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(stall.PurchaseDate)) : "n/a"));
								((TextView)findViewById(R.id.activity_stall_detail_exp_date)).setText("Expiration Date: " + (stall.GetExpirationDate() != null ? (DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault()).format(stall.GetExpirationDate()) + " " + DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(stall.GetExpirationDate())) : "n/a"));
								
								// A null remaining time is shown as "Current".
								Long remaining = stall.getTimeRemaining();
								((TextView)findViewById(R.id.activity_stall_detail_time_remaining)).setText("Time: " + (remaining == null ? "Current" : DateUtils.getDisplayTimeRemaining(remaining)));
								((TextView)findViewById(R.id.activity_stall_detail_status_code)).setText("Status: " + stall.StatusCode);
							}
						}
					});
							
				} catch (AIMSAPIConnectException e) {
					// Only connection failures are caught; the user gets a toast and the fields
					// keep their earlier text.
					runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(StallDetail.this, "Error loading stall detail", Toast.LENGTH_SHORT).show(); } } );
				} finally {
					// Runs after success or failure, so the next resume can start a new load.
					if(dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			}
		}).start();
	}
}
