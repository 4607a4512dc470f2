/*
 * Shows the vehicle hits for one geofence (or for all of them) and lets the user filter them by
 * hit type, sort them and step through the zones. onCreate reads the geofence id, description and
 * zone list from the launching intent or from saved state, and sets up the type spinner and the
 * saved sort order. onResume then starts refreshHitsListing, which fetches hits on a background
 * thread. That method hands the array back on the UI thread to refreshHitsListingGUI, which sorts
 * and filters it into the list adapter. The menu's next and back items change geofenceid and fetch
 * again. The sort items only re-render the hits already cached in the hits field.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.VehicleHits;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.GeoFenceWithHits;
import com.garroro.aimsmobile.data.VehicleHit;
import com.garroro.aimsmobile.data.VehicleHitType;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Hits extends AIMSMobileActivity {
	
	/**
	 * Array returned by VehicleHits.GetVehicleHitTypes; it fills the type spinner and is also
	 * searched by the row adapter to turn a hit's hittypeid into a description.
	 */
	private VehicleHitType[] hitTypes = null;
	private enum SortOrder { HIT_DATE_ASC, HIT_DATE_DEC, LAST_READ_ASC, LAST_READ_DEC, PLATE_ASC, PLATE_DEC, DISTANCE_ASC, DISTANCE_DESC }
	/**
	 * This initial value is always replaced in onCreate by the stored preference, which defaults
	 * to DISTANCE_ASC.
	 */
	private SortOrder sortOrder = SortOrder.HIT_DATE_ASC;

	private HitListingArrayAdapter mAdapter;
	private Spinner hitTypeSpinner;
	private ArrayAdapter<VehicleHitType> hitTypeSpinnerAdapter;
	/**
	 * Last array fetched from the server, or null before the first fetch; refreshHitsListingGUI
	 * sorts it in place, so its order follows the current sortOrder.
	 */
	private VehicleHit[] hits = null;
	
	/**
	 * Id of the zone being shown; null until it is read in onCreate, and refreshHitsListing does
	 * nothing while it is null; -2 means "All" on the newer version path and -1 means "Other" on
	 * the older one.
	 */
	private Integer geofenceid;
	private String geofencedesc;
	private GeoFenceWithHits[] zones;
	/**
	 * Semicolon-joined ids of every zone, e.g. zones with ids 4, 7 and 9 give "4;7;9"; it stays
	 * empty unless the first zone's id is positive.
	 */
	private String geofenceids = "";

	private TextView hitsPrompt;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirebaseCrashlytics.getInstance().log("Hits.onCreate() called");
		// Keeps the display awake for as long as this activity's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_hits);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// cleared() and stop() are inherited; when it returns true no views, listeners or adapters
		// are set up, geofenceid stays null, and the refresh in onResume returns at once.
		if(cleared()) {
			stop();
		} else {

			Button back_button = (Button)findViewById(R.id.bottom_action_bar_button_left);
			back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			// Only the left bottom bar button is used, so the right one is hidden but still takes
			// up its space.
			findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);

			Bundle b = getIntent().getExtras();
			// Intent extras are checked before saved state, so after a recreation the values saved
			// in onSaveInstanceState are used only for keys the intent lacks.
			if(b != null && b.containsKey("geofenceid")) {
				geofenceid = b.getInt("geofenceid");
			} else if(savedInstanceState != null && savedInstanceState.containsKey("geofenceid")) {
				geofenceid = savedInstanceState.getInt("geofenceid");
			}
			if(b != null && b.containsKey("geofencedesc")) {
				geofencedesc = b.getString("geofencedesc");
			} else if(savedInstanceState != null && savedInstanceState.containsKey("geofencedesc")) {
				geofencedesc = savedInstanceState.getString("geofencedesc");
			}
			if(new Version().isGreaterThanOrEqual("9.0.27.3")) {
				if(!geofencedesc.toLowerCase().equals("all")) {
					// Cuts the description at its last "(", so "North Lot (3)" becomes "North Lot
					// " with the trailing space kept; "All" is left whole.
					geofencedesc = geofencedesc.substring(0, geofencedesc.lastIndexOf("("));
				}
			}
			if(new Version().isGreaterThanOrEqual("9.0.27.3")) {
				if(b != null && b.containsKey("zones")) {
					zones = (GeoFenceWithHits[])b.get("zones");
				} else if(savedInstanceState != null && savedInstanceState.containsKey("zones")) {
					zones = (GeoFenceWithHits[])savedInstanceState.get("zones");
				}
				// Builds the id list sent with every newer-version fetch; ids after the first are
				// appended without the positive check.
				if (zones.length >= 1 && zones[0].geofenceid > 0) {
					geofenceids += zones[0].geofenceid;
					for (int i = 1; i < zones.length; i++) {
						geofenceids += ";";
						geofenceids += zones[i].geofenceid;
					}
				}
			}
			hitsPrompt = (TextView)this.findViewById(R.id.activity_hits_prompt);
			if (geofencedesc != null && !geofencedesc.isEmpty())
				hitsPrompt.setText(geofencedesc);

			// The adapter is created once and then cleared and refilled on each render rather than
			// rebuilt.
			mAdapter = new HitListingArrayAdapter(this, R.layout.activity_hits_row);
			
			loadHitTypeSpinner();

			SharedPreferencesAccessor.SettingPreferencesAccessor settingPrefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);

			String sortOrderPref = settingPrefs.getString("hits_sort_order", SortOrder.DISTANCE_ASC.toString());
			// The stored string is an enum constant name, so renaming SortOrder constants changes
			// which stored values valueOf accepts.
			sortOrder = SortOrder.valueOf(SortOrder.class, sortOrderPref);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			if (new Version().isGreaterThanOrEqual("9.0.27.3")) {
				getMenuInflater().inflate(R.menu.activity_hits, menu);
				// Next and back are only useful with two or more zones, so with fewer both items
				// are removed.
				if (zones.length < 2) {
					menu.removeItem(R.id.menu_hits_back);
					menu.removeItem(R.id.menu_hits_next);
				}
			} else {
				getMenuInflater().inflate(R.menu.activity_hits, menu);
				// On the older path the geofence count comes from the local GeoFences data file
				// rather than from zones; a DataFileException leaves the menu as inflated, with
				// both arrows still in it.
				DataFile.DataFileTable geofences = DataFiles.GeoFences.Select(new String[] { "CODE" });
				if (geofences.rows.length < 2) {
					menu.removeItem(R.id.menu_hits_back);
					menu.removeItem(R.id.menu_hits_next);
				}
			}
		} catch(DataFileException e) {

		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshHitsListing();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(geofenceid != null)
			outState.putInt("geofenceid", geofenceid);
		outState.putString("geofencedesc", geofencedesc);
	}

	@Override
	public void onPause() {
		KeyboardUtils.hideKeyboard(this);

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Finishes this activity and explicitly starts GeoFenceSelection, so back always lands on
		// the selection screen whatever the task stack holds.
		finish();

		Intent intentStallSelectionActivity = new Intent(this, GeoFenceSelection.class);
		startActivity(intentStallSelectionActivity);
	}

	/**
	 * Moves to the next zone in order, with a virtual "All" (-2) or "Other" (-1) entry after the
	 * last one; with zone ids 4, 7 and 9 it steps 4→7→9→All→4.
	 */
	public void NextMenuPressed() {
		try {
			if (new Version().isGreaterThanOrEqual("9.0.27.3")) {
				if (geofenceid != -2) {
					boolean makeAll = false;
					boolean next = false;
					for (int i = 0; i < zones.length; i++) {
						if (next) {
							geofenceid = zones[i].geofenceid;
							geofencedesc = zones[i].Description;
							makeAll = false;
							break;
						}
						// The zone after the current match is taken on the next loop turn; if the
						// match is the last zone, the loop ends with makeAll still true and the id
						// wraps to "All".
						if (zones[i].geofenceid == geofenceid) {
							next = true;
							makeAll = true;
						}
					}
					// makeAll stays false when the current id is not in zones, and in that case
					// the id is left unchanged.
					if (makeAll && geofenceid >= 0) {
						geofenceid = -2;
						geofencedesc = "All";
					}
				} else {
					geofenceid = zones[0].geofenceid;
					geofencedesc = zones[0].Description;
				}
				hitsPrompt.setText(geofencedesc);
				refreshHitsListing();
			} else {
				// Rows are sorted by description, so next steps through them alphabetically and
				// goes from the last one to "Other".
				DataFile.DataFileTable geofences = DataFiles.GeoFences.Select();
				geofences.SortBy("DESCRIPTION");

				if(geofenceid != -1) {
					boolean makeAll = false;
					boolean next = false;
					for(DataFile.DataFileRow geofence : geofences.rows) {
						if(!next) {
							if(((Integer) geofence.getField("GEOFENCEID").getValue()).intValue() == geofenceid) {
								next = true;
								makeAll = true;
							}
						} else {
							geofenceid = (Integer) geofence.getField("GEOFENCEID").getValue();
							geofencedesc = (String) geofence.getField("DESCRIPTION").getValue();
							makeAll = false;
							break;
						}
					}
					if(makeAll && geofenceid != -1) {
						geofenceid = -1;
						geofencedesc = "Other";
					}
				} else {
					// From "Other", the first row of the sorted table becomes current.
					DataFile.DataFileRow geofence = geofences.rows[0];
					geofenceid = (Integer) geofence.getField("GEOFENCEID").getValue();
					geofencedesc = (String) geofence.getField("DESCRIPTION").getValue();
				}
				hitsPrompt.setText(geofencedesc);
				refreshHitsListing();
			}
		} catch(DataFileException e) {
			Toast.makeText(this, "Error loading geofences", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirrors NextMenuPressed in reverse; with zone ids 4, 7 and 9 it steps 9→7→4→All→9, and from
	 * "All" it jumps to the last zone.
	 */
	public void BackMenuPressed() {
		try {
			if (new Version().isGreaterThanOrEqual("9.0.27.3")) {
				if (geofenceid != -2) {
					boolean makeAll = false;
					boolean next = false;
					for (int i = zones.length-1; i >= 0; i--) {
						if (next) {
							geofenceid = zones[i].geofenceid;
							geofencedesc = zones[i].Description;
							makeAll = false;
							break;
						}
						if (zones[i].geofenceid == geofenceid) {
							next = true;
							makeAll = true;
						}
					}
					if (makeAll && geofenceid >= 0) {
						geofenceid = -2;
						geofencedesc = "All";
					}
				} else {
					geofenceid = zones[zones.length-1].geofenceid;
					geofencedesc = zones[zones.length-1].Description;
				}
				hitsPrompt.setText(geofencedesc);
				refreshHitsListing();
			} else {
				DataFile.DataFileTable geofences = DataFiles.GeoFences.Select();
				// A descending sort lets the same forward loop step backwards through the
				// descriptions, and rows[0] below becomes the last one in alphabetical order.
				geofences.SortByDesc("DESCRIPTION");

				if (geofenceid != -1) {
					boolean makeAll = false;
					boolean next = false;
					for (DataFile.DataFileRow geofence : geofences.rows) {
						if (!next) {
							if (((Integer) geofence.getField("GEOFENCEID").getValue()).intValue() == geofenceid) {
								next = true;
								makeAll = true;
							}
						} else {
							geofenceid = (Integer) geofence.getField("GEOFENCEID").getValue();
							geofencedesc = (String) geofence.getField("DESCRIPTION").getValue();
							makeAll = false;
							break;
						}
					}
					if (makeAll && geofenceid != -1) {
						geofenceid = -1;
						geofencedesc = "Other";
					}
				} else {
					DataFile.DataFileRow geofence = geofences.rows[0];
					geofenceid = (Integer) geofence.getField("GEOFENCEID").getValue();
					geofencedesc = (String) geofence.getField("DESCRIPTION").getValue();
				}
				hitsPrompt.setText(geofencedesc);
				refreshHitsListing();
			}
		} catch(DataFileException e) {
			Toast.makeText(this, "Error loading geofences", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferencesAccessor.SettingPreferencesAccessor settingPrefs;
		switch(item.getItemId()) {
			case R.id.menu_hits_next:
				NextMenuPressed();
				return true;
			case R.id.menu_hits_back:
				BackMenuPressed();
				return true;
			// Each sort item toggles between ascending and descending when it is already the
			// active order, and otherwise starts ascending.
			case R.id.menu_hits_sort_distance:
				if(sortOrder == SortOrder.DISTANCE_ASC) {
					sortOrder = SortOrder.DISTANCE_DESC;
				} else {
					sortOrder = SortOrder.DISTANCE_ASC;
				}
				settingPrefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);
				// The new order is saved at once so the next onCreate restores it, then the cached
				// hits are re-rendered without a new fetch.
				settingPrefs.putString("hits_sort_order", sortOrder.toString());
				
				refreshHitsListingGUI();
				
				return true;
			case R.id.menu_hits_sort_plate:
				if(sortOrder == SortOrder.PLATE_ASC) {
					sortOrder = SortOrder.PLATE_DEC;
				} else {
					sortOrder = SortOrder.PLATE_ASC;
				}
				settingPrefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);
				settingPrefs.putString("hits_sort_order", sortOrder.toString());
				refreshHitsListingGUI();
				
				return true;
			case R.id.menu_hits_sort_hit_date:
				if(sortOrder == SortOrder.HIT_DATE_ASC) {
					sortOrder = SortOrder.HIT_DATE_DEC;
				} else {
					sortOrder = SortOrder.HIT_DATE_ASC;
				}
				
				settingPrefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);
				settingPrefs.putString("hits_sort_order", sortOrder.toString());
				
				refreshHitsListingGUI();
				return true;
			case R.id.menu_hits_sort_last_read_date:
				if(sortOrder == SortOrder.LAST_READ_ASC) {
					sortOrder = SortOrder.LAST_READ_DEC;
				} else {
					sortOrder = SortOrder.LAST_READ_ASC;
				}
				
				settingPrefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);
				settingPrefs.putString("hits_sort_order", sortOrder.toString());
				refreshHitsListingGUI();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void loadHitTypeSpinner() {
		List<VehicleHitType> hitTypeList = new ArrayList<VehicleHitType>();
		
		// Sentinel entry with id -1 that refreshHitsListingGUI reads as "no type filter".
		VehicleHitType all = new VehicleHitType();
		all.hittypeid = -1;
		all.Code = "ALL";
		all.Description = "All Hits";		
		hitTypeList.add(all);
		
		
		// The list holding the sentinel goes to GetVehicleHitTypes, and the array it returns is
		// the only source for both the spinner items and the row labels.
		hitTypes = VehicleHits.GetVehicleHitTypes(hitTypeList);
		
		hitTypeSpinnerAdapter = new HitTypeArrayAdapter(this, R.layout.edc_spinner_item);
		hitTypeSpinnerAdapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
		
		hitTypeSpinner = (Spinner)findViewById(R.id.activity_hits_spnTypes);
		hitTypeSpinner.setVisibility(View.VISIBLE);
		
		hitTypeSpinner.setAdapter(hitTypeSpinnerAdapter);
		
		hitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long itemid) {
				// Selection callbacks that arrive before the first fetch are skipped by the null
				// check, because there is nothing to render yet.
				if(hits != null)
					refreshHitsListingGUI();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// The spinner adapter is refilled from hitTypes, so the spinner shows exactly the entries
		// in that array and in the same order.
		hitTypeSpinnerAdapter.clear();	
		for(VehicleHitType type : hitTypes)
			hitTypeSpinnerAdapter.add(type);

	}
	
	private void refreshHitsListing() {
		if (geofenceid == null)
			return;
		// The network call runs off the UI thread, and geofenceid and geofenceids are read when
		// the thread runs rather than when this method is called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					VehicleHit[] serverHits;
					if (new Version().isGreaterThanOrEqual("9.0.27.3")) {
						// Uses the application-wide context rather than the activity, so the API
						// object does not hold on to this activity.
						serverHits = new AIMSAPI(AIMSMobile.context).GetGeoFenceHits(geofenceid, geofenceids);
					} else {
						serverHits = new AIMSAPI(AIMSMobile.context).GetGeoFenceHits(geofenceid);
					}

					// Results that arrive after the activity is destroyed are dropped rather than
					// posted to a dead window.
					if(!isDestroyed()) {
						final VehicleHit[] hits = serverHits;
						runOnUiThread(new Runnable() { public void run() {
							// The field is assigned on the UI thread, the same thread on which
							// refreshHitsListingGUI sorts and reads it; a null result leaves the
							// list as it was and shows no dialog.
							Hits.this.hits = hits;
							
							if(Hits.this.hits != null)
								refreshHitsListingGUI();
						}});
					}
				} catch (AIMSAPIConnectException e1) {
					if(!isDestroyed()) {
						runOnUiThread(new Runnable() { public void run() {
							Toast.makeText(Hits.this, "Error loading hit listing ", Toast.LENGTH_SHORT).show();
						}});
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Rebuilds the list from the cached hits using the current sort order and the spinner's type,
	 * and shows a dialog instead when there are no hits.
	 */
	private void refreshHitsListingGUI() {
		ListView lvHits = (ListView)findViewById(R.id.activity_hits_listview);
		
		mAdapter.clear();
		if(hits == null || hits.length == 0) {
			DialogHelper.showConfirmDialog(this, "No Hits", "No vehicle hits were found for this GeoFence", new DialogHelper.DialogButtonClick() {
				@Override public void onClick() {} });
		} else {
			// sorting the list view also sorts the backing hits array
			List<VehicleHit> hitList = Arrays.asList(hits);
			
			switch(sortOrder) {
				case HIT_DATE_ASC:
				    Collections.sort(hitList, new VehicleHit.VehicleHitDateComparator());
				    break;
				case HIT_DATE_DEC:
					Collections.sort(hitList, new VehicleHit.DecendingVehicleHitDateComparator());
					break;
				case LAST_READ_ASC:
					Collections.sort(hitList, new VehicleHit.VehicleHitReadDate());
					break;
				case LAST_READ_DEC:
					Collections.sort(hitList, new VehicleHit.DecendingVehicleHitReadDate());
					break;
				case PLATE_ASC:
					Collections.sort(hitList, new VehicleHit.PlateComperator());
					break;
				case PLATE_DEC:
					Collections.sort(hitList, new VehicleHit.DecendingPlateComperator());
					break;
				case DISTANCE_ASC:
					Collections.sort(hitList, new VehicleHit.DistanceComperator());
					break;
				case DISTANCE_DESC:
					Collections.sort(hitList, new VehicleHit.DecendingDistanceComperator());
					break;	
			}
			
			
			// Reads the spinner selection at render time, so changes to type and sort are both
			// applied on every call.
			VehicleHitType selectedType = hitTypeSpinnerAdapter.getItem(hitTypeSpinner.getSelectedItemPosition());
			
			
			for(VehicleHit hit : hits) {
				// Type -1 passes every hit, while any other type passes only hits with the same
				// id, so hits with a null hittypeid show only under "All Hits".
				if(selectedType.hittypeid == -1 || (hit.hittypeid != null && hit.hittypeid == selectedType.hittypeid))
					mAdapter.add(hit);
			}
			
			// The adapter is set again on each render, after it has been filled.
			lvHits.setAdapter(mAdapter);
		}
	}

	/**
	 * Replaces the zone list used by next and back, by the menu and by the detail intent;
	 * geofenceids is not rebuilt here.
	 */
	public void updateHitsZones(GeoFenceWithHits[] zones) {
		this.zones = zones;
	}

	private class HitTypeArrayAdapter
		extends ArrayAdapter<VehicleHitType> {

		HitTypeArrayAdapter(Context context, int resource) {
			super(context, resource);
		}

		/**
		 * Both the closed spinner and its dropdown show the type's Description at size 20, which
		 * TextView.setTextSize treats as scaled pixels.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView)super.getView(position, convertView, parent);
			VehicleHitType item = getItem(position);

			view.setText(item.Description);
			view.setTextSize(20);

			return view;
		}

		@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView)super.getDropDownView(position, convertView, parent);
			VehicleHitType item = getItem(position);

			view.setText(item.Description);
			view.setTextSize(20);

			return view;
		}
	}
	
	private class HitListingArrayAdapter extends ArrayAdapter<VehicleHit> {
		LayoutInflater mInflater;
	
		HitListingArrayAdapter(Context context, int resource) {
			super(context, resource);
			mInflater = LayoutInflater.from(context);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			RowViewHolder holder;
			// View holder pattern: the child views are looked up once per inflated row and stored
			// in its tag, and recycled rows reuse them.
			if(convertView == null) {
				view = mInflater.inflate(R.layout.activity_hits_row, parent, false);

				holder = new RowViewHolder();
				holder.layout = view.findViewById(R.id.activity_hits_row_layout);
				holder.hitPlate = (TextView)view.findViewById(R.id.activity_hits_row_hit_plate);
				holder.hitDistance = (TextView)view.findViewById(R.id.activity_hits_row_hit_distance);
				holder.hitType = (TextView)view.findViewById(R.id.activity_hits_row_hit_type);
				holder.hitUnknownVehicle = (TextView)view.findViewById(R.id.activity_hits_row_hit_unknown_vehicle);
				holder.hitDate = (TextView)view.findViewById(R.id.activity_hits_row_hit_date);
				holder.latestReadDate = (TextView)view.findViewById(R.id.activity_hits_row_hit_latest_read_date);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (RowViewHolder)view.getTag();
			}

			final VehicleHit hit = getItem(position);
			
			// The plate comes from the first read, while the distance and the last read date below
			// come from the final read in the array.
			if(hit.reads != null && hit.reads.length > 0) {
				if(hit.reads[0] != null && !StringUtils.isNullOrEmpty(hit.reads[0].PlateNumber))
					holder.hitPlate.setText("Plate: " + hit.reads[0].PlateNumber);
				else
					holder.hitPlate.setText("Plate: Unknown");
			}
			if(hit.reads != null && hit.reads.length > 0) {
				// A latitude or longitude of exactly zero counts as no fix, so the distance is
				// left blank rather than measured from 0,0.
				if(PingAlarm.getMostRecentLocation() != null && PingAlarm.getMostRecentLocation().Latitude != 0 && PingAlarm.getMostRecentLocation().Longitude != 0) {
					RealtimePing.GPSCoordinates rtc = PingAlarm.getMostRecentLocation();
					double dist = Misc.distanceBetweenPoints(rtc.Latitude, hit.reads[hit.reads.length - 1].gpsY, rtc.Longitude, hit.reads[hit.reads.length - 1].gpsX, 0, 0);
					// The distance is cut to whole metres, so 12.9 shows as "Distance: 12 m".
					holder.hitDistance.setText("Distance: " + (int)(dist) + " m");
				} else {
					holder.hitDistance.setText("");
				}



				String latestHitReadDate = "Last Read Date: ";
				if(hit.reads[hit.reads.length - 1] != null && hit.reads[hit.reads.length - 1].readDate != null)
					latestHitReadDate += (DateFormat.getDateInstance(DateFormat.SHORT,
								Locale.getDefault()).format(hit.reads[hit.reads.length - 1].readDate) +
							" " +
							DateFormat.getTimeInstance(DateFormat.SHORT,
								Locale.getDefault()).format(hit.reads[hit.reads.length - 1].readDate));
				else
					latestHitReadDate += "n/a";
				
				holder.latestReadDate.setText(latestHitReadDate);
			} else {
				holder.hitPlate.setText("");
				holder.hitDistance.setText("");
				holder.latestReadDate.setText("");
			}
			
			if(hit.hittypeid != null) {
				String hitType = new String();
				
				// Linear search through the spinner's types; if no id matches, the label stays
				// "Hit Type: " with nothing after it.
				for(VehicleHitType type : hitTypes) {
					if(hit.hittypeid == type.hittypeid) {
						hitType = type.Description;						
						break;
					}
				}
				holder.hitType.setText("Hit Type: " + hitType);
			} else
				holder.hitType.setText("Hit Type: None");
			
			// A null vehicle_unknown hides the line but keeps its space, while true or false show
			// Unknown or Known.
			if(hit.vehicle_unknown != null) {
				holder.hitUnknownVehicle.setVisibility(View.VISIBLE);
				if(hit.vehicle_unknown)
					holder.hitUnknownVehicle.setText("Vehicle: Unknown");
				else
					holder.hitUnknownVehicle.setText("Vehicle: Known");	
			} else {
				holder.hitUnknownVehicle.setVisibility(View.INVISIBLE);
			}
			String hitDate = "Hit Date: ";
			if(hit.hitDate != null)
				hitDate += (DateFormat.getDateInstance(DateFormat.SHORT,
							Locale.getDefault()).format(hit.hitDate) +
						" " +
						DateFormat.getTimeInstance(DateFormat.SHORT,
							Locale.getDefault()).format(hit.hitDate));
			else
				hitDate += "n/a";
			
			holder.hitDate.setText(hitDate);
			
			
			
			// Row colour: dark red when the hit has no badge, green when its badge matches the
			// current badge, and yellow for any other badge.
			if(hit.badgeid == null)
				holder.layout.setBackgroundColor(getResources().getColor(R.color.dark_red));
			else
				if (AIMSMobile.getBadge() != null && hit.badgeid == AIMSMobile.getBadge().getBadgeID())
					holder.layout.setBackgroundColor(getResources().getColor(R.color.green));
				else
					holder.layout.setBackgroundColor(getResources().getColor(R.color.yellow4));
			
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the detail screen for this hit and passes the zone list on with it.
					Intent i = new Intent(Hits.this, HitDetail.class);
					i.putExtra("vhitid", hit.vhitid);
					i.putExtra("zones", zones);

					startActivity(i);
				}
			});
			
			return view;
		}
		
		/**
		 * Holds the child views of one row so that getView can fill a recycled row without
		 * searching its views again.
		 */
		private class RowViewHolder {
			View layout;
			
			TextView hitPlate;
			TextView hitDistance;
			TextView hitType;
			TextView hitUnknownVehicle;
			TextView hitDate;
			TextView latestReadDate;
		}
		
		
	}
}
