/*
 * Collects one line of text for a wizard step, configured entirely from the argument bundle:
 * prompt, caps, maximum length, allowed characters, a partial regex, an optional button, numeric
 * keyboard, hint and automatic slashes. onCreateView installs the filters before restoring the
 * value the WizardActivity holds for the position, and attaches the slash watcher only after that
 * restore. getValue reports the text and treats empty text as null. setValue puts text back with
 * the cursor at its end.
 */
package com.garroro.aimsmobile.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class StringFragment extends Fragment implements IWizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Extract the arguments from the arguments bundle
        Bundle args = this.getArguments();
        final int position = args.getInt("position");

        if (this.getActivity() instanceof  WizardActivity) {
            ((WizardActivity) getActivity()).createNewFragmentKey(position, this.getTag());
        }

        final View view = inflater.inflate(R.layout.wizard_textbox, container, false);

        TextView prompt = (TextView) view.findViewById(R.id.wizard_textbox_prompt);

        prompt.setText(args.getString("prompt"));

        final EditText entrybox = (EditText) view.findViewById(R.id.wizard_textbox_entrybox);

        // Filters run in the order they are added, so caps conversion happens before the length,
        // character and regex filters see the text.
        List<InputFilter> filters = new ArrayList<>();

        if (args.getBoolean("all_caps")) {
            filters.add(new InputFilter.AllCaps());
            // Add the auto caps input type
            entrybox.setInputType(entrybox.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
        if (args.containsKey("max_length")) {
            filters.add(new InputFilter.LengthFilter(args.getInt("max_length")));
        }
        if (args.containsKey("char_filter")) {
            filters.add(new InputFilters.CharacterFilter(args.getCharArray("char_filter"), args.getBoolean("all_caps")));
        }
        if (args.containsKey("regex_filter")) {
            filters.add(new InputFilters.PartialRegexInputFilter(args.getString("regex_filter")));
        }

        entrybox.setFilters(ArrayUtils.toArray(InputFilter.class, filters));

        // The value is restored before the slash watcher is attached below, so restored text does
        // not trigger slash insertion. getView() is still null here, so setValue does not open the
        // keyboard.
        Object value =  ((WizardActivity) getActivity()).getValue(position);
        if (value != null) {
            setValue(((WizardActivity) getActivity()).getValue(position), view);
        }

        boolean has_button = false;
        // A missing button argument means no button.
        if (args.containsKey("button")) {
            has_button = args.getBoolean("button");
        }

        if (has_button) {
            final WizardActivity activity = (WizardActivity) getActivity();
            ImageButton image_button = (ImageButton) view.findViewById(R.id.wizard_textbox_image_button);
            image_button.setVisibility(View.VISIBLE);
            image_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the click to the activity with this step's data field and the
                    // button's view id.
                    activity.processFragmentClick(activity.getDataField(position), v.getId(), null);
                }
            });
        } else {
            view.findViewById(R.id.wizard_textbox_image_button).setVisibility(View.GONE);
        }

        // The number class is ORed into the existing input type, keeping the caps flag set
        // earlier.
        if (args.containsKey("numeric_keyboard") && args.getBoolean("numeric_keyboard")) {
            entrybox.setInputType(entrybox.getInputType() | InputType.TYPE_CLASS_NUMBER);
        }

        TextView hint = (TextView) view.findViewById(R.id.wizard_textbox_hint);
        // With no hint argument, the hint view is removed from the layout.
        if (args.containsKey("hint")) {
            hint.setText(args.getString("hint"));
        } else {
            hint.setVisibility(View.GONE);
        }

        // Add the ability to automatically add "/" as we type date
        if (args.containsKey("automatic_slash") && args.getBoolean("automatic_slash"))
        entrybox.addTextChangedListener(new TextWatcher() {
            // Holds the text length captured just before each edit, so afterTextChanged can tell
            // whether the edit made the text longer.
            int len = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String str = entrybox.getText().toString();
                len = str.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = entrybox.getText().toString();

                // Only edits that lengthen the text add a slash; deleting characters adds none.
                if ((len < str.length()))
                    entrybox.append("/");
            }
        });

        return view;
    }

    @Override
    public String getValue() {
        View view = getView(); // Getting the value from the View after being stopped results in a NPE
        String value = null;
        if (view != null) {
            EditText entrybox = (EditText) getView().findViewById(R.id.wizard_textbox_entrybox);

            value = entrybox.getText().toString();

            // Empty text maps to null, so a cleared box reads the same as a step that was never
            // filled.
            if (value == null || value.isEmpty()) value = null;
        }

        return value;
    }

    @Override
    public void setValue(Object value) {
        setValue(value, getView());
    }

    public void setValue(Object value, View view) {
        if (view != null) {
            EditText entrybox = (EditText) view.findViewById(R.id.wizard_textbox_entrybox);

            // A null value clears the box.
            entrybox.setText((String) value);    // Set the text to the given value
            entrybox.setSelection(entrybox.length());   // Move the cursor to the end of the text
            entrybox.requestFocus();

            // Show keyboard
            if (this.getView() != null) {
                KeyboardUtils.showKeyboard(getActivity());
            }
        }
    }
}
