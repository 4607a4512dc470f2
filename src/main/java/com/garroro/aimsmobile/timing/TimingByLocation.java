/*
 * Shows the timing entries stored for one location, or for every location when the street is "ALL
 * LOCATIONS", and lets the user add, delete, clear and re-sort them. Each reload runs
 * RefreshTiming on a worker thread: it reads TimingSQLiteHelper under its shared locking object,
 * sorts the rows and posts them to ListAdapter on the UI thread. TimingThread ticks each second
 * while the activity is resumed. Every 30 seconds it merges a server delta into the helper's
 * server table and then asks the UI to reload. Deletes, clear-all and overwrites mark entries
 * Removed and write them to both the local and the server table, then call ResetTiming. The static
 * timestamps and swiped_item are shared by all instances, and timingLock keeps reloads and clears
 * from interleaving.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.TimingDataDelta;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Location;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class TimingByLocation extends AIMSMobileActivity {
	/**
	 * Each sort menu item toggles between the ascending and descending order of its key; choosing
	 * a different key always starts at ascending.
	 */
	private enum SortOrder { TIME_ASC, TIME_DEC, METER_ASC, METER_DEC, PLATE_ASC, PLATE_DEC }

	/**
	 * Adapter position of the row now showing its delete button, or null when none is shown;
	 * ResetTiming sets it to null and getView and DeleteEntryClickListener read it.
	 */
	public static Integer swiped_item;
	/**
	 * Passed as the starting point to GetTimingDeltaData; ResetVariables sets it to 0.
	 */
	public static int last_transaction;
	/**
	 * Millisecond timestamps: last_download is when TimingThread last began a delta fetch, and 0
	 * forces a fetch on the next tick; last_update is when the list was last reset.
	 */
	private static long last_download, last_update;

	private SortOrder sortOrder; 
	public Location location;
	private ListAdapter listAdapter;
	/**
	 * Created here but started only in onResume; onResume replaces it with a fresh instance,
	 * because a Thread object cannot be started twice.
	 */
	private TimingThread thread;
	
	/**
	 * Held by the RefreshTiming and ClearAll worker threads, so a clear and a reload never run
	 * their database work at the same time.
	 */
	private ReentrantLock timingLock;
	
	public TimingByLocation(){
		super();
		
		sortOrder = SortOrder.TIME_ASC;
		thread = new TimingThread();
	}
	
	public static void ResetVariables(){
		last_transaction = 0;
		last_download = 0;
		last_update = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FirebaseCrashlytics.getInstance().log("TimingByLocation.onCreate() called");
		
		setContentView(R.layout.activity_timing_by_location);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		timingLock = new ReentrantLock();
		
		// When cleared() is true the activity stops before any view is wired up.
		if (cleared()){
			stop();
			return;
		}else{
			// The intent's extras take priority, and the saved state is checked only when the
			// intent carries no extras at all.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("location"))
					location = (Location) extras.getSerializable("location");
			}else if (savedInstanceState != null){
				if (savedInstanceState.containsKey("location"))
					location = (Location) savedInstanceState.getSerializable("location");
			}
			// Without a location the error dialog is shown and no listeners or adapter are set;
			// onCreateOptionsMenu then also returns false.
			if (location == null){
				DialogHelper.showErrorDialog(this, "Location Unavailable", "Location unavailable or not provided");
				return;
			}
			
			TextView info = (TextView) findViewById(R.id.activity_timing_by_location_information);
			StringBuilder text = new StringBuilder();
			// For a specific street the block number and direction code go before the street; for
			// example block "100", code "N" and street "Main St " give "100 N Main St". A failed
			// direction lookup just leaves the code out.
			if (!location.Street.equals("ALL LOCATIONS")){
				if (location.BlockNumber != null) text.append(location.BlockNumber);
				if (location.directionid != null){
					try{ text.append(" " + (String)DataFiles.Directions.Select(location.directionid, "CODE")[0]);
					}catch (DataFileException e) { }
				}
			}

			text.append(" " + location.Street.trim());
			info.setText(text.toString().trim());
			// Tapping the header closes this screen and opens the most specific selection screen
			// the configuration enables (block, then direction, then location), passing the
			// current location along.
			info.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
					
					if (Config.isFieldEnabled(DataFields.LOCATION_BLOCK_NUMBER))
						TimingByLocation.this.startActivity(new Intent(TimingByLocation.this, BlockSelection.class).putExtra("location", location));
					else if (Config.isFieldEnabled(DataFields.LOCATION_DIRECTION))
						TimingByLocation.this.startActivity(new Intent(TimingByLocation.this, DirectionSelection.class).putExtra("location", location));
					else
						TimingByLocation.this.startActivity(new Intent(TimingByLocation.this, LocationSelection.class).putExtra("location", location));
				}
			});

			Button right_button= (Button) findViewById(R.id.bottom_action_bar_button_right);
			right_button.setVisibility(View.INVISIBLE);		
			
			Button left_button = (Button) findViewById(R.id.bottom_action_bar_button_left);
			left_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			final SwipeList mList = (SwipeList) findViewById(R.id.activity_timing_by_location_list); 
			// Both handlers synchronize on the activity. The previously swiped row is restored
			// first; getChildAt needs the position minus the first visible position because only
			// visible rows are children. Swiping the same row again hides its delete button.
			// Example: with swiped_item 3, swiping row 3 sets it to null, while swiping row 5
			// restores row 3 and reveals the delete button on row 5.
			mList.setSwipeEvent(new SwipeList.SwipeEvent(){
				@Override
				public void run(int position, View view) {
					synchronized (TimingByLocation.this){
						if (swiped_item != null){
							View view2 = mList.getChildAt(TimingByLocation.swiped_item - mList.getFirstVisiblePosition());
							if (view2 != null){
							    view2.findViewById(R.id.activity_timing_by_location_row_time).setVisibility(View.VISIBLE);
							    
								View v = view2.findViewById(R.id.activity_timing_by_location_row_delete);
								v.setVisibility(View.GONE);
								v.setOnClickListener(null);
							}	
						}

						if (swiped_item != null && position == swiped_item) swiped_item = null;
						else{
							swiped_item = position;
						    view.findViewById(R.id.activity_timing_by_location_row_time).setVisibility(View.INVISIBLE);
							
							View v = view.findViewById(R.id.activity_timing_by_location_row_delete);
							v.setVisibility(View.VISIBLE);
							v.setOnClickListener(new DeleteEntryClickListener());
						}
					}
				}
			});
			// While any row shows its delete button, a tap only dismisses that button; otherwise
			// it opens TimingSummary for the tapped entry in editable mode.
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					synchronized(TimingByLocation.this){
						if (swiped_item != null){
							View t = mList.getChildAt(TimingByLocation.swiped_item - mList.getFirstVisiblePosition());
							if (t != null){
								t.findViewById(R.id.activity_timing_by_location_row_time).setVisibility(View.VISIBLE);
								
								View v = t.findViewById(R.id.activity_timing_by_location_row_delete);
								v.setVisibility(View.GONE);
								v.setOnClickListener(null);
							}
							
							swiped_item = null;
						}else{
							TimingEntry entry = listAdapter.getItem(position);
							TimingByLocation.this.startActivity(new Intent(TimingByLocation.this, TimingSummary.class).putExtra("view_only", false).putExtra("timing_entry", entry));
						}
					}
				}
			});
			// The adapter starts empty and is filled when onResume calls ResetTiming.
			mList.setAdapter(listAdapter = new ListAdapter(this, R.layout.activity_timing_by_location_row));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (location == null) return false;
		getMenuInflater().inflate(R.menu.activity_timing_by_location, menu);
		
		// Hide the add options when not permitted or when all locations are shown
		if (!AIMSMobile.getBadge().getTimeByLocation() || location.toString().equals("ALL LOCATIONS"))
			menu.removeItem(R.id.menu_timing_by_location_location);
		
		// The plate wizard follows the same rule, keyed on the badge's time-by-plate permission.
		if (!AIMSMobile.getBadge().getTimeByPlate() || location.toString().equals("ALL LOCATIONS"))
			menu.removeItem(R.id.menu_timing_by_location_timing_entry_wizard);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				break;
			// Zeroing last_download makes TimingThread's 30-second check pass on its next tick.
			// The download then leaves last_update older than last_download, so a list reset
			// follows.
			case R.id.menu_timing_by_location_refresh:
				last_download = 0;
				break;
			case R.id.menu_timing_by_location_clear_all:
				DialogHelper.showConfirmDialog(this, "Clear All?", "Are you sure you want to clear all entries?", new DialogHelper.DialogButtonClick(){
					@Override
					public void onClick() {
						ClearAll();
					}
				}, DialogHelper.AlertType.two_button);
				break;
			case R.id.menu_timing_by_location_sort_time:
				// ResetTiming reloads and re-sorts the list using the new order.
				if (sortOrder == SortOrder.TIME_ASC) sortOrder = SortOrder.TIME_DEC;
				else sortOrder = SortOrder.TIME_ASC;
				ResetTiming();
				break;
			case R.id.menu_timing_by_location_sort_meter:
				if (sortOrder == SortOrder.METER_ASC) sortOrder = SortOrder.METER_DEC;
				else sortOrder = SortOrder.METER_ASC;
				ResetTiming();
				break;
			case R.id.menu_timing_by_location_sort_plate:
				if (sortOrder == SortOrder.PLATE_ASC) sortOrder = SortOrder.PLATE_DEC;
				else sortOrder = SortOrder.PLATE_ASC;
				ResetTiming();
				break;	
			case R.id.menu_timing_by_location_location:
				AddTimingByLocationEntry();
				break;
			case R.id.menu_timing_by_location_timing_entry_wizard:
				AddTimingByPlateEntry();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Reloading on every resume picks up entries that were changed in other screens, such as
		// TimingSummary or TimingEntryWizard.
		ResetTiming();
		
		if (!thread.running){
			thread = new TimingThread();
			thread.start();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// quit only clears the running flag. The thread exits after its current sleep or fetch,
		// because it checks the flag after both.
		thread.quit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
	/**
	 * Clears the swipe state and stamps last_update, so TimingThread waits another 30 seconds
	 * unless a newer download happens. Callers that are off the UI thread post it through
	 * runOnUiThread.
	 */
	public void ResetTiming(){
		swiped_item = null;
		last_update = new Date().getTime();			
		RefreshTiming();
	}
	
	/**
	 * Each call starts its own worker thread, and timingLock makes overlapping calls run one after
	 * another. The adapter is cleared on the UI thread, and the query runs under the helper's
	 * locking object. If the activity is finishing or destroyed, the worker releases the lock and
	 * returns early.
	 */
	public void RefreshTiming(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				timingLock.lock();
				
				if (location == null) ;
				else{
					List<TimingEntry> entries = new ArrayList<TimingEntry>();
					if (location.Street.equals("ALL LOCATIONS")){
						runOnUiThread(new Runnable(){ @Override public void run() { listAdapter.clear(); }});
						
						TimingSQLiteHelper helper = new TimingSQLiteHelper(TimingByLocation.this);
						synchronized (TimingSQLiteHelper.getLockingObject()) {
							if (TimingByLocation.this.isDestroyed() || TimingByLocation.this.isFinishing()) { timingLock.unlock(); return; }
							helper.open();
							entries = helper.getAllEntries();
							helper.close();	
						}
					}else{
						runOnUiThread(new Runnable(){ @Override public void run() { listAdapter.clear(); }});
						
						TimingSQLiteHelper helper = new TimingSQLiteHelper(TimingByLocation.this);
						synchronized (TimingSQLiteHelper.getLockingObject()) {
							if (TimingByLocation.this.isDestroyed() || TimingByLocation.this.isFinishing()) { timingLock.unlock(); return; }
							helper.open();
							// The second filter argument is passed as null. A direction id of 0
							// and an empty block number are also passed as null, so they place no
							// limit on the query.
							entries = helper.getAllEntries(location.Street, null, (location.directionid == null || location.directionid == 0) ? null : location.directionid, (location.BlockNumber == null || location.BlockNumber.isEmpty()) ? null : location.BlockNumber);
							helper.close();
						}
					}
	
					// An empty or null result leaves the adapter cleared, so the list shows no
					// rows.
					if (entries != null && !entries.isEmpty()) {
					    switch (sortOrder){
					    	case METER_ASC: Collections.sort(entries, new TimingEntry.MeterComperator()); break;
					    	case METER_DEC: Collections.sort(entries, new TimingEntry.DecendingMeterComperator()); break;
					    	case PLATE_ASC: Collections.sort(entries, new TimingEntry.PlateComperator()); break;
					    	case PLATE_DEC: Collections.sort(entries, new TimingEntry.DecendingPlateComperator()); break;
					    	case TIME_ASC: Collections.sort(entries, new TimingEntry.TimeComperator()); break;
					    	case TIME_DEC: Collections.sort(entries, new TimingEntry.DecendingTimeComperator()); break;
					    }        	
	
						final List<TimingEntry> list = entries;
						runOnUiThread(new Runnable() { public void run() {
							// Two passes place entries without a plate (timing by location) before
							// plate entries, and each group keeps the sort order; removed entries
							// are skipped. Example: sorted [P1, L1, P2] becomes [L1, P1, P2].
							for (TimingEntry e: list) if (e.platenumber == null && !e.Removed) listAdapter.add(e);
							for (TimingEntry e: list) if (e.platenumber != null && !e.Removed) listAdapter.add(e);
							
							((SwipeList) findViewById(R.id.activity_timing_by_location_list)).invalidate();
						} });
					}
				}

				// The guard stops a second unlock after an early-return path has already released
				// the lock.
				if (timingLock.isHeldByCurrentThread()) timingLock.unlock();
			}
		}).start();
	}
	
	/**
	 * The currently shown rows are copied on the UI thread before the worker starts, so only
	 * entries visible now are cleared. Each one is marked Removed and written to the local table
	 * (updated, or inserted if absent) and to the server table. The list is then reset on the UI
	 * thread.
	 */
	public void ClearAll(){
		final List<TimingEntry> shown = new ArrayList<TimingEntry>();
		for (int i = 0; i < listAdapter.getCount(); i++) shown.add(listAdapter.getItem(i));
		new Thread(new Runnable(){
			@Override
			public void run() {
				timingLock.lock();
				
				for (TimingEntry entry : shown){
					entry.Removed = true;

					TimingSQLiteHelper helper = new TimingSQLiteHelper(TimingByLocation.this);
					synchronized (TimingSQLiteHelper.getLockingObject()) {
						helper.open();
						
						if (helper.timingEntryExistsLocal(entry)) helper.updateTimingEntryLocal(entry, true);
						else helper.insertTimingEntryLocal(entry, true);
						helper.updateTimingEntryServer(entry, true);
						
						helper.close();
					}
				}
				
				runOnUiThread(new Runnable(){ @Override public void run() { ResetTiming(); }});
				
				if (timingLock.isHeldByCurrentThread()) timingLock.unlock();
			}
		}).start();
	}

	/**
	 * Collects this badge's existing location-only entries (no plate or state) that match the
	 * current street, direction and block. The database writes below run on the calling thread.
	 */
	public void AddTimingByLocationEntry(){
		final List<TimingEntry> previous_timing_entries = new ArrayList<TimingEntry>();
		for (int i = 0; i < listAdapter.getCount(); i++){
			TimingEntry e = listAdapter.getItem(i);
			if (e.platenumber == null && e.stateid == null && e.badgeid == AIMSMobile.getBadge().getBadgeID()){
				// A field matches when both references are equal, or when both are non-null and
				// equal ignoring case. The XOR is true when exactly one side is null, and that
				// case never matches. Example: "Main" and "MAIN" match, while null and "Main" do
				// not.
				if (e.Location == location.Street || !((e.Location == null) ^ (location.Street == null)) && e.Location.equalsIgnoreCase(location.Street)){
					// Directions are compared by intValue, because == on two Integer objects
					// compares references.
					if (e.directionid == location.directionid || !((e.directionid == null) ^ (location.directionid == null)) && e.directionid.intValue() == location.directionid.intValue()){
						if (e.blocknumber == location.BlockNumber || !((e.blocknumber == null) ^ (location.BlockNumber == null)) && e.blocknumber.equalsIgnoreCase(location.BlockNumber))
							previous_timing_entries.add(listAdapter.getItem(i));
					}
				}
			}
		}
		
		// The new entry gets a fresh guid, the current badge, unit, agency and precinct, the
		// current time as its chalk time and the most recent GPS fix, with no plate or state.
		final TimingEntry entry = new TimingEntry();
		
		entry.guid = UUID.randomUUID();
		entry.badgeid = AIMSMobile.getBadge().getBadgeID();
		entry.UnitID = AIMSMobile.getUnitID();
		entry.agencyid = AIMSMobile.getAgencyID();
		entry.precinctid = AIMSMobile.getPrecinctID();
		entry.directionid = location.directionid;
		entry.locationid = location.locationid;
		entry.Location = location.Street;
		entry.blocknumber = location.BlockNumber;
		entry.ChalkTime = new Date();
		entry.platenumber = null;
		entry.stateid = null;
		entry.GPSPoint = PingAlarm.getMostRecentLocation();

		// If matching entries exist, confirming marks each one Removed, writes it to both tables,
		// then stores the new entry locally and resets the list. Cancelling changes nothing. With
		// no match, the entry is stored at once.
		if (previous_timing_entries.size() > 0){
			DialogHelper.showConfirmDialog(this, "Timing Present", "Timing by location entry already present. Overwrite?", new DialogHelper.DialogButtonClick(){
				@Override
				public void onClick() {
					
					TimingSQLiteHelper helper = new TimingSQLiteHelper(TimingByLocation.this);
					synchronized (TimingSQLiteHelper.getLockingObject()) {
						helper.open();
						
						for (TimingEntry previous: previous_timing_entries){
							previous.Removed = true;
							if (helper.timingEntryExistsLocal(previous)) helper.updateTimingEntryLocal(previous, true);
							else helper.insertTimingEntryLocal(previous, true);
							helper.updateTimingEntryServer(previous, true);
						}
						helper.insertTimingEntryLocal(entry, true);
						
						helper.close();
					}
					
					runOnUiThread(new Runnable(){ @Override public void run() { ResetTiming(); }});
				}
			}, DialogHelper.AlertType.two_button);
		}else{
			TimingSQLiteHelper helper = new TimingSQLiteHelper(this);
			synchronized (TimingSQLiteHelper.getLockingObject()) {
				helper.open();
				helper.insertTimingEntryLocal(entry, true);
				helper.close();
			}
			
			runOnUiThread(new Runnable(){ @Override public void run() { ResetTiming(); }});
		}
	}
	
	/**
	 * Builds the same base entry as the location case but saves nothing; the entry is handed to
	 * TimingEntryWizard to be completed there.
	 */
	public void AddTimingByPlateEntry(){
		TimingEntry entry = new TimingEntry();
		
		entry.guid = UUID.randomUUID();
		entry.badgeid = AIMSMobile.getBadge().getBadgeID();
		entry.UnitID = AIMSMobile.getUnitID();
		entry.agencyid = AIMSMobile.getAgencyID();
		entry.precinctid = AIMSMobile.getPrecinctID();
		entry.directionid = location.directionid;
		entry.locationid = location.locationid;
		entry.Location = location.Street;
		entry.blocknumber = location.BlockNumber;
		entry.ChalkTime = new Date();
		entry.platenumber = null;
		entry.stateid = null;
		entry.GPSPoint = PingAlarm.getMostRecentLocation();
		
		startActivity(new Intent(this, TimingEntryWizard.class).putExtra("timing_entry", entry));
	}

	/**
	 * Renders timing rows. RowViewHolder caches the child views in each row's tag, so recycled
	 * rows skip findViewById.
	 */
	private class ListAdapter extends ArrayAdapter<TimingEntry> implements Serializable {
		private static final long serialVersionUID = -6855267120464264722L;
		LayoutInflater mInflater;
		
		ListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
		}
		
		private class RowViewHolder{
			RelativeLayout textEntry;
			LinearLayout imageEntry;
			TextView plateState;
			TextView meter;
			TextView time;
			ImageButton delete;
		}
	    public View getView(int position, View convertView, ViewGroup parent) {	    	
	    	RowViewHolder holder;
	    	if (convertView == null){
	    		convertView = mInflater.inflate(R.layout.activity_timing_by_location_row, parent, false);
	    		
	    		holder = new RowViewHolder();
	    		holder.textEntry = (RelativeLayout) convertView.findViewById(R.id.activity_timing_by_location_row_text_layout);
	    		holder.plateState = (TextView) convertView.findViewById(R.id.activity_timing_by_location_row_plate_state);
	    		holder.meter = (TextView) convertView.findViewById(R.id.activity_timing_by_location_row_meter);
	    		holder.time = (TextView) convertView.findViewById(R.id.activity_timing_by_location_row_time); 
	    		holder.delete = (ImageButton) convertView.findViewById(R.id.activity_timing_by_location_row_delete);
	    		holder.imageEntry = (LinearLayout) convertView.findViewById(R.id.activity_timing_by_location_row_image_layout);
	    		
	    		convertView.setTag(holder);
	    	}else{
	    		holder = (RowViewHolder) convertView.getTag();
	    	}
	    	
	    	TimingEntry entry = getItem(position);
	    	
	    	// Rows always use the text layout, and the image layout stays hidden.
	    	holder.textEntry.setVisibility(View.VISIBLE);
	    	holder.imageEntry.setVisibility(View.GONE);
	    	
			// Recycled views for other rows are set back to showing the time, so a delete button
			// never carries over to the wrong row.
			if (swiped_item != null && position == swiped_item){
				if (position == swiped_item){
					holder.time.setVisibility(View.INVISIBLE);
					holder.delete.setVisibility(View.VISIBLE);
					holder.delete.setOnClickListener(new DeleteEntryClickListener());
				}
			}else{
				holder.time.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
				holder.delete.setOnClickListener(null);
			}
	    		
	    	// Location for timing by location, otherwise plate or VIN
	    	if (entry.platenumber == null && entry.vin == null){ 
	    		// Builds "block direction street"; block "200", code "S" and Location "Elm" give
	    		// "200 S Elm". A null or 0 direction, or a failed lookup, leaves the code out.
	    		StringBuilder text = new StringBuilder();
	    		if (entry.blocknumber != null && !entry.blocknumber.isEmpty()) text.append(entry.blocknumber + " ");
	    		if (entry.directionid != null && entry.directionid != 0){
	    			try{ text.append((String)DataFiles.Directions.Select(entry.directionid, "CODE")[0] + " ");
	    			}catch(Exception e){}
	    		}
	    		
	    		text.append(entry.Location);
	    		holder.plateState.setText(text.toString());
	    	}else{
	    		// A non-blank VIN is shown in place of the plate, and "*" marks a ticketed entry;
	    		// a ticketed plate "ABC123" with state code "CA" shows "*ABC123, CA". A failed
	    		// state lookup blanks the text.
	    		if (entry.vin == null || entry.vin.trim().isEmpty()) {
		    		try { holder.plateState.setText((!entry.Ticketed ? "" : "*") + entry.platenumber + ", " + (String)DataFiles.States.Select(entry.stateid, "CODE")[0]);
					}catch (DataFileException e) { holder.plateState.setText(""); }
	    		}else holder.plateState.setText((!entry.Ticketed ? "" : "*") + entry.vin);
	    	}

	    	String meter = "";
	    	if (entry.meternumber != null) meter = entry.meternumber;
			holder.meter.setText(meter);
				
			// Elapsed milliseconds since the chalk time. The text changes only when the row is
			// rebound, for example by the reloads that TimingThread triggers.
			long l = new Date().getTime() - entry.ChalkTime.getTime();

	    	holder.time.setText(Misc.calculateElapsedTime(l));
			
			return convertView;
	    }
	}
	
	/**
	 * running is volatile because quit writes it on the UI thread while the loop reads it on this
	 * thread. start is ignored while the thread is already running.
	 */
	private class TimingThread extends Thread{
		private volatile boolean running;
		public TimingThread(){
			super();
			
			running = false;
		}
		
		@Override
		public void start(){
			if (!running){
				running = true;
				super.start();
			}
		}
		
		public void quit(){
			running = false;
		}
		
		@Override
		public void run(){
			// Each loop pass sleeps one second, and an interrupt only ends that sleep early.
			while (running){
				try {Thread.sleep(1000);} 
				catch (InterruptedException e1) {}

				// Runs only when realtime upload is enabled and the last fetch began more than 30
				// seconds ago. Example: with last_download at 0 the check passes at once. The
				// stamp is taken before the call, so a failed fetch also waits 30 seconds.
				if (RealtimeAlarm.isRealtimeDataUploadEnabled(TimingByLocation.this) && last_download + 1000L * 30 < new Date().getTime()){
					last_download = new Date().getTime();
				    
					TimingSQLiteHelper helper = new TimingSQLiteHelper(TimingByLocation.this);
					try {
						AIMSAPI api = new AIMSAPI(TimingByLocation.this);
						
						TimingDataDelta delta = api.GetTimingDeltaData(last_transaction);	
						// If quit was called during the network call, the delta is discarded and
						// the thread ends.
						if (!running) return;
						
						if (delta != null){
							synchronized (TimingSQLiteHelper.getLockingObject()) {
								helper.open();
								
								// When the delta starts with a clear flag, the server table is
								// emptied before its entries are applied.
								if (delta.StartsWithClearDB) helper.clearTableServer();
								
								if (delta.Entries != null && delta.Entries.length > 0){
									for (TimingEntry entry : delta.Entries){
										// A server row is skipped if the local copy is already
										// Removed while the server row is not, or already Ticketed
										// while the server row is not, so those local changes are
										// kept. Every other row is updated or inserted in the
										// server table.
										if ((!entry.Removed) && helper.localTimingEntryExistsAndIsRemoved(entry)) continue;
										if ((!entry.Ticketed) && helper.localTimingEntryExistsAndIsTicketed(entry)) continue;
										
										if (helper.timingEntryExistsServer(entry)){
											helper.updateTimingEntryServer(entry, false);
										}else{
											helper.insertTimingEntryServer(entry, false);
										}
									}
								}
								
								helper.close();	
							}
						}
					}catch (AIMSAPIConnectException e) { }
				}
				
				if (!running) break;
				else if (last_update + 1000L * 30 < new Date().getTime() || last_update < last_download){	
					if (TimingByLocation.this != null)
						TimingByLocation.this.runOnUiThread(new Runnable(){ @Override public void run() { ResetTiming(); } });
				}
			}
		}
	}
	
	/**
	 * Looks up the entry at swiped_item when clicked. On confirmation it marks the entry Removed,
	 * deletes files in timingDir whose names contain its guid, writes it to the local and server
	 * tables, and resets the list.
	 */
	private class DeleteEntryClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (swiped_item != null){
				final TimingEntry entry = listAdapter.getItem(swiped_item);
				
				DialogHelper.showConfirmDialog(TimingByLocation.this, "Delete Timing Entry?", "Are you sure you want to delete this timing entry?",
					new DialogHelper.DialogButtonClick(){
						@Override
						public void onClick() {
							entry.Removed = true;
							
							// Delete the files belonging to this entry
							File[] files = AIMSMobile.timingDir.listFiles();
							for (File file : files)
								if (file.getName().contains(entry.guid.toString())) 
									file.delete();
							
							TimingSQLiteHelper helper = new TimingSQLiteHelper(TimingByLocation.this);
							synchronized (TimingSQLiteHelper.getLockingObject()){							
								helper.open();
								
								if (helper.timingEntryExistsLocal(entry)) helper.updateTimingEntryLocal(entry, true);
								else helper.insertTimingEntryLocal(entry, true);
								helper.updateTimingEntryServer(entry, true);
								
								helper.close();
							}
	
							runOnUiThread(new Runnable(){ @Override public void run() { ResetTiming(); }});
						}
					}, DialogHelper.AlertType.two_button);
			}				
		}	
	}
}
