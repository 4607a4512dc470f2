/*
 * Screen where the user picks a parking zone before opening ParkeonStalls. onResume reloads zones
 * from ParkeonWebService on a background thread when the cache is over an hour old or the local
 * zone table is empty, and stores them through ParkeonSQLiteHelper. refreshZones then builds one
 * radio button per stored zone and keeps it in allZoneRadios, and refreshZonesListing shows only
 * those whose label contains the entry box text. Hardware letter, digit and space keys typed
 * within two seconds of each other build a prefix that scrolls the list to the first matching
 * zone. Confirming looks up the zone's id in the Zones data file and passes the zone to the stalls
 * screen.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.stalls;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ParkeonZoneSelection extends AIMSMobileActivity {

    /**
     * Static, so the refresh time is shared by every instance of this screen for the life of the
     * process.
     */
    public static Date lastRefreshed;
    protected Date last_press;
    private List<RadioButton> allZoneRadios = new ArrayList<>();
    /**
     * Holds the prefix typed through hardware keys; it is reset after two seconds without an
     * accepted key.
     */
    protected StringBuilder intercepted_keys = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zones_selection);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (cleared()) {
            stop();
            return;
        }

        Button cancelButton = ((Button)findViewById(R.id.bottom_action_bar_button_left));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button button = ((Button)findViewById(R.id.bottom_action_bar_button_right));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Holds the checked button's tag, the zone code as an Integer, or null when
                // nothing is checked.
                Integer selectedZone = getValue();

                if(selectedZone == null){

                    DialogHelper.showErrorDialog(ParkeonZoneSelection.this, "Invalid Zone", "Must select a zone to view");

                }else {

                    // Finishing before starting the stalls screen means going back from that
                    // screen does not return here.
                    finish();

                    Intent stallsIntent = new Intent(ParkeonZoneSelection.this, ParkeonStalls.class);

                    //Create zone item for intent
                    final Zone zone = new Zone();
                    zone.code = Integer.toString(selectedZone);

                    try {
                        // Finds rows whose CODE matches the selected code, ignoring case, and
                        // takes ZONEID from the first one. With no match zoneid is left unchanged,
                        // and any exception sets it to -1.
                        DataFile.DataFileTable zones = DataFiles.Zones.Select(new String[]{"CODE", "ZONEID"}, new DataFile.WhereCriteria() {
                            @Override
                            public boolean returnRow(DataFile.DataFileRow row) {
                                String val = (String) row.getField("CODE").getValue();
                                return val.compareToIgnoreCase(zone.code) == 0;
                            }
                        });

                        if (zones.rows.length > 0) {
                            zone.zoneid = (Integer) zones.rows[0].getField("ZONEID").getValue();
                        }
                    } catch (Exception e) {
                        zone.zoneid = -1;
                    }

                    RadioGroup rg = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);
                    // Buttons are tagged with Integer codes, so the same Integer value finds the
                    // selected button and its label becomes the description.
                    RadioButton rb = (RadioButton) rg.findViewWithTag(selectedZone);
                    zone.description = rb.getText().toString();

                    stallsIntent.putExtra("ZONE", zone);
                    startActivity(stallsIntent);
                }
            }
        });

        EditText et = ((EditText)findViewById(R.id.activity_zones_entrybox));

        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilters.AlphaNumericFilterWithSpace();
        // The custom filter runs first, then AllCaps upper-cases whatever it lets through.
        filterArray[1] = new InputFilter.AllCaps();

        et.setFilters(filterArray);

        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) { refreshZonesListing(); }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) { }

        });

        ImageButton keyboard = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);

        keyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        ParkeonSQLiteHelper dataSource = new ParkeonSQLiteHelper(this);
        dataSource.open();
        // The stored zone count is one of the three triggers for a reload below.
        int zone_count = dataSource.getAllZones().size();
        dataSource.close();

        // A reload happens when there has been no refresh yet, when more than 3,600,000 ms (one
        // hour) have passed since lastRefreshed, or when the table is empty.
        if(lastRefreshed == null ||
                (lastRefreshed.getTime() + (60 * 60 * 1000)) < new Date().getTime() ||
                zone_count == 0){

            //load new list of zones from webservice
            final ProgressDialogHelper.EDCProgressDialog dialog = ProgressDialogHelper.showEDCProgressDialog(this, "Loading Zones", "Please wait... ");

            new Thread(new Runnable() {
                public void run() {

                    ParkeonWebService ws = new ParkeonWebService();
                    Zone[] zones = ws.getZones();

                    // Zones are ordered by Zone's natural ordering before storage, which fixes the
                    // order of the radio list.
                    Arrays.sort(zones);

                    // The table is replaced only when the service returned zones. After a failure
                    // the old rows stay and lastRefreshed is not updated, so the next resume tries
                    // again.
                    if(zones.length > 0){

                        ParkeonSQLiteHelper dataSource = new ParkeonSQLiteHelper(ParkeonZoneSelection.this);
                        dataSource.open();
                        dataSource.clearTable();

                        for(Zone z : zones){
                            dataSource.insertZone(z);
                        }

                        dataSource.close();

                        lastRefreshed = new Date();
                    }

                    // refreshZones changes views, so it is posted to the UI thread. With an empty
                    // table it shows the connection error instead of a list.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //load zones into radio select control
                            refreshZones();
                        }
                    });
                    dialog.dismiss();
                }
            }).start();

        }else{
            //display zones in radio select control
            refreshZones();
        }
    }

    private Integer getValue() {
        RadioGroup rg = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);

        int rb_id = rg.getCheckedRadioButtonId();

        // getCheckedRadioButtonId returns -1 when no button is checked, which maps to null here.
        if (rb_id >= 0) {
            RadioButton rb = (RadioButton) rg.findViewById(rb_id);
            return rb == null ? null : (Integer)rb.getTag();
        }else{
            return null;
        }
    }

    public void refreshZones(){

        PicklistItems picklistItems = new PicklistItems();

        ParkeonSQLiteHelper dataSource = new ParkeonSQLiteHelper(this);
        dataSource.open();

        List<Zone> zones = dataSource.getAllZones();

        dataSource.close();

        if(zones.size() == 0){

            DialogHelper.showConfirmDialog(this, "Unable to Connect", "Unable to Connect to Parkeon", new DialogHelper.DialogButtonClick() {

                @Override
                public void onClick() {
                    finish();
                }
            });

        }else{

            for (Zone zone : zones) {
                // The zone code is parsed to an int and becomes the button's tag, which getValue
                // and findViewWithTag rely on.
                picklistItems.Items.add(new PicklistItems.PicklistItem(zone.description, Integer.parseInt(zone.code)));
            }

            RadioGroup rg = (RadioGroup)findViewById(R.id.activity_zones_selection_radio_group);
            rg.removeAllViews();
            allZoneRadios.clear();

            for (int i = 0; i < picklistItems.Items.size(); i++) {

                PicklistItems.PicklistItem item = picklistItems.Items.get(i);

                RadioButton rb = new RadioButton(this);
                rb.setTag(item.Value);
                rb.setText(item.Description);
                rb.setTextAppearance(this, R.style.white_text_view);
                rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Odd-indexed rows get the alternate background, so rows 1, 3, 5 are shaded.
                if(i % 2 != 0){
                    rb.setBackgroundResource(R.drawable.on_red_alt_row_background);
                }

                rg.addView(rb);

                // The full list is cached here so refreshZonesListing can bring back buttons that
                // an earlier filter removed.
                allZoneRadios.add(rb);
            }

            // Applies any text already in the entry box to the freshly built list.
            refreshZonesListing();
        }
    }

    /*****************************************************************************************
     * Key Down Event Start
     *****************************************************************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        keyDownTracking(event);

        return super.onKeyDown(keyCode, event);
    }

    public void keyDownTracking(KeyEvent event){

        final Date date = new Date();

        // compareTo returns 1 when now is later than last_press + 2000 ms. For example, a key at t
        // followed by one at t + 2500 starts a new prefix.
        if(last_press == null || date.compareTo(new Date(last_press.getTime() + Long.valueOf(2000))) == 1) {
            intercepted_keys = new StringBuilder();
        }

        // Delete empties the prefix but does not update last_press.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DEL){
            //Clear Buffer - User Deleted Entry
            intercepted_keys = new StringBuilder();

        }else if(Character.isLetterOrDigit(event.getUnicodeChar()) || event.getKeyCode() == KeyEvent.KEYCODE_SPACE){
            //Must be letter, digit or space - else ignore keys like enter, ctrl+char, etc.

            last_press = date;

            // Only accepted keys update last_press, so ignored keys do not extend the two-second
            // window.
            intercepted_keys.append(Character.toChars(event.getUnicodeChar()));
        }

        // An empty prefix does nothing, so pressing delete never scrolls.
        if (intercepted_keys.length() > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    processKeyTracking(intercepted_keys.toString());
                }
            });
        }
    }

    public void processKeyTracking(String key)
    {
        scrollTo(key);
    }

    public void scrollTo(final String value)
    {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.activity_zones_selection_scroll_view);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);

        final int valueLength = value.length();

        for(int childIdx = 0; childIdx < radioGroup.getChildCount(); childIdx++) {

            final RadioButton radio_button = (RadioButton) radioGroup.getChildAt(childIdx);
            String radio_button_text = radio_button.getText().toString();

            // The length check keeps substring from running past a shorter label; the prefix match
            // ignores case.
            if (radio_button_text.length() >= value.length()) {

                if (radio_button_text.substring(0, valueLength).equalsIgnoreCase(value)) {

                    // Posting runs the scroll after pending layout, when getBottom and getHeight
                    // hold real values.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Puts the button's centre at the view's centre. For example, bottom
                            // 900, view height 600 and button height 60 give 900 - 300 - 30 = 570.
                            scrollView.scrollTo(0, radio_button.getBottom() - (scrollView.getHeight() / 2) - (radio_button.getHeight() / 2));
                        }
                    });
                    // Only the first matching zone in list order is used.
                    break;
                }

            }
        }
    }

    /***********************************************************************************
     * Key Down Event End
     ***********************************************************************************/

    private void refreshZonesListing() {
        // Re-adds every cached button first, so each filter starts from the full list rather than
        // from the previous result.
        RadioGroup rg = (RadioGroup)findViewById(R.id.activity_zones_selection_radio_group);
        rg.removeAllViews();

        for(int i=0; i<allZoneRadios.size(); i++) {
            rg.addView(allZoneRadios.get(i));
        }

        String zoneFilter = ((EditText)findViewById(R.id.activity_zones_entrybox)).getText().toString();

        if( !zoneFilter.isEmpty()) {

            int rgCount = rg.getChildCount();
            for (int i = 0; i < rgCount; i++) {

                RadioButton rb = (RadioButton) rg.getChildAt(i);

                // Keeps labels containing the filter anywhere, ignoring case. For example, "NORTH
                // LOT" matches the filter "TH L".
                if( !(rb.getText().toString().toUpperCase().contains(zoneFilter.toUpperCase()))) {
                    rg.removeViewAt(i);
                    // Removing a child shifts the later ones left, so the index and count step
                    // back to check the button that moved into this slot.
                    i--;
                    rgCount--;
                }
            }
        }
    }

}
