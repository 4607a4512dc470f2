/*
 * Builds a radio list of pass locations from the PassLocations data file, sorted by description,
 * and forwards the chosen one to a caller-supplied Intent that arrives under the INTENT extra.
 * Confirming reads the checked button's tag as the location id. It adds that id as PASSLOCID and
 * the button text as PASSLOCDESC, closes this screen and starts that Intent. Hardware key presses
 * feed a short type-ahead buffer shared by keyDownTracking, processKeyTracking and scrollTo. The
 * list then scrolls to the first location whose description starts with the typed text.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.util.Date;

public class PermitPassLocationSelection extends AIMSMobileActivity {
    /**
     * Intent to launch once a location is confirmed; it receives the PASSLOCID and PASSLOCDESC
     * extras just before it is started.
     */
    Intent intent;

    /**
     * Type-ahead buffer of the letters, digits and spaces typed within the current two-second
     * window.
     */
    protected StringBuilder intercepted_keys = new StringBuilder();
    /**
     * Time of the last key appended to the buffer; while it is null, the next key always starts a
     * fresh buffer.
     */
    protected Date last_press;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permit_pass_location_selection);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if(cleared()) {
            stop();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("INTENT"))
            intent = (Intent) extras.get("INTENT");
        else if(extras != null && extras.containsKey("INTENT"))
            intent = (Intent) extras.get("INTENT");
        else {
            // Returning here leaves the bottom bar buttons without listeners and the list
            // unpopulated, so the screen shows only this message.
            Toast.makeText(this, "Error loading location selection, invalid child intent parameter", Toast.LENGTH_SHORT).show();
            return;
        }

        //Set onclicks for the bottom bar buttons
        Button left_button = (Button) findViewById(R.id.bottom_action_bar_button_left);
        left_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });
        Button right_button = (Button) findViewById(R.id.bottom_action_bar_button_right);
        right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Get the id of the selected location
                final Integer code = getValue();
                // Null means no button is checked or the checked one has no tag, so nothing is
                // forwarded.
                if (code == null) {
                    DialogHelper.showErrorDialog(PermitPassLocationSelection.this, "Invalid PassLocation", "Must select a zone to view");
                    return;
                }
                // finish() only schedules this screen to close, so the extras and startActivity
                // below still run, and this screen does not stay beneath the launched one.
                finish();

                intent.putExtra("PASSLOCID", code);
                RadioGroup grp = (RadioGroup) findViewById(R.id.activity_permit_pass_location_selection_radio_group);
                // Finds the checked button again by its Integer tag, which equals the id just
                // read, so its visible text can be sent as the description.
                RadioButton selectedRadio = (RadioButton) grp.findViewWithTag(code);
                CharSequence desc = selectedRadio.getText();
                intent.putExtra("PASSLOCDESC", desc);

                PermitPassLocationSelection.this.startActivity(intent);
            }
        });
        ImageButton keyboard_button = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
        keyboard_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
            }
        });

        try {
            //Get the listing of all locations
            //Order by description
            DataFile.DataFileTable tab = DataFiles.PassLocations.Select();
            tab.SortBy("DESCRIPTION");

            //Save all the locations to a picklist of items
            PicklistItems items = new PicklistItems();
            // Each row must hold a String DESCRIPTION and an Integer PASSLOCID, or the casts throw
            // ClassCastException; rows keep the description order set by SortBy.
            for(DataFile.DataFileRow row : tab.rows) {
                items.Items.add(new PicklistItems.PicklistItem((String)row.getField("DESCRIPTION").getValue(), (int)row.getField("PASSLOCID").getValue()));
            }

            //Add all items to the grid
            RadioGroup grp = (RadioGroup) findViewById(R.id.activity_permit_pass_location_selection_radio_group);
            // Removes existing children so the group ends up with exactly one button per location,
            // in list order.
            grp.removeAllViews();
            for (int i = 0; i < items.Items.size(); i++) {
                PicklistItems.PicklistItem item = items.Items.get(i);
                RadioButton btn = new RadioButton(this);
                // The tag is the location id that getValue() reads back and that the confirm
                // handler searches by.
                btn.setTag(item.Value);
                btn.setText(item.Description);
                btn.setTextAppearance(this, R.style.white_text_view);
                btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Odd positions (1, 3, 5, ...) get the alternate background, which stripes the
                // list.
                if(i % 2 != 0)
                    btn.setBackgroundResource(R.drawable.on_red_alt_row_background);
                grp.addView(btn);
            }
        }
        catch(DataFileException ex)
        {
            Toast.makeText(this, "Error loading zones listing", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the Integer tag of the checked radio button. It returns null when nothing is checked
     * (id -1), when the id no longer resolves to a child, or when the button has no tag.
     */
    private Integer getValue () {
        RadioGroup radio_group = (RadioGroup) findViewById(R.id.activity_permit_pass_location_selection_radio_group);
        int check_id = radio_group.getCheckedRadioButtonId();
        if (check_id < 0)
            return null;
        RadioButton selected_radio_button = (RadioButton) radio_group.findViewById(check_id);
        if (selected_radio_button == null)
            return null;
        Object tag = selected_radio_button.getTag();
        if (tag == null)
            return null;
        return (Integer)tag;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the pending Intent under the same INTENT key used for the launch extras.
        savedInstanceState.putParcelable("INTENT", intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyDownTracking(event);
        return super.onKeyDown(keyCode, event);
    }

    public void keyDownTracking(KeyEvent event){
        Date current_date = new Date();

        // A new buffer starts when no key has been kept yet or more than 2000 ms have passed since
        // the last kept key. For example, with a last key at 10000 ms, a press at 12500 ms is
        // later than 12000 ms, so compareTo returns 1 and the buffer resets.
        if(last_press == null || current_date.compareTo(new Date(last_press.getTime() + Long.valueOf(2000))) == 1)
            intercepted_keys = new StringBuilder();

        // Delete empties the buffer without touching last_press, so it does not extend the typing
        // window.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DEL)
        {
            intercepted_keys = new StringBuilder();
        }
        else if (Character.isLetterOrDigit(event.getUnicodeChar()) || event.getKeyCode() == KeyEvent.KEYCODE_SPACE)
        {
            // Only letters, digits and space are kept and renew the window; any other key leaves
            // the buffer as it is.
            last_press = current_date;
            intercepted_keys.append(Character.toChars(event.getUnicodeChar()));
        }

        if (intercepted_keys.length() > 0) {
            // onKeyDown runs on the UI thread, so runOnUiThread runs the search at once instead of
            // queueing it.
            PermitPassLocationSelection.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processKeyTracking(intercepted_keys.toString());
                }
            });
        }
    }

    public void processKeyTracking(String value) {
        this.scrollTo(value);
    }

    public void scrollTo(final String value) {
        final ScrollView scroll_view = (ScrollView) findViewById(R.id.activity_permit_pass_location_selection_scroll_view);
        final RadioGroup grp = (RadioGroup) findViewById(R.id.activity_permit_pass_location_selection_radio_group);

        final int length = value.length();
        for (int i = 0; i < grp.getChildCount(); i++) {
            final RadioButton radio_button = (RadioButton) grp.getChildAt(i);

            String radio_value = radio_button.getText().toString();

            // Case-insensitive prefix test. Typing "no" matches "North Lot", and the length check
            // keeps substring in bounds, so a three-letter description never matches a four-letter
            // buffer.
            if (radio_value.length() >= value.length() && radio_value.substring(0, length).equalsIgnoreCase(value)) {

                // Posting to the scroll view defers the scroll until queued layout work has run,
                // so the button's position and the heights are current.
                scroll_view.post(new Runnable() {
                    @Override
                    public void run() {
                        //Get the center y
                        int y_center = (radio_button.getBottom() - scroll_view.getHeight() / 2) - radio_button.getHeight() / 2;
                        scroll_view.scrollTo(0, y_center);

                    }
                });

                // Only the first matching description, in list order, is scrolled to.
                break;
            }
        }
    }
}
