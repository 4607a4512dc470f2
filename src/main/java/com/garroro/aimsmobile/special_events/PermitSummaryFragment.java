/*
 * Shows a wizard step that lists a permit's details as label and value rows for the user to
 * review. onCreateView registers the fragment with the WizardActivity when a position is given,
 * sets the optional prompt and builds the list of fields to show: the enabled special-event fields
 * without the agency and card fields. setValue then drops the fields the permit has no data for
 * and fills the adapter, and getView looks up each field's value on the permit. setValue relies on
 * the adapter and field list that onCreateView creates, so it has to come after the view is built.
 * getValue contributes nothing and returns null.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.EventLookup;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PermitSummaryFragment extends Fragment implements IWizardFragment {

    private Permit permit = null;
    private PermitListAdapter listAdapter;

    /**
     * Built once per view creation from the config; setValue filters it again for each permit.
     */
    private List<DataFields> datafields;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Given a "position" argument, registers this fragment's tag with the wizard activity
        // under that position.
        if (args != null && args.containsKey("position")) {

            int position = args.getInt("position");

            WizardActivity activity = (WizardActivity) getActivity();
            activity.createNewFragmentKey(position, getTag());

        }

        View view = inflater.inflate(R.layout.wizard_permit_summary, container, false);

        TextView prompt = (TextView) view.findViewById(R.id.wizard_permit_summary_prompt);
        // The prompt is hidden unless the arguments supply its text.
        if (args != null && args.containsKey("prompt")) {
            prompt.setText(args.getString("prompt"));
        } else {
            prompt.setVisibility(View.GONE);
        }

        ((ListView) view.findViewById(R.id.wizard_permit_summary_listview)).setAdapter(
                listAdapter = new PermitListAdapter(getActivity(), R.layout.wizard_permit_summary_row));

        //Collate available fields
        datafields = new ArrayList<>();

        // Keeps config order. Example: if PLATE_NUMBER, AGENCYID and CRCD_NUMBER are enabled, only
        // PLATE_NUMBER is kept.
        for (DataFields field : DataFields.allSpecialEventsFields) {
            if (Config.isFieldEnabled(field)) {
                switch (field) {
                    case AGENCYID:
                    case CRCD_TYPE:
                    case CRCD_NUMBER:
                    case CRCD_EXP_DATE:
                    case CRCD_TRANS_ID:
                    case CRCD_AUTH_CODE:
                        break; //Ignore the agency and credit card entries
                    default:
                        datafields.add(field);
                        break;
                }
            }
        }

        return view;
    }

    @Override
    public void setValue(Object value) {
        // Casts the value to Permit; anything else throws ClassCastException.
        setValue((Permit) value);
    }

    /**
     * Clears and refills the adapter, so calling it again with another permit replaces the rows.
     */
    public void setValue(Permit permit) {

        this.permit = permit;

        listAdapter.clear();

        for (DataFields field : datafields) {
            boolean add = true;
            // Plate and state both depend on whether the vehicle's plate and state are set, VIN on
            // whether a VIN is set, and the location row on a non-null plocsecid; any other field
            // is always listed.
            switch (field) {
                case PLATE_NUMBER:
                case STATEID:
                    if(!permit.Vehicle_2.hasPlateStateSet())
                        add = false;
                    break;
                case VEHICLE_VIN:
                    if(!permit.Vehicle_2.hasVINSet())
                        add = false;
                    break;
                case PLOCSECID:
                    if(permit.plocsecid == null)
                        add = false;
                    break;
                default:
                    break;
            }

            if (add)
                listAdapter.add(field);
        }

        // The keyboard is hidden only once the fragment has a view.
        if (getView() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public String getValue() {
        return null;
    }

    /**
     * Builds a label and value row for each field; the value comes from the Permit last given to
     * setValue.
     */
    private class PermitListAdapter extends ArrayAdapter<DataFields> {
        private LayoutInflater inflater;

        PermitListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View v, ViewGroup parent) {

            DataFields field = getItem(position);

            // A new row is inflated on every call, so the alternating background below never
            // carries over from another position.
            View inflated = inflater.inflate(R.layout.wizard_permit_summary_row, parent, false);

            // Odd positions, such as 1 and 3, get the alternate background so the rows stripe.
            if (position % 2 != 0) {
                inflated.setBackgroundResource(R.drawable.on_red_alt_row_background);
            }

            TextView prompt = (TextView) inflated.findViewById(R.id.wizard_permit_summary_row_prompt);
            prompt.setText(DataFields.getLabel(field) + ":");

            if (permit != null) {

                String value = null;

                switch(field){
                    case PLATE_NUMBER:
                        value = permit.Vehicle_2.PlateNumber;
                        break;
                    case STATEID:
                        // "ERROR" stays as the value if the state lookup throws, because the
                        // exception is ignored.
                        value = "ERROR";

                        try {

                            // Looks up the CODE column for the vehicle's state id and uses the
                            // first value returned.
                            Object[] abbren = DataFiles.States.Select(permit.Vehicle_2.stateid, "CODE");
                            value = (String)abbren[0];

                        } catch (Exception e) {}

                        break;
                    case VEHICLE_VIN:
                        value = permit.Vehicle_2.getVIN();
                        break;
                    case PLOCSECID:
                        if (permit.plocsecid != null) {
                            value = EventLookup.getLocationDescription(permit.plocsecid);
                        }
                        break;
                    case EVENTID:
                        value = EventLookup.getEventName(permit.eventid);
                        break;
                    case PTYPEID:
                        value = EventLookup.getPermitTypeName(permit.ptypeid);
                        break;
                    case PERMIT_NUMBER:
                        value = permit.Number;
                        break;
                    case PERMIT_BASE_AMOUNT:
                        value = NumberFormat.getCurrencyInstance().format(permit.Amount);
                        break;
                    case PAYMENT_TYPE:
                        value = PaymentTypes.getDescription(permit.PaymentType);
                        break;
                    case PERMIT_CREATION_DATE:
                        // Shows the short date and the short time of creation, in the default
                        // locale, separated by a space.
                        value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.CreationDate)
                                + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.CreationDate);
                        break;
                }

                // Fields with no case above keep a null value, so their value text stays as the
                // layout sets it.
                if (value != null)
                    ((TextView) inflated.findViewById(R.id.wizard_permit_summary_row_value)).setText(value);

            }

            return inflated;
        }
    }

}
