/*
 * Shows a wizard step whose three buttons report a save choice to the hosting WizardActivity
 * instead of holding a value of their own. onCreateView registers the fragment's position with the
 * activity, inflates the layout, and wires each button to processFragmentClick with the
 * NVT_SAVE_SCREEN field, index 0 and a one-element array holding the chosen
 * NonVehicleTicketSaveOptions name. It hides the issue button when configuration enables that.
 * setValue ignores its argument and only hides the keyboard, and getValue always returns null.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.NonVehicleTicketSaveOptions;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

/**
 * This fragment displays options which an issuing officer can choose from when
 * in the process of issuing a 'non vehicle ticket'. These options allow the
 * ticket to be: issued, saved, or saved and printed.
 *
 */
public class NonVehicleTicketSaveFragment extends Fragment implements IWizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Button button;

        // Stays -1 when the arguments or the "position" key are missing, and that -1 is then
        // passed to getValue below.
        int position = -1;
        Bundle args = getArguments();
        // Cast once and kept final so the click listeners below can call back into it, which means
        // the fragment must be hosted by a WizardActivity.
        final WizardActivity activity = (WizardActivity) getActivity();
        if (args != null) {
            // Mark the position of this fragment for UI->wizardList synchronization
            if (args.containsKey("position")) {
                position = args.getInt("position");
                activity.createNewFragmentKey(position, getTag());
            }
        }

        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.wizard_non_vehicle_ticket_save,
                container, false);

        // Retrieve value from the activity
        if (getActivity() instanceof WizardActivity
                && ((WizardActivity) getActivity()).getValue(position) != null) {
            // The stored value is not shown on screen; this call can only hide the keyboard, and
            // only if getView() already returns a view.
            setValue(((WizardActivity) getActivity()).getValue(position));
        }

        button = returnView
                .findViewById(R.id.wizard_non_vehicle_ticket_print);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button with the print id sends ISSUE, not a print option.
                activity.processFragmentClick(
                        DataFields.NVT_SAVE_SCREEN, 0,
                        new String[]{NonVehicleTicketSaveOptions.ISSUE
                                .toString()});
            }
        });
        // If this feature is enabled, the NVT issue ticket button is hidden
        if (Config
                .isFieldEnabled(DataFields.NVT_HIDE_ISSUE_TICKET)) {
            // The surrounding layout is hidden as well as the button itself.
            button.setVisibility(View.GONE);
            returnView
                    .findViewById(R.id.wizard_non_vehicle_ticket_print_layout)
                    .setVisibility(View.GONE);
        }

        // The save button sends OBSERVE, while the save and print button below sends
        // OBSERVE_AND_PRINT.
        button = returnView
                .findViewById(R.id.wizard_wizard_non_vehicle_ticket_save);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.processFragmentClick(
                        DataFields.NVT_SAVE_SCREEN, 0,
                        new String[]{NonVehicleTicketSaveOptions.OBSERVE
                                .toString()});
            }
        });

        button = returnView
                .findViewById(R.id.wizard_wizard_non_vehicle_ticket_save_and_print);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.processFragmentClick(DataFields.NVT_SAVE_SCREEN,
                        0,
                        new String[]{NonVehicleTicketSaveOptions.OBSERVE_AND_PRINT
                                .toString()});

            }
        });

        return returnView;
    }

    @Override
    public void setValue(Object value) {
        // Guarded because getView() is null until onCreateView has returned its view.
        if (getView() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public String getValue() {
        // The choice travels only through processFragmentClick, so there is nothing for the wizard
        // to read back.
        return null;
    }

}
