package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetGeofences;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.GeoFenceWithHits;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Date;

public class GeoFenceSelection extends AIMSMobileActivity {

    /**
     * Guards against re-entry: clearCheck on one group fires that group's own listener, and
     * without this flag each listener would try to clear the other group in turn.
     */
    boolean updating = false;
    /**
     * Last zone list delivered by the background load, assigned only on the UI thread; it stays
     * null on the older path and is passed to Hits as-is.
     */
    GeoFenceWithHits[] zones;

    /**
     * When cleared() is true, only stop() runs: no layout is inflated and no button listeners are
     * attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("GeoFenceSelection.onCreate() called");

        if (cleared()) {
            stop();
        } else {
            setContentView(R.layout.activity_geofence_selection);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            Button btnLeft = (Button) findViewById(R.id.bottom_action_bar_button_left);
            btnLeft.setOnClickListener(new LeftButtonOnClickListener());
            Button btnRight = (Button) findViewById(R.id.bottom_action_bar_button_right);
            btnRight.setOnClickListener(new RightButtonOnClickListener());
            ImageButton keyboardBtn = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
            keyboardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows or hides the soft keyboard for this window, so typed characters can
                    // reach keyDownTracking.
                    InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imeManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (new Version().isGreaterThanOrEqual("9.0.27.2")) {
            getMenuInflater().inflate(R.menu.activity_geofence_selection, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the heatmap item is handled here; every other item, including the home-up arrow
        // enabled in onCreate, goes to the base class.
        switch (item.getItemId()) {
            case R.id.menu_geofence_selection_heatmap:
                openHitsHeatmap();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void openHitsHeatmap() {
        Intent intent = new Intent(GeoFenceSelection.this, HitsHeatmap.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the hit counts after returning from another screen.
        LoadGeoFences();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fills the radio groups in one of two ways chosen by Version, either asynchronously from the
     * API with hit counts or synchronously from local picklists.
     */
    private void LoadGeoFences() {
        if (new Version().isGreaterThanOrEqual("9.0.27.3")) {
            // The API call runs on a new thread so the network request does not block the UI
            // thread.
            Runnable r = new Runnable() {@Override public void run() {
                try {
                    AIMSAPI api = new AIMSAPI(AIMSMobile.context);
                    final GeoFenceWithHits[] geofences = api.GetGeoFencesWithHits();
                    // Sorting relies on GeoFenceWithHits being Comparable; that ordering sets the
                    // row order in refreshZonesListingGUI.
                    Arrays.sort(geofences);
                    // The result is dropped if the activity was destroyed while the request ran,
                    // so no views of a dead activity are touched.
                    if (!GeoFenceSelection.this.isDestroyed()) {
                        runOnUiThread(new Runnable() { @Override public void run() {
                            GeoFenceSelection.this.zones = geofences;
                            if (GeoFenceSelection.this.zones != null){
                                GeoFenceSelection.this.refreshZonesListingGUI();
                            }
                        }});
                    }
                } catch (AIMSAPIConnectException ex) {
                    // A failed connection leaves zones and the lists unchanged and only shows a
                    // short toast.
                    if (!GeoFenceSelection.this.isDestroyed()) {
                        runOnUiThread(new Runnable() { @Override public void run() {
                            Toast.makeText(GeoFenceSelection.this, "Error loading zone listing", Toast.LENGTH_SHORT).show();
                        }});
                    }
                }
            }};
            Thread t = new Thread(r);
            t.start();
        } else {
            // Finds the fence around the most recent ping; the point is built with longitude as x
            // and latitude as y.
            RealtimePing.GPSCoordinates latestPosition = PingAlarm.getMostRecentLocation();
            String currentGeofenceCode = GetGeofences.FindGeoFenceCode(new PointF((float) latestPosition.Longitude, (float) latestPosition.Latitude));
            // A null or empty code means the device is in no known fence, which selects the branch
            // that hides the current-zone section.
            boolean hasCurrentGeofence = StringUtils.notNullorEmpty(currentGeofenceCode);

            PicklistItems geofenceCurrent;
            if (hasCurrentGeofence) {
                geofenceCurrent = GetGeofences.GetGeoFences(currentGeofenceCode);

                RadioGroup radioCurrent = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group_current);
                radioCurrent.setOnCheckedChangeListener(new GroupCurrentOnCheckedChangeListener());
                radioCurrent.removeAllViews();
                // Only the first picklist item is shown as the current zone.
                PicklistItems.PicklistItem geofence_current = geofenceCurrent.Items.get(0);
                RadioButton rButton = new RadioButton(this);
                rButton.setTag(geofence_current.Value);
                rButton.setText(geofence_current.Description);
                rButton.setTextAppearance(this, R.style.white_text_view);
                rButton.setBackgroundResource(R.drawable.on_red_alt_row_background);
                rButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radioCurrent.addView(rButton);
            } else {
                // Hides the current-zone hint, its scroll view and the all-zones hint, leaving
                // just the full list.
                View v = findViewById(R.id.activity_geofence_selection_current_hint);
                v.setVisibility(View.GONE);
                v = findViewById(R.id.activity_geofence_selection_scroll_view_current);
                v.setVisibility(View.GONE);
                v = findViewById(R.id.activity_geofence_selection_all_hint);
                v.setVisibility(View.GONE);
            }

            // Called with null instead of the current code to build the full list.
            PicklistItems geofences = GetGeofences.GetGeoFences(null);
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group);
            radioGroup.setOnCheckedChangeListener(new GroupOnCheckedChangeListener());
            radioGroup.removeAllViews();
            // Rows are built in picklist order, each tagged with its Value, which getValue later
            // casts to Integer.
            for (int i = 0; i < geofences.Items.size(); i++) {
                PicklistItems.PicklistItem picklistItem = geofences.Items.get(i);
                RadioButton rButton = new RadioButton(this);
                rButton.setTag(picklistItem.Value);
                rButton.setText(picklistItem.Description);
                rButton.setTextAppearance(this, R.style.white_text_view);
                rButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Odd indices get the alternate background, so rows 0, 1, 2 are plain, striped,
                // plain.
                if (i % 2 != 0) {
                    rButton.setBackgroundResource(R.drawable.on_red_alt_row_background);
                }
                radioGroup.addView(rButton);
            }

            Version version = new Version();
            if (!version.isGreaterThanOrEqual("9.0.2.0")) {
                RadioButton rButton = new RadioButton(this);
                rButton.setTag(-1);
                rButton.setText("Other");
                rButton.setTextAppearance(this, R.style.white_text_view);
                rButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radioGroup.addView(rButton);
                if (geofences.Items.size() % 2 != 0) {
                    rButton.setBackgroundResource(R.drawable.on_red_alt_row_background);
                }
            }
        }
    }

    /**
     * Returns the tag of the checked row, taking the full list first and the current-zone group
     * only when the full list has nothing checked (getCheckedRadioButtonId gives -1 then); null
     * means no selection.
     */
    private Integer getValue() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group);
        int selectedId = radioGroup.getCheckedRadioButtonId();
        RadioGroup radioGroupCurrent = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group_current);
        int selectedId_current = radioGroupCurrent.getCheckedRadioButtonId();
        Object tag = null;

        if (selectedId >= 0) {
            RadioButton rButton = (RadioButton) radioGroup.findViewById(selectedId);
            if (rButton != null) {
                tag = rButton.getTag();
            }
        } else if (selectedId_current >= 0) {
            RadioButton rButton =
                    (RadioButton) radioGroupCurrent.findViewById(selectedId_current);
            if (rButton != null) {
                tag = rButton.getTag();
            }
        }

        // The cast requires every tag to be an Integer; the literal tags -1 and -2 autobox to
        // Integer.
        if (tag != null) {
            return (Integer) tag;
        } else {
            return null;
        }
    }

    /**
     * Mirrors getValue with the same group priority but returns the row's visible text, which on
     * the newer path includes the " (N hits)" suffix.
     */
    private String getDesc(){
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group);
        int selectedId = radioGroup.getCheckedRadioButtonId();
        RadioGroup radioGroupCurrent = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group_current);
        int selectedId_current = radioGroupCurrent.getCheckedRadioButtonId();
        String text = null;

        if (selectedId >= 0) {
            RadioButton rButton = (RadioButton) radioGroup.findViewById(selectedId);
            if (rButton != null) {
                text = rButton.getText().toString();
            }
        } else if (selectedId_current >= 0) {
            RadioButton rButton =
                    (RadioButton) radioGroupCurrent.findViewById(selectedId_current);
            if (rButton != null) {
                text = rButton.getText().toString();
            }
        }
        return text;
    }

    private class LeftButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Closes the screen without opening Hits.
            finish();
        }
    }

    private class RightButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The sentinel tags -2 for All and -1 for Other are passed on as geofenceid just like
            // real ids.
            Integer value = getValue();

            if (value == null) {
                // A null value means no row is checked in either group.
                DialogHelper.showErrorDialog(GeoFenceSelection.this, "Invalid GeoFence", "Must select a GeoFence to view");
            } else {
                // Finishing before starting Hits removes this screen from the back stack, so Back
                // from Hits does not return here.
                GeoFenceSelection.this.finish();
                // Sends the chosen id, its displayed text, and the zones array, which is null when
                // the older path built the lists.
                startActivity(new Intent(GeoFenceSelection.this, Hits.class)
                        .putExtra("geofenceid", value)
                        .putExtra("geofencedesc", getDesc())
                        .putExtra("zones", zones));
            }
        }
    }

    private class GroupCurrentOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Checking the current-zone row clears the full list, so at most one group holds a
            // selection.
            if (!updating) {
                updating = true;
                RadioGroup radioGroup = (RadioGroup) GeoFenceSelection.this.findViewById(R.id.activity_geofence_selection_radio_group);
                radioGroup.clearCheck();
                updating = false;
            }
        }
    }

    private class GroupOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Checking any row in the full list clears the current-zone group, the counterpart of
            // the listener above.
            if (!updating) {
                updating = true;
                RadioGroup radioGroupCurrent = (RadioGroup) GeoFenceSelection.this.findViewById(R.id.activity_geofence_selection_radio_group_current);
                radioGroupCurrent.clearCheck();
                updating = false;
            }
        }
    }

    /**
     * Letters, digits and spaces typed so far, used as a case-insensitive prefix to search the
     * full list.
     */
    protected StringBuilder intercepted_keys = new StringBuilder();

    /**
     * Time of the last accepted character; DEL and other keys do not update it.
     */
    protected Date last_press;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking only observes the key, and the event still goes to the base class for normal
        // handling.
        keyDownTracking(event);
        return super.onKeyDown(keyCode, event);
    }

    public void keyDownTracking(KeyEvent event) {
        Date now = new Date();

        // Date.compareTo returns 1 when now is later than the cutoff: with a last press at 10,000
        // ms, a key at 12,500 ms starts a new buffer while one at 11,500 ms is appended.
        if (last_press == null ||
                now.compareTo(new Date(last_press.getTime() + Long.valueOf(2000))) == 1) {  //clear out old keys after a timeout of 2 seconds
            intercepted_keys = new StringBuilder();
        }
        // Delete clears the whole prefix rather than removing one character.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            intercepted_keys = new StringBuilder();
        } else if (Character.isLetterOrDigit(event.getUnicodeChar()) ||
                event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
            last_press = now;
            // toChars turns the key's code point into one or two chars before appending.
            intercepted_keys.append(Character.toChars(event.getUnicodeChar()));
        }
        // An empty buffer, after DEL or an ignored key, leaves the scroll position unchanged.
        if (intercepted_keys.length() > 0) {
            // Key events arrive on the UI thread, so runOnUiThread runs this immediately.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    processKeyTracking(intercepted_keys.toString());
                }
            });
        }
    }

    public void processKeyTracking(String searching) {
        scrollTo(searching);
    }

    /**
     * Searches only the full-list group, not the current-zone group, and scrolls to the first row
     * whose text starts with the given text, ignoring case.
     */
    public void scrollTo(String text_search) {
        final ScrollView scroll_view = (ScrollView) findViewById(R.id.activity_geofence_selection_scroll_view);
        RadioGroup rg = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group);
        int searching_length = text_search.length();
        for (int n = 0; n < rg.getChildCount(); n++) {
            final RadioButton rb = (RadioButton) rg.getChildAt(n);
            String rb_text = rb.getText().toString();

            int rb_text_length = rb_text.length();
            // Rows shorter than the search text are skipped, so substring cannot run past the end
            // of the row's text.
            if (rb_text_length >= text_search.length()) {
                String compare = rb_text.substring(0, searching_length);
                if (compare.equalsIgnoreCase(text_search)) {
                    // Posting waits for layout, so getBottom and getHeight hold real values; for
                    // example a bottom of 900, a view height of 400 and a row height of 60 scroll
                    // to 900 - 200 - 30 = 670.
                    scroll_view.post(new Runnable() {
                        public void run() {
                            // centers the found radio button in the scrollview.
                            scroll_view.scrollTo(0, rb.getBottom()
                                    - scroll_view.getHeight() / 2 - rb.getHeight() / 2);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds both groups from zones, adding an All row and hit counts to each label; it does
     * nothing while zones is null.
     */
    private void refreshZonesListingGUI() {
        if (this.zones != null){
            RealtimePing.GPSCoordinates latestPosition = PingAlarm.getMostRecentLocation();
            String currentGeofenceCode = GetGeofences.FindGeoFenceCode(new PointF((float) latestPosition.Longitude, (float) latestPosition.Latitude));
            boolean hasCurrentGeofence = StringUtils.notNullorEmpty(currentGeofenceCode);

            int current_position = -1;
            if (hasCurrentGeofence) {
                // Codes are compared case-insensitively, and the loop does not break, so if codes
                // repeat the last match is used.
                for(int i = 0; i < this.zones.length; i++){
                    if(currentGeofenceCode.toLowerCase().equals(this.zones[i].Code.toLowerCase())){
                        current_position = i;
                    }
                }
            }

            GeoFenceWithHits geofenceCurrent;
            // The current-zone row appears only if the location's fence is also in the fetched
            // zones; otherwise the section is hidden as on the older path.
            if (hasCurrentGeofence && current_position > -1) {
                RadioGroup radioCurrent = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group_current);
                radioCurrent.setOnCheckedChangeListener(new GroupCurrentOnCheckedChangeListener());
                radioCurrent.removeAllViews();
                geofenceCurrent = this.zones[current_position];
                RadioButton rButton = new RadioButton(this);
                rButton.setTag(geofenceCurrent.geofenceid);
                // The label joins description and count, for example "Dock (3 hits)", and getDesc
                // passes this full text to Hits.
                rButton.setText(geofenceCurrent.Description + " (" + geofenceCurrent.hits_count + " hits)");
                rButton.setTextAppearance(this, R.style.white_text_view);
                rButton.setBackgroundResource(R.drawable.on_red_alt_row_background);
                rButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radioCurrent.addView(rButton);
            } else {
                View v = findViewById(R.id.activity_geofence_selection_current_hint);
                v.setVisibility(View.GONE);
                v = findViewById(R.id.activity_geofence_selection_scroll_view_current);
                v.setVisibility(View.GONE);
                v = findViewById(R.id.activity_geofence_selection_all_hint);
                v.setVisibility(View.GONE);
            }

            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activity_geofence_selection_radio_group);
            radioGroup.setOnCheckedChangeListener(new GroupOnCheckedChangeListener());
            radioGroup.removeAllViews();
            {
                RadioButton rButton = new RadioButton(this);
                rButton.setTag(-2);
                rButton.setText("All");
                rButton.setTextAppearance(this, R.style.white_text_view);
                rButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radioGroup.addView(rButton);
                rButton.setBackgroundResource(R.drawable.on_red_alt_row_background);
            }
            // Each zone row carries its geofenceid as the tag that getValue reads back.
            for (int i = 0; i < this.zones.length; i++) {
                GeoFenceWithHits geofence = this.zones[i];
                RadioButton rButton = new RadioButton(this);
                rButton.setTag(geofence.geofenceid);
                rButton.setText(geofence.Description + " (" + geofence.hits_count + " hits)");
                rButton.setTextAppearance(this, R.style.white_text_view);
                rButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (i % 2 != 0) {
                    rButton.setBackgroundResource(R.drawable.on_red_alt_row_background);
                }
                radioGroup.addView(rButton);
            }
        }
    }
}
