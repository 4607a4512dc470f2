/*
 * Shows details for one vehicle pass or permit and lets the officer start a ticket from it.
 * onCreate reads the zone id, plate number and permit flag from the launching intent, falling back
 * to the saved instance state, and wires the bottom action bar. onSaveInstanceState writes the
 * same three keys back. Each onResume refetches on a background thread, using the permit lookup
 * only when the permit field is enabled, the flag is set and the version check passes, and the
 * pass lookup otherwise. Results are written into the text views on the UI thread. The Ticket
 * button reads the pass field, which only the pass lookup fills.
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
import com.garroro.aimsmobile.api.data.RealtimePermit;
import com.garroro.aimsmobile.api.data.VehiclePassItem;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class PassDetail extends AIMSMobileActivity
{
	/**
	 * These keys name both the intent extras and the saved-state entries, so the two sources stay
	 * interchangeable.
	 */
	public static final String ARG_ZONEID = "zoneid";
	public static final String ARG_PLATE_NUMBER = "platenumber";
	public static final String ARG_IS_PERMIT = "ispermit";
	
	/**
	 * Stays -1 if neither the extras nor the saved state provide it; it is passed unchanged to
	 * both lookups.
	 */
	private int zoneid = -1;
	private String plate_number = null;
	private boolean isPermit = false;
	/**
	 * Written by the background thread in refreshPassInfo and read by its UI runnable and by the
	 * Ticket button; null until a pass lookup returns one.
	 */
	private VehiclePassItem pass = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FirebaseCrashlytics.getInstance().log("PassDetail.onCreate() called");
		setContentView(R.layout.activity_pass_detail);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//--- clear?
		if (cleared())
		{
			// When cleared() reports true, the screen stops here before any button or extra is set
			// up, so the fields keep their defaults.
			stop();
			return;
		}

		//--- bottom action bar
		Button btn_action_left = (Button) findViewById(R.id.bottom_action_bar_button_left);
		btn_action_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		Button btn_action_right = (Button) findViewById(R.id.bottom_action_bar_button_right);
		btn_action_right.setText("Ticket");
		btn_action_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// finish only schedules the activity to close; the rest of this handler still runs
				// and starts IssueTicket.
				finish();
				Ticket ticket = new Ticket();
				// Badge and precinct are always filled; plate, street and timing are copied only
				// when a pass has been loaded.
				ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
				ticket.Location.precinctid = AIMSMobile.getPrecinctID();
				if (pass != null)
				{
					ticket.Vehicle.PlateNumber = pass.PlateNumber;
					if (Config.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_STREET))
					{
						// The street comes from the zone's DESCRIPTION column; any exception, such
						// as no matching row, leaves the street unset.
						try { ticket.Location.Street = (String) DataFiles.Zones.Select(zoneid).rows[0].getField("DESCRIPTION").value; } catch (Exception ex) { }
					}
					if (Config.isFieldEnabled(DataFields.VEH_STALLS_ASSIGN_TIMING))
					{
						// Chalk time is set only for a pass that expired within the past 86400000
						// ms (one day). For example, an expiry two hours ago passes both tests,
						// giving chalkTime = expiry and an elapsed time of 7200000 ms. An expiry
						// 30 hours ago fails the lower bound, and a future expiry fails the first
						// test.
						if (pass.ExpirationDate != null && pass.ExpirationDate.getTime() < (new Date().getTime()) && pass.ExpirationDate.getTime() >= ((new Date().getTime()) - 86400000))
						{
							ticket.passInfo.chalkTime = pass.ExpirationDate;
							ticket.passInfo.setElapsedTime((new Date().getTime()) - pass.ExpirationDate.getTime());
						}
					}
				}
				Intent intent = new Intent(PassDetail.this, IssueTicket.class);
				intent.putExtra("ticket", ticket);
				intent.putExtra("location", false);
				startActivity(intent);
			}
		});
		
		Bundle args = getIntent().getExtras();
		// Each key is resolved on its own, with the intent extras taking priority over the saved
		// state.
		if (args != null && args.containsKey(ARG_ZONEID))
		{
			zoneid = args.getInt(ARG_ZONEID);
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ZONEID))
		{
			zoneid = savedInstanceState.getInt(ARG_ZONEID);
		}
		if (args != null && args.containsKey(ARG_PLATE_NUMBER))
		{
			plate_number = args.getString(ARG_PLATE_NUMBER);
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey(ARG_PLATE_NUMBER))
		{
			plate_number = savedInstanceState.getString(ARG_PLATE_NUMBER);
		}
		if (args != null && args.containsKey(ARG_IS_PERMIT))
		{
			isPermit = args.getBoolean(ARG_IS_PERMIT);
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey(ARG_IS_PERMIT))
		{
			isPermit = savedInstanceState.getBoolean(ARG_IS_PERMIT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The permit path requires all three conditions: the config field, the isPermit flag and a
		// Version of at least the given string; any miss falls back to the pass lookup.
		if (Config.isFieldEnabled(DataFields.SHOW_PERMITS_IN_PBP) && isPermit && (new Version().isGreaterThanOrEqual("9.0.32.83")))
		{
			refreshPassPermitInfo();
		}
		else
		{
			refreshPassInfo();
		}
	}
	
	@Override
	 protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Persisting the values read in onCreate lets a recreated activity restore them even when
		// the new intent lacks the extras.
		outState.putInt(ARG_ZONEID, zoneid);
		outState.putString(ARG_PLATE_NUMBER, plate_number);
		outState.putBoolean(ARG_IS_PERMIT, isPermit);
	}
	
	private void refreshPassInfo()
	{
		new Thread(new Runnable()
		{				
			@Override
			public void run()
			{
				try
				{
					AIMSAPI api = new AIMSAPI(AIMSMobile.context);
					// The pass is assigned on the background thread and read in the posted
					// runnable, which also sees the value the Ticket button later uses.
					pass = api.GetPassInfo(plate_number, zoneid);

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// There are two not-found cases: a null result, or an item whose
							// plate, expiry and zone are all null while a purchase date is
							// present. Both show a dialog whose button closes this screen.
							if (pass == null)
							{
								DialogHelper.showConfirmDialog(PassDetail.this, "Pass Not Found", "This pass was no longer found in this zone", new DialogHelper.DialogButtonClick()
								{
									@Override
									public void onClick()
									{
										finish();
									}
								});
							}
							else if (pass.PlateNumber == null && pass.ExpirationDate == null && pass.ZoneCode == null && pass.PurchaseDate != null)
							{
								DialogHelper.showConfirmDialog(PassDetail.this, "Pass Not Found", "This pass could not be found. This could be caused by the pass no longer existing, or the appropriate data collector being disabled.", new DialogHelper.DialogButtonClick()
								{
									@Override
									public void onClick()
									{
										finish();
									}
								});
							}
							else
							{
								((TextView)findViewById(R.id.activity_pass_detail_platenumber)).setText("Plate #: "+pass.PlateNumber);
								((TextView)findViewById(R.id.activity_pass_detail_purchase_date)).setText("Purchase Date: "+(pass.PurchaseDate != null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.PurchaseDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.PurchaseDate) : "n/a"));
								((TextView)findViewById(R.id.activity_pass_detail_exp_date)).setText("Expiration Date: "+(pass.ExpirationDate != null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ExpirationDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ExpirationDate) : "n/a"));
								// A null time remaining is shown as "Current". A negative value is
								// shown as "Time Expired" with its magnitude, so -60000 is
								// displayed the same way as 60000 would be.
								Long timeRemaining = pass.getTimeRemaining();
								if (timeRemaining == null)
								{
									((TextView)findViewById(R.id.activity_pass_detail_time_remaining)).setText("Time Remaining: Current");
								}
								else if (timeRemaining < 0)
								{
									((TextView)findViewById(R.id.activity_pass_detail_time_remaining)).setText("Time Expired: "+DateUtils.getDisplayTimeRemaining(Math.abs(timeRemaining)));
								}
								else
								{
									((TextView)findViewById(R.id.activity_pass_detail_time_remaining)).setText("Time Remaining: "+DateUtils.getDisplayTimeRemaining(timeRemaining));
								}
								((TextView)findViewById(R.id.activity_pass_detail_status_code)).setText("Status: "+pass.StatusCode);
							}
						}
					});
				}
				catch (AIMSAPIConnectException ex)
				{
					// Connection errors only raise a toast; the views keep whatever text they
					// showed before.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(PassDetail.this, "Error loading pass detail",Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void refreshPassPermitInfo()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AIMSAPI api = new AIMSAPI(AIMSMobile.context);
					// The permit is looked up by the zoneid value, and the plate shown comes from
					// plate_number, not from the permit.
					final RealtimePermit permit = api.LookupPermitByID(zoneid);
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (permit == null)
							{
								DialogHelper.showConfirmDialog(PassDetail.this, "Permit Not Found", "This permit was no longer found in AIMS", new DialogHelper.DialogButtonClick()
								{
									@Override
									public void onClick()
									{
										finish();
									}
								});
							}
							else
							{
								((TextView)findViewById(R.id.activity_pass_detail_platenumber)).setText("Plate #: "+plate_number);
								((TextView)findViewById(R.id.activity_pass_detail_purchase_date)).setText("Purchase Date: "+(permit.CreationDate != null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.CreationDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.CreationDate) : "n/a"));
								((TextView)findViewById(R.id.activity_pass_detail_exp_date)).setText("Expiration Date: "+(permit.ExpirationDate != null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.ExpirationDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.ExpirationDate) : "n/a"));
								// Computed locally as expiry minus now. For example, an expiry 90
								// minutes ahead gives 5400000 and shows "Time Remaining", while a
								// permit with no expiry stays null and shows "Current".
								Long timeRemaining = null;
								if (permit.ExpirationDate != null)
									timeRemaining = (permit.ExpirationDate.getTime() - (new Date()).getTime());
								if (timeRemaining == null)
								{
									((TextView)findViewById(R.id.activity_pass_detail_time_remaining)).setText("Time Remaining: Current");
								}
								else if (timeRemaining < 0)
								{
									((TextView)findViewById(R.id.activity_pass_detail_time_remaining)).setText("Time Expired: "+DateUtils.getDisplayTimeRemaining(Math.abs(timeRemaining)));
								}
								else
								{
									((TextView)findViewById(R.id.activity_pass_detail_time_remaining)).setText("Time Remaining: "+DateUtils.getDisplayTimeRemaining(timeRemaining));
								}
								((TextView)findViewById(R.id.activity_pass_detail_status_code)).setText("Status: "+permit.Status);
							}
						}
					});
				}
				catch (AIMSAPIConnectException ex)
				{
					// As with passes, connection failures only raise a toast and leave the screen
					// open.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(PassDetail.this, "Error loading permit detail",Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
}
