/*
 * Wizard step that picks a direction for a Location from a radio-button list built from the
 * Directions data file. onResume reloads the list each time, keeps only active rows for the
 * current agency, sorts them, and re-checks the button whose tag equals location.directionid. Each
 * button carries its direction id as an Integer tag, and tapping the already-checked button clears
 * the selection, tracked through lastCheckedButton. Next saves the choice and opens
 * LocationSelection. Back either returns to BlockSelection with the saved location or simply
 * finishes.
 */
package com.garroro.aimsmobile.timing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Location;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.wizard.PicklistItems;

public class DirectionSelection extends AIMSMobileActivity
{
    private Location location;
    /**
     * Holds the view id of the button checked last, or 0 when none is, so a second tap on that
     * button is recognised as a request to uncheck it.
     */
    private int lastCheckedButton = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timing_direction_selection);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        if(cleared())
        {
            this.stop();
        }else {
            Bundle extras = getIntent().getExtras();

            // Saved state is tried before the intent extra, the reverse of BlockSelection, so a
            // recreated screen keeps its own saved location.
            if (savedInstanceState != null && savedInstanceState.containsKey("location")) {
                this.location = (Location) savedInstanceState.getSerializable("location");
            } else if (extras != null && extras.containsKey("location")) {
                this.location = (Location) extras.getSerializable("location");
            } else {
                this.location = new Location();
            }

            ((TextView) findViewById(R.id.wizard_picklist_prompt)).setText("Direction:");
            ((Button) findViewById(R.id.bottom_action_bar_button_left)).setOnClickListener(new BackOnClickListener());
            ((Button) findViewById(R.id.bottom_action_bar_button_right)).setOnClickListener(new NextOnClickListener());

            // This step has no text entry, so the keyboard toggle button is removed from the bar.
            findViewById(R.id.bottom_action_bar_button_keyboard).setVisibility(View.GONE);

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            DataFile.DataFileTable directions = DataFiles.Directions.Select(new DataFile.WhereCriteria() {
                @Override
                public boolean returnRow(DataFile.DataFileRow row)
                {
                    // The casts expect ACTIVE to hold a Boolean and AGENCYID an int; any exception
                    // while loading, including a failed cast, ends in the error dialog below.
                    return (((Boolean)row.getField("ACTIVE").getValue())
                            && ((int)row.getField("AGENCYID").getValue()) == AIMSMobile.getAgencyID());
                }
            });

            directions.SortBy("VIEWORDER", "DESCRIPTION");

            PicklistItems items = new PicklistItems();

            for(DataFile.DataFileRow direction : directions.rows) {
                items.Items.add(new PicklistItems.PicklistItem((String)direction.getField("DESCRIPTION").getValue(),
                                                               (int)direction.getField("DIRECTIONID").getValue()));
            }

            this.setItems(items);
            // Runs after setItems so the buttons to match already exist; the stored directionid is
            // re-checked each time the screen resumes.
            this.setValue(this.location.directionid);
        }catch(Exception e){
            DialogHelper.showErrorDialog(this, "Error loading data", "Directions were unable to be loaded from file");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("location", this.location);
    }

    public void saveValue()
    {
        final RadioGroup group = (RadioGroup)findViewById(R.id.wizard_picklist_radio_group);

        // getCheckedRadioButtonId returns -1 when nothing is checked, which maps to a null
        // directionid.
        int checked = group.getCheckedRadioButtonId();

        if(checked >= 0) {
            RadioButton checkedButton = (RadioButton) group.findViewById(checked);

            if(checkedButton != null) {

                Object tag = checkedButton.getTag();

                // A checked button without an Integer tag leaves directionid unchanged.
                if (tag != null && tag instanceof Integer) {
                    this.location.directionid = (Integer) tag;
                }
            }
        }else{
            this.location.directionid = null;
        }
    }

    public void setValue(Object valueID)
    {
        RadioGroup group =  (RadioGroup)findViewById(R.id.wizard_picklist_radio_group);
        final ScrollView selected_button_scroll_view = (ScrollView)findViewById(R.id.wizard_picklist_scroll_view);

        // Matching uses the tag's equals, so an Integer id finds the button whose tag holds the
        // same value.
        final RadioButton radio_button = group.findViewWithTag(valueID);
        if(radio_button != null)
        {
            radio_button.setChecked(true);
            lastCheckedButton = radio_button.getId();

            selected_button_scroll_view.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after layout, when getBottom and getHeight hold real
                    // values; the scroll puts the button's bottom at the middle of the view.
                    selected_button_scroll_view.scrollTo(0, radio_button.getBottom() - (selected_button_scroll_view.getHeight() / 2));
                }
            });
        }else if(radio_button == null &&
                 valueID != null &&
                 valueID instanceof Integer &&
                 ((Integer)valueID).intValue() == -1)
        {
            // A value of -1 that no button carries selects the first row as the default.
            final RadioButton default_radio_button = (RadioButton)group.getChildAt(0);
            default_radio_button.setChecked(true);
            lastCheckedButton = default_radio_button.getId();

            selected_button_scroll_view.post(new Runnable() {
                @Override
                public void run() {
                    selected_button_scroll_view.scrollTo(0, default_radio_button.getBottom() - (selected_button_scroll_view.getHeight() / 2));
                }
            });
        }
    }

    public void setItems(PicklistItems items)
    {
        final RadioGroup picklist = (RadioGroup)findViewById(R.id.wizard_picklist_radio_group);

        // Clearing first lets each onResume rebuild the list without duplicating buttons.
        picklist.removeAllViews();

        for(int i = 0; i < items.Items.size(); i++)
        {
            final PicklistItems.PicklistItem item = items.Items.get(i);
            final RadioButton radio_button = new RadioButton(this);

            // The tag is the direction id as an Integer, which setValue matches against and
            // saveValue reads back.
            radio_button.setTag(Integer.valueOf(item.Value));
            radio_button.setText(item.Description);
            radio_button.setTextAppearance(this, R.style.white_text_view);
            radio_button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radio_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The button's id is the one RadioGroup gives it when added; tapping the
                    // button that was checked last clears the group so a direction can be
                    // unselected, otherwise the tap just records the new id.
                    if(radio_button.getId() == lastCheckedButton)
                    {
                        lastCheckedButton = 0;
                        picklist.clearCheck();
                    }else{
                        lastCheckedButton = radio_button.getId();
                    }
                }
            });

            // Odd indexes get the alternate background, so rows 1, 3 and 5 are shaded while rows
            // 0, 2 and 4 keep the default.
            if((i % 2) != 0)
                radio_button.setBackgroundResource(R.drawable.on_red_alt_row_background);

            picklist.addView(radio_button);
        }


    }

    public void scrollTo(String target)
    {
        final RadioGroup group =  (RadioGroup)findViewById(R.id.wizard_picklist_radio_group);
        final ScrollView selected_button_scroll_view = (ScrollView)findViewById(R.id.wizard_picklist_scroll_view);

        // Finds the first button whose text starts with target, ignoring case; for example "no"
        // matches "North". Buttons shorter than target are skipped, so substring cannot run past
        // their end.
        int search_length = target.length();

        for(int i = 0;
            i < group.getChildCount();
            i++)
        {
            final RadioButton radio_button = (RadioButton)group.getChildAt(i);
            String button_text = radio_button.getText().toString();

            if(button_text.length() < target.length())
                continue;

            if(button_text.substring(0, search_length).equalsIgnoreCase(target))
            {
                selected_button_scroll_view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Half the button's height is subtracted as well, so the matched button's
                        // middle, not its bottom, lands at the centre of the view.
                        selected_button_scroll_view.scrollTo(0, radio_button.getBottom() - (selected_button_scroll_view.getHeight() / 2) - (radio_button.getHeight() / 2));
                    }
                });

                break;
            }
        }
    }

    @Override
    public void onBackPressed() { findViewById(R.id.bottom_action_bar_button_left).performClick();}

    private class BackOnClickListener implements Button.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // With the block field enabled, Back saves the current pick and relaunches
            // BlockSelection with CLEAR_TOP, which finishes the activities above an existing
            // BlockSelection in the task and hands it this location.
            if(Config.isFieldEnabled(DataFields.LOCATION_BLOCK_NUMBER))
            {
                saveValue();
                DirectionSelection.this.startActivity(new Intent(DirectionSelection.this, BlockSelection.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("location", location));
            }else{
                DirectionSelection.this.finish();
            }
        }
    }

    private class NextOnClickListener implements Button.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The choice is saved before LocationSelection starts, and this screen stays below it.
            saveValue();
            DirectionSelection.this.startActivity(new Intent(DirectionSelection.this, LocationSelection.class)
                    .putExtra("location", location));
        }
    }
}
