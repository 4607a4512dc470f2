/*
 * Presents the ticket delivery choices as buttons and hands the picked one to the wizard activity.
 * onCreateView hides each button whose setting is off and wires the rest with a listener; setValue
 * later receives the Ticket to prefill the email box. An email choice is refused with an error
 * while the address is blank; otherwise processFragmentClick gets DELIVERY_SCREEN, the button id
 * and the choice.
 */
package com.garroro.aimsmobile.issue_ticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TicketDeliveryOptions;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

/**
 * Last ticket page when delivery is on: one button per enabled delivery option. The chosen option
 * (and the email address for the email options) goes to the activity through
 * processFragmentClick, which saves the ticket.
 */
public class TicketDeliveryFragment extends Fragment implements IWizardFragment {

    /**
     * Set in onCreateView and read by every option listener; it is null until the view exists,
     * which setValue checks.
     */
    private EditText email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WizardActivity activity = (WizardActivity) getActivity();
        Bundle args = getArguments();
        if (args != null && args.containsKey("position")) {
            // Mark the position of this fragment for UI->wizardList synchronization
            activity.createNewFragmentKey(args.getInt("position"), getTag());
        }

        View returnView = inflater.inflate(R.layout.wizard_ticket_delivery, container, false);
        email = (EditText) returnView.findViewById(R.id.wizard_ticket_delivery_email);

        setupOption(returnView, R.id.wizard_ticket_delivery_print, DataFields.AMF_DELIVER_BY_PRINT, TicketDeliveryOptions.PRINT);
        setupOption(returnView, R.id.wizard_ticket_delivery_send_email, DataFields.AMF_DELIVER_BY_EMAIL, TicketDeliveryOptions.EMAIL);
        setupOption(returnView, R.id.wizard_ticket_delivery_print_and_email, DataFields.AMF_DELIVER_BY_PRINT_EMAIL, TicketDeliveryOptions.PRINT_AND_EMAIL);
        setupOption(returnView, R.id.wizard_ticket_delivery_none, DataFields.AMF_DELIVER_BY_NONE, TicketDeliveryOptions.NONE);

        // The email box is hidden only when no email option is shown, so the remaining options
        // never need an address.
        if (!Config.isFieldEnabled(DataFields.AMF_DELIVER_BY_EMAIL) && !Config.isFieldEnabled(DataFields.AMF_DELIVER_BY_PRINT_EMAIL))
            email.setVisibility(View.GONE);

        return returnView;
    }

    /**
     * Shows the option's button only when its AMF_DELIVER_BY_* setting is on.
     */
    private void setupOption(View root, int id, DataFields setting, final TicketDeliveryOptions option) {
        View button = root.findViewById(id);
        // A disabled option is hidden and also gets no listener.
        if (!Config.isFieldEnabled(setting)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim() makes an address of only spaces count as blank.
                String address = email.getText().toString().trim();
                boolean by_email = option == TicketDeliveryOptions.EMAIL || option == TicketDeliveryOptions.PRINT_AND_EMAIL;
                if (by_email && address.isEmpty()) {
                    DialogHelper.showErrorDialog(getActivity(), "Missing Email", "Enter the email address to send the ticket to");
                    return;
                }
                ((WizardActivity) getActivity()).processFragmentClick(DataFields.DELIVERY_SCREEN, v.getId(),
                        by_email ? new String[]{option.toString(), address} : new String[]{option.toString()});
            }
        });
    }

    /**
     * Takes the Ticket, to prefill the email address.
     */
    @Override
    public void setValue(Object value) {
        // A value that is not a Ticket, or a ticket without delivery_email, leaves the box's text
        // unchanged.
        if (email != null && value instanceof Ticket && ((Ticket) value).delivery_email != null)
            email.setText(((Ticket) value).delivery_email);
        // getView() is null before onCreateView has run, so the keyboard is hidden only once this
        // page is built.
        if (getView() != null)
            KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * The choice reaches the activity through processFragmentClick instead.
     */
    @Override
    public Object getValue() {
        return null;
    }
}
