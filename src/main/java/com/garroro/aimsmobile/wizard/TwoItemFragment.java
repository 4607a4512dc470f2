/*
 * A wizard page with two labeled text boxes. Fragment arguments can hide either box, set its
 * prompt and maximum length, and switch on capitals or numeric input. The page registers its tag
 * with WizardActivity under its position and refills itself from the value the activity holds for
 * that position. getValue reports the two entries as a JSON array string, while setValue expects a
 * String[] whose first two elements fill the boxes.
 */
package com.garroro.aimsmobile.wizard;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.KeyboardUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class TwoItemFragment extends StringFragment implements IWizardFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        // With no arguments, position stays -1 and both boxes keep their layout defaults.
        Bundle args = getArguments();

        final View root = inflater.inflate(R.layout.wizard_non_vehicle_ticket_two_field_view, container, false);

        TextView prompt_1 = (TextView) root.findViewById(R.id.wizard_nvt_field_1_prompt);
        TextView prompt_2 = (TextView) root.findViewById(R.id.wizard_nvt_field_2_prompt);
        EditText entrybox_1 = (EditText) root.findViewById(R.id.wizard_nvt_field_1_entrybox);
        EditText entrybox_2 = (EditText) root.findViewById(R.id.wizard_nvt_field_2_entrybox);

        String prompt1 = null;
        String prompt2 = null;
        int position = -1;

        if (args != null) {
            // Registering the tag under this position is what lets
            // WizardActivity.getFragmentByPosition and the page listener find this page; without a
            // position key nothing is registered.
            if (args.containsKey("position")) {
                position = args.getInt("position");
                ((WizardActivity) getActivity()).createNewFragmentKey(position, getTag());
            }

            // A field is hidden only when the key is present and true, and GONE also removes it
            // from the layout.
            if (args.containsKey("field_1_disabled") && args.getBoolean("field_1_disabled", false)) {
                prompt_1.setVisibility(View.GONE);
                entrybox_1.setVisibility(View.GONE);
            }

            if (args.containsKey("field_2_disabled") && args.getBoolean("field_2_disabled", false)) {
                prompt_2.setVisibility(View.GONE);
                entrybox_2.setVisibility(View.GONE);
            }

            if (args.containsKey("prompt"))
                prompt1 = args.getString("prompt");

            if (args.containsKey("prompt_2"))
                prompt2 = args.getString("prompt_2");

            // Setting the filter array replaces any filters the layout defined, so max_length 8
            // limits entrybox_1 to 8 characters.
            if (args.containsKey("max_length"))
                entrybox_1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(args.getInt("max_length")) });

            if (args.containsKey("max_length_2"))
                entrybox_2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(args.getInt("max_length_2")) });

            // Only the key's presence is checked, so even a false value turns capitals on; the
            // flag is ORed into the existing input type.
            if (args.containsKey("all_caps"))
                entrybox_1.setInputType(entrybox_1.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            if (args.containsKey("all_caps_2"))
                entrybox_2.setInputType(entrybox_2.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            // This replaces the whole input type, so a box marked both numeric and all_caps loses
            // the capitals flag set just above.
            if (args.containsKey("numeric"))
                entrybox_1.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (args.containsKey("numeric_2"))
                entrybox_2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (prompt1 != null)
            prompt_1.setText(prompt1);

        if (prompt2 != null)
            prompt_2.setText(prompt2);

        // root is passed in because getView() is still null while onCreateView runs; this also
        // means setValue will not open the keyboard here.
        if (((WizardActivity) getActivity()).getValue(position) != null)
            setValue(((WizardActivity) getActivity()).getValue(position), root);

        return root;
    }

    @Override
    public String getValue() {
        // Assumes the view exists; calling this before onCreateView or after the view is destroyed
        // gets a null view.
        View view = getView();

        EditText entrybox_1 = (EditText) view.findViewById(R.id.wizard_nvt_field_1_entrybox);
        EditText entrybox_2 = (EditText) view.findViewById(R.id.wizard_nvt_field_2_entrybox);
        // For entries "AB" and "" the result is ["AB",""].
        String[] json = { entrybox_1.getText().toString(), entrybox_2.getText().toString() };

        // Null only when both boxes are blank after trimming; one filled box still yields a
        // two-element array with the untrimmed text.
        if (json[0].trim().isEmpty() && json[1].trim().isEmpty())
            return null;

        try {
            return new JSONArray(json).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void setValue(Object object) {
        setValue(object, getView());
    }

    @Override
    public void setValue(Object object, View root) {
        if (root != null) {
            EditText entrybox_1 = (EditText) root.findViewById(R.id.wizard_nvt_field_1_entrybox);
            EditText entrybox_2 = (EditText) root.findViewById(R.id.wizard_nvt_field_2_entrybox);
            // object must be a String[] with at least two elements, otherwise the cast or the
            // index lookups throw.
            String[] parts = (String[]) object;

            entrybox_1.setText(parts[0]);
            // Moves the cursor to the end of the restored text so typing continues from there.
            entrybox_1.setSelection(entrybox_1.length());
            entrybox_2.setText(parts[1]);
            entrybox_2.setSelection(entrybox_2.length());
            entrybox_1.requestFocus();

            // The keyboard opens only once the fragment's view is attached, not during the call
            // from onCreateView.
            if (getView() != null)
                KeyboardUtils.showKeyboard(getActivity());
        }
    }
}
