/*
 * Lists the observations for one ticket number, merging locally stored observations with ones
 * looked up through the server API. The number comes from the "number" extra in onCreate, and each
 * resume, as well as each delete from ObservationDialog, calls RefreshObservationListing. That
 * method gathers and merges on a background thread, then rebuilds the list adapter on the UI
 * thread. Tapping a row opens ObservationDialog for that observation. A failed server lookup shows
 * a toast and leaves the previous listing in place.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetObservations;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ViewObservations extends AIMSMobileActivity {
    /**
     * Replaced wholesale on each refresh; each new adapter is filled from it.
     */
    private Observation[] observations;

    /**
     * Stays at its initial value when the intent has no "number" extra.
     */
    String ticket_number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_observations);

        if(cleared())
        {
            this.stop();
        }
        else {
            Bundle intent_bundle = getIntent().getExtras();
            if(intent_bundle != null && intent_bundle.containsKey("number")) {
                ticket_number = intent_bundle.getString("number");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume brings back changes made in the edit screen.
        RefreshObservationListing();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Public so ObservationDialog can call it after a delete; it returns at once and the listing
     * updates later on the UI thread.
     */
    public void RefreshObservationListing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AIMSAPI aimsapi = new AIMSAPI(ViewObservations.this);

                    // Both lookups run off the UI thread; only AIMSAPIConnectException is caught
                    // here.
                    Observation[] local = GetObservations.getObservationsByTicket(ticket_number);
                    Observation[] api = aimsapi.LookupObservations(ticket_number);

                    // Merge local and server observations, skipping server ones already stored locally
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    List<Observation> all_observations = new ArrayList<>();
                    List<String> tickets_observations = new ArrayList<>();
                    // Each local observation's key is recorded, removed ones included, so a
                    // removed local copy still hides its server twin while itself staying out of
                    // the list. The key is the ticket number plus the timestamp to the second, so
                    // two observations of one ticket within the same second share a key.
                    if( local.length > 0) {
                        for (Observation o: local) {
                            tickets_observations.add(o.ticket_number + dateFormat.format(o.observation_timestamp));
                            if (!o.removed) {
                                all_observations.add(o);
                            }
                        }
                    }
                    if ( api.length > 0) {
                        for (Observation o: api) {
                            if (tickets_observations.contains(o.ticket_number + dateFormat.format(o.observation_timestamp))) {
                                //already exists
                            } else {
                                all_observations.add(o);
                            }
                        }
                    }
                    // Order comes from Observation's own natural ordering.
                    Collections.sort(all_observations);

                    // Upload pending realtime data in the background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RealtimeAlarm.UploadRealtimeData(ViewObservations.this);
                        }
                    }).start();

                    // Don't update the listing after it's already destroyed
                    if (!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Show the merged observations
                                observations = all_observations.toArray(new Observation[0]);

                                // The adapter is rebuilt even when none are left, so a deleted
                                // last observation leaves the listing.
                                refreshObservationsListingGUI();
                            }
                        });

                        // Set the local observations
                        observations = all_observations.toArray(new Observation[0]);
                    }
                } catch (AIMSAPIConnectException e) {
                    // This handler runs on the worker thread, so the toast must be posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ViewObservations.this, "Observation lookup failed", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Rebuilds the observation listing UI from the current observations
     */
    private void refreshObservationsListingGUI() {
        ListView observation_listing = (ListView)findViewById(R.id.activity_view_observations_list);
        // A new adapter is built each time instead of updating the old one; the click listener
        // captures this adapter, so a tapped position maps to the list actually shown.
        final ViewObservationArrayAdapter mAdapter = new ViewObservationArrayAdapter(this, R.layout.activity_view_observations_row);
        mAdapter.addAll(observations);
        observation_listing.setAdapter(mAdapter);

        observation_listing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Observation observation = mAdapter.getItem(position);
                ObservationDialog dialog = new ObservationDialog(ViewObservations.this, observation);
                dialog.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true accepts the empty menu.
        return true;
    }

    // -----------------------------------------------------------------------
    // ----------- Array adapter for the observation rows
    // -----------------------------------------------------------------------
    private class ViewObservationArrayAdapter extends ArrayAdapter<Observation> {
        LayoutInflater mInflater;

        /**
         * The layout id is passed on to ArrayAdapter, but getView inflates the row itself.
         */
        ViewObservationArrayAdapter(Context context, int resource_id) {
            super(context, resource_id);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View using_view, ViewGroup parent) {
            RowViewHolder holder;
            // Rows are recycled: a view is inflated and its children cached in a holder only when
            // no old view is passed in.
            if (using_view == null) {
                using_view = mInflater.inflate(R.layout.activity_view_observations_row, parent, false);

                holder = new RowViewHolder();

                holder.layout = using_view.findViewById(R.id.activity_view_observations_row_layout);
                holder.row_label = (TextView)using_view.findViewById(R.id.activity_view_observations_row_label);
                holder.row_sublabel_observation_date = (TextView)using_view.findViewById(R.id.activity_view_observations_row_label);
                holder.row_sublabel_observation_public_comment = (TextView)using_view.findViewById(R.id.activity_view_observations_row_sublabel_public_comment);
                holder.row_sublabel_observation_private_comment = (TextView)using_view.findViewById(R.id.activity_view_observations_row_sublabel_private_comment);

                using_view.setTag(holder);
            } else {
                holder = (RowViewHolder)using_view.getTag();
            }

            Observation current_observation = getItem(position);

            // The default background is set first because a recycled row may still carry the
            // alternate one; for example position 3 turns grey while position 4 keeps the default.
            holder.layout.setBackgroundResource(R.drawable.default_list_background);
            if( position%2 == 1)
            {
                holder.layout.setBackgroundResource(R.drawable.on_grey_alt_row_background);
            }

            // Date and time are formatted separately in the locale's short style and joined with a
            // space.
            DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            DateFormat time_format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            holder.row_sublabel_observation_date.setText(date_format.format(current_observation.observation_date) +" "+time_format.format(current_observation.observation_date));

            // String concatenation shows "null" after the label when a comment is null.
            holder.row_sublabel_observation_public_comment.setText("Public Comment: "+current_observation.public_comment);
            holder.row_sublabel_observation_private_comment.setText("Private Comment: "+current_observation.private_comment);

            return using_view;
        }

        /**
         * Caches a row's child views so a recycled row skips the findViewById lookups.
         */
        private class RowViewHolder {
            View layout;
            TextView row_label;
            TextView row_sublabel_observation_date;
            TextView row_sublabel_observation_public_comment;
            TextView row_sublabel_observation_private_comment;
        }
    }
}
