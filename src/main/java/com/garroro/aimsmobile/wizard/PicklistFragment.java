package com.garroro.aimsmobile.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.KeyboardUtils;

/**
 * Single-choice wizard step. Its value is the checked button's Integer tag, or null when nothing
 * is checked.
 */
public class PicklistFragment extends Fragment implements IWizardFragment {

    // Set to true to have selected toggle buttons become unselected if clicked again
    private boolean uncheck_enabled = false;

    // Track the last checked button if clicking can toggle value off
    private int last_checked_button = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Extract the arguments from the arguments bundle
        Bundle args = getArguments();
        // Without arguments, no view is created.
        if (args == null) return null;

        int position = args.getInt("position");

        ((WizardActivity) getActivity()).createNewFragmentKey(position, this.getTag());

        View view = inflater.inflate(R.layout.wizard_picklist, container, false);
        TextView prompt = (TextView) view.findViewById(R.id.wizard_picklist_prompt);

        prompt.setText(args.getString("prompt"));

        if (args.containsKey("items")) {
            PicklistItems items = (PicklistItems) args.getSerializable("items");
            if (items != null) {
                setItems(items, view);
                Object value =  ((WizardActivity) getActivity()).getValue(position);
                setValue(value, view);
            }
        }

        //Request focus on the prompt to make sure there is not focus on other views
        prompt.requestFocus();

        return view;
    }

    @Override
    public Integer getValue() {
        View view = getView(); // Getting the value from the View after being stopped results in a NPE
        Integer value = null;
        if (view != null) {
            RadioGroup radio_group = (RadioGroup) getView().findViewById(R.id.wizard_picklist_radio_group);

            int id = radio_group.getCheckedRadioButtonId();

            // getCheckedRadioButtonId returns -1 when no button is checked.
            if (id >= 0) { // We have an id
                RadioButton button = (RadioButton) radio_group.findViewById(id);
                if (button != null) {
                    Object tag = button.getTag();
                    if (tag != null) {
                        value = (Integer) tag;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Toggle whether an item can be de-selected after being selected by clicking twice
     *
     * @param value true to allow de-selecting a selected item
     */
    public void toggleUncheck(boolean value) {
        this.uncheck_enabled = value;
    }

    public void setItems(PicklistItems items) {
        this.setItems(items, this.getView());
    }
    /**
     * Existing buttons are removed, so this replaces the item list.
     */
    protected void setItems(PicklistItems items, View view) {
        final RadioGroup radio_group = (RadioGroup) view.findViewById(R.id.wizard_picklist_radio_group);

        radio_group.removeAllViews();

        for (int i = 0; i < items.Items.size(); i++) {
            PicklistItems.PicklistItem item = items.Items.get(i);
            final RadioButton radio_button = new RadioButton(this.getActivity());

            // The tag is the item's int Value boxed as an Integer. setValue finds buttons by it
            // and getValue returns it.
            radio_button.setTag(item.Value);

            radio_button.setText(item.Description);
            radio_button.setTextAppearance(getActivity(), R.style.white_text_view);
            radio_button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A RadioButton does not uncheck itself on a second click. With unchecking enabled,
            // clicking the tracked button again clears the whole group.
            radio_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uncheck_enabled) {
                        if (radio_button.getId() == last_checked_button) {
                            // If we're de-selecting the button, set the ID of the last checked button to 0
                            last_checked_button = 0;
                            // De-select the button
                            radio_group.clearCheck();
                        } else {
                            // If we're selecting a new button, set a tracking variable for de-selecting
                            last_checked_button = radio_button.getId();
                        }
                    }
                }
            });

            // Odd rows (1, 3, 5, ...) get the alternate background.
            if (i % 2 != 0) { // Add alternating backgrounds
                radio_button.setBackgroundResource(R.drawable.on_red_alt_row_background);
            }

            radio_group.addView(radio_button);
        }
    }

    @Override
    public void setValue(Object value) {
        setValue(value, getView());
    }
    /**
     * The value is matched against the tags with equals, so an Integer equal to an item's Value
     * selects it. When the value matches nothing and is not the -1 case, the selection is left as
     * it is.
     */
    public void setValue(Object value, View view) {
        if (view != null) {
            final ScrollView scroll_view = (ScrollView) view.findViewById(R.id.wizard_picklist_scroll_view);
            final RadioGroup radio_group = (RadioGroup) view.findViewById(R.id.wizard_picklist_radio_group);

            final RadioButton radio_button = (RadioButton) radio_group.findViewWithTag(value);

            // We found the selected item, go ahead and highlight it
            if (radio_button != null) {
                radio_button.setChecked(true);

                // Set the checked button if we're supporting unchecking a selected button
                last_checked_button = radio_button.getId();

                // Posted so that it runs after layout. For example, bottom 800 and scroll height
                // 400 give 600, which puts the button's bottom edge mid-screen.
                scroll_view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Have the scroll view scroll to the newly-selected item
                        scroll_view.scrollTo(0, radio_button.getBottom() - (scroll_view.getHeight() / 2));
                    }
                });
            } else {
                /*
                 * A value of -1 means no initial value; select the first item
                 */
                if (!uncheck_enabled && value != null && value instanceof Integer && ((Integer)value) == -1) {
                    final RadioButton first_radio_button =
                            (RadioButton) radio_group.getChildAt(0);
                    if (first_radio_button != null) {
                        first_radio_button.setChecked(true);

                        // Set the checked button if we're supporting unchecking a selected button
                        last_checked_button = first_radio_button.getId();

                        scroll_view.post(new Runnable() {
                            @Override
                            public void run() {
                                // Have the scroll view scroll to the newly-selected item
                                scroll_view.scrollTo(0, first_radio_button.getBottom() - (scroll_view.getHeight() / 2));
                            }
                        });
                    }
                }
            }
        }

        // While onCreateView is running, getView() is still null, so the keyboard is only hidden
        // once the view is attached.
        if (this.getView() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    /**
     * Scroll so that the given text starts with the first character entered
     * If there are multiple matches, it will use the first occurrence that matches
     *
     * @param new_char The char entered to match against
     */
    public void scrollTo(String new_char) {
        final ScrollView scroll_view = (ScrollView) this.getView().findViewById(R.id.wizard_picklist_scroll_view);
        final RadioGroup radio_group = (RadioGroup) this.getView().findViewById(R.id.wizard_picklist_radio_group);

        // This is a case-insensitive prefix match on each button's text. Only the first match is
        // scrolled to.
        int match_length = new_char.length();

        for (int i = 0; i < radio_group.getChildCount(); i++) {
            final RadioButton radio_button = (RadioButton) radio_group.getChildAt(i);
            String s = radio_button.getText().toString();
            if ( s.length() >= new_char.length() ) {
                String match_str = s.substring(0, match_length);
                if (match_str.equalsIgnoreCase(new_char)) {
                    scroll_view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Centres the button. For example, bottom 900, scroll height 400 and
                            // button height 60 give 900 - 200 - 30 = 670.
                            scroll_view.scrollTo(0, radio_button.getBottom() - (scroll_view.getHeight() / 2) - (radio_button.getHeight() / 2));
                        }
                    });
                    break;
                }
            }
        }
    }
}
