package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This fragment is displayed to provide a means for issuing officers to enter a
 * 'non vehicle ticket' issuer related 'address'. Each address contains three
 * EditText input fields, allowing large addresses to be inputted along with
 * other information.
 *
 */
public class NonVehicleTicketAddressFragment extends StringFragment implements IWizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView promptLabel;
        EditText street1;
        EditText street2;
        EditText street3;

        List<InputFilter> inputFilters = new ArrayList<InputFilter>();

        Bundle args = getArguments();
        // Stays -1 when no "position" argument was supplied, and is still passed to getValue
        // below.
        int position = -1;
        if (args != null) {
            // Mark the position of this fragment for UI->wizardList synchronization
            if (args.containsKey("position")) {
                position = args.getInt("position");
                ((WizardActivity) getActivity())
                        .createNewFragmentKey(position, getTag());
            }
        }

        View returnView = inflater.inflate(R.layout.wizard_non_vehicle_ticket_address, container, false);

        // Initialize the layout with data
        promptLabel = returnView
                .findViewById(R.id.wizard_nvt_address_prompt);
        promptLabel.setText(args.getString("prompt"));

        street1 = returnView
                .findViewById(R.id.wizard_nvt_street1_entrybox);
        street2 = returnView
                .findViewById(R.id.wizard_nvt_street2_entrybox);
        street3 = returnView
                .findViewById(R.id.wizard_nvt_street3_entrybox);

        // Configure the EditText boxes by applying a filter which forces all
        // values to be upper case
        if (args.getBoolean("all_caps")) {
            inputFilters.add(new InputFilter.AllCaps());
            // Ensure values are appended to each box with all caps
            street1.setInputType(street1.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // OR-ing keeps the layout's existing input type bits and only asks the keyboard for
            // capitals. The AllCaps filter is what actually upper-cases pasted or programmatic
            // text.
            street2.setInputType(street2.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            street3.setInputType(street3.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
        // All input values will be truncated, if necessary, to a specific length
        if (args.containsKey("max_length")) {
            // Applies to each box on its own. For example, max_length 30 allows up to 30
            // characters per line, or 90 across all three.
            inputFilters.add(new InputFilter.LengthFilter(args.getInt("max_length")));
        }
        // setFilters replaces any filters the layout declared, including an XML maxLength. The
        // same filter set goes to all three boxes.
        street1.setFilters(ArrayUtils.toArray(InputFilter.class, inputFilters));
        street2.setFilters(ArrayUtils.toArray(InputFilter.class, inputFilters));
        street3.setFilters(ArrayUtils.toArray(InputFilter.class, inputFilters));

        // Retrieve value from the activity
        if (((WizardActivity) getActivity()).getValue(position) != null) {
            setValue(((WizardActivity) getActivity()).getValue(position),
                    returnView);
        }

        // Configure the hints TextView
        TextView hintsText = (TextView) returnView.findViewById(R.id.wizard_nvt_address_hint);
        if (args.containsKey("hint")) {
            hintsText.setText(args.getString("hint"));
        } else {
            hintsText.setVisibility(View.GONE);
        }

        return returnView;
    }

    // Return the value that this Fragment represents.
    @Override
    public String getValue() {
        View rootView = getView();

        // Always three entries, one per box. The result looks like ["12 MAIN ST","",""].
        String[] returnValue = new String[3];
        EditText line1;
        EditText line2;
        EditText line3;

        line1 = rootView
                .findViewById(R.id.wizard_nvt_street1_entrybox);
        line2 = rootView
                .findViewById(R.id.wizard_nvt_street2_entrybox);
        line3 = rootView
                .findViewById(R.id.wizard_nvt_street3_entrybox);

        // Add values to list
        returnValue[0] = line1.getText().toString();
        returnValue[1] = line2.getText().toString();
        returnValue[2] = line3.getText().toString();

        // Return null when all three lines are empty
        if (returnValue[0] == null || returnValue[0].trim().isEmpty()) {
            if (returnValue[1] == null || returnValue[1].trim().isEmpty()) {
                if (returnValue[2] == null || returnValue[2].trim().isEmpty()) {
                    return null;
                }
            }
        }

        // Serialize the lines as a JSON array
        try {
            return new JSONArray(returnValue).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void setValue(Object value) {
        // Does nothing until the view exists, because getView() is null before onCreateView
        // returns.
        setValue(value, getView());
    }

    @Override
    public void setValue(Object value, View parentView) {
        if (parentView != null) {
            // value must be a String[]. Any other type throws ClassCastException, and an array
            // whose length is not 3 is ignored.
            String[] temp = (String[]) value;

            if (temp.length == 3) {
                EditText line1;
                EditText line2;
                EditText line3;

                line1 = parentView
                        .findViewById(R.id.wizard_nvt_street1_entrybox);
                line2 = parentView
                        .findViewById(R.id.wizard_nvt_street2_entrybox);
                line3 = parentView
                        .findViewById(R.id.wizard_nvt_street3_entrybox);

                line1.setText(temp[0]);
                // Places the cursor at the end of each restored line.
                line1.setSelection(line1.length());
                line2.setText(temp[1]);
                line2.setSelection(line2.length());
                line3.setText(temp[2]);
                line3.setSelection(line3.length());

                line1.requestFocus();
                // getView() is still null when this is called from onCreateView, so the keyboard
                // is shown only for later calls.
                if (getView() != null) {
                    KeyboardUtils.showKeyboard(getActivity());
                }
            }
        }
    }
}
