/*
 * Shows every zone as a radio button the user can filter and jump through, then launches a child
 * Intent received under the "INTENT" extra, adding the chosen zone's id as ZONEID and its text as
 * ZONEDESC. onCreate reads the zones table into a picklist, builds one radio per zone, and keeps
 * them in allZoneRadios. Typing in the entry box calls refreshZonesListing, which re-adds that
 * full list and then drops non-matching buttons. Hardware key presses gather into intercepted_keys
 * for up to 2 seconds between keys, and scrollTo centres the first button whose text starts with
 * them. When exactly one zone exists, the list is skipped and the child Intent is started directly
 * unless the screen was reached by going back.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.Context;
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
import android.widget.Toast;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ZonesSelection extends AIMSMobileActivity {

    /**
     * Child Intent taken from the "INTENT" extra; it only receives the zone extras and is started
     * once a zone is chosen.
     */
    Intent intent;
    /**
     * Time of the last letter, digit or space key accepted by keyDownTracking; starts the 2-second
     * window for continuing a type-ahead search.
     */
    protected Date last_press;
    /**
     * Every radio created in onCreate, in creation order; refreshZonesListing rebuilds the group
     * from here, so buttons hidden by one filter come back when the filter text is shortened.
     */
    private List<RadioButton> allZoneRadios = new ArrayList<>();
    /**
     * Set when the extras carry a non-null "from_back_pressed"; in the single-zone case it makes
     * this screen just finish instead of starting the child again.
     */
    private boolean fromBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("ZonesSelection.onCreate() called");

        setContentView(R.layout.activity_zones_selection);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // When cleared() is true, stop() is called and none of the views, listeners or zones below
        // are set up.
        if (cleared()) {
            stop();
        } else {
            // Get Intent object
            Bundle extras = getIntent().getExtras();
            // Only the presence of the "INTENT" key is checked; the cast below fails if that extra
            // is not an Intent.
            if (extras != null && extras.containsKey("INTENT")) {
                intent = (Intent) extras.get("INTENT");
                if (extras.get("from_back_pressed") != null) {
                    fromBackPressed = true;
                }
            } else if (extras != null && extras.containsKey("INTENT")) {
                intent = (Intent) extras.get("INTENT");
                if (extras.get("from_back_pressed") != null) {
                    fromBackPressed = true;
                }
            } else {
                // Returning here leaves the screen open with no button listeners and no zones
                // loaded.
                Toast.makeText(ZonesSelection.this, "Error loading zone selection, invalid child intent parameter", Toast.LENGTH_SHORT).show();
                return;
            }

            // Filter out any characters that are not alphanumeric or space, and force upper case
            final EditText num_box = (EditText) findViewById(R.id.activity_zones_entrybox);
            InputFilter filter = new InputFilters.AlphaNumericFilterWithSpace();
            InputFilter allCaps = new InputFilter.AllCaps();
            // Filters run in array order: the alphanumeric-and-space filter first, then AllCaps
            // upper-cases what is left.
            num_box.setFilters(new InputFilter[]{filter, allCaps});

            // Refresh zone listing when zone search entry changes
            num_box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, including deletions, so the list always reflects the
                    // full current box text.
                    refreshZonesListing();
                }
            });

            Button button = (Button) findViewById(R.id.bottom_action_bar_button_left);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without starting the child Intent.
                    ZonesSelection.this.finish();
                }
            });

            button = (Button) findViewById(R.id.bottom_action_bar_button_right);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Null means no radio is checked or the checked radio has no tag.
                    Integer zone_id = getValue();

                    if (zone_id == null) {
                        // No radio button set
                        DialogHelper.showErrorDialog(ZonesSelection.this, "Invalid Zone", "Must select a zone to view");
                    } else {
                        // This screen is finished before the child starts, so going back from the
                        // child does not return here.
                        ZonesSelection.this.finish();
                        intent.putExtra("ZONEID", zone_id);
                        RadioGroup group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);
                        // findViewWithTag compares tags with equals, so the Integer zone id finds
                        // the button tagged with the same value at creation; its text becomes
                        // ZONEDESC.
                        intent.putExtra("ZONEDESC", ((RadioButton) group.findViewWithTag(zone_id)).getText());
                        startActivity(intent);
                    }
                }
            });

            ImageButton imgbutton = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
            imgbutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View source) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Shows the soft keyboard if hidden and hides it if shown.
                    imm.toggleSoftInputFromWindow(source.getWindowToken(), 0, 0);
                }
            });

            // Read zones data file
            try {
                // Retrieve the zones data file
                DataFile.DataFileTable tbl = DataFiles.Zones.Select();
                // Sorting happens before the zones are built, so buttons are created and striped
                // in DESCRIPTION order.
                tbl.SortBy("DESCRIPTION");

                // Put all of the zones into a picklist
                PicklistItems p = new PicklistItems();
                Zone[] zones = Zone.GroupFromDataTable(tbl);
                for (Zone z : zones) {
                    // Each item pairs the zone's description (button text) with its zone id
                    // (button tag).
                    p.Items.add(new PicklistItems.PicklistItem(z.description, z.zoneid));
                }

                // Clear any existing radio buttons
                RadioGroup group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);
                group.removeAllViews();

                // With zero zones the else branch runs and the group stays empty; only exactly one
                // zone skips the list.
                if (p.Items.size() == 1) {
                    //if only one zone exists, don't display selection activity, automatically select most likely entry and go.
                    ZonesSelection.this.finish();
                    // Coming back from the child with a single zone, the screen just closes rather
                    // than relaunching that same child.
                    if (!fromBackPressed) {
                        intent.putExtra("ZONEID", p.Items.get(0).Value);
                        intent.putExtra("ZONEDESC", p.Items.get(0).Description);
                        startActivity(intent);
                    }
                } else {
                    // Create radio buttons
                    for (int i = 0; i < p.Items.size(); i++) {
                        PicklistItems.PicklistItem item = p.Items.get(i);

                        RadioButton btn = new RadioButton(this);
                        // The Integer tag is what getValue returns and what findViewWithTag
                        // matches when the right button is pressed.
                        btn.setTag(item.Value);       // Store tag for quick reference upon selection
                        btn.setText(item.Description);
                        btn.setTextAppearance(this, R.style.white_text_view);
                        btn.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, // width
                                ViewGroup.LayoutParams.WRAP_CONTENT)); // height
                        // set background for alternate row
                        if (i % 2 != 0)
                            btn.setBackgroundResource(R.drawable.on_red_alt_row_background);

                        // Insert into radio group list
                        group.addView(btn);

                        // Kept so refreshZonesListing can restore buttons that a filter removed
                        // from the group.
                        allZoneRadios.add(btn);
                    }
                }
            } catch (Exception e) {
                // Any failure reading or converting the zones lands here; buttons already added
                // before the failure stay in the list.
                Toast.makeText(ZonesSelection.this, "Error loading zones listing", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        // Keyboard is hidden before the base class pause runs so it does not stay open over the
        // next screen.
        KeyboardUtils.hideKeyboard(this);
        super.onPause();
    }

    /**
     * RadioGroup gives child buttons without an id a generated id when they are added, so
     * getCheckedRadioButtonId works for these dynamic buttons and returns -1 when none is checked.
     */
    private Integer getValue() {
        RadioGroup field = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);

        int selectedId = field.getCheckedRadioButtonId();
        if (selectedId >= 0) {
            RadioButton rb = (RadioButton) field.findViewById(selectedId);
            if (rb != null) {
                Object tag = rb.getTag();
                if (tag == null) {
                    return null;
                } else {
                    // The cast relies on tags being set only to the Integer zone ids from the
                    // picklist.
                    return (Integer) tag;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save intent
        savedInstanceState.putParcelable("INTENT", intent);
    }

    /**
     * Type-ahead buffer of the keys typed within the current 2-second window.
     */
    protected StringBuilder intercepted_keys = new StringBuilder();


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking never consumes the key; the base class result is returned unchanged, so normal
        // key handling still runs.
        keyDownTracking(event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a new buffer when no key has been accepted yet or when more than 2000 ms passed since
     * the last accepted key, then appends the key. For example, W then E within 2 seconds gives
     * "WE", and N typed 2.5 seconds later gives "N".
     */
    public void keyDownTracking(KeyEvent event) {

        long timeout = 2000L;
        Date current = new Date();

        if (last_press == null) {
            intercepted_keys = new StringBuilder();
        } else {
            Date timeout_date = new Date(last_press.getTime() + timeout);
            // Date.compareTo returns exactly 1 only when current is strictly later, so a key
            // exactly 2000 ms after the last still extends the buffer.
            if (current.compareTo(timeout_date) == 1) {
                //expired entry - start fresh search
                intercepted_keys = new StringBuilder();
            }
        }

        int keyCode = event.getKeyCode();

        // Delete clears the whole buffer instead of one character, and last_press is left
        // unchanged.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            intercepted_keys = new StringBuilder();
        } else if (Character.isLetterOrDigit(event.getUnicodeChar()) || keyCode == KeyEvent.KEYCODE_SPACE) {
            last_press = current;
            intercepted_keys.append(Character.toChars(event.getUnicodeChar()));
        }

        // An empty buffer, for example right after Delete, skips scrolling.
        if (intercepted_keys.length() > 0) {
            // Touch view list has to happen in main thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the runnable runs, so it can include keys appended
                    // after it was posted.
                    processKeyTracking(intercepted_keys.toString());
                }
            });
        }
    }

    public void processKeyTracking(String keys) {
        // Scroll to correct position in list
        scrollTo(keys);
    }

    /**
     * Scroll to the first radio button whose text starts with the given prefix
     *
     * @param tag - Text prefix to scroll to
     */
    public void scrollTo(String tag) {
        final ScrollView scroll_view = (ScrollView) findViewById(R.id.activity_zones_selection_scroll_view);
        final RadioGroup group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);

        int length = tag.length();

        for (int i = 0; i < group.getChildCount(); i++) {
            final RadioButton radio_button = (RadioButton) group.getChildAt(i);
            String text = radio_button.getText().toString();
            // Buttons shorter than the prefix cannot match and are skipped, which also keeps
            // substring in range.
            if (text.length() >= tag.length()) {
                String sub = text.substring(0, length);

                // Comparison ignores case, so "no" matches "NORTH LOT".
                if (sub.equalsIgnoreCase(tag)) {
                    // Prevent crash when adding to scroll view within same thread as UI
                    scroll_view.post(new Runnable() {
                        @Override
                        public void run() {
                            // The scroll offset puts the button's centre at the middle of the
                            // view. For example, with button bottom 500, view height 400 and
                            // button height 40, scrollY = 500 - 200 - 20 = 280, and 280 + 200 =
                            // 480 is the button centre.
                            scroll_view.scrollTo(0, radio_button.getBottom() - scroll_view.getHeight() / 2 - radio_button.getHeight() / 2);
                        }
                    });

                    // Only the first match in group order is used.
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the group from allZoneRadios, then removes every button whose upper-cased text does
     * not contain the upper-cased box text anywhere. For example, "LOT" keeps "NORTH LOT" and "LOT
     * 5" but drops "GARAGE"; an empty box keeps all buttons.
     */
    private void refreshZonesListing() {
        //zone text to filter on
        RadioGroup group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);
        group.removeAllViews();
        // Re-add all radio buttons
        for (int index = 0; index < allZoneRadios.size(); index++) {
            RadioButton btn = allZoneRadios.get(index);
            group.addView(btn);
        }

        EditText num_box = (EditText) findViewById(R.id.activity_zones_entrybox);
        String filterZoneEditText = num_box.getText().toString();
        if (!filterZoneEditText.isEmpty()) {
            String upperCaseZoneNumber = filterZoneEditText.toUpperCase();
            int buttonCount = group.getChildCount();
            for (int i = 0; i < buttonCount; i++) {
                RadioButton nextRadioButton = (RadioButton) group.getChildAt(i);
                String currentZoneText = nextRadioButton.getText().toString().toUpperCase();
                if (!currentZoneText.contains(upperCaseZoneNumber)) {
                    // Removing shifts the next button into index i, so i and buttonCount are both
                    // decremented to check it without skipping one.
                    group.removeViewAt(i);
                    i--;
                    buttonCount--;
                }
            }
        }
    }
}
