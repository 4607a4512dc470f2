/*
 * Lists the stalls of one parking zone, coloured by time remaining, with a text box that filters
 * by stall number and rows that open StallDetail. The zone id and description come from the extras
 * or the saved state. The options menu, shown only when more than one zone exists, steps to the
 * next or previous zone in description order. A load runs on a worker thread: it asks the API to
 * start a zone refresh, shows a progress bar over the returned number of seconds, polls every 5 s
 * until the zone is ready or reports an error, then fetches the stalls and hands them to the UI
 * thread. The last fetched array is kept so that edits to the filter rebuild the list without a
 * new request.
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
import com.garroro.aimsmobile.api.data.StallByZonePollStatus;
import com.garroro.aimsmobile.api.data.StallItem;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Stalls extends AIMSMobileActivity
{
	/**
	 * Integer so that null can mean "no zone"; refreshStallsListing() does nothing while it is
	 * null.
	 */
	private Integer zoneid; 
	private String zoneDesc;
	private TextView zonePrompt;
	private ProgressDialogHelper.EDCProgressDialog dialog;
	/**
	 * 15 minutes in ms; a row with less than this left, but not yet expired, is shown yellow.
	 */
	private static final long YELLOW_THRESHOLD = 15*60*1000;
	/**
	 * 5 minutes in ms; onResume reloads only when the last refresh started longer ago than this.
	 */
	private static final long REFRESH_TIME = 5*60*1000;
	/**
	 * Set only when the API returns a positive wait; while it is null, every resume reloads.
	 */
	private Date refreshTime = null;
	/**
	 * The last array returned by the API; the filter text watcher rebuilds the list from it.
	 */
	private StallItem[] stalls = null;
	private static final int MAX_EXPIRED_MINUTES = 90;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_stalls);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(this.cleared()) {
			stop();
		} else {
			EditText stallNumberEntry = (EditText)findViewById(R.id.activity_stalls_entrybox);
            // AllCaps upper-cases the typed text as it is entered.
            stallNumberEntry.setFilters(new InputFilter[]{new InputFilters.AlphaNumericFilterWithSpace(), new InputFilter.AllCaps()});
			stallNumberEntry.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				@Override
				public void afterTextChanged(Editable s) {
					// Typing before the first load does nothing; after that, each edit rebuilds
					// the list from the cached array.
					if(stalls != null) {
						mAdapter.clear();
						refreshStallsListing(stalls);
					}
				}
			});
			Button leftbutton = (Button)findViewById(R.id.bottom_action_bar_button_left);
			leftbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			Button rightbutton = (Button)findViewById(R.id.bottom_action_bar_button_right);
			rightbutton.setVisibility(View.INVISIBLE);
			ImageButton keyboardButton = (ImageButton)findViewById(R.id.bottom_action_bar_button_keyboard);
			keyboardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
				}
			});
	
			Bundle extras = this.getIntent().getExtras();
			// The extras take precedence over the saved state, under the "ZONEID" and "ZONEDESC"
			// keys.
			if(extras != null && extras.containsKey("ZONEID"))
				this.zoneid = extras.getInt("ZONEID");
			else if(savedInstanceState != null && savedInstanceState.containsKey("ZONEID"))
				this.zoneid = savedInstanceState.getInt("ZONEID");

			if(extras != null && extras.containsKey("ZONEDESC"))
				this.zoneDesc = extras.getString("ZONEDESC");
			else if(savedInstanceState != null && savedInstanceState.containsKey("ZONEDESC"))
				this.zoneDesc = savedInstanceState.getString("ZONEDESC");
			
			zonePrompt = (TextView)findViewById(R.id.activity_stalls_prompt);
			if(zoneDesc != null && !zoneDesc.isEmpty()) {
				zonePrompt.setText(zoneDesc);
			}
			
			//initialize the adapter
			mAdapter = new StallListingArrayAdapter(this, R.layout.activity_stalls_row);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The next/back menu is inflated only when the zones table has more than one row; a
			// DataFileException leaves the menu empty.
			if(DataFiles.Zones.Select(new String[]{"CODE"}).rows.length > 1)
				getMenuInflater().inflate(R.menu.activity_stalls, menu);
		} catch (DataFileException e) { }
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		KeyboardUtils.hideKeyboard(this);
		
		// only reload when the listing has never been loaded or is stale
		if(refreshTime == null || refreshTime.getTime()+REFRESH_TIME < (new Date()).getTime()) {
			refreshStallsListing();
		}
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // The zone id is saved only when set, but the description is saved even when it is null.
	  if(this.zoneid != null)
	    outState.putInt("ZONEID", this.zoneid);
	  outState.putString("ZONEDESC", this.zoneDesc);
	}
	
	@Override
	public void onPause()
	{
		KeyboardUtils.hideKeyboard(this);
		super.onPause();
	}


	/**
	 * Walks the zones, sorted ascending by description, and takes the one after the current zone.
	 * Example: with A, B, C and current B, it picks C; with current C, the loop ends with select
	 * still true and the wrap picks A. If the current zone is not in the list, the zone stays as
	 * it is but the listing still reloads. A DataFileException does nothing.
	 */
	public void NextMenuPressed() {
		
		try {
			DataFile.DataFileTable zones = DataFiles.Zones.Select();
			zones.SortBy("DESCRIPTION");
			Zone[] zonelist =  Zone.GroupFromDataTable(zones);
			boolean select = false;
			for(Zone z : zonelist) {
				if(select) {
					this.zoneid = z.zoneid;
					this.zoneDesc = z.description;
					select = false;
					break;
				}
				if(z.zoneid == this.zoneid)
					select = true;
			}
			// current zone was the last one: wrap around to the first
			if(select) {
				this.zoneid = zonelist[0].zoneid;
				this.zoneDesc = zonelist[0].description;
			}
			zonePrompt.setText(zoneDesc);
			refreshStallsListing();
		} catch (DataFileException e) { }		
	} 


	/**
	 * Does the same walk over a descending sort, so the step goes to the previous description.
	 * Example: with A, B, C and current A, the order is C, B, A; the loop ends on A with select
	 * true, and the wrap picks C.
	 */
	public void BackMenuPressed() {

		try {

			DataFile.DataFileTable zones = DataFiles.Zones.Select();
			zones.SortByDesc("DESCRIPTION");
			Zone[] zonelist =  Zone.GroupFromDataTable(zones);
			boolean select = false;
			for(Zone z : zonelist) {
				if(select) {
					this.zoneid = z.zoneid;
					this.zoneDesc = z.description;
					select = false;
					break;
				}
				if(z.zoneid == this.zoneid)
					select = true;
			}
			// current zone was the last one: wrap around to the first
			if(select) {
				this.zoneid = zonelist[0].zoneid;
				this.zoneDesc = zonelist[0].description;
			}
			zonePrompt.setText(zoneDesc);

			refreshStallsListing();
		} catch (DataFileException e) { }		
	}

	
	@Override
	public void onBackPressed() {
		// Replaces this screen with ZonesSelection and passes an Intent for Stalls under "INTENT",
		// plus a from_back_pressed flag.
		finish();
		Intent intent = new Intent(this, ZonesSelection.class);
		intent.putExtra("INTENT", new Intent(this, Stalls.class));
		intent.putExtra("from_back_pressed", true);
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_stalls_next:
			NextMenuPressed();
			return true;
		case R.id.menu_stalls_back:
			BackMenuPressed();
			return true;
		case android.R.id.home: 
			onBackPressed(); 
			return true;
		default: break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void refreshStallsListing() 
	{
		// Without a zone there is nothing to request.
		if(zoneid == null) {
			return;
		}
		
		//make the thread for getting data
		new Thread(new Runnable() {
			@Override public void run() {
				try {
					// A positive result is a wait in seconds, since each progress step sleeps 1000
					// ms. A zero or negative result skips straight to fetching the stalls.
					int waittime = new AIMSAPI(AIMSMobile.context).InitializeZoneRefresh(zoneid);
					if(waittime > 0) {
						//calculate progress dialog
						refreshTime = new Date();
						runOnUiThread(new Runnable() {
							@Override public void run() {
								dialog = ProgressDialogHelper.showEDCProgressDialog(Stalls.this, "Loading stall data.", "Please wait...", true, true);
								dialog.setMax(waittime);
							}
						});
						// Runs waittime+1 times, so progress goes from 0 to waittime. Example: a
						// waittime of 10 gives 11 one-second sleeps.
						int i = 0;
						while(i <= waittime) {
							try { Thread.sleep(1000); } 
							catch (InterruptedException e) { break; }
							if(dialog.isShowing()) {
								dialog.setProgress(i);
							}
							i++;
						}
						//done waiting - now check periodically if the zone is ready
						while(true) {
							// Polled every 5 s with no cap on the number of tries, until the zone
							// is ready, reports an error, or the thread is interrupted.
							StallByZonePollStatus result = new AIMSAPI(AIMSMobile.context).IsZoneReady(zoneid);
							if(result.isReady) {
								if(dialog.isShowing())
									dialog.dismiss();
								break;
							}
							if(result.isError) {
								if(dialog.isShowing())
									dialog.dismiss();
								// Leaves both loops; the catch below dismisses the dialog and the
								// fetch is still tried.
								throw new AIMSAPIConnectException(new Exception(result.errorDescription));
							}

							try { Thread.sleep(5000); } 
							catch (InterruptedException e) { break; }
						}
					}
				} catch (AIMSAPIConnectException apie) {
					// the stall data is still requested below
					if(dialog != null && dialog.isShowing())
						dialog.dismiss();
				}
				// Runs whether the wait finished, was skipped or failed, but not after the
				// activity was destroyed during the wait.
				try {
					//otherwise just request the data
					if (!isDestroyed()) {
						
						//now that the zone is ready, get the stalls data
						final StallItem[] stalls = new AIMSAPI(AIMSMobile.context).GetZoneStallInfo(zoneid, MAX_EXPIRED_MINUTES);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Assigned on the UI thread, where the text watcher also reads it.
								Stalls.this.stalls = stalls;
								// A null result keeps the old rows on screen, but filter edits
								// stop rebuilding because the cached array is now null.
								if(Stalls.this.stalls != null)
									refreshStallsListing(Stalls.this.stalls);
							}
						});
					}
				} catch (AIMSAPIConnectException apie) {
					// No toast for an activity that has already been destroyed.
					if (!isDestroyed())
						runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(Stalls.this, "Error loading stalls listing", Toast.LENGTH_SHORT).show(); } } );
				}
			}
		}).start();
	}

	/**
	 * Created once in onCreate and reused for every rebuild and zone change.
	 */
	private StallListingArrayAdapter mAdapter;
	private class StallListingArrayAdapter extends ArrayAdapter<StallItem>
	{
		LayoutInflater mInflater;
		
		StallListingArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		private class RowViewHolder {
			View layout;
			TextView stallnumber;
			TextView active_date;
			TextView exp_date;
			TextView time_remaining;
			TextView status_code;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowViewHolder holder;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_stalls_row, parent, false);
				holder = new RowViewHolder();
				holder.layout = convertView.findViewById(R.id.activity_stalls_row_layout);
				holder.stallnumber = (TextView)convertView.findViewById(R.id.activity_stalls_row_stallnumber);
				holder.active_date = (TextView)convertView.findViewById(R.id.activity_stalls_row_active_date);
				holder.exp_date = (TextView)convertView.findViewById(R.id.activity_stalls_row_exp_date);
				holder.time_remaining = (TextView)convertView.findViewById(R.id.activity_stalls_row_time_remaining);
				holder.status_code = (TextView)convertView.findViewById(R.id.activity_stalls_row_status_code);
				convertView.setTag(holder);
			} else {
				holder = (RowViewHolder)convertView.getTag();
			}

			// Final so the click listener below captures this row's stall.
			final StallItem stall = getItem(position);

			holder.stallnumber.setText("Space #: " + stall.StallNumber);
			
			//format the purchase date
			holder.active_date.setText("Purchase Date: " + (stall.PurchaseDate != null ? (DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.getDefault()).format(stall.PurchaseDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(stall.PurchaseDate)) : "n/a"));
			
			//format the expiration date
			holder.exp_date.setText("Expiration Date: " + (stall.GetExpirationDate() != null ? (DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.getDefault()).format(stall.GetExpirationDate()) + " " + DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(stall.GetExpirationDate())) : "n/a"));

			//format the time remaining - or expired
			Long time_remaining = stall.getTimeRemaining();
			holder.time_remaining.setText("Time: " + (time_remaining == null ? "Current" : DateUtils.getDisplayTimeRemaining(time_remaining)));
			holder.status_code.setText("Status: " + stall.StatusCode);

			//populate colors
			if(time_remaining != null && time_remaining < 0) {
				holder.layout.setBackgroundColor(getResources().getColor(R.color.dark_red));
			} else if(time_remaining != null && time_remaining < YELLOW_THRESHOLD) {
				holder.layout.setBackgroundColor(getResources().getColor(R.color.yellow4));
			} else {
				holder.layout.setBackgroundColor(getResources().getColor(R.color.green));
			}
			
			//handle click
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Stalls.this, StallDetail.class);
					intent.putExtra(StallDetail.ARG_STALL_NUMBER, stall.StallNumber);
					intent.putExtra(StallDetail.ARG_ZONEID, Stalls.this.zoneid);
					Stalls.this.startActivity(intent);
				}
			});
			
			return convertView;
		}
	}

	private void refreshStallsListing(StallItem[] stalls) {

		String search = ((EditText)findViewById(R.id.activity_stalls_entrybox)).getText().toString();
		ListView stallListing = (ListView)findViewById(R.id.activity_stalls_listview);
		//reset adapter
		mAdapter.clear();
		// With no stalls, a dialog is shown and the adapter stays empty.
		if(stalls == null || stalls.length == 0) {
			DialogHelper.showConfirmDialog(Stalls.this, "No Stalls", "No stalls were found for this zone", new DialogHelper.DialogButtonClick() {
				@Override public void onClick() { }
			});
		} else {
			if(search.length() == 0) {
				mAdapter.addAll(stalls);
			} else {
				//filter params if necessary
				search = search.toUpperCase(Locale.getDefault());
				for(StallItem stall : stalls) {
					if(stall.StallNumber != null && stall.StallNumber.contains(search))
						mAdapter.add(stall);
				}
			}
			
			//bind
			stallListing.setAdapter(mAdapter);
		}
	}
}
