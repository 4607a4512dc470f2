/*
 * Shows the parking stalls of one zone by merging stalls read from a Parkeon enforcement session
 * with stalls from the AIMS cloud API. onResume starts a background thread that opens the session,
 * waits about 30 seconds behind a progress dialog, and polls until no non-communicating meters
 * remain. The thread then loads the merged list with GetStalls and reloads it every 45 seconds
 * until the session passes its time limit. The latest list is kept in stalls, written on the UI
 * thread and filtered by the stall number typed in the entry box. Closing the screen through
 * finish ends any open session, and tapping a row opens its detail screen.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.stalls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.StallItem;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ParkeonStalls extends AIMSMobileActivity {

    /**
     * 59 minutes in milliseconds, 3,540,000; once a session has run longer than this, the refresh
     * loop ends it and shows the expiry dialog.
     */
    private final static long ENFORCEMENT_SESSION_THRESHOLD = 59 * 60 * 1000;
    private StallListingArrayAdapter mAdapter;
    private Zone zone;
    private ParkeonWebService webService;
    /**
     * Set by the background thread once a session opens; onResume starts a new listing only while
     * both this and enforcementSessionId are null.
     */
    private Date enforcementStartDate = null;
    /**
     * Nonzero id of the open Parkeon session; set to null whenever the session is stopped, which
     * is also what makes the background loops exit.
     */
    private Integer enforcementSessionId = null;
    private ProgressDialogHelper.EDCProgressDialog dialog;
    /**
     * Latest merged and sorted stall list; null until the first fetch completes, so the text
     * watcher does nothing before then.
     */
    private StallItem[] stalls = null;
    /**
     * 15 minutes in milliseconds, 900,000; rows with less time left than this but not below zero
     * are shown in yellow.
     */
    private final static long YELLOW_THRESHOLD = 1000 * 60 * 15; //15 mins

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_stalls);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        // When cleared() reports true, stop() is called and none of the views, listeners or the
        // zone are set up.
        if(cleared()) {
            this.stop();
        }
        else {
            EditText t = (EditText) this.findViewById(R.id.activity_stalls_entrybox);
            // Input keeps only letters, digits and spaces and upper-cases them, so typed text is
            // compared in the same case as the stall numbers.
            InputFilter[] filters = new InputFilter[2];
            filters[0] = new InputFilters.AlphaNumericFilterWithSpace();
            filters[1] = new InputFilter.AllCaps();
            t.setFilters(filters);
            t.addTextChangedListener(new TextWatcher() {
                WeakReference<ParkeonStalls> activity = new WeakReference<ParkeonStalls>(ParkeonStalls.this);

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit rebuilds the list from the stored stalls instead of fetching
                    // again; the weak reference lets the watcher skip work once the activity is
                    // gone.
                    if(activity.get() != null && !activity.get().isDestroyed() && activity.get().stalls != null) {
                        mAdapter.clear();
                        refreshStallsListing(activity.get().stalls);
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) {  }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {   }
            });

            Button b_left = (Button) this.findViewById(R.id.bottom_action_bar_button_left);
            b_left.setOnClickListener(new View.OnClickListener() {
                WeakReference<ParkeonStalls> activity = new WeakReference<ParkeonStalls>(ParkeonStalls.this);

                @Override
                public void onClick(View v) {
                    if(activity.get() != null && !activity.get().isDestroyed()) {
                        activity.get().finish();
                    }
                }
            });

            // The right-hand bottom button is hidden because this screen has only the left button,
            // which finishes the activity.
            View b_right = this.findViewById(R.id.bottom_action_bar_button_right);
            b_right.setVisibility(View.INVISIBLE);

            ImageButton keyboard = (ImageButton) this.findViewById(R.id.bottom_action_bar_button_keyboard);
            keyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    //This toggles the keyboard
                    imeManager.toggleSoftInputFromWindow( v.getWindowToken(), 0, 0);
                }
            });

            Bundle extras = this.getIntent().getExtras();

            // The zone comes from the launching intent first and falls back to the saved instance
            // state, which onSaveInstanceState fills under the same key.
            if (extras != null && extras.containsKey("ZONE"))
                zone = (Zone)extras.getSerializable("ZONE");
            else if (savedInstanceState != null && savedInstanceState.containsKey("ZONE"))
                zone = (Zone)savedInstanceState.getSerializable("ZONE");

            TextView t2 = (TextView) this.findViewById(R.id.activity_stalls_prompt);
            // The prompt keeps its layout text unless the zone has a non-empty description.
            if(zone.description != null) {
                if(!zone.description.isEmpty()) {
                    t2.setText(zone.description);
                }
            }

            mAdapter = new StallListingArrayAdapter(this, R.layout.activity_stalls_row);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(this);
        // A fresh web service object is made on every resume and used by the background thread and
        // finish.
        webService = new ParkeonWebService();

        // Only resumes that find no session started launch the loader thread, so coming back from
        // the stall detail screen does not open a second session.
        if (enforcementSessionId == null && enforcementStartDate == null){
            refreshStallsListing();
        }

    }

    @Override
    public void onPause() {
        KeyboardUtils.hideKeyboard(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("ZONE", zone);
    }

    @Override
    public void finish() {
        // Stopping the session here and clearing the id also makes the background loops, which
        // check enforcementSessionId, stop at their next check.
        if (enforcementSessionId != null) {
            webService.stopEnforcement(enforcementSessionId);
            this.enforcementSessionId = null;
        }

        super.finish();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // After finishing, the zone selection screen is opened again so going back returns to
        // choosing a zone.
        Intent parkeon_zones = new Intent(this, ParkeonZoneSelection.class);
        startActivity(parkeon_zones);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshStallsListing() {
        // Without a zone there is no zone code to start a session with, so no thread is started.
        if (zone == null) { return; }

        Thread t = new Thread(new Runnable() {
            WeakReference<ParkeonStalls> activity = new WeakReference<ParkeonStalls>(ParkeonStalls.this);

            @Override
            public void run() {
                // zone.code must parse as an integer; a returned id of 0 is treated as a failed
                // connection and leads to the "Unable to Connect" dialog.
                enforcementSessionId = webService.startEnforcement(Integer.parseInt(zone.code));
                if (enforcementSessionId == 0) {
                    if (activity.get() != null && !activity.get().isDestroyed()) {
                        activity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showConfirmDialog(activity.get(), "Unable to Connect", "Unable to Connect to Parkeon",
                                        new DialogHelper.DialogButtonClick() {
                                            @Override
                                            public void onClick() {
                                                Intent choose_zone = new Intent(activity.get(), ParkeonZoneSelection.class);
                                                choose_zone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                choose_zone.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                activity.get().startActivity(choose_zone);
                                            }
                                        });
                            }
                        });
                    }
                } else {
                    // The start time is taken before the initial wait, so the 59-minute limit
                    // counts the wait and the meter polling too.
                    enforcementStartDate = new Date();
                    if(activity.get() != null && !activity.get().isDestroyed()) {
                        activity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog = ProgressDialogHelper.showEDCProgressDialog(activity.get(), "Loading stall data.", "Please wait...", true, true);
                            }
                        });

                        //Hard block of about 30 seconds before downloading stall data the 1st time,
                        //after this point, wait until no non communicating meters exist

                        for (int i = 0; i <= 30; i++) {
                            // Runs 31 one-second steps, moving the progress bar by 3 per step, so
                            // the last step (i = 30) sets 90. If the dialog is no longer showing
                            // or the activity is gone, the thread returns without loading; the
                            // session is stopped only when the activity itself is gone.
                            try {
                                Thread.sleep(1000);
                                if(activity.get() != null && !activity.get().isDestroyed() && dialog != null && dialog.isShowing()) {
                                    dialog.setProgress(i * 3);
                                }
                                else {
                                    if ((activity.get() == null || activity.get().isDestroyed()) && enforcementSessionId != null) {
                                        webService.stopEnforcement(enforcementSessionId);
                                        enforcementSessionId = null;
                                    }
                                    return;
                                }
                            } catch (InterruptedException e) {
                                break;
                            }
                        }

                        while (enforcementSessionId != null) {
                            // Checked every 20 seconds after the initial wait; the progress dialog
                            // is dismissed and loading starts once no non-communicating meters are
                            // reported. An interrupted sleep also ends the wait.
                            if(!webService.NonCommunicatingMetersExist(enforcementSessionId)) {
                                if(activity.get() != null && !activity.get().isDestroyed() && dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                break;
                            }

                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }

                        if (enforcementSessionId != null) {
                            // The trimmed zone description, or an empty string when there is none,
                            // is what GetStalls matches against the local zone table.
                            final StallItem[] stalls = GetStalls(activity.get(), zone.description != null ? zone.description.trim() : "");
                            // If the activity went away during the fetch, the session is stopped
                            // here and the result is dropped.
                            if (activity.get() == null || activity.get().isDestroyed()) {
                                if (enforcementSessionId != null) {
                                    webService.stopEnforcement(enforcementSessionId);
                                    enforcementSessionId = null;
                                }
                                return;
                            }
                            activity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The shared stall list is replaced on the UI thread, the same
                                    // thread the text watcher reads it from.
                                    activity.get().stalls = stalls;
                                    if(activity.get().stalls != null) {
                                        refreshStallsListing(activity.get().stalls);
                                    }
                                }
                            });
                        }

                        // Refresh loop: every 45 seconds it either ends an over-age session or
                        // reloads the stalls; an interrupted sleep is ignored and the loop carries
                        // on.
                        while (enforcementSessionId != null && enforcementStartDate != null) {
                            try {
                                Thread.sleep(45000);
                            } catch (InterruptedException e) {}

                            // For example, a check made 3,560,000 ms after the start exceeds
                            // 3,540,000 and ends the session, while one at 3,500,000 reloads the
                            // stalls instead.
                            if ((enforcementStartDate.getTime() + ENFORCEMENT_SESSION_THRESHOLD) < new Date().getTime()
                                    && enforcementSessionId != null) {
                                webService.stopEnforcement(enforcementSessionId);
                                enforcementSessionId = null;

                                // Garbage collection is requested right after the session is
                                // stopped.
                                Runtime.getRuntime().gc();

                                if (activity.get() != null && !activity.get().isDestroyed()) {
                                    activity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.showConfirmDialog(activity.get(), "Session Expired", "Your enforcement sessions has expired.",
                                                    new DialogHelper.DialogButtonClick() {
                                                        @Override
                                                        public void onClick() {
                                                            Intent choose_zone = new Intent(activity.get(), ParkeonZoneSelection.class);
                                                            choose_zone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            choose_zone.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            activity.get().startActivity(choose_zone);
                                                        }
                                                    });
                                        }
                                    });
                                }
                                return;
                            }

                            if (enforcementSessionId != null) {
                                final StallItem[] stalls = GetStalls(activity.get(), zone.description != null ? zone.description.trim() : "");
                                // A reload replaces the list only when none is held yet or the new
                                // result is non-empty, so an empty fetch does not wipe a list
                                // already on screen.
                                if (enforcementSessionId != null && (activity.get().stalls == null || stalls.length > 0)) {
                                    if(activity.get() != null && !activity.get().isDestroyed()) {
                                        activity.get().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.get().stalls = stalls;
                                                if(activity.get().stalls != null) {
                                                    refreshStallsListing(activity.get().stalls);
                                                }
                                            }
                                        });
                                    } else {
                                        // With the activity gone, the session is stopped and the
                                        // thread ends instead of posting to a dead screen.
                                        if (enforcementSessionId != null) {
                                            webService.stopEnforcement(enforcementSessionId);
                                            enforcementSessionId = null;
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Builds the merged stall list for a zone. zoneCode is matched, trimmed and ignoring case,
     * against DESCRIPTION in the local Zones data file, and the first match gives the zone id for
     * the cloud API call. Session occupancy stalls come first, and cloud stalls are added only
     * when no local stall equals them. Any failure in the lookup or the cloud call leaves that
     * source empty.
     */
    private StallItem[] GetStalls(Activity activity, final String zoneCode) {
        int zoneid = -1;
        try {
            Zone[] zones = Zone.GroupFromDataTable(DataFiles.Zones.Select(new String[]{ "ZONEID", "DESCRIPTION" }
                    , new DataFile.WhereCriteria()
            {
                @Override
                public boolean returnRow(DataFile.DataFileRow row)
                {
                    String desc = (String)row.getField("DESCRIPTION").getValue();
                    if(desc.trim().equalsIgnoreCase(zoneCode.trim())) {
                        return true;
                    }
                    return false;
                }
            }));

            // With several rows sharing the description, the first one's id is used; no match
            // gives -1, which skips the cloud call.
            zoneid = zones.length > 0 ? zones[0].zoneid : -1;
        } catch (Exception e) {
            e.getMessage();
            zoneid = -1;
        }

        StallItem[] cloudStalls = new StallItem[0];  //hard block these items to avoid a null pointer exception throw on the .length
        if(zoneid != -1) {
            try {
                cloudStalls = new AIMSAPI(activity).GetZoneStallInfo(zoneid, 90);
            }
            catch(Exception ex)
            {  }
        }

        List<StallItem> all_stalls = new ArrayList<>();
        StallItem[] localStalls = null;

        // Occupancy is read only while a session is open; if finish cleared the id, only cloud
        // stalls are returned.
        if (enforcementSessionId != null) {
            localStalls = webService.getOccupancy(enforcementSessionId);

            for (int i = 0; i < localStalls.length; i++) {
                all_stalls.add(localStalls[i]);
            }
        }

        // Local stalls win over duplicates: with local stall 5 and cloud stalls 5 and 7, the list
        // holds the local 5 and the cloud 7.
        for (int i = 0; i < cloudStalls.length; i++) {
            boolean addStall = true;

            if(localStalls != null) {
                for (int j = 0; j < localStalls.length; j++) {
                    if (StallItem.equals(localStalls[j], cloudStalls[i])) {
                        addStall = false;
                        break;
                    }
                }
            }

            if (addStall) {
                all_stalls.add(cloudStalls[i]);
            }
        }

        // Stalls are in numeric order when both numbers parse, so "2" comes before "10". Numeric
        // stall numbers come before the rest, which are in string order, so "A10" comes before "A2".
        Collections.sort(all_stalls, new Comparator<StallItem>() {
            @Override
            public int compare(StallItem a1, StallItem a2) {
                Integer i1 = null;
                Integer i2 = null;
                try { i1 = Integer.parseInt(a1.StallNumber); } catch(NumberFormatException ex) { }
                try { i2 = Integer.parseInt(a2.StallNumber); } catch(NumberFormatException ex) { }
                if (i1 != null && i2 != null) {
                    return Integer.compare(i1,i2);
                }
                if (i1 != null) {
                    return -1;
                }
                if (i2 != null) {
                    return 1;
                }
                return a1.StallNumber.compareTo(a2.StallNumber);
            }
        });

        return all_stalls.toArray(new StallItem[]{});
    }

    /**
     * Fills the list view from the given stalls, keeping only those whose StallNumber contains the
     * upper-cased entry text, or all of them when the box is empty. For example, typing "1" keeps
     * "1", "10" and "21". A null or empty array shows the "No Stalls" dialog instead and leaves
     * the adapter cleared.
     */
    private void refreshStallsListing(StallItem[] allstalls) {
        EditText stallno_entry = (EditText) this.findViewById(R.id.activity_stalls_entrybox);
        String stallno = stallno_entry.getText().toString();
        ListView stall_listing = (ListView) this.findViewById(R.id.activity_stalls_listview);
        String localStr = "";
        mAdapter.clear();

        if (allstalls != null && allstalls.length != 0) {
            if (stallno.length() == 0) {
                mAdapter.addAll(allstalls);
            } else {
                localStr = stallno.toUpperCase(Locale.getDefault());
                for (StallItem s : allstalls) {
                    if (s.StallNumber != null) {
                        if (s.StallNumber.contains(localStr)) {
                            mAdapter.add(s);
                        }
                    }
                }
            }
            // The adapter is attached on every refresh, so the list view always shows the filtered
            // contents built just above.
            stall_listing.setAdapter(mAdapter);
        }
        else {
            DialogHelper.showConfirmDialog(this, "No Stalls","No stalls were found for this zone or Parkeon connectivity could not be established", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                }
            });
        }
    }

    /**
     * Binds each StallItem to a row with its number, purchase and expiration times, remaining time
     * and status, colored by how much time is left.
     */
    private class StallListingArrayAdapter extends ArrayAdapter<StallItem> {
        LayoutInflater mInflater;

        private StallListingArrayAdapter(Context context, int layoutId) {
            super(context, layoutId);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder holder;
            // New rows are inflated once and their views cached in a RowViewHolder on the tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_stalls_row, parent, false);

                holder = new RowViewHolder();
                holder.layout = convertView.findViewById(R.id.activity_stalls_row_layout);
                holder.stallnumber = (TextView) convertView.findViewById(R.id.activity_stalls_row_stallnumber);
                holder.active_date = (TextView) convertView.findViewById(R.id.activity_stalls_row_active_date);
                holder.exp_date = (TextView) convertView.findViewById(R.id.activity_stalls_row_exp_date);
                holder.time_remaining = (TextView) convertView.findViewById(R.id.activity_stalls_row_time_remaining);
                holder.status_code = (TextView) convertView.findViewById(R.id.activity_stalls_row_status_code);

                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            final StallItem stall = getItem(position);

            holder.stallnumber.setText("Stall #: " + stall.StallNumber);

            // Dates use the device locale's short date and time formats, or "N/A" when the stall
            // has none.
            String date = stall.PurchaseDate != null ?
                    java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(stall.PurchaseDate)
                            + " " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(stall.PurchaseDate)
                    : "N/A";

            holder.active_date.setText("Purchase Date: " + date);

            date = stall.GetExpirationDate() != null ?
                    java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(stall.GetExpirationDate())
                            + " " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(stall.GetExpirationDate())
                    : "N/A";

            holder.exp_date.setText("Expiration Date: " + date);

            // A null remaining time is shown as "Current" but fails the ts >= 0 test, so such rows
            // are dark red like expired ones.
            Long ts = stall.getTimeRemaining();
            holder.time_remaining.setText("Time: " + (ts == null ? "Current" : DateUtils.getDisplayTimeRemaining(ts)));
            holder.status_code.setText("Status: " + stall.StatusCode);

            // Examples: 600,000 ms (10 minutes) is yellow, 1,200,000 ms (20 minutes) is green, and
            // any negative value is dark red.
            if(ts != null && ts >= 0) {
                if(ts != null && ts < YELLOW_THRESHOLD) {//less than 15 mins left
                    holder.layout.setBackgroundColor(getResources().getColor(R.color.yellow4));
                }
                else {
                    holder.layout.setBackgroundColor(getResources().getColor(R.color.green));
                }
            }
            else {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.dark_red));
            }


            // A new listener is set on each bind so a recycled row opens the stall it currently
            // shows, not the one it was first made for.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                WeakReference<ParkeonStalls> activity = new WeakReference<ParkeonStalls>(ParkeonStalls.this);

                @Override
                public void onClick(View v) {

                    if (activity.get() != null && !activity.get().isDestroyed()) {
                        Intent stallDetail = new Intent(activity.get(), ParkeonStallDetail.class);
                        // The detail screen gets the stall itself and the zone description.
                        stallDetail.putExtra("STALL", stall);
                        stallDetail.putExtra("ZONEDESC", zone.description);
                        startActivity(stallDetail);
                    }
                }
            });

            return convertView;
        }

        /**
         * Cached row views, found once per inflated row so binding avoids repeated findViewById
         * calls.
         */
        private class RowViewHolder {
            View layout;
            TextView stallnumber;
            TextView active_date;
            TextView exp_date;
            TextView time_remaining;
            TextView status_code;
        }
    }
}
