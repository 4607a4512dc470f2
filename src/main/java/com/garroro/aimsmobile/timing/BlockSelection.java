/*
 * First step of a location wizard: it asks for a block number and passes a serializable Location
 * on to the next screen. The Location comes from the launching intent, else from saved state, else
 * is created new; the typed value is written into it only when Next is pressed. Next goes to
 * DirectionSelection when the direction field is enabled in Config, otherwise straight to
 * LocationSelection. Back and the hardware back key both just close the screen.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Location;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Version;

public class BlockSelection extends AIMSMobileActivity
{
    private Location location;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timing_block_selection);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        if(cleared())
        {
            this.stop();
        }else {
            Bundle extras = getIntent().getExtras();

            // The intent extra wins over saved state, so on recreation the location from the
            // intent is restored rather than the saved copy.
            if (extras != null && extras.containsKey("location")) {
                this.location = (Location) extras.getSerializable("location");
            } else if (savedInstanceState != null && savedInstanceState.containsKey("location")) {
                this.location = (Location) savedInstanceState.getSerializable("location");
            } else {
                this.location = new Location();
            }

            ((TextView) findViewById(R.id.wizard_textbox_prompt)).setText("Block Number:");

            EditText entrybox = (EditText) findViewById(R.id.wizard_textbox_entrybox);
            // The caps flag is ORed into the existing input type, so the keyboard offers capitals
            // without losing the other flags.
            entrybox.setInputType(entrybox.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            int maxlength = 5;
            Version currentVersion = new Version();
            if (currentVersion.isGreaterThanOrEqual("8.0.73.64")) {
                maxlength = 7;
            }
            // setFilters replaces all filters, so AllCaps and the length limit are set together;
            // typed or pasted lowercase text becomes capitals.
            InputFilter[] filters = new InputFilter[2];
            filters[0] = new InputFilter.AllCaps();
            filters[1] = new InputFilter.LengthFilter(maxlength);
            entrybox.setFilters(filters);
            if (location.BlockNumber != null) {
                entrybox.setText(location.BlockNumber);
            }
            ((Button) findViewById(R.id.bottom_action_bar_button_left)).setOnClickListener(new BackOnClickListener());

            ((ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
                }
            });
            ((Button) findViewById(R.id.bottom_action_bar_button_right)).setOnClickListener(new NextOnClickListener());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        EditText editText = ((EditText) findViewById(R.id.wizard_textbox_entrybox));
        // Focus plus a cursor at the end let the user keep typing after a pre-filled block number.
        editText.requestFocus();
        editText.setSelection(editText.getText().length());

        KeyboardUtils.showKeyboardToggle(this, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("location", this.location);
    }

    @Override
    public void finish()
    {
        // The keyboard is hidden before every finish, whichever button or path closes the screen.
        KeyboardUtils.hideKeyboardToggle(this, false);

        super.finish();
    }

    @Override
    public void onBackPressed()
    {
        ((Button)findViewById(R.id.bottom_action_bar_button_left)).performClick();
    }

    public void saveValue()
    {
        String newValue = ((EditText) findViewById(R.id.wizard_textbox_entrybox)).getText().toString();

        // An empty box stores null, never an empty string, so BlockNumber is either null or
        // non-empty.
        if (!newValue.isEmpty()) {
            this.location.BlockNumber = newValue;
        } else {
            this.location.BlockNumber = null;
        }
    }

    private class BackOnClickListener implements Button.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            BlockSelection.this.finish();
        }
    }

    private class NextOnClickListener implements Button.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            saveValue();

            // The location is saved first, so the next screen receives the updated block number;
            // this screen stays below it, and FLAG_ACTIVITY_NO_ANIMATION suppresses the
            // transition.
            if(Config.isFieldEnabled(DataFields.LOCATION_DIRECTION))
            {
                BlockSelection.this.startActivity(new Intent(BlockSelection.this, DirectionSelection.class)
                        .putExtra("location", location)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            }else{
                BlockSelection.this.startActivity(new Intent(BlockSelection.this, LocationSelection.class)
                        .putExtra("location", location)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            }
        }
    }
}
