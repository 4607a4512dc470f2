package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.RealTimeObservedTicket;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lists observed Non-Vehicle Tickets, both loaded from the server and stored locally. Supported actions:
 *
 *     -Sort ticket listing
 *     -View individual observed tickets
 *     -Start issuing a new Non-Vehicle Ticket
 */
public class EditNonVehicleTickets extends AIMSMobileActivity {
    /**
     * Created on the UI thread at the start of each refresh. Dismissed when loading finishes or in
     * onPause. Null until the first refresh runs.
     */
    private ProgressDialogHelper.EDCProgressDialog dialog;
    Ticket[] tickets;
    /**
     * Raw server results. The loader thread and the paging thread write this, and the UI thread
     * reads it. The paging thread also sorts this array in place by ticketid.
     */
    RealTimeObservedTicket[] realtime_tickets;
    /**
     * Overwritten from the "CEDefaultSort" preference at the start of every refresh, which uses
     * the same default.
     */
    private String sortBy = "ticketGPS";

    /**
     * A flag indicating whether the last lookup of Observed Non-Vehicle Tickets completed without a connection error.
     */
    public static boolean loadedObservedTickets = true;

    /**
     * Controls whether scrolling to the bottom loads another page. It is cleared when the first
     * lookup returns fewer than 200 observations, and while a page request runs. It is set again
     * on resume, after a page of 200 or more, or after a connection error.
     */
    private boolean canRetrieveObservations = true;

    /**
     * Initialize GUI elements, such as the bottom action bar buttons
     * @param savedInstanceState A Bundle object representing the saved instance state of the Activity, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_non_vehicle_tickets);

        // Restores the paging flag. onResume sets it back to true before the first refresh, so the
        // restored value does not last past that.
        if(savedInstanceState != null && savedInstanceState.containsKey("observation")){
            this.canRetrieveObservations = savedInstanceState.getBoolean("observation");
        }

        // The bottom action bar is only wired up when cleared() returns false.
        if(cleared()) {
            stop();
        } else {
            //Set up the bottom action bar
            Button left_button = findViewById(R.id.bottom_action_bar_button_left);

            //Add listener to the left button
            left_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Simulate pressing the "Back" Button
                    finish();
                }
            });

            Button right_button = findViewById(R.id.bottom_action_bar_button_right);
            right_button.setText("New");
            right_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EditNonVehicleTickets.this, IssueNonVehicleTicket.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Dismisses a currently showing progress dialog when the Activity is paused / finished
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Refresh the listing to make sure the data is still valid
     */
    @Override
    public void onResume() {
        //Call default onResume() behavior
        super.onResume();
        // Reset before each refresh so paging is allowed again. The refresh clears it once more if
        // the server returns fewer than 200 observations.
        canRetrieveObservations = true;
        RefreshNonVehicleTicketListing();
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     *
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.activity_edit_non_vehicle_tickets, menu);
        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p>
     * Derived classes should call through to the base class for it to
     * perform the default menu handling.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The Home/Up button
        // behaves like the "Back" button.
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_view_non_vehicle_ticket_sort_by_gps:
                // Each sort option stores the preference first, because the refresh reads the sort
                // order from preferences rather than taking it as a parameter.
                updateSortOrder("ticketGPS");
                RefreshNonVehicleTicketListing();
                break;
            case R.id.menu_view_non_vehicle_ticket_sort_by_account_num:
                updateSortOrder("ticketAccNum");
                RefreshNonVehicleTicketListing();
                break;
            case R.id.menu_view_non_vehicle_ticket_sort_by_date_descending:
                updateSortOrder("ticketDateDesc");
                RefreshNonVehicleTicketListing();
                break;
            case R.id.menu_view_non_vehicle_ticket_sort_by_date_ascending:
                updateSortOrder("ticketDateAsc");
                RefreshNonVehicleTicketListing();
                break;
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateSortOrder(String preference) {
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putString("CEDefaultSort", preference).apply();
    }

    /**
     * Rebuilds the whole listing. A worker thread does the server lookup and the issued-ticket
     * file read. The UI thread then does the filtering, merging, sorting and a fresh adapter. The
     * lists are final so the inner Runnables, including the later paging thread, can use them.
     */
    private void RefreshNonVehicleTicketListing() {
        final List<Ticket> allTickets   = new ArrayList<>();
        final List<Ticket> localTickets = new ArrayList<>();
        final List<Ticket> loadedTickets = new ArrayList<>();
        final List<String> issuedTicketNumbers = new ArrayList<>();
        final List<String> loadedTicketNumbers = new ArrayList<>();

        //Get default sort order
        this.sortBy = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getString("CEDefaultSort", "ticketGPS");

        //Show the progress dialog then make the call on a new thread to avoid hanging up the GUI
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Show progress dialog
                EditNonVehicleTickets.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // This Runnable is queued before the one that dismisses the dialog, and
                        // the UI thread runs them in order, so dialog is set by the time it is
                        // dismissed.
                        EditNonVehicleTickets.this.dialog = ProgressDialogHelper.showEDCProgressDialog(EditNonVehicleTickets.this, getString(R.string.edit_non_vehicle_ticket_loading), "Please wait...", true, true);
                        EditNonVehicleTickets.this.dialog.setMax(1);
                    }
                });

                //Query server for the listing contents
                try {
                    Version version = new Version();
                    // Below this version no lookup is made. realtime_tickets keeps whatever the
                    // previous refresh stored, and loadedObservedTickets is still set to true.
                    if(version.isGreaterThanOrEqual("9.0.27.1")) {
                        AIMSAPI api = new AIMSAPI(AIMSMobile.context);
                        EditNonVehicleTickets.this.realtime_tickets = api.LookupObservedNonVehicleTickets();

                        if(EditNonVehicleTickets.this.realtime_tickets != null) {
                            // 200 is treated as a full page. For example, 150 results mean there
                            // is nothing more to fetch, so paging is disabled. Exactly 200 leaves
                            // the flag as it was.
                            if (EditNonVehicleTickets.this.realtime_tickets.length < 200) {
                                EditNonVehicleTickets.this.canRetrieveObservations = false;
                            }
                        }
                    }

                    EditNonVehicleTickets.loadedObservedTickets = true;
                } catch (AIMSAPIConnectException e) {
                    // Skip the toast when the Activity is already going away.
                    if (EditNonVehicleTickets.this.isFinishing() == false && EditNonVehicleTickets.this.isDestroyed() == false) {
                        //This error needs to be shown on the GUI thread
                        EditNonVehicleTickets.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(EditNonVehicleTickets.this, getString(R.string.edit_non_vehicle_ticket_error_loading), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    EditNonVehicleTickets.loadedObservedTickets = false;
                }

                try{
                    issuedTicketNumbers.clear();

                    // Numbers of observations already issued as tickets; these are left out of the
                    // server results below. A read error leaves this list empty or partial.
                    XmlDataFile compliedTickets = new XmlDataFile(DataFiles.TicketIssueObs_xml);

                    if(DataFiles.TicketIssueObs_xml.exists()) {
                        compliedTickets.ReadFile(new String[] {DataFields.TICKET_NUMBER.toString()});
                        issuedTicketNumbers.addAll(Arrays.asList(compliedTickets.getKeys()));
                    }
                }catch(DataFileException e){
                    //Ignore file read errors
                }

                // If the Activity finished while loading, nothing is built and the dialog is left
                // for onPause to dismiss.
                if (EditNonVehicleTickets.this.isFinishing() == false && EditNonVehicleTickets.this.isDestroyed() == false) {
                    //All other operations must run on a GUI thread
                    EditNonVehicleTickets.this.runOnUiThread(new Runnable() {
                        public void run() {
                            loadedTickets.clear();
                            localTickets.clear();
                            allTickets.clear();
                            loadedTicketNumbers.clear();

                            // Ticket numbers that are complied or voided, merged from both files.
                            // Server observations with these numbers are hidden. An error on the
                            // first file skips reading the second.
                            HashMap<String, Boolean> hidden_observations = new HashMap<>();

                            try{
                                String[] matches;
                                XmlDataFile file = new XmlDataFile(DataFiles.CompliedObservations_xml);
                                if(DataFiles.CompliedObservations_xml.exists()) {
                                    file.ReadFile(new String[]{DataFields.TICKET_NUMBER.toString()});
                                    matches = file.getKeys();

                                    for(String key : matches){
                                        hidden_observations.put(key, true);
                                    }
                                }

                                XmlDataFile file2 = new XmlDataFile(DataFiles.ObservationVoids_xml);
                                if(DataFiles.ObservationVoids_xml.exists()) {
                                    file2.ReadFile(new String[]{DataFields.TICKET_NUMBER.toString()});
                                    matches = file2.getKeys();

                                    for(String key : matches){
                                        hidden_observations.put(key, true);
                                    }
                                }
                            }catch(DataFileException e){
                                //Keep whatever was read before the error
                            }

                            //Grab list of Local Observed Tickets
                            localTickets.addAll(Arrays.asList(GetTickets.GetObservedTickets()));

                            //Build list of RealTime Observed Tickets
                            Ticket[] ticket_array = Ticket.CreateObservedTickets(EditNonVehicleTickets.this.realtime_tickets);
                            // A server observation is listed only when it is neither issued nor
                            // hidden. Local tickets are not passed through these filters.
                            for (Ticket ticket : ticket_array) {
                                if(!issuedTicketNumbers.contains(ticket.Number)) {
                                    if (!hidden_observations.containsKey(ticket.Number)) {
                                        loadedTickets.add(ticket);
                                        loadedTicketNumbers.add(ticket.Number);
                                    }
                                }
                            }

                            //Add Real RealTime Tickets First
                            allTickets.addAll(loadedTickets);

                            //Add Local Tickets Second
                            for(Ticket ticket : localTickets){
                                // A local ticket with the same number as a listed server ticket is
                                // dropped, so the server copy wins and appears once. A local
                                // ticket whose server copy was filtered out is still added.
                                if (!loadedTicketNumbers.contains(ticket.Number)){
                                    allTickets.add(ticket);
                                }
                            }

                            //Initialize the sorting logic
                            if (EditNonVehicleTickets.this.sortBy.equals("ticketGPS")) {
                                // A stored sort value matching none of the four options leaves the
                                // merged order (server tickets first, then local) unsorted.
                                Collections.sort(allTickets, new Comparator<Ticket>() {
                                    // The location is read once when the comparator is created, so
                                    // the whole sort uses one reference point.
                                    RealtimePing.GPSCoordinates coordinates = PingAlarm.getMostRecentLocation();

                                    @Override
                                    public int compare(Ticket o1, Ticket o2) {
                                        int result = 0;
                                        if (coordinates != null) {
                                            // With no location, or a zero latitude or longitude,
                                            // every pair compares equal. Collections.sort is
                                            // stable, so the merged order is kept.
                                            if (coordinates.Latitude != 0 && coordinates.Longitude != 0) {
                                                // Arguments are passed as latitude, latitude,
                                                // longitude, longitude, in that order.
                                                result = Double.compare(Misc.distanceBetweenPoints(coordinates.Latitude, o1.gpsCoordinate.Latitude, coordinates.Longitude, o1.gpsCoordinate.Longitude, 0, 0), Misc.distanceBetweenPoints(coordinates.Latitude, o2.gpsCoordinate.Latitude, coordinates.Longitude, o2.gpsCoordinate.Longitude, 0, 0));
                                            }
                                        }
                                        return result;
                                    }
                                });
                            } else if (EditNonVehicleTickets.this.sortBy.equals("ticketAccNum")) {
                                Collections.sort(allTickets, new Comparator<Ticket>() {
                                    @Override
                                    public int compare(Ticket o1, Ticket o2) {
                                        // The operands are reversed, so account numbers sort in
                                        // descending order. Tickets without one go last.
                                        if (o1.AccountContact.AccountNumber == null || o2.AccountContact.AccountNumber == null) {
                                            return (o1.AccountContact.AccountNumber == null ? 1 : 0) - (o2.AccountContact.AccountNumber == null ? 1 : 0);
                                        }
                                        return o2.AccountContact.AccountNumber.compareTo(o1.AccountContact.AccountNumber);
                                    }
                                });
                            } else if (EditNonVehicleTickets.this.sortBy.equals("ticketDateDesc")) {
                                Collections.sort(allTickets, new Comparator<Ticket>() {
                                    @Override
                                    public int compare(Ticket o1, Ticket o2) {
                                        // Newest observation first.
                                        return o2.ObservedDate.compareTo(o1.ObservedDate);
                                    }
                                });
                            } else if (EditNonVehicleTickets.this.sortBy.equals("ticketDateAsc")) {
                                Collections.sort(allTickets, new Comparator<Ticket>() {
                                    @Override
                                    public int compare(Ticket o1, Ticket o2) {
                                        // Oldest observation first.
                                        return o1.ObservedDate.compareTo(o2.ObservedDate);
                                    }
                                });
                            }

                            //Set the Tickets to the listing in cached form
                            EditNonVehicleTickets.this.tickets = allTickets.toArray(new Ticket[]{});

                            //Get a reference to the ListView
                            final ListView mList = findViewById(R.id.activity_edit_non_vehicle_tickets_list);

                            //Wire the ListView to the adapter
                            final EditNonVehicleTicketArrayAdapter mAdapter = new EditNonVehicleTicketArrayAdapter(EditNonVehicleTickets.this, R.layout.activity_edit_non_vehicle_tickets_row);
                            // A new adapter and new listeners replace the old ones on every
                            // refresh. Rows added by earlier paging are not carried over; the
                            // listing starts again from the current realtime_tickets.
                            mAdapter.addAll(EditNonVehicleTickets.this.tickets);
                            mList.setAdapter(mAdapter);
                            mList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {

                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    Version version = new Version();
                                    if(version.isGreaterThanOrEqual("9.0.38.7", "9.0.39.7")) {
                                        // Load the next page only when all of these hold: paging
                                        // is allowed, the adapter and the merged list both hold at
                                        // least 200 rows, and the last row is fully on screen.
                                        if (EditNonVehicleTickets.this.canRetrieveObservations == true &&
                                                view.getAdapter().getCount() >= 200 &&
                                                allTickets.size() >= 200 &&
                                                view.getLastVisiblePosition() == view.getAdapter().getCount() - 1 &&
                                                view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {//Update Adapter on LastVisibleItem
                                            // Cleared before the thread starts so the repeated
                                            // onScroll calls while at the bottom start only one
                                            // request.
                                            EditNonVehicleTickets.this.canRetrieveObservations = false;
                                            final AIMSAPI api = new AIMSAPI(EditNonVehicleTickets.this);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Toast needs a Looper on this worker thread.
                                                        // Looper.loop() at the end then runs the messages
                                                        // already due and returns, because the looper is
                                                        // quit just before it.
                                                        Looper.prepare();
                                                        Toast.makeText(AIMSMobile.context, "Loading additional observations", Toast.LENGTH_LONG).show();
                                                        // Arrays.asList is backed by realtime_tickets, so
                                                        // this sort reorders that array itself. Element 0
                                                        // then holds the lowest ticketid, which is sent as
                                                        // the point to continue from. For example, ids 500
                                                        // to 699 send 500.
                                                        List<RealTimeObservedTicket> obs_list = Arrays.asList(EditNonVehicleTickets.this.realtime_tickets);
                                                        obs_list.sort(new Comparator<RealTimeObservedTicket>() {
                                                            @Override
                                                            public int compare(RealTimeObservedTicket o1, RealTimeObservedTicket o2) {
                                                                return o1.ticketid.compareTo(o2.ticketid);
                                                            }
                                                        });
                                                        // Copied into an ArrayList because the list from
                                                        // Arrays.asList is fixed-size, and the addAll below
                                                        // would throw on it.
                                                        List<RealTimeObservedTicket> realtime_tickets = new ArrayList<>(Arrays.asList(api.LookupAdditionalObservedNonVehicleTickets(obs_list.get(0).ticketid)));

                                                        // Filtered with the issued and hidden sets captured
                                                        // by the refresh that created this listener; they
                                                        // are not re-read here. Results are not checked
                                                        // against local tickets.
                                                        List<Ticket> filteredRealTimeTickets = new ArrayList<>();
                                                        Ticket[] ticket_array = Ticket.CreateObservedTickets(realtime_tickets.toArray(new RealTimeObservedTicket[]{}));
                                                        for (Ticket ticket : ticket_array) {
                                                            if (!issuedTicketNumbers.contains(ticket.Number)) {
                                                                if (!hidden_observations.containsKey(ticket.Number)) {
                                                                    filteredRealTimeTickets.add(ticket);
                                                                }
                                                            }
                                                        }

                                                        //Load new pull
                                                        if (realtime_tickets.size() >= 200) {
                                                            EditNonVehicleTickets.this.canRetrieveObservations = true;
                                                        }

                                                        //Combine
                                                        realtime_tickets.addAll(Arrays.asList(EditNonVehicleTickets.this.realtime_tickets));
                                                        EditNonVehicleTickets.this.realtime_tickets = realtime_tickets.toArray(new RealTimeObservedTicket[]{});

                                                        // Adapter changes must happen on the UI thread, so
                                                        // they are posted to the list. New rows are appended
                                                        // at the end and not re-sorted.
                                                        mList.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mAdapter.addAll(filteredRealTimeTickets.toArray(new Ticket[]{}));
                                                            }
                                                        });
                                                    } catch (AIMSAPIConnectException e) {
                                                        // Lets a later scroll to the bottom retry the
                                                        // request.
                                                        EditNonVehicleTickets.this.canRetrieveObservations = true;
                                                    }
                                                    Looper.myLooper().quitSafely();
                                                    Looper.loop();
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            });
                            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    //Get the Ticket associated with the item clicked
                                    Ticket item = mAdapter.getItem(position);

                                    //Start the view screen for this Ticket
                                    Intent intent = new Intent(EditNonVehicleTickets.this, ViewNonVehicleTicket.class);
                                    // Passes the Ticket object itself as an extra, which putExtra
                                    // accepts only because Ticket is Serializable or Parcelable.
                                    intent.putExtra("ticket", item);
                                    EditNonVehicleTickets.this.startActivity(intent);
                                }
                            });

                            //Remove progress dialog
                            if (dialog.isShowing() && EditNonVehicleTickets.this.isFinishing() == false && EditNonVehicleTickets.this.isDestroyed() == false) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Do any additional saving of transient state before the activity is
     * killed.
     *
     * <p>onSaveInstanceState is called right before onStop(), but this
     * only applies when the activity may be killed by the system — not for
     * the normal activity lifecycle, such as when the user presses the Back
     * button.</p>
     *
     * <p>You can use this as a hook to save any temporary user data, such
     * as field entry history, so that when a user comes back, they will not
     * be forced to start all over again.</p>
     *
     * @param outState A Bundle into which you can place any state that
     *                 you'd like to persist, such as the history of a field.
     * @see #onRestoreInstanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Call on the base implementation to save element state
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "observation" key.
        outState.putBoolean("observation", canRetrieveObservations);
    }

    //*******************************************
    // ADAPTER
    //*******************************************
    /**
     * Implementation of an ArrayAdapter for the Ticket Item
     */
    private class EditNonVehicleTicketArrayAdapter extends ArrayAdapter<Ticket> {
        LayoutInflater mInflater;

        EditNonVehicleTicketArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
            RowViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need to reinflate it.
            // We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_edit_non_vehicle_tickets_row, parent, false);

                // Creates a RowViewHolder and store references to the children views.
                holder = new RowViewHolder();
                holder.layout                       = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_layout);
                holder.layout_background            = holder.layout.getBackground();
                holder.row_label                     = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_label);
                holder.row_sublabel_name             = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_sublabel_name);
                holder.row_sublabel_account_number         = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_sublabel_account_number);
                holder.row_sublabel_address          = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_sublabel_address);
                holder.row_sublabel_violation1 = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_sublabel_violation_1);
                holder.row_sublabel_location         = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_sublabel_location);
                holder.row_sublabel_date = convertView.findViewById(R.id.activity_edit_non_vehicle_tickets_row_sublabel_date);

                convertView.setTag(holder);
            } else {
                // Get the RowViewHolder back to get fast access to the children views.
                holder = (RowViewHolder) convertView.getTag();
            }

            //Get item associated with this position
            Ticket ticket = getItem(position);

            //Set background on successive rows
            if ((position % 2) == 1) {
                holder.layout.setBackgroundResource(R.drawable.on_grey_alt_row_background);
            } else {
                holder.layout.setBackground(holder.layout_background);
            }

            //Set ticket number
            holder.row_label.setText(ticket.Number);

            //Contact information
            StringBuilder sb = new StringBuilder();
            // Name parts are joined with single spaces, skipping null or empty parts. For example,
            // "Ann", null, "Lee" gives "Ann Lee".
            if (ticket.AccountContact.FirstName != null) if(ticket.AccountContact.FirstName.isEmpty() == false) sb.append(ticket.AccountContact.FirstName);
            if (ticket.AccountContact.MiddleName != null) {if(ticket.AccountContact.MiddleName.isEmpty() == false) {if(sb.length() > 0) sb.append(" "); sb.append(ticket.AccountContact.MiddleName);}}
            if (ticket.AccountContact.LastName != null) {if(ticket.AccountContact.LastName.isEmpty() == false) {if(sb.length() > 0) sb.append(" "); sb.append(ticket.AccountContact.LastName);}}

            holder.row_sublabel_name.setText(sb.toString());

            //Account Num
            if(ticket.AccountContact.AccountNumber != null){
                // Set to empty when there is no number, so a reused row does not keep the previous
                // ticket's text.
                holder.row_sublabel_account_number.setText("Acc. #: " + ticket.AccountContact.AccountNumber);
            } else {
                holder.row_sublabel_account_number.setText("");
            }

            //Address
            StringBuilder address = new StringBuilder();
            if (ticket.AccountContact.Street1 != null) {
                if(ticket.AccountContact.Street1.isEmpty() == false) {
                    address.append(ticket.AccountContact.Street1);
                }
            }

            if(ticket.AccountContact.Street2 != null) {
                if(ticket.AccountContact.Street2.isEmpty() == false) {
                    address.append("\n");
                    address.append(ticket.AccountContact.Street2);
                }
            }

            if(ticket.AccountContact.Street3 != null) {
                if(ticket.AccountContact.Street3.isEmpty() == false) {
                    address.append("\n");
                    address.append(ticket.AccountContact.Street3);
                }
            }

            if(ticket.AccountContact.City != null) {
                if(ticket.AccountContact.City.isEmpty() == false) {
                    address.append("\n");
                    address.append(ticket.AccountContact.City);
                    address.append(", ");
                }
            }

            if(ticket.AccountContact.stateid != null) {
                try {
                    // A state that cannot be looked up is left out of the address.
                    address.append((String) DataFiles.States.Select(ticket.AccountContact.stateid, "DESCRIPTION", 1)[0]);
                    address.append(" ");
                }catch(DataFileException e){
                    //Do nothing
                }
            }

            if(ticket.AccountContact.Zip != null) {
                if(ticket.AccountContact.Zip.isEmpty() == false) {
                    address.append(ticket.AccountContact.Zip);
                }
            }

            holder.row_sublabel_address.setText(address.toString());

            //Violation text
            if(ticket.getViolationsCount() > 0) {
                // Any failure looking up the first violation hides the line rather than showing
                // stale text.
                try{
                    int violationid = ticket.getViolation(0).getViolCodeID();
                    String text = (String) DataFiles.Violations.Select(violationid, "DISPLAYTEXT")[0];
                    holder.row_sublabel_violation1.setText(text);
                    holder.row_sublabel_violation1.setVisibility(View.VISIBLE);
                }catch(Exception e){
                    holder.row_sublabel_violation1.setVisibility(View.GONE);
                }
            }else{
                holder.row_sublabel_violation1.setVisibility(View.GONE);
            }

            //Ticket location
            holder.row_sublabel_location.setText(ticket.Location.toString());

            //Set observation date and time
            holder.row_sublabel_date.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.ObservedDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.ObservedDate));

            // Returns the view for a specific item on the list.
            return convertView;
        }

        /**
         * A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
         */
        private class RowViewHolder {
            View layout;
            Drawable layout_background;
            TextView row_label;
            TextView row_sublabel_name;
            TextView row_sublabel_account_number;
            TextView row_sublabel_address;
            TextView row_sublabel_violation1;
            TextView row_sublabel_location;
            TextView row_sublabel_date;
        }
    }
}
