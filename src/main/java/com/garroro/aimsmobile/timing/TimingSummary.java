/*
 * Shows the details of one timing entry passed in the intent and lets the user issue a ticket from
 * it, delete it, or view and take photos for it. onCreate decides whether the entry is timing by
 * vehicle or by location, hands the entry to the embedded TimingSummaryFragment and wires the
 * buttons to match. When the version check passes, it starts TimingThread, which retries a media
 * import through AIMSAPI. The thread and onCreate share the "timingThreadRunning" flag in the
 * default SharedPreferences to control the retry loop. Deleting marks the entry Removed, deletes
 * matching files under AIMSMobile.timingDir and writes the entry to the local and server tables
 * under the helper's lock.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Date;

public class TimingSummary extends WizardActivity{
	/**
	 * Holds the application context, which the delete handler uses to open the timing database
	 * helper.
	 */
	private Context context;
	private TimingEntry timing_entry;
	private boolean view_only, timing_by_vehicle;
	private TimingThread timingAttachmentThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseCrashlytics.getInstance().log("TimingSummary.onCreate() called");

		Bundle b = getIntent().getExtras();
		
		// A missing extra reads as false, so the screen defaults to editable.
		view_only = b.getBoolean("view_only");
		
		timing_entry = (TimingEntry) b.get("timing_entry");
		context = getApplicationContext();
		
		// An entry counts as by vehicle when it has a plate with a state, or a VIN on its own. For
		// example, plate "ABC" with a null stateid and a null vin is treated as timing by
		// location.
		if((timing_entry.platenumber != null && timing_entry.stateid != null ) || timing_entry.vin != null)
			timing_by_vehicle = true;
		else
			timing_by_vehicle = false;
		
		setContentView(R.layout.activity_view_timing);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The fragment comes from the layout, so it must be looked up after setContentView;
		// setValue fills its field list from the entry.
		final TimingSummaryFragment fragment = (TimingSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_timing_fragment);
		fragment.setValue(timing_entry);
		setTitle("Timing Entry Details");
		
		TextView tbl = (TextView) findViewById(R.id.activity_timing_by_location_entry_type);
		if(timing_by_vehicle)
			tbl.setText("Timing By Vehicle");
		else
			tbl.setText("Timing By Location");
		
		findViewById(R.id.activity_timing_by_location_detail_dialog_button_back).setOnClickListener(new BackListener());
		// There are three button setups. Editable vehicle entries get both issue and delete.
		// View-only entries of either kind lose the issue layout and the back button. Editable
		// location entries can issue but have delete hidden.
		if(timing_by_vehicle && !view_only){
			findViewById(R.id.activity_timing_by_location_detail_dialog_issue_button).setOnClickListener(new IssueTicketListener());
			((Button) findViewById(R.id.activity_timing_by_location_detail_dialog_button_delete)).setOnClickListener(new DeleteListener());
		} else if(view_only){
			findViewById(R.id.activity_timing_by_location_detail_dialog_issue_button_layout).setVisibility(View.GONE);
			findViewById(R.id.activity_timing_by_location_detail_dialog_button_back).setVisibility(View.GONE);
		} else {
			findViewById(R.id.activity_timing_by_location_detail_dialog_issue_button).setOnClickListener(new IssueTicketListener());
			findViewById(R.id.activity_timing_by_location_detail_dialog_button_delete).setVisibility(View.GONE);
		}


		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		// The flag is cleared before the thread may start; the thread sets it to true itself when
		// run begins.
		sharedPreferences.edit().putBoolean("timingThreadRunning",false).apply();
		Version expectedVersion = new Version();
		if (expectedVersion.isGreaterThanOrEqual("9.0.31.3")) {
			sharedPreferences.edit().putString("timingDataImported", timing_entry.guid.toString()).apply();
			timingAttachmentThread = new TimingThread();
			timingAttachmentThread.start();
		}
	}

	/**
	 * Retries the media import for this entry's guid while the shared flag stays true, pausing one
	 * second after each connection failure.
	 */
	private class TimingThread extends Thread {
		@Override
		public void run() {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
			sharedPreferences.edit().putBoolean("timingThreadRunning",true).apply();
			Version expectedVersion = new Version();
			// When realtime upload is off or the version check fails, no import is tried and the
			// flag is cleared in the else branch.
			if (RealtimeAlarm.isRealtimeDataUploadEnabled(TimingSummary.this)&& expectedVersion.isGreaterThanOrEqual("9.0.31.3")) {
				// retry the import until it succeeds or the flag is cleared elsewhere
				while (sharedPreferences.getBoolean("timingThreadRunning",false)) {

					// Each attempt builds a new AIMSAPI. A successful import clears the flag and
					// ends the loop. Only AIMSAPIConnectException leads to a retry.
					try {
						AIMSAPI aimsapi = new AIMSAPI((Context) (TimingSummary.this));
						aimsapi.ImportTimingMedia(timing_entry.guid.toString());
						sharedPreferences.edit().putBoolean("timingThreadRunning", false).apply();
					} catch (AIMSAPIConnectException e) {
						try {
							// An interrupt during the pause is swallowed, so the loop goes on
							// until the flag is cleared.
							Thread.sleep(1000);
						} catch (InterruptedException f) { }
					}
				}
			} else {
				sharedPreferences.edit().putBoolean("timingThreadRunning",false).apply();
			}

		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if((timing_entry.platenumber != null && timing_entry.stateid != null ) || timing_entry.vin != null) {	// only show menu for timing by vehicle
			Version expectedVersion = new Version();
			// The menu is inflated only for by-vehicle entries that also pass the same version
			// check used for the import thread.
			if (expectedVersion.isGreaterThanOrEqual("9.0.31.3")) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.activity_view_timing_summary, menu);
			}
		}
		// Returning true displays the menu even when nothing was inflated into it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	Intent intent;
		switch(item.getItemId()){
			case R.id.menu_view_timing_view_photos:
				intent = new Intent(this,ViewTimingImages.class);
				intent.putExtra("timing_entry", timing_entry);
				startActivity(intent);
				break;
			case R.id.menu_view_timing_new_photo:
				// The camera opens only when a back-facing camera both exists and is available;
				// otherwise an error dialog is shown.
				if(CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable()){
					intent = new Intent(this, PortraitCamera.class);
					if(RealtimeAlarm.isRealtimeDataUploadEnabled(this) && new Version().isGreaterThanOrEqual("9.0.31.3"))
						intent.putExtra("sent_timing", true);
					// A filename is passed only when a plate number is set. It has the form "T-" +
					// guid + "-" + the value of GetNumTimingAttachments for this entry.
					if(timing_entry.platenumber != null) {
						intent.putExtra("filename", "T-" + timing_entry.guid + "-" + TimingEntry.GetNumTimingAttachments(timing_entry));
					}
					startActivity(intent);
				} else
					DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera");
				break;
			// Home returns true directly, while the photo items fall through to the superclass.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Each resume starts a new thread that uploads realtime data, keeping the network work off
		// the UI thread.
		if(RealtimeAlarm.isRealtimeDataUploadEnabled(this)){
			new Thread(new Runnable(){
				@Override
				public void run() {
					RealtimeAlarm.UploadRealtimeData(TimingSummary.this);
				}
			}).start();
		}
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
	@Override
	protected DataFields[] getAllScreens() {
		// The screen has no wizard steps, so it returns an empty array.
		return new DataFields[0];
	}

	private class IssueTicketListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Ticket t = new Ticket();
			t.timeCheckInfo.chalkTime = timing_entry.ChalkTime;
			// Elapsed time is now minus chalk time in milliseconds. For example, chalked at 10:00
			// and issued at 10:45 gives 2,700,000 ms.
			t.timeCheckInfo.setElapsedTime(new Date().getTime()-timing_entry.ChalkTime.getTime());
			
			// Only by-vehicle entries link the ticket back to the timing entry's guid.
			if(timing_by_vehicle)
				t.timingEntryGUID = timing_entry.guid;
			
			if(AIMSMobile.getBadge() != null)
				t.badgeid = AIMSMobile.getBadge().getBadgeID();
			
			t.Location.locationid = timing_entry.locationid;
			t.Location.Street = timing_entry.Location;
			t.Location.directionid = timing_entry.directionid;
			t.Location.precinctid = timing_entry.precinctid;
			t.Location.BlockNumber = timing_entry.blocknumber;
			t.Location.MeterNumber = timing_entry.meternumber;
			
			t.Vehicle.PlateNumber = timing_entry.platenumber;
			t.Vehicle.stateid = timing_entry.stateid;
			t.Vehicle.setVIN(timing_entry.vin);
			t.Vehicle.StemPosition1 = timing_entry.Stem1;
			t.Vehicle.StemPosition2 = timing_entry.Stem2;
			
			// The summary is finished before IssueTicket starts, so leaving the ticket screen does
			// not return here.
			finish();
			
			Intent intent = new Intent(TimingSummary.this, IssueTicket.class);
			intent.putExtra("ticket", t);
			startActivity(intent);
		}
	}
	
	private class DeleteListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			DialogHelper.showConfirmDialog(TimingSummary.this, "Delete Timing Entry?", "Are you sure you want to delete this timing entry?", new DialogHelper.DialogButtonClick(){
				@Override
				public void onClick() {
					// Removed is set before the entry is written, so both the local and the server
					// rows store the removal.
					timing_entry.Removed = true;
					File f;
					File[] images = AIMSMobile.timingDir.listFiles();
					
					
			        try{
			        	// Every file in timingDir whose name contains the entry's guid is deleted,
			        	// which covers the "T-guid-n" photo names. A NullPointerException during
			        	// the scan is caught and ignored.
			        	if (AIMSMobile.timingDir.listFiles() != null){
				        	for (int i=0; i<images.length; i++){
				            	f = images[i];
				            	if(f.getName().contains(timing_entry.guid.toString())) {
				            		f.delete();
				            	}
				        	}
			        	}
					}catch(NullPointerException e){ }
					
					TimingSQLiteHelper timing_helper = new TimingSQLiteHelper(context);
					// All helper access in this block holds the shared lock, and open and close
					// are paired inside it.
					synchronized(TimingSQLiteHelper.getLockingObject()){
						timing_helper.open();
						// The local row is updated when it exists and inserted otherwise; after
						// that the server table is updated with the same entry.
						if( timing_helper.timingEntryExistsLocal(timing_entry) )
							timing_helper.updateTimingEntryLocal(timing_entry, true);
						else
							timing_helper.insertTimingEntryLocal(timing_entry, true);
						
						timing_helper.updateTimingEntryServer(timing_entry, true);
						timing_helper.close();
					}
					
					finish();
					// ResetTiming runs only when the stored context is a TimingByLocation.
					if(context instanceof TimingByLocation){
						((TimingByLocation)context).ResetTiming();
					}
				}
			}, DialogHelper.AlertType.two_button);
		}
	}
	
	private class BackListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	/**
	 * These WizardActivity hooks have nothing to provide on this screen, so they return null or do
	 * nothing.
	 */
	@Override
	public Object getObject() {return null;}
	@Override
	public PicklistItems getItems(int whichList)	throws DataFileException {return null;}
	@Override
	public Object getValue(int whichValue) {return null;}
	@Override
	public void processFragmentClick(DataFields tag, int pos, Object o) {}
	@Override
	public void processKeyTracking(String keys) {}
}
