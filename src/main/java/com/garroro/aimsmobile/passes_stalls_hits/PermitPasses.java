/*
 * Lists the passes for one pass location, fetched through AIMSAPI on a worker thread each time the
 * screen resumes or the location changes. The text typed in the entry box narrows the list. The
 * location id and description come from the launching Intent or from saved state. The Back and
 * Next menu items step through locations ordered by description, wrapping at either end, and then
 * fetch again. Each fetch result is cached in passes, so typing re-filters without another
 * request, and replies for a location that is no longer current are dropped. Rows are colored by
 * remaining time and open PermitPassDetail when tapped.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.app.ActionBar;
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
import com.garroro.aimsmobile.data.Pass;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Locale;

public class PermitPasses extends AIMSMobileActivity {
    /**
     * One adapter is reused for every redraw; refreshPassesListing(Pass[]) clears and refills it.
     */
    private PassListingArrayAdapter mAdapter;

    /**
     * Current location id. It stays null when neither the extras nor the saved state hold
     * PASSLOCID, and then no fetch is made.
     */
    private Integer passlocid;
    private String locationDescripton;
    /**
     * Prompt view showing the current location description, kept so the Back and Next handlers can
     * update it.
     */
    private TextView t;

    // for coloring...
    private static final int MAX_EXPIRED_MINUTES = 90;
    /**
     * Remaining time below which a row turns yellow: 15 x 60 x 1000 = 900000 ms, or 15 minutes.
     */
    private static final long YELLOW_THRESHOLD = 15L * 60L * 1000L;

    /**
     * Latest fetch result for the current location, reused when the filter text changes.
     */
    private Pass[] passes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("PermitPasses.onCreate() called");

        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(cleared()) {
            stop();
            return;
        }

        setContentView(R.layout.activity_permit_passes);

        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The entrybox is the edittext that the user types into, which dynamically filters the list as they type...
        EditText entrybox = (EditText)findViewById(R.id.activity_permit_passes_entrybox);
        // AllCaps upper-cases typed text, in line with the upper-case comparison against pass
        // numbers when filtering.
        entrybox.setFilters(new InputFilter[]{new InputFilters.AlphaNumericFilterWithSpace(), new InputFilter.AllCaps()});
        entrybox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Stays null until the first fetch returns, so typing before then, or after an empty
                // fetch, changes nothing.
                if (passes != null && passes.length > 0) {
                    // Re-filters the cached passes only; no new request is made.
                    refreshPassesListing(passes);
                }
            }
        });

        Button left_button = (Button) this.findViewById(R.id.bottom_action_bar_button_left);
        left_button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                finish();
            }
        });

        Button right_button = (Button) this.findViewById(R.id.bottom_action_bar_button_right);
        // INVISIBLE hides the unused right button but keeps its space in the bar.
        right_button.setVisibility(View.INVISIBLE);

        ImageButton keyboard_button = (ImageButton) this.findViewById(R.id.bottom_action_bar_button_keyboard);
        keyboard_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
            }
        });


        Bundle extras = getIntent().getExtras();

        // Launch extras take precedence over saved state, so a launch that carries a location
        // replaces any restored one.
        if(extras != null && extras.containsKey("PASSLOCID"))
            passlocid = extras.getInt("PASSLOCID");
        else if(savedInstanceState != null && savedInstanceState.containsKey("PASSLOCID"))
            passlocid = savedInstanceState.getInt("PASSLOCID");

        if(extras != null && extras.containsKey("PASSLOCDESC"))
            locationDescripton = extras.getString("PASSLOCDESC");
        else if(savedInstanceState != null && savedInstanceState.containsKey("PASSLOCDESC"))
            locationDescripton = savedInstanceState.getString("PASSLOCDESC");

        //Show the location description in the prompt
        t = (TextView)this.findViewById(R.id.activity_permit_passes_prompt);

        // Without a description, the prompt keeps its layout text.
        if (locationDescripton != null && !locationDescripton.isEmpty()) {
            t.setText(locationDescripton);
        }

        mAdapter = new PassListingArrayAdapter(this, R.layout.activity_passes_row);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
            // Back and Next are offered only when more than one location exists. If the data file
            // cannot be read, no items are added, but true is still returned.
            DataFile.DataFileRow[] rows = DataFiles.PassLocations.Select(new String[]{"CODE"}).rows;
            if(rows.length > 1)
                getMenuInflater().inflate(R.menu.activity_passes, menu);
        }
        catch(DataFileException ex)
        {

        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, so returning from a pass detail shows fresh data.
        refreshPassesListing();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The id is saved only when known, because putInt cannot take a null Integer; the
        // description is saved even when null.
        if (passlocid != null)
            outState.putInt("PASSLOCID", passlocid);
        outState.putString("PASSLOCDESC", locationDescripton);
    }

    @Override
    public void onPause(){
        // Hides the soft keyboard before the screen leaves the foreground.
        KeyboardUtils.hideKeyboard(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Closes this list and reopens the location picker with a child Intent for this class, so
        // choosing a location there starts a new PermitPasses for it.
        finish();

        Intent intent = new Intent(this, PermitPassLocationSelection.class);
        intent.putExtra("INTENT", new Intent(this, PermitPasses.class));
        startActivity(intent);
    }

    /*THIS METHOD INCREMENTS TO THE NEXT PASSLOCID BY THE DATAFILETABLE (BY DESCRIPTION)*/
    public void NextMenuPressed(){
        // Walks the locations sorted by description, takes the row after the current id, and wraps
        // to the first row when the current id is last. For A(1), B(2), C(3) with current 3, the
        // loop ends with next still true, so 1 is chosen. If the current id is not found, the
        // location stays the same but is fetched again.
        try {
            Integer nextPLID;
            String nextPLValue;
            boolean next = false;

            DataFile.DataFileTable tab = DataFiles.PassLocations.Select();
            tab.SortBy("DESCRIPTION");

            for(DataFile.DataFileRow r : tab.rows){
                if (next){
                    nextPLID = (Integer)r.getField("PASSLOCID").getValue();
                    nextPLValue = (String)r.getField("DESCRIPTION").getValue();

                    passlocid = nextPLID;
                    locationDescripton = nextPLValue;
                    next = false;
                    break;
                }
                // Marks the following row as the target; the break above stops the walk right
                // after that row is taken.
                if((int)r.getField("PASSLOCID").getValue() == passlocid){
                    next = true;
                }
            }
            if(next){
                //must of hit the end of the list so set current pl id with first
                nextPLID = (Integer)tab.rows[0].getField("PASSLOCID").getValue();
                nextPLValue = (String)tab.rows[0].getField("DESCRIPTION").getValue();

                passlocid = nextPLID;
                locationDescripton = nextPLValue;
            }

            // Runs only when the lookup above completes without a DataFileException; otherwise the
            // prompt and listing are left as they were.
            t.setText(locationDescripton);
            refreshPassesListing();
        }
        catch(DataFileException ex) {

        }
    }

    /**
     * Mirrors NextMenuPressed. Sorting by description in descending order makes the following row
     * the previous location, and the wrap to rows[0] picks the last one. For A(1), B(2), C(3) with
     * current 1, the walk ends on A, so 3 is chosen.
     */
    public  void BackMenuPressed(){
        try {
            Integer nextPLID;
            String nextPLValue;
            boolean next = false;

            DataFile.DataFileTable tab = DataFiles.PassLocations.Select();
            tab.SortByDesc("DESCRIPTION");

            for(DataFile.DataFileRow r : tab.rows){
                if (next){
                    nextPLID = (Integer)r.getField("PASSLOCID").getValue();
                    nextPLValue = (String)r.getField("DESCRIPTION").getValue();

                    passlocid = nextPLID;
                    locationDescripton = nextPLValue;
                    next = false;
                    break;
                }
                if((int)r.getField("PASSLOCID").getValue() == passlocid){
                    next = true;
                }
            }
            if(next){
                //must of hit the end of the list so set current pl id with first
                nextPLID = (Integer)tab.rows[0].getField("PASSLOCID").getValue();
                nextPLValue = (String)tab.rows[0].getField("DESCRIPTION").getValue();

                passlocid = nextPLID;
                locationDescripton = nextPLValue;
            }

            t.setText(locationDescripton);
            refreshPassesListing();
        }
        catch(DataFileException ex) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.menu_passes_back) {
            BackMenuPressed();
            return true;
        }
        if (id == R.id.menu_passes_next) {
            NextMenuPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshPassesListing() {

        // Without a location, there is nothing to fetch.
        if(passlocid == null)
            return;

        // Captures the id at request time so the reply can be checked against whichever location
        // is current when it arrives.
        final Integer requestedId = passlocid;
        Thread listing_thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The request runs on this worker thread so the UI thread is not blocked while
                    // it waits.
                    final AIMSAPI api = new AIMSAPI(AIMSMobile.context);
                    final Pass[] passes = api.GetPassLocationPasses(requestedId);

                    // Skips posting results to an activity that has already been destroyed.
                    if(isDestroyed())
                        return;

                    PermitPasses.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Results for a location that is no longer current are dropped.
                            if (!requestedId.equals(passlocid))
                                return;

                            // Caches the reply for the filter watcher; a null reply empties the
                            // cache and leaves the shown rows in place.
                            PermitPasses.this.passes = passes;

                            if (PermitPasses.this.passes != null)
                                refreshPassesListing(PermitPasses.this.passes);
                        }
                    });
                }
                catch (AIMSAPIConnectException ex) {
                    // A connection failure only shows a short message, and the previous rows
                    // remain.
                    if(isDestroyed())
                        return;

                    PermitPasses.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PermitPasses.this, "Error loading passes listing", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        listing_thread.start();
    }

    /**
     * Rebuilds the visible rows from the given passes and the current entry box text.
     */
    private void refreshPassesListing(Pass[] passes) {
        //Get the value of the filter edittext
        EditText entrybox = (EditText) findViewById(R.id.activity_permit_passes_entrybox);
        String filter = entrybox.getText().toString();
        //Get a reference to the listview
        ListView v = (ListView)findViewById(R.id.activity_permit_passes_listview);
        //Clear the listview adapter
        mAdapter.clear();

        // An empty result shows a dialog and leaves the list cleared. The fetch path passes only
        // non-null arrays and the watcher only non-empty ones, so this case arises from an empty
        // fetch reply.
        if(passes == null || passes.length == 0)
        {
            DialogHelper.showConfirmDialog(this, "No Passes", "No passes were found for this location", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    //Do Nothing
                }
            });
            return;
        }

        //If filter is empty, just load everything
        if(filter.length() == 0)
        {
            // An empty filter shows every pass, in the order received.
            mAdapter.addAll(passes);
        }
        //Need to filter
        else
        {
            //Ensure uppers
            filter = filter.toUpperCase(Locale.getDefault());
            //Filter what's available with .contains
            for (Pass pass : passes) {
                // Substring match on the pass number, so filter 12 keeps A1234 and 9120 but not
                // 1A2.
                if (pass.Number.contains(filter)) {
                    mAdapter.add(pass);
                }
            }
        }
        //Set our adapter to our listview
        v.setAdapter(mAdapter);
    }

    /**
     * Binds each Pass to a row, reusing row views through a view holder.
     */
    private class PassListingArrayAdapter extends ArrayAdapter<Pass> {
        LayoutInflater mInflater;

        PassListingArrayAdapter(Context context, int resourceId) {
            super(context, resourceId);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View returnView;


            final Pass pass;

            RowViewHolder holder;
            // A row is inflated and its child views are looked up only once; recycled rows get
            // them back from the tag.
            if (view == null) {
                returnView = mInflater.inflate(R.layout.activity_permit_passes_row, parent, false);

                holder = new RowViewHolder();
                holder.layout        = returnView.findViewById(R.id.activity_permit_passes_row_layout);
                holder.number        = (TextView)returnView.findViewById(R.id.activity_permit_passes_row_number);
                holder.name          = (TextView)returnView.findViewById(R.id.activity_permit_passes_row_name);
                holder.active_date   = (TextView)returnView.findViewById(R.id.activity_permit_passes_row_active_date);
                holder.exp_date      = (TextView)returnView.findViewById(R.id.activity_permit_passes_row_exp_date);
                holder.time_remaining= (TextView)returnView.findViewById(R.id.activity_permit_passes_row_time_remaining);
                holder.status_code   = (TextView)returnView.findViewById(R.id.activity_permit_passes_row_status_code);
                returnView.setTag(holder);
            } else {
                returnView = view;

                holder = (RowViewHolder)returnView.getTag();
            }

            pass = getItem(position);

            //Set view values
            holder.number.setText(pass.Number);
            holder.name.setText(pass.Name);
            holder.active_date.setText("Active Time: " + DateFormat.getTimeInstance().format(pass.ActiveDate));
            holder.exp_date.setText("Expiration Time: " + DateFormat.getTimeInstance().format(pass.ExpirationDate));
            Long timeRemaining = pass.getTimeRemaining();
            // A null remaining time is shown as Current and colored green below.
            holder.time_remaining.setText("Time: " + (timeRemaining == null ? "Current" : DateUtils.getDisplayTimeRemaining(timeRemaining)));

            // Negative time is dark red, 0 to 899999 ms is yellow, and null or 15 minutes and more
            // is green. For example, 600000 ms (10 minutes) is below 900000, so the row turns
            // yellow.
            if (timeRemaining != null && timeRemaining < 0)
                holder.layout.setBackgroundColor(getResources().getColor(R.color.dark_red));
            else if (timeRemaining != null && timeRemaining < YELLOW_THRESHOLD)
                holder.layout.setBackgroundColor(getResources().getColor(R.color.yellow4));
            else
                holder.layout.setBackgroundColor(getResources().getColor(R.color.green));

            // The listener is set again on every bind so a recycled row opens the pass it now
            // shows.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PermitPasses.this, PermitPassDetail.class);
                    intent.putExtra("passid", pass.passid);
                    // Reads passlocid at tap time, so after Back or Next it is the newly chosen
                    // location.
                    intent.putExtra("passlocid", passlocid);
                    PermitPasses.this.startActivity(intent);
                }
            });

            return returnView;
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        private class RowViewHolder {
            View layout;
            TextView number;
            TextView name;
            TextView active_date;
            TextView exp_date;
            TextView time_remaining;
            TextView status_code;
        }
    }
}
