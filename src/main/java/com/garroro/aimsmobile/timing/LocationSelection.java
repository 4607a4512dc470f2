/*
 * Lets the user pick or type a street for a location, then moves on in the timing flow. Each edit
 * of the entry box starts a background load. The load matches active location rows by prefix,
 * merges in streets stored in the local timing database and fills the picklist. Tapping a row
 * copies its street into the box. Back and Next first call saveValue, which resolves the typed
 * street against the loaded list, then pass the Location on in an Intent. The loaded list is
 * shared between the loader thread and the UI thread, so rebuilding and searching it both go
 * through locationLock.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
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
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Location;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LocationSelection extends AIMSMobileActivity {
    /**
     * The Location being edited: it comes in through the Intent or saved state and is handed to
     * whichever screen comes next.
     */
    private Location location;

    /**
     * Guards locations while a loader thread rebuilds it and saveValue searches it; it is created
     * in onCreate before any load can start.
     */
    private ReentrantLock locationLock;
    /**
     * Street of the last row the user tapped, recorded only when location input is restricted.
     * Next compares the typed street against it, and the adapter uses it to highlight the tapped
     * row.
     */
    private String selected_value;
    /**
     * Working list built by the loader thread. The adapter gets a copy, so this list may be
     * cleared and refilled while rows are on screen.
     */
    private List<Location> locations = new ArrayList<>();

    private PicklistAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationLock = new ReentrantLock();

        setContentView(R.layout.activity_timing_location_selection);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // When cleared() reports true, the activity is stopped before any of its views are wired
        // up.
        if ( cleared() ){
            stop();
            return;
        }

        Bundle extras = getIntent().getExtras();

        // A Location passed in the Intent wins over one kept in saved state; with neither, editing
        // starts from a new empty Location.
        if ( extras != null && extras.containsKey("location") ){
            this.location = (Location)extras.getSerializable("location");
        }else{
            if ( savedInstanceState != null && savedInstanceState.containsKey("location") ){
                this.location = (Location)savedInstanceState.getSerializable("location");
            }else{
                this.location = new Location();
            }
        }

        TextView prompt = (TextView)findViewById(R.id.wizard_textbox_w_picklist_prompt);

        prompt.setText("Street:");

        final EditText entryBox = (EditText)findViewById(R.id.wizard_textbox_w_picklist_entrybox);

        entryBox.requestFocus();

        // Every edit reloads the list, so the picklist narrows to rows whose description starts
        // with the typed text.
        entryBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                RefreshLocations();
            }
        });

        // Input is forced to upper case and capped at 200 characters; the highlight check in the
        // adapter compares against this upper-case box text.
        entryBox.setInputType(entryBox.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        entryBox.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(200) });

        Button buttonBack = (Button)findViewById(R.id.bottom_action_bar_button_left);

        buttonBack.setOnClickListener(new BackOnClickListener());

        Button buttonNext = (Button)findViewById(R.id.bottom_action_bar_button_right);

        buttonNext.setOnClickListener(new NextOnClickListener());

        listAdapter = new PicklistAdapter(this, 0);

        ListView listView = (ListView)findViewById(R.id.wizard_textbox_w_picklist_listview);

        listView.setAdapter(listAdapter);

        ImageButton buttonKeyboard = (ImageButton)findViewById(R.id.bottom_action_bar_button_keyboard);

        buttonKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.toggleSoftInput(0, 0);
            }
        });

        // Putting back an earlier street fires the text watcher, which starts a load filtered to
        // that street. The cursor goes to the end so further typing appends.
        if ( this.location.Street != null ){
            entryBox.setText(this.location.Street);
            entryBox.setSelection(entryBox.getText().length());
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads on every return to the screen, so streets stored locally in the meantime show
        // up.
        RefreshLocations();
    }

    @Override
    protected void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);

        // Saved so onCreate can rebuild the same Location when the Intent carries none.
        state.putSerializable("location", location);
    }

    public void onPause(){
        super.onPause();
    }

    /**
     * Resolves the typed street into location. A case-insensitive match in the loaded list
     * supplies that row's spelling and id; otherwise the trimmed text is kept with id 0. For
     * example, typing " main st " while "MAIN ST" with id 12 is loaded gives "MAIN ST" and 12,
     * while typing "ELM" with no match gives "ELM" and 0.
     */
    public void saveValue()
    {
        EditText entryBox = (EditText)findViewById(R.id.wizard_textbox_w_picklist_entrybox);
        String streetName = entryBox.getText().toString().trim();
        Location matchingLocation = null;

        // Held so the search never sees the list half cleared or half filled by a running load.
        locationLock.lock();
        try {
            for ( Location location : locations ){
                if ( streetName.equalsIgnoreCase(location.Street) ){
                    matchingLocation = location;
                    break;
                }
            }
        } finally {
            locationLock.unlock();
        }

        if ( matchingLocation == null ){
            this.location.Street = streetName;
            this.location.locationid = 0;
        }else{
            this.location.Street = matchingLocation.Street;
            this.location.locationid = matchingLocation.locationid;
        }
    }

    @Override
    public void onBackPressed(){
        KeyboardUtils.hideKeyboardToggle(this, false);

        finish();
    }

    /**
     * Loads the picklist on a new thread for each call. The thread holds locationLock from
     * clearing the list to the end of run, so a second call waits for the first instead of
     * interleaving rows. Adapter changes are posted to the UI thread, since views may only be
     * touched there.
     */
    public void RefreshLocations() {
        new Thread(new Runnable(){
            @Override
            public void run() {
                locationLock.lock();

                locations.clear();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.clear();
                    }
                });

                // Null when the box is empty, which selects the agency-and-precinct comparison
                // below.
                final String current_text = getValueWithoutRestrictions();

                try{
                    DataFile.BinarySearchComparison simple_comparison = DataFile.BinarySearchComparison.get(
                        "AGENCYID", AIMSMobile.getAgencyID(),
                        "PRECINCTID", AIMSMobile.getPrecinctID()
                    );

                    // Matches agency and precinct first, then compares only as many characters of
                    // DESCRIPTION as were typed, ignoring case. With "MA" typed, "MAIN ST" is cut
                    // to "MA" and compares equal, while "OAK AVE" becomes "OA" and does not.
                    DataFile.BinarySearchComparison comparison = new DataFile.BinarySearchComparison(){
                        @Override
                        public int compareToRow(DataFile.DataFileRow row) {
                            int result = simple_comparison.compareToRow(row);

                            if ( result == 0 ){
                                DataFile.DataFileField field = row.getField("DESCRIPTION");

                                String value = (String)(field.getValue());

                                if ( value.length() > current_text.length() ){
                                    value = value.substring(0, current_text.length());
                                }

                                result = current_text.compareToIgnoreCase(value);
                            }

                            return result;
                        }
                    };

                    // The prefix comparison is chosen only when text was typed, so it never reads
                    // a null current_text.
                    DataFile.DataFileTable locationData = DataFiles.Locations.Select(
                            ( current_text == null ) ? simple_comparison : comparison,  // Compare Criteria
                            new String[] { "AGENCYID", "PRECINCTID", "DESCRIPTION" },  // Fields for compare
                            new String[] { "VIEWORDER", "DESCRIPTION", "LOCATIONID", "ACTIVE" }, // Fields to return
                            DataFile.WhereCriteria.get( "ACTIVE", true ),  // Select criteria
                            -1 // Limit
                    );

                    locationData.SortBy("VIEWORDER", "DESCRIPTION");

                    for ( DataFile.DataFileRow row : locationData.rows ){
                        Location location = new Location();

                        // Rows from the data file carry an id; streets merged in from the local
                        // store below keep the default id of a new Location.
                        location.locationid = (Integer)row.getField("LOCATIONID").getValue();
                        location.Street = (String)row.getField("DESCRIPTION").getValue();

                        locations.add(location);
                    }

                    TimingSQLiteHelper helper = new TimingSQLiteHelper(LocationSelection.this);

                    // Database access is serialised on the helper's shared locking object, and the
                    // helper is opened and closed inside that block.
                    synchronized ( TimingSQLiteHelper.getLockingObject() ) {
                        helper.open();

                        String[] stored_streets = helper.getAllLocations(AIMSMobile.getAgencyID(), AIMSMobile.getPrecinctID());

                        // A stored street is added only when no loaded street equals it after
                        // trimming and ignoring case, so a street already loaded from the data
                        // file is not listed twice.
                        for (String location : stored_streets) {
                            boolean found = false;

                            for (Location loc : locations) {
                                if (loc.Street.trim().equalsIgnoreCase(location.trim())) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                Location loc = new Location();

                                loc.Street = location;

                                locations.add(loc);
                            }
                        }

                        helper.close();
                    }

                    // This last sort orders the whole merged list by street name,
                    // case-sensitively, and sets the order the user sees.
                    Collections.sort(locations, new Comparator<Location>() {
                        @Override
                        public int compare(Location direction1, Location direction2) {
                            return direction1.Street.compareTo(direction2.Street);
                        }
                    });

                    // Pinned as the first row after sorting; it has no id taken from the data
                    // file.
                    Location allLocation = new Location();

                    allLocation.Street = "ALL LOCATIONS";

                    locations.add(0, allLocation);

                    // The UI thread gets a copy, because locations may be cleared by the next load
                    // before this runnable runs.
                    final List<Location> loadedLocations = new ArrayList<>(locations);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.addAll(loadedLocations);
                        }
                    });
                }catch ( Exception e ){
                    // Cleared so that, after a failure, saveValue cannot match against a partly
                    // built list.
                    locations.clear();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LocationSelection.this, "Error loading locations", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Releases the lock taken at the start of run, whether the load succeeded or
                // failed.
                if ( locationLock.isHeldByCurrentThread() ) {
                    locationLock.unlock();
                }
            }
        }).start();
    }

    /**
     * Finds the first adapter row whose street and value agree on their shared leading characters,
     * ignoring case, and scrolls to it. "MAIN" matches "MAIN ST" through the first branch, and
     * "MAIN ST N" matches "MAIN ST" through the second. The refresh started here runs on its own
     * thread, so the loop scans the rows the adapter holds at the time of the call.
     */
    public void ScrollTo(String value)
    {
        if ( listAdapter != null ) {
            RefreshLocations();

            for (int i = 0; i < listAdapter.getCount(); i++) {
                Location location = listAdapter.getItem(i);

                if ( value != null && location.Street != null ) {
                    if (location.Street.length() >= value.length()) {
                        if (location.Street.substring(0, value.length()).equalsIgnoreCase(value)) {
                            ScrollTo(i);

                            return;
                        }
                    } else if (value.substring(0, location.Street.length()).equalsIgnoreCase(location.Street)) {
                        ScrollTo(i);

                        return;
                    }
                }
            }
        }
    }

    /**
     * Posted to the list so the selection is applied from the view's queue, after pending layout
     * work.
     */
    public void ScrollTo(final int position){
        final ListView list = (ListView)findViewById(R.id.wizard_textbox_w_picklist_listview);

        list.post( new Runnable(){
            @Override
            public void run() {
                list.setSelection(position);
            }
        });
    }

    /**
     * Returns the box text exactly as typed, or null when it is empty.
     */
    private String getValueWithoutRestrictions(){
        EditText entryBox = (EditText)findViewById(R.id.wizard_textbox_w_picklist_entrybox);

        String text = entryBox.getText().toString();

        if ( text == null || text.isEmpty() ){
            text = null;
        }

        return text;
    }

    /**
     * Records the tapped row as the chosen value when input is restricted, then fills the box.
     * That edit also reloads the list, filtered to this street.
     */
    public void SelectLocation(int position, Location location)
    {
        EditText entryBox = (EditText)findViewById(R.id.wizard_textbox_w_picklist_entrybox);

        if ( Config.isFieldEnabled(DataFields.RESTRICT_LOCATION_INPUT) ) {
            this.selected_value = location.Street;
        }

        entryBox.setText(location.Street);
        entryBox.setSelection(entryBox.getText().toString().length());
    }

    /**
     * Back goes to the previous enabled wizard step: direction first, then block number, otherwise
     * it simply closes. The saved location travels along, and FLAG_ACTIVITY_CLEAR_TOP closes any
     * screens above an existing instance of that step.
     */
    private class BackOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            KeyboardUtils.hideKeyboardToggle(LocationSelection.this, false);

            saveValue();

            if ( Config.isFieldEnabled(DataFields.LOCATION_DIRECTION)){
                Intent intent = new Intent( LocationSelection.this, DirectionSelection.class );

                intent.putExtra("location", location);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                finish();
            }else if ( Config.isFieldEnabled(DataFields.LOCATION_BLOCK_NUMBER) ){
                Intent intent = new Intent( LocationSelection.this, BlockSelection.class );

                intent.putExtra("location", location);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                finish();
            }else{
            finish();
            }
        }
    }

    /**
     * Next rejects an empty street. When input is restricted, it also rejects any street that
     * differs, ignoring case, from the last tapped row, so a listed street that was typed but
     * never tapped fails. A street that passes goes to TimingByLocation along with the saved
     * location.
     */
    private class NextOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            KeyboardUtils.hideKeyboardToggle(LocationSelection.this, false);

            saveValue();

            if( location.Street.isEmpty()){
                DialogHelper.showErrorDialog(LocationSelection.this,
                        "Invalid Location", "Location field cannot be left empty");
                return;

            }
            if ( location.Street != null &&
                    Config.isFieldEnabled(DataFields.RESTRICT_LOCATION_INPUT) &&
                    ( selected_value == null || location.Street.toUpperCase().compareTo(selected_value.toUpperCase()) != 0 )
            ) {
                DialogHelper.showErrorDialog(LocationSelection.this,
                        "Invalid Location", "Please select location from the list");

                return;
            }

            Intent intent = new Intent(LocationSelection.this, TimingByLocation.class);

            intent.putExtra("location", location);

            startActivity(intent);

            finish();
        }
    }

    /**
     * Builds a fresh TextView for every row, so the 0 passed as resource id is never used to
     * inflate rows.
     */
    private class PicklistAdapter extends ArrayAdapter<Location> {

        PicklistAdapter(Context context, int textViewResourceId ){
            super( context, textViewResourceId );

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Location currentLocation = this.getItem(position);

            TextView text = new TextView( getContext() );

            text.setText( currentLocation.Street );

            text.setTextAppearance( getContext(), R.style.white_text_view );

            // Odd positions get the alternate background, which stripes the list.
            if ( ( position % 2 ) != 0 ){
                text.setBackgroundResource( R.drawable.on_red_alt_row_background  );
            }

            final EditText entryBox = (EditText)findViewById(R.id.wizard_textbox_w_picklist_entrybox);

            // A row is highlighted only when the tapped value, upper-cased, equals both the
            // current box text and this row's street; further typing therefore removes the
            // highlight.
            if ( selected_value != null && selected_value.toUpperCase().compareTo(entryBox.getText().toString()) == 0 &&
                    selected_value.toUpperCase().compareTo(currentLocation.Street.toUpperCase()) == 0 ){
                text.setBackgroundResource( R.drawable.on_selected_row_background );
            }

            text.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    SelectLocation( position, currentLocation );
                }
            });

            return text;
        }
    }
}
