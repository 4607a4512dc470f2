/*
 * Lists the vehicle passes for one parking zone and lets the user filter them by plate, sort them,
 * step to the next or previous zone, and open a pass detail or ticket screen. The zone id and
 * description arrive in the launching intent or in saved state, and they are saved again for
 * recreation. refreshPassesListing() fetches passes on a background thread and folds chains of
 * mobile-pay extensions into single entries. It then caches the result in `passes` on the UI
 * thread and hands it to refreshPassesListing(array), which sorts, filters by the entry box text
 * and fills the adapter. Typing in the entry box reruns only that second stage on the cached
 * array, so filtering never goes back to the server.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.VehiclePassItem;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Passes extends AIMSMobileActivity
{
	private PassListingArrayAdapter mAdapter;

	private Integer zoneid;
	private String zoneDesc;
	private TextView zonePrompt;
	/**
	 * Stays null until the first fetch succeeds; the text watcher checks for null so typing before
	 * then does nothing.
	 */
	private VehiclePassItem[] passes = null;
	/**
	 * An empty string means server order. Other values are matched by exact string equality in
	 * refreshPassesListing(array), so they must match the strings set in onOptionsItemSelected.
	 */
	private String sortBy = "";

	/**
	 * Sent to GetZonePassInfo as its second argument alongside the zone id.
	 */
	private static final int MAX_EXPIRED_MINUTES = 90;
	/**
	 * 15 * 60 * 1000 = 900000 ms; a row with 0 to 899999 ms left is drawn yellow.
	 */
	private static final long YELLOW_THRESHOLD = 15 * (60 * 1000); // 15 minutes

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// When cleared() is true no layout or listeners are set up, so mAdapter and zonePrompt
		// stay null.
		if (cleared())
		{
			stop();
		}
		else
		{
			setContentView(R.layout.activity_passes);

			getActionBar().setDisplayHomeAsUpEnabled(true);

			EditText edittext = (EditText) findViewById(R.id.activity_passes_entrybox);

			// AllCaps uppercases typed text, which keeps the box consistent with the uppercased
			// filter used in refreshPassesListing(array).
			edittext.setFilters(new InputFilter[]{new InputFilters.AlphaNumericFilterWithSpace(), new InputFilter.AllCaps()});

			edittext.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					// Only re-filters the cached array; no network call is made per keystroke.
					if (passes!=null)
					{
						refreshPassesListing(passes);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});

			/*
			  Manage the buttons in the app
			 */
			Button left_button = (Button) findViewById(R.id.bottom_action_bar_button_left);

			left_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onBackPressed();
				}
			});

			// INVISIBLE hides the right button but keeps its space in the bottom bar layout.
			findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);

			ImageButton left_button_keyboard = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);

			left_button_keyboard.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					InputMethodManager input_method_manager = (InputMethodManager) Passes.this.getSystemService(Context.INPUT_METHOD_SERVICE);

					input_method_manager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
				}
			});

			// Grab the location from a previous intent
			Bundle b = this.getIntent().getExtras();

			// Intent extras win over saved state. If neither has a zone id, zoneid stays null and
			// refreshPassesListing() returns without fetching.
			if (b != null && b.containsKey("ZONEID")) // Brought in from an intent
			{
				zoneid = b.getInt("ZONEID");
			}
			else if (savedInstanceState != null && savedInstanceState.containsKey("ZONEID"))
			{
				zoneid = savedInstanceState.getInt("ZONEID");
			}

			if (b != null && b.containsKey("ZONEDESC")) // Brought in from an intent
			{
				zoneDesc = b.getString("ZONEDESC");
			}
			else if (savedInstanceState != null && savedInstanceState.containsKey("ZONEDESC"))
			{
				zoneDesc = savedInstanceState.getString("ZONEDESC");
			}

			zonePrompt = (TextView) findViewById(R.id.activity_passes_prompt);

			// Without a description the prompt keeps whatever text the layout gives it.
			if(zoneDesc != null && !zoneDesc.isEmpty())
			{
				zonePrompt.setText(zoneDesc);
			}

			// Created once and reused; each listing refresh clears and refills it.
			mAdapter = new PassListingArrayAdapter(this, R.layout.activity_passes_row);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_passes, menu);

		try
		{
			//Disable the arrows if there is only 1 zone to switch between.
			DataFile.DataFileTable zones = DataFiles.Zones.Select(new String[]{"CODE"});
			// With zero or one zone row the next and back arrows are hidden. A DataFileException
			// leaves both visible.
			if(zones.rows.length <= 1)
			{
				menu.findItem(R.id.menu_passes_next).setVisible(false);
				menu.findItem(R.id.menu_passes_back).setVisible(false);
			}
		}
		catch (DataFileException ignored){}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, so returning from a detail or ticket screen refetches the listing.
		refreshPassesListing();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// zoneid is a nullable Integer, and putInt would unbox it, hence the guard. ZONEDESC is
		// stored even when null.
		if (zoneid != null)
		{
			savedInstanceState.putInt("ZONEID", zoneid);
		}
		savedInstanceState.putString("ZONEDESC", zoneDesc);
	}

	@Override
	public void onPause()
	{
		// Make sure we close the keyboard
		KeyboardUtils.hideKeyboard(this);

		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Ends this screen and starts ZonesSelection, passing an intent for this activity in extra
		// INTENT plus the flag from_back_pressed.
		finish();

		// Intent for the zones_selection
		Intent zones_selecytion_intent = new Intent(this, ZonesSelection.class);

		// Wrap the intent to send it through the zones_selection
		Intent return_intent = new Intent(this, Passes.class);

		zones_selecytion_intent.putExtra("INTENT", return_intent);
		zones_selecytion_intent.putExtra("from_back_pressed", true);

		startActivity(zones_selecytion_intent);
	}

	/**
	 * Sorts zones by description ascending, finds the current zone and takes the one after it.
	 * Example with zones A, B, C: current B becomes C, and current C leaves the flag set after the
	 * loop, so it wraps to A. If the current zone is not found, zoneid is unchanged but the
	 * listing is still refreshed.
	 */
	public void NextMenuPressed(){
		//Set the zone to the next in the list.
		try
		{
			DataFile.DataFileTable zones_table = DataFiles.Zones.Select();
			zones_table.SortBy("DESCRIPTION");
			Zone[] zones = Zone.GroupFromDataTable(zones_table);
			// Set when the current zone is seen; the following loop iteration consumes it and
			// picks that zone.
			boolean reached_last_zone = false;

			for(Zone zone : zones)
			{
				if (reached_last_zone)
				{
					zoneid = zone.zoneid;
					zoneDesc = zone.description;

					reached_last_zone = false;
					break;
				}

				if(zone.zoneid==zoneid)
				{
					reached_last_zone = true;
				}
			}

			// Still set only when the current zone was last in the array, with nothing after it to
			// take.
			if (reached_last_zone)
			{
				zoneid = zones[0].zoneid;
				zoneDesc = zones[0].description;
			}

			zonePrompt.setText(zoneDesc);

			refreshPassesListing();
		}
		catch (DataFileException ignored)
		{
		}
	}

	/**
	 * Uses the same walk as NextMenuPressed over a descending sort, so "next" here is the previous
	 * zone by description. Example with A, B, C ordered as C, B, A: current B becomes A, and
	 * current A wraps to zones[0], which is C.
	 */
	public void BackMenuPressed(){
		//Set the zone to the previous in the list.
		try
		{
			DataFile.DataFileTable zones_table = DataFiles.Zones.Select();
			zones_table.SortByDesc("DESCRIPTION");
			Zone[] zones = Zone.GroupFromDataTable(zones_table);
			boolean reached_last_zone = false;

			for(Zone zone : zones)
			{
				if (reached_last_zone)
				{
					zoneid = zone.zoneid;
					zoneDesc = zone.description;

					reached_last_zone = false;
					break;
				}

				if(zone.zoneid==zoneid)
				{
					reached_last_zone = true;
				}
			}

			if (reached_last_zone)
			{
				zoneid = zones[0].zoneid;
				zoneDesc = zones[0].description;
			}

			zonePrompt.setText(zoneDesc);

			refreshPassesListing();
		}
		catch (DataFileException ignored)
		{
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
			case R.id.menu_passes_next:
				NextMenuPressed();
				return true;
			case R.id.menu_passes_back:
				BackMenuPressed();
				return true;
			// Sends whatever is in the entry box as plate_number. The break then falls through to
			// the super call.
			case R.id.pay_by_plate_issue_ticket:
				Intent issue_ticket_intent = new Intent(this, IssueTicket.class);

				EditText platenumber = (EditText) Passes.this.findViewById(R.id.activity_passes_entrybox);
				String PN = platenumber.getText().toString();

				issue_ticket_intent.putExtra("plate_number", PN);
				startActivity(issue_ticket_intent);
				break;
			case R.id.pay_by_plate_reset_sort:
				// Every sort option calls the fetching refresh, so resetting the sort reloads the
				// server order instead of undoing an in-place sort.
				sortBy = "";
				refreshPassesListing();
				break;
			case R.id.pay_by_plate_sort_alphabetically_ascending:
				sortBy = "alphabetically (ascending)";
				refreshPassesListing();
				break;
			case R.id.pay_by_plate_sort_alphabetically_descending:
				sortBy = "alphabetically (descending)";
				refreshPassesListing();
				break;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void refreshPassesListing()
	{
		if (zoneid == null)
		{
			return;
		}

		// The API call runs off the UI thread. Results and errors are posted back with
		// runOnUiThread, and both posts are skipped once the activity is destroyed.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					AIMSAPI api = new AIMSAPI(AIMSMobile.context);

					final VehiclePassItem[] local_passes = api.GetZonePassInfo(zoneid, MAX_EXPIRED_MINUTES);
					List<VehiclePassItem> passes_list = new ArrayList<>();
					List<Integer> indexes_list = new ArrayList<>();

					int index = 0;

					VehiclePassItem[] local_pass_copy = VehiclePassItem.CloneArray(local_passes);
					for (VehiclePassItem pass_outside : local_pass_copy)
					{
						// If the pass is a mobile pay pass, merge its chain of extensions into one entry
						if (pass_outside.ZoneTypeCode != null && pass_outside.ZoneTypeCode.equals("AIMSMOBILEPAY") && !indexes_list.contains(index))
						{
							// Walks backwards through the extension chain. It scans the whole
							// array for a mobile-pay pass with the same plate whose ExpirationDate
							// equals the working pass's PurchaseDate, which is the pass it
							// extended. Example with index 0 P2 (11:00 to 12:00) and index 1 P1
							// (10:00 to 11:00): P2 finds P1, records index 1, and is listed as
							// 10:00 to 12:00, and P1 is then skipped as absorbed.
							Date last_extended_expiredation = pass_outside.PurchaseDate;

							int cycle_count = 0;
							VehiclePassItem working_pass = pass_outside;

							while (true)
							{
								VehiclePassItem pass_inside = local_pass_copy[cycle_count];

								if (pass_inside.ZoneTypeCode != null && pass_inside.ZoneTypeCode.equals("AIMSMOBILEPAY"))
								{
									if (working_pass.PlateNumber.equals(pass_inside.PlateNumber) && working_pass.PurchaseDate.equals(pass_inside.ExpirationDate))
									{
										last_extended_expiredation = pass_inside.PurchaseDate;
										// Marks the absorbed link so the outer loop does not list
										// it on its own.
										indexes_list.add(cycle_count);

										working_pass = pass_inside;
										// -1 plus the increment below restarts the scan at index
										// 0, because the next earlier link may sit anywhere in the
										// array.
										cycle_count = -1;
									}
								}

								cycle_count++;

								// The loop ends only after a full scan finds no earlier link.
								if (cycle_count == local_pass_copy.length)
									break;
							}

							// The entry keeps its own ExpirationDate but takes the PurchaseDate of
							// the earliest link found.
							pass_outside.PurchaseDate = last_extended_expiredation;

							passes_list.add(pass_outside);
						}
						else if (!indexes_list.contains(index))
						{
							// Passes that are not mobile-pay, and mobile-pay passes not absorbed
							// into an earlier chain, are listed as they are.
							passes_list.add(pass_outside);
						}

						index++;
					}

					final VehiclePassItem[] finalPasses = passes_list.toArray(new VehiclePassItem[]{});

					if (!Passes.this.isDestroyed())
					{
						Passes.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								// The cache is assigned on the UI thread, the same thread the text
								// watcher reads it from.
								passes = finalPasses;

								if (passes!=null)
								{
									refreshPassesListing(passes);
								}
							}
						});
					}
				}
				catch (AIMSAPIConnectException ex)
				{
					// On a connection failure a toast is shown and the previously cached passes
					// stay in place.
					if (!Passes.this.isDestroyed())
					{
						Passes.this.runOnUiThread(new Runnable() {
							public void run()
							{
								Toast toast = Toast.makeText(Passes.this, "Error loading passes listing", Toast.LENGTH_SHORT);
								toast.show();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Rebuilds the visible list from an array already in memory; it makes no network call.
	 */
	private void refreshPassesListing(VehiclePassItem[] local_passes)
	{
		EditText filter_box = (EditText) findViewById(R.id.activity_passes_entrybox);
		String filter_string = filter_box.getText().toString();

		ListView list = (ListView)findViewById(R.id.activity_passes_listview);
		// Cleared first so that each refresh replaces the rows instead of appending to them.
		mAdapter.clear();

		// Only sort when there are results
		if(local_passes == null || local_passes.length <= 0)
		{

		}
		else if( sortBy.equals("alphabetically (ascending)") )
		{
			// Sorts the array in place. When it is the cached `passes`, the sorted order persists
			// for later filtering.
			Arrays.sort(local_passes, new Comparator<VehiclePassItem>()
			{
				@Override
				public int compare(VehiclePassItem object1, VehiclePassItem object2)
				{
					return object1.PlateNumber.compareTo(object2.PlateNumber);
				}
			});
		}
		else if( sortBy.equals("alphabetically (descending)") )
		{
			Arrays.sort(local_passes, new Comparator<VehiclePassItem>()
			{
				@Override
				public int compare(VehiclePassItem object1, VehiclePassItem object2)
				{
					return object2.PlateNumber.compareTo(object1.PlateNumber);
				}
			});
		}

		// Check to make sure we got results
		if(local_passes == null || local_passes.length == 0)
		{
			// For an empty or missing result a dialog is shown, and the adapter stays cleared.
			DialogHelper.showConfirmDialog(this, "No Passes", "No passes were found for this zone", new DialogHelper.DialogButtonClick()
			{
				@Override
				public void onClick()
				{
				}
			});
		}
		else if(filter_string.length() == 0) // No filter
		{
			mAdapter.addAll(local_passes);
			list.setAdapter(mAdapter);
		}
		else // With filter
		{
			// The match is a substring test on the plate number, so the filter "AB" keeps plate
			// "XAB12".
			String filter_string_upper = filter_string.toUpperCase(Locale.getDefault());

			for (VehiclePassItem work_pass : local_passes)
			{
				// Does the plate number match the filter?
				boolean add_this_to_list = false;

				if (work_pass.PlateNumber.contains(filter_string_upper))
				{
					add_this_to_list = true;
				}

				if (add_this_to_list)
				{
					mAdapter.add(work_pass);
				}
			}

			list.setAdapter(mAdapter);
		}
	}

	/**
	 * Binds one VehiclePassItem per row of activity_passes_row.
	 */
	private class PassListingArrayAdapter extends ArrayAdapter<VehiclePassItem>
	{
		LayoutInflater mInflater;

		PassListingArrayAdapter(Context Context, int resourceId)
		{
			super(Context, resourceId);

			mInflater = LayoutInflater.from(Context);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			RowViewHolder holder;

			// A row is inflated only when no recycled view exists; its child views are cached in a
			// tag holder for reuse.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.activity_passes_row, parent, false);

				holder = new RowViewHolder();

				holder.layout = convertView.findViewById(R.id.activity_passes_row_layout);

				holder.platenumber = (TextView) convertView.findViewById(R.id.activity_passes_row_platenumber);
				holder.active_date = (TextView) convertView.findViewById(R.id.activity_passes_row_active_date);
				holder.exp_date = (TextView) convertView.findViewById(R.id.activity_passes_row_exp_date);
				holder.time_remaining = (TextView) convertView.findViewById(R.id.activity_passes_row_time_remaining);
				holder.status_code = (TextView) convertView.findViewById(R.id.activity_passes_row_status_code);

				convertView.setTag(holder);
			}
			else
			{
				holder = (RowViewHolder) convertView.getTag();
			}

			final VehiclePassItem pass = getItem(position);

			holder.platenumber.setText("Plate #: " + pass.PlateNumber);
			holder.active_date.setText("Purchase Date: " + (pass.PurchaseDate!=null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.PurchaseDate)+" "+DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.PurchaseDate) : "n/a"));
			holder.exp_date.setText("Expiration Date: " + (pass.ExpirationDate!=null ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ExpirationDate)+" "+DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(pass.ExpirationDate) : "n/a"));

			// Null is shown as "Current", and the row falls through to green.
			Long time_remaining_milliseconds = pass.getTimeRemaining();

			holder.time_remaining.setText("Time: " + (time_remaining_milliseconds!=null ? DateUtils.getDisplayTimeRemaining(time_remaining_milliseconds) : "Current"));

			holder.status_code.setText("Status: " + pass.StatusCode);

			// Below 0 is dark red and 0 to 899999 ms is yellow; null or 900000 and above is green.
			// Example: 10 minutes = 600000 ms, so the row is yellow.
			if(time_remaining_milliseconds!=null && time_remaining_milliseconds < 0)
			{
				holder.layout.setBackgroundColor(getResources().getColor(R.color.dark_red));
			}
			else if( time_remaining_milliseconds!=null && time_remaining_milliseconds < YELLOW_THRESHOLD)
			{
				holder.layout.setBackgroundColor(getResources().getColor(R.color.yellow4));
			}
			else
			{
				holder.layout.setBackgroundColor(getResources().getColor(R.color.green));
			}

			// A new listener is set on each bind so it captures this row's pass even when the view
			// is recycled.
			holder.layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent pass_intent = new Intent(Passes.this, PassDetail.class);

					pass_intent.putExtra("platenumber", pass.PlateNumber);
					pass_intent.putExtra("zoneid", pass.zoneid);

					// The ispermit extra is added only when the config field is enabled and both
					// the zone type code and description equal "PERMIT".
					if(Config.isFieldEnabled(DataFields.SHOW_PERMITS_IN_PBP) && pass.ZoneTypeCode.equals("PERMIT") && (pass.ZoneTypeDesc.equals("PERMIT")))
					{
						pass_intent.putExtra("ispermit", true);
					}

					startActivity(pass_intent);
				}
			});

			return convertView;
		}

		/**
		 * Holds a row's child views so getView does not look them up again on reuse.
		 */
		private class RowViewHolder
		{
			View layout;

			TextView platenumber;
			TextView active_date;
			TextView exp_date;
			TextView time_remaining;
			TextView status_code;
		}
	}
}
