/*
 * Shows the details of one permit pass: it fetches the pass by passid on a background thread on
 * every resume and writes the fields into the layout on the UI thread. passid and passlocid come
 * from intent extras, or else from saved state, and are saved again for recreation. The Ticket
 * button closes this screen and opens IssueTicket with no extras.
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
import com.garroro.aimsmobile.data.Pass;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DateUtils;

import java.text.DateFormat;
import java.util.Locale;

public class PermitPassDetail extends AIMSMobileActivity
{
	public static final String ARG_PASSLOCID = "passlocid";
	public static final String ARG_PASSID = "passid";

	/**
	 * -1 until an intent extra or saved state provides a value.
	 */
	private int passlocid = -1;
	private int passid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_permit_pass_detail);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (cleared())
		{
			stop();
		}
		else
		{
			/*
			  Manage the buttons in the app
			 */
			Button left_button = (Button) findViewById(R.id.bottom_action_bar_button_left);

			left_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});

			Button right_button = (Button) findViewById(R.id.bottom_action_bar_button_right);

			right_button.setText("Ticket");

			right_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Finishing first removes this screen from the back stack, so backing out of
					// the ticket screen does not return here.
					finish();

					Intent intent = new Intent(PermitPassDetail.this, IssueTicket.class);

					PermitPassDetail.this.startActivity(intent);
				}
			});

			Bundle extras = getIntent().getExtras();

			// Intent extras take priority over saved state for both ids.
			if (extras != null && extras.containsKey(ARG_PASSLOCID))
			{
				passlocid = extras.getInt(ARG_PASSLOCID);
			}
			else if (savedInstanceState != null && savedInstanceState.containsKey(ARG_PASSLOCID))
			{
				passlocid = savedInstanceState.getInt(ARG_PASSLOCID);
			}

			if (extras != null && extras.containsKey(ARG_PASSID))
			{
				passid = extras.getInt(ARG_PASSID);
			}
			else if (savedInstanceState != null && savedInstanceState.containsKey(ARG_PASSID))
			{
				passid = savedInstanceState.getInt(ARG_PASSID);
			}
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

		// Refetches on every resume, so the details and time remaining are current when the user
		// returns.
		refreshPassInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved even when still -1.
		savedInstanceState.putInt(ARG_PASSLOCID, passlocid);
		savedInstanceState.putInt(ARG_PASSID, passid);
	}

	private void refreshPassInfo()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					AIMSAPI api = new AIMSAPI(AIMSMobile.context);

					// Looked up by passid only.
					final Pass pass = api.GetPermitPass(passid);

					PermitPassDetail.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// A null result means the pass was not found; confirming the dialog
							// closes this screen.
							if (pass == null)
							{
								DialogHelper.showConfirmDialog(PermitPassDetail.this, "Pass Not Found", "This pass was no longer found in the system", new DialogHelper.DialogButtonClick()
								{
									public void onClick()
									{
										finish();
									}
								});
							}
							else
							{
								((TextView) findViewById(R.id.activity_permit_pass_detail_permit_number)).setText(pass.Number);
								((TextView) findViewById(R.id.activity_permit_pass_detail_permit_name)).setText(pass.Name);
								((TextView) findViewById(R.id.activity_permit_pass_detail_batch_name)).setText("Department AccountContact: " + pass.BatchName);
								((TextView) findViewById(R.id.activity_permit_pass_detail_batch_number)).setText("Department Phone #: " + pass.BatchPhone);
								((TextView) findViewById(R.id.activity_permit_pass_detail_cost_object)).setText("Cost Object: " + pass.BatchCostObject);
								((TextView) findViewById(R.id.activity_permit_pass_detail_active_date)).setText("Active Date: " + (pass.ActiveDate!=null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ActiveDate)+" "+DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ActiveDate) : "n/a"));
								((TextView) findViewById(R.id.activity_permit_pass_detail_exp_date)).setText("Expiration Date: " + (pass.ExpirationDate!=null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ExpirationDate)+" "+DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ExpirationDate) : "n/a"));
								((TextView) findViewById(R.id.activity_permit_pass_detail_location)).setText("Location: " + pass.location_description);

								// Null shows "Current". A negative value is shown as a positive
								// duration under "Time Expired", so -300000 ms displays as 300000
								// ms expired.
								Long time_remaining = pass.getTimeRemaining();

								if (time_remaining == null)
								{
									((TextView) findViewById(R.id.activity_permit_pass_detail_time_remaining)).setText("Time Remaining: " + "Current");
								}
								else if (time_remaining < 0)
								{
									time_remaining = Math.abs(time_remaining);

									((TextView) findViewById(R.id.activity_permit_pass_detail_time_remaining)).setText("Time Expired: " + DateUtils.getDisplayTimeRemaining(time_remaining));
								}
								else
								{
									((TextView) findViewById(R.id.activity_permit_pass_detail_time_remaining)).setText("Time Remaining: " + DateUtils.getDisplayTimeRemaining(time_remaining));
								}
							}
						}
					});
				}
				catch (AIMSAPIConnectException ex)
				{
					// On a connection failure a toast is shown and the fields keep their previous
					// text.
					PermitPassDetail.this.runOnUiThread(new Runnable() {
						public void run()
						{
							Toast toast = Toast.makeText(PermitPassDetail.this, "Error loading pass detail", Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}
			}
		}).start();
	}
}
