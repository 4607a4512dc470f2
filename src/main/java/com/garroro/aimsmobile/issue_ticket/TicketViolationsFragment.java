/*
 * Builds a violation page by wrapping PicklistFragment's view in a layout with Add and Remove
 * buttons. The page's data field, read from its wizard position, gives a slot number that, with
 * the configured violation limit, decides which buttons show. Both buttons report to the activity
 * with their view id and the current picklist value.
 */
package com.garroro.aimsmobile.issue_ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.IssueNonVehicleTicket;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

/**
 * Violation page: the violation picklist plus Add (another violation) and Remove (this one)
 * buttons, which the host handles in processFragmentClick.
 */
public class TicketViolationsFragment extends PicklistFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wizard_ticket_violations, container, false);
        FrameLayout picklist_frame = (FrameLayout) root.findViewById(R.id.wizard_ticket_violations_picklist);
        // The frame is passed as container so the picklist is inflated against it; a null from the
        // picklist makes this page null too.
        View picklist = super.onCreateView(inflater, picklist_frame, savedInstanceState);
        if (picklist == null) return null;
        picklist_frame.addView(picklist);

        final WizardActivity activity = (WizardActivity) getActivity();
        final DataFields dataField = activity.getDataField(getArguments().getInt("position"));
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.processFragmentClick(dataField, v.getId(), getValue());
            }
        };
        View add = root.findViewById(R.id.wizard_ticket_violations_add);
        View remove = root.findViewById(R.id.wizard_ticket_violations_remove);
        add.setOnClickListener(click);
        remove.setOnClickListener(click);

        // VIOLCODEID_n is slot n: the first slot cannot be removed, the last allowed one has no
        // slot after it to add.
        int slot = Integer.parseInt(dataField.toString().substring(dataField.toString().length() - 1));
        // Non-vehicle tickets, issued either in the wizard or in the dialog activity, use their
        // own limit.
        boolean non_vehicle = activity instanceof IssueNonVehicleTicket || activity instanceof EDCFragmentDialogActivity.EDCNonVehicleTicketFragmentDialog;
        int max = non_vehicle ? Config.getMaxNVTViolations() : Config.getMaxViolations();
        if (slot == 0)
            remove.setVisibility(View.GONE);
        // The limit is capped at three slots. Example: max 5 hides Add on slot 2, max 2 hides it
        // on slot 1, and max 1 hides both buttons on slot 0.
        if (slot + 1 >= Math.min(max, 3))
            add.setVisibility(View.GONE);

        return root;
    }
}
