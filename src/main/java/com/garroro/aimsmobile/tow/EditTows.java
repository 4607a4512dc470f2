/*
 * Shows a list of tows that can be opened, and a New button that starts IssueTow. On each resume,
 * RefreshTowListing builds the list from the new tows returned by GetTows. When the active-tows
 * field is enabled, it also adds active tows fetched from the API on a background thread. It then
 * sorts the list by the key in sortBy and hands it to a fresh EditTowArrayAdapter. The options
 * menu changes sortBy and rebuilds the list. Tapping a row opens ViewTow with that Tow as an
 * extra, and the adapter colours each row by newness, status and position.
 */
package com.garroro.aimsmobile.tow;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetTows;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.RealtimeActiveTow;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class EditTows extends AIMSMobileActivity
{
    /**
     * Array of tow objects shown in the list.
     * This array is sorted based on the user's selected option.
     */
    Tow[] tow;

    /**
     * Variable represents how the ListView should be sorted
     */
    private String sortBy = "towDateDescending"; //default sorting is date order

    /**
     * ProgressDialog shown while the active tows are loaded.
     */
    private ProgressDialogHelper.EDCProgressDialog dialog;

    /**
     * Did we successfully load the active tows?
     */
    public static boolean loadedActiveTows = true;

    /**
     * Array of realtime active tows. Will be converted into Tow objects.
     */
    RealtimeActiveTow[] realtime_active_tows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crashlytics breadcrumb, so crash reports show that this screen was created.
		FirebaseCrashlytics.getInstance().log("EditTows.onCreate() called");
		super.setContentView(R.layout.activity_edit_tows);

		// When the base activity reports cleared, the buttons are left without listeners; onResume
		// still calls RefreshTowListing because it is a separate callback.
		if (super.cleared()) {
			super.stop();
		}
		else {

			//GET ELEMENTS
			Button button_left = (Button) super.findViewById(R.id.bottom_action_bar_button_left);
			Button button_right = (Button) super.findViewById(R.id.bottom_action_bar_button_right);


			//LEFT BUTTON
			button_left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The left button closes this screen and returns to whatever activity started
					// it.
					finish();
				}
			});


			//RIGHT BUTTON
			button_right.setText("New");
			// When IssueTow returns, onResume rebuilds the list, so a newly issued tow appears
			// without extra wiring here.
			button_right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(EditTows.this, IssueTow.class);
					startActivity(i);
				}
			});

		}
	}


	@Override
    public void onResume ()
    {
    	super.onResume();
    	// Every list build, including the first one, happens here, so tows changed in ViewTow or
    	// IssueTow show up on return.
    	RefreshTowListing();
    } 


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_edit_tows, menu);
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The action-bar home item behaves like the back button and consumes the event.
    	if (item.getItemId() == android.R.id.home)
    	{
    		onBackPressed();
    		return true;
    	}
    	else
    	{
            // Each sort item stores a key and rebuilds at once; the key strings must match those
            // compared in RefreshTowListing, or the list keeps insertion order (new tows first,
            // then active tows).
            switch (item.getItemId()) {
                    case R.id.menu_view_tow_sort_by_date_ascending:
                		sortBy = "towDateAscending";
                        RefreshTowListing();
                        break;

                    case R.id.menu_view_tow_sort_by_date_descending:
                		sortBy = "towDateDescending";
                        RefreshTowListing();
                    	break;

                    case R.id.menu_view_tow_sort_by_tow_number_ascending:
                		sortBy = "towNumberAscending";
                        RefreshTowListing();
                    	break;

                    case R.id.menu_view_tow_sort_by_tow_number_descending:
                		sortBy = "towNumberDescending";
                        RefreshTowListing();
                        break;
                        
                    default:
                            break;
            }
    	}
        // Sort selections and unknown items fall through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    
    /**
     * Should reload all listings from the API and database.
     */
	private void RefreshTowListing() {
    	// Final so the anonymous runnables can capture them; each build clears them first, so
    	// repeated refreshes do not pile up entries.
    	final List<Tow> finalActiveTows = new ArrayList<>();
		final List<Tow> newTows = new ArrayList<>();
		final List<Tow> allTows = new ArrayList<>();
    	
		//-----------------------------------------------------------------------------------------------
		// IF ViewActiveTowsEnabled = True
		//-----------------------------------------------------------------------------------------------
		if (Config.isFieldEnabled(DataFields.DISPLAY_ACTIVE_TOWS))
		{
			//new thread to get active data
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					//dialog needs to belong to the UI thread, so run this on UI thread
					EditTows.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Shown on the UI thread; the same dialog field is dismissed at the
							// end of the UI-thread list build further down.
							dialog = ProgressDialogHelper.showEDCProgressDialog(EditTows.this, "Loading " + Config.getDisplayStatus() + " Boots/Tows", "Please wait...", true, true);
							dialog.setMax(1);
						}
					});

					//load active tows from API
					try
					{
						// The Version comparison picks the API call: at or above the given version
						// string the trailer lookup is used, otherwise the plain one. The result
						// is kept in a field, so the later UI-thread runnable can read it.
						if (new Version().isGreaterThanOrEqual("9.0.17.4"))
							realtime_active_tows = (new AIMSAPI(AIMSMobile.context)).LookupActiveTowsWithTrailer();
						else
							realtime_active_tows = (new AIMSAPI(AIMSMobile.context)).LookupActiveTows();
						// Static, so the outcome of the last load is readable outside this
						// instance.
						loadedActiveTows = true;
					}
					catch (AIMSAPIConnectException ex)
					{
                        // The toasts are only posted while the activity exists; the second one is
                        // added only when the ActiveTows_xml file is present.
                        if (!isDestroyed())
                        {
							//toast that loading active tows failed
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(EditTows.this, "Error loading current " + Config.getDisplayStatus() + " Boots/Tows", Toast.LENGTH_LONG).show();

									if (DataFiles.ActiveTows_xml.exists())
										Toast.makeText(EditTows.this, "Loading last known current " + Config.getDisplayStatus() + " Boots/Tows from file", Toast.LENGTH_LONG).show();
								}
							});
                        }

						//we just failed to load active tows
						loadedActiveTows = false;
					}

                    // The list build below runs after both success and failure, using whatever
                    // realtime_active_tows was last assigned, and only while the activity is
                    // alive.
                    if (!isDestroyed())
                    {
                        //the active tows were loaded on this background thread,
                        //so the list has to be updated back on the UI thread
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //now that we have the new active tows from the API call, we
                                //can display them in the ListView

                                allTows.clear();
                                newTows.clear();
                                finalActiveTows.clear();
                                // API records are turned into Tow objects and passed through
                                // GetTows.getActiveTows before display.
                                finalActiveTows.addAll(GetTows.getActiveTows(Tow.CreateActiveTows(realtime_active_tows)));
                                for (Tow t : GetTows.getNewTows())
                                {
                                    // The isNew flag is what the adapter uses to paint these rows
                                    // yellow.
                                    t.isNew = true;
                                    newTows.add(t);
                                }
                                // New tows are added ahead of active ones, so with 2 new and 3
                                // active tows the unsorted list has 5 rows, with the new ones at
                                // positions 0 and 1.
                                allTows.addAll(newTows);
                                allTows.addAll(finalActiveTows);
                                // The descending comparators swap the arguments (b against a), so
                                // a tow from today sorts above one from yesterday; the ascending
                                // ones compare a against b.
                                if (sortBy.equals("towDateDescending")) {
                                    Collections.sort(allTows, new Comparator<Tow>() {
                                        public int compare(Tow a, Tow b) {
                                            return b.TowDate.compareTo(a.TowDate);
                                        }
                                    });
                                } else if (sortBy.equals("towDateAscending")) {
                                    Collections.sort(allTows, new Comparator<Tow>() {
                                        public int compare(Tow a, Tow b) {
                                            return a.TowDate.compareTo(b.TowDate);
                                        }
                                    });
                                } else if (sortBy.equals("towNumberDescending")) {
                                    Collections.sort(allTows, new Comparator<Tow>() {
                                        public int compare(Tow a, Tow b) {
                                            return b.Number.compareTo(a.Number);
                                        }
                                    });
                                } else if (sortBy.equals("towNumberAscending")) {
                                    Collections.sort(allTows, new Comparator<Tow>() {
                                        public int compare(Tow a, Tow b) {
                                            return a.Number.compareTo(b.Number);
                                        }
                                    });
                                }

                                // Snapshot of the sorted list kept in the field, which the adapter
                                // is filled from.
                                tow = allTows.toArray(new Tow[]{});


                                //FIND THE LIST VIEW IN THE LAYOUT XML
                                ListView list = EditTows.this.findViewById(R.id.activity_edit_tows_list);

                                //SET THE LIST ADAPTER
								final EditTowArrayAdapter adapter = new EditTowArrayAdapter(EditTows.this, R.layout.activity_edit_tows_row);
                                // A new adapter is built on each refresh instead of updating the
                                // old one, so the list always matches the latest sort.
                                adapter.addAll(tow);
                                list.setAdapter(adapter);

                                //SET THE ITEM CLICK LISTENER
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long arg) {
                                        // The item is looked up by position in this refresh's
                                        // adapter; putExtra requires Tow to be Serializable or
                                        // Parcelable.
                                        Tow t = adapter.getItem(position);
                                        Intent i = new Intent(EditTows.this, ViewTow.class);
                                        i.putExtra("tow", t);
                                        startActivity(i);
                                    }
                                });

								//stop showing the progress dialog
                                if (!isDestroyed()) {
                                    // Guards against dismissing after the activity has been
                                    // destroyed.
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
			    }
			});

			//start getting data in a separate thread
			thread.start();
		}
		//-----------------------------------------------------------------------------------------------
		// ELSE
		//-----------------------------------------------------------------------------------------------
		else
		{
			// Without active tows, everything runs synchronously on the UI thread with no dialog:
			// only new tows are listed, using the same sort and adapter steps.
			allTows.clear();
			newTows.clear();
			for (Tow t : GetTows.getNewTows())
			{
				t.isNew = true;
				newTows.add(t);
			}
			allTows.addAll(newTows);
			if (sortBy.equals("towDateDescending"))
			{
				Collections.sort(allTows, new Comparator<Tow>() {
					public int compare(Tow a, Tow b)
					{
						return b.TowDate.compareTo (a.TowDate);
					}});
			}
			else if (sortBy.equals("towDateAscending"))
			{
				Collections.sort(allTows, new Comparator<Tow>() {
					public int compare(Tow a, Tow b)
					{
						return a.TowDate.compareTo (b.TowDate);
					}});
			}
			else if (sortBy.equals("towNumberDescending"))
			{
				Collections.sort(allTows, new Comparator<Tow>() {
					public int compare(Tow a, Tow b)
					{
						return b.Number.compareTo (a.Number);
					}});
			}
			else if (sortBy.equals("towNumberAscending"))
			{
				Collections.sort(allTows, new Comparator<Tow>() {
					public int compare(Tow a, Tow b)
					{
						return a.Number.compareTo (b.Number);
					}});
			}

			// As in the threaded branch, tow holds the sorted array the adapter is filled from.
			tow = allTows.toArray(new Tow[] {});

			
			//FIND THE LIST VIEW IN THE LAYOUT XML
			ListView list = (ListView) this.findViewById(R.id.activity_edit_tows_list);

			//SET THE LIST ADAPTER
			final EditTowArrayAdapter mAdapter = new EditTowArrayAdapter(EditTows.this, R.layout.activity_edit_tows_row);
			mAdapter.addAll(tow);
			list.setAdapter(mAdapter);

			//SET THE ITEM CLICK LISTENER
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
					// The adapter is final so this listener can read rows by position.
					Tow t = mAdapter.getItem(position);
					Intent i = new Intent (EditTows.this, ViewTow.class);
					i.putExtra("tow", t);
					startActivity(i);
				}
			});
	 	}
    }

    /**
     * Binds Tow objects to activity_edit_tows_row views, reusing recycled rows through a
     * RowViewHolder kept in each row's tag.
     */
    private class EditTowArrayAdapter extends ArrayAdapter<Tow>
    {
    	LayoutInflater mInflater; 
    	
		EditTowArrayAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
        	// Cached once per adapter so getView does not look it up for every row.
        	mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			RowViewHolder vh = null;
			// A fresh row is inflated and its child views found once; recycled rows get them back
			// from the tag, which avoids repeated findViewById calls.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.activity_edit_tows_row, parent, false);

				//CREATE THE VIEW HOLDER
				vh = new RowViewHolder();
				vh.layout = convertView.findViewById(R.id.activity_edit_tows_row_layout);
				vh.row_label = convertView.findViewById(R.id.activity_edit_tows_row_label);
				vh.row_sublabel_plate = convertView.findViewById(R.id.activity_edit_tows_row_sublabel_plate);
				vh.row_sublabel_date = convertView.findViewById(R.id.activity_edit_tows_row_sublabel_date);
				
				//STORE THE VIEW HOLDER IN THE CONVERTVIEW FOR LATER
				convertView.setTag(vh);
			}
			else
			{
				vh = (RowViewHolder)convertView.getTag();
			}
			
			// Every branch below sets a background, so a recycled row does not keep a colour from
			// the tow it showed before.
			Tow t = getItem (position);

			//Highlight new tows and tows from today yellow---------------
			//Highlight towed released red-------------------------------
			//if this ACTIVE TOW was issued on the current day -------------
			if (Config.isFieldEnabled(DataFields.DISPLAY_ACTIVE_TOWS))
			{
				Calendar towCalendar = Calendar.getInstance();
				towCalendar.setTime(t.TowDate);
				Calendar nowCalendar = Calendar.getInstance();
				// A tow counts as from today when both year and day-of-year match. For example, a
				// tow at 08:00 today turns yellow and one at 23:59 yesterday does not. Setting
				// isNew here changes the Tow itself, so the grey and default checks below skip it.
				if (t.isNew || (towCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR) && towCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR))) {
					vh.layout.setBackgroundResource(R.drawable.on_yellow_alt_row_background);
					t.isNew = true;

					//-----------------------------------------------------------------------------------------------
					// IF this ACTIVE TOW has a RELEASED status
					//-----------------------------------------------------------------------------------------------
					try {
						// The first CODE value for the status id is compared with RELEASED to turn
						// the row red; any exception in the lookup leaves the yellow background.
						if (t.statusid != null && DataFiles.TowStatus.Select(t.statusid, "CODE")[0].toString().equals("RELEASED"))
							vh.layout.setBackgroundResource(R.drawable.on_light_red_alt_row_background);
					} catch (Exception ex) {
					}
					//-----------------------------------------------------------------------------------------------
					// END IF this ACTIVE TOW has a RELEASED status
					//-----------------------------------------------------------------------------------------------

				}
			}
			//-----------------------------------------------------------------------------------------------
			// ENDIF ViewActiveTowsEnabled
			//-----------------------------------------------------------------------------------------------

			//-----------------------------------------------------------------------------------------------
			// change the row color
			//-----------------------------------------------------------------------------------------------
			if (Config.isFieldEnabled(DataFields.DISPLAY_ACTIVE_TOWS) && !t.isNew)
				vh.layout.setBackgroundResource(R.drawable.default_list_background);
			// This runs after the default-background check, so the grey overrides it: with active
			// tows shown, a non-new row at position 3 is grey and one at position 2 is default.
			if ((position % 2) == 1 && !t.isNew)
				vh.layout.setBackgroundResource(R.drawable.on_grey_alt_row_background);
			
			vh.row_label.setText(t.Number);
			//SHOW THE STATUS IF THE STATUS FIELD IS ENABLED
			if (Config.isFieldEnabled(DataFields.STATUSID))
			{
				try
				{
					// The status DESCRIPTION is appended to the vehicle text; if the lookup
					// throws, only the vehicle is shown.
					vh.row_sublabel_plate.setText(t.Vehicle.toString() + "    Status: " + DataFiles.TowStatus.Select(t.statusid, "DESCRIPTION")[0].toString());
				}
				catch (Exception ex)
				{
					vh.row_sublabel_plate.setText(t.Vehicle.toString());
				}
			}
			else
			{
				vh.row_sublabel_plate.setText(t.Vehicle.toString());
			}
			// Date and time use the device locale's short formats, joined by a space.
			vh.row_sublabel_date.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(t.TowDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(t.TowDate));
			
			return convertView;
		}
		
		/**
		 * Holds the row views found at inflation, so they are looked up only once per row.
		 */
		private class RowViewHolder
		{
			View layout;
			TextView row_label;
			TextView row_sublabel_plate;
			TextView row_sublabel_date;
		}
    }
}
