/*
 * Shows one tow's fields as a read-only list in a wizard step, one row per field with its label
 * and formatted value, and opens an edit dialog when a row is tapped. onCreateView builds the
 * candidate field list, then setValue narrows it for the current tow and fills the adapter. The
 * adapter formats each row from the tow, turning stored ids into text through DataFiles lookups.
 * The click listener sends the field name and the tow to
 * EDCFragmentDialogActivity.EDCTowFragmentDialog. The tow field is shared by all three and is kept
 * across recreation through onSaveInstanceState.
 */
package com.garroro.aimsmobile.tow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TowSummaryFragment extends Fragment implements IWizardFragment {
	private List<DataFields> datafields; // List of all tow fields from which displayed fields are selected based on settings.
	private TowListAdapter listAdapter;
	/**
	 * Current tow read by setValue, the adapter and the click listener; null means the list has no
	 * rows.
	 */
	private Tow tow = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // The fragment registers its key with WizardActivity only when a wizard position was
        // passed in.
        if (args != null && args.containsKey("position")) {
            int position = args.getInt("position");
            ((WizardActivity)getActivity()).createNewFragmentKey(position, this.getTag());
        }

        View root = inflater.inflate(R.layout.wizard_tow_summary, container, false);

        TextView prompt = (TextView)root.findViewById(R.id.wizard_tow_summary_prompt);

        // With no prompt argument the prompt view is removed from layout entirely rather than left
        // blank.
        if (args != null && args.containsKey("prompt")) {
            prompt.setText(args.getString("prompt"));
        }
        else {
            prompt.setVisibility(View.GONE);
        }

        final ListView list = (ListView) root.findViewById(R.id.wizard_tow_summary_listview);
        // The adapter and the datafields list must exist before the setValue calls below, because
        // setValue clears the adapter and iterates datafields.
        listAdapter = new TowListAdapter(getActivity(), R.layout.wizard_tow_summary_row);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new TowOnItemClickListener());

        // The candidate list is every tow field except the agency id, the summary and review
        // screens and the three GPS values, which never get a row.
        datafields = new ArrayList<DataFields>();
        for (DataFields field : DataFields.allTowFields) {
            switch (field) {
                case AGENCYID:
                case SUMMARY_SCREEN:
                case IMAGE_REVIEW:
                case TOW_SUMMARY_SCREEN:
                case GPS_LATITUDE:
                case GPS_LONGITUDE:
                case GPS_ACCURACY:
                    break;
                default:
                    datafields.add(field);
            }
        }

        // Saved state is checked before the arguments, so after recreation the tow as it stood at
        // save time is shown, not the one first passed in.
        if (savedInstanceState != null && savedInstanceState.containsKey("tow") && savedInstanceState.getSerializable("tow") != null) {
            setValue(savedInstanceState.getSerializable("tow"));
        }
        else if (args != null && args.containsKey("tow") && args.getSerializable("tow") != null) {
            setValue(args.getSerializable("tow"));
        }

        return root;
	}

	@Override
	public void setValue(Object obj) {
		// Any object that is not a Tow (other than null) throws ClassCastException here.
		setValue((Tow)obj);
	}

	public void setValue(Tow tow) {
		this.tow = tow;

        // Clearing first means repeated calls never duplicate rows, and a null tow leaves an empty
        // list.
        listAdapter.clear();

        if (tow == null) {
            return;
        }

        for (DataFields fieldToCheck : datafields) {
            // Fields for which IssueTow.skipPage returns true are dropped before any of the checks
            // below.
            if (IssueTow.skipPage(tow, fieldToCheck)) continue;

            // Fields not named in the switch keep this default and are always listed.
            boolean addField = true;
            switch (fieldToCheck) {
                case PERMIT_NUMBER:
                    if (tow.PermitNumber == null || tow.PermitNumber.isEmpty()) {
                        addField = false;
                    }
                    break;
                case BYLAWID:
                    if (tow.Location == null || tow.Location.bylawid == null) {
                        addField = false;
                    }
                    break;
                case TOWED_TO_LOCATION:
                    // These config-driven cases depend only on the setting, so an enabled field is
                    // listed even when the tow has no value for it.
                    addField = Config.isFieldEnabled(DataFields.TOWED_TO_LOCATION);
                    break;
                case RELOCATION:
                    // Relocation is listed only when the towed-to location equals "Relocation"
                    // exactly; the check is case sensitive.
                    if (tow.TowedToLocation != null) {
                        addField = tow.TowedToLocation.equals("Relocation");
                    }
                    else {
                        addField = false;
                    }
                    break;
                case TOW_REASON:
                    addField = Config.isFieldEnabled(DataFields.TOW_REASON);
                    break;
                case TOW_COMPANY:
                    addField = Config.isFieldEnabled(DataFields.TOW_COMPANY);
                    break;
                case CASE_NUMBER:
                    addField = Config.isFieldEnabled(DataFields.CASE_NUMBER);
                    break;
                case STOCK_NUMBER:
                    addField = Config.isFieldEnabled(DataFields.STOCK_NUMBER);
                    break;
                case TOW_SERIAL_NUMBER:
                    addField = Config.isFieldEnabled(DataFields.TOW_SERIAL_NUMBER);
                    break;
                case TOW_DRIVER_NAME:
                    addField = Config.isFieldEnabled(DataFields.TOW_DRIVER_NAME);
                    break;
                case TICKET_NUMBER:
                    if (tow.TicketNumber == null) {
                        addField = false;
                    }
                    break;
                case VEHICLE_VIN:
                    addField = tow.Vehicle != null && tow.Vehicle.hasVINSet();
                    break;
                case VIN_STATEID:
                    // The VIN state row appears when a VIN state is set, or when ALLOW_VIN_STATE
                    // is enabled and no plate state is set; for example, a vehicle with neither
                    // state set, with that option on, still gets the row.
                    addField = tow.Vehicle != null && (tow.Vehicle.hasVINStateSet() || (Config.isFieldEnabled(DataFields.ALLOW_VIN_STATE) && !tow.Vehicle.hasPlateStateSet()));
                    break;
                case PLATE_NUMBER:
                case STATEID:
                case PLATETYPEID:
                    // The three plate rows appear or disappear together, depending only on whether
                    // a plate state is set.
                    addField = tow.Vehicle != null && tow.Vehicle.hasPlateStateSet();
                    break;
                case VEHICLE_CONDITION_TYPE:
                    if (tow.Vehicle == null) {
                        addField = false;
                    }
                    break;
            }

            if (addField) {
                listAdapter.add(fieldToCheck);
            }
        }

        // getView is null during the call made from onCreateView, so the keyboard is hidden only
        // on later calls, once the view exists.
        if (getView() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
	}

    @Override
    public String getValue() { return null; }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tow stored here is what onCreateView restores first on recreation.
        outState.putSerializable("tow", tow);
    }
	
	/**
	 * Renders each listed field as a label and value row, reading values from the enclosing
	 * fragment's tow at draw time.
	 */
	private class TowListAdapter extends ArrayAdapter<DataFields> {
	    private LayoutInflater inflater;

	    TowListAdapter(Context context, int resource) {
	        super(context, resource);
	        inflater = LayoutInflater.from(context);
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	DataFields field = getItem(position);
	        // A new row is inflated on every call and convertView is never reused, so no
	        // background or value from another row can carry over.
	        View v = inflater.inflate(R.layout.wizard_tow_summary_row, parent, false);

	        // Odd positions (1, 3, 5, ...) get the alternate background; even rows keep the
	        // layout's default.
	        if (position % 2 != 0) {
	        	v.setBackgroundResource(R.drawable.on_red_alt_row_background);
	        }
	        
	        TextView rowPrompt = (TextView) v.findViewById(R.id.wizard_tow_summary_row_prompt);
	        rowPrompt.setText(DataFields.getLabel(field) + ":");

            // Without a tow the row shows only its label.
            if (tow == null) {
                return v;
            }
	        
	        // A value left null means the value view keeps whatever text the layout gives it.
	        String value = null;

            // Any exception while reading or looking up a value, such as a null nested object or
            // an empty lookup result, is shown as "ERROR" instead of crashing the list.
            try {
                switch (field) {
                    case TICKET_NUMBER:
                        value = tow.TicketNumber;
                        break;
                    case PERMIT_NUMBER:
                        value = tow.PermitNumber;
                        break;
                    case STATEID:
                    case VIN_STATEID:
                        if (tow.Vehicle.stateid != null) {
                            // Each DataFiles lookup takes the first element of the Select result
                            // for the stored id and casts it to String.
                            value = (String)DataFiles.States.Select(tow.Vehicle.stateid, "CODE")[0];
                        }
                        break;
                    case PLATE_NUMBER:
                        value = tow.Vehicle.PlateNumber;
                        break;
                    case PLATETYPEID:
                        if (tow.Vehicle.platetypeid != null) {
                            value = (String)DataFiles.PlateTypes.Select(tow.Vehicle.platetypeid, "DESCRIPTION")[0];
                        }
                        break;
                    case VEHICLE_VIN:
                        value = tow.Vehicle.getVIN();
                        break;
                    case VEHICLE_VIN4:
                        value = tow.Vehicle.VIN4;
                        break;
                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                        if (tow.Vehicle.RegExpDate != null) {
                            value = new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).format(tow.Vehicle.RegExpDate);
                        }
                        break;
                    case VEHICLE_YEAR:
                        if (tow.Vehicle.year != null) {
                            value = tow.Vehicle.year.toString();
                        }
                        break;
                    case MAKEID:
                        value = (String)DataFiles.Makes.Select(tow.Vehicle.makeid, "DESCRIPTION")[0];
                        break;
                    case MODELID:
                        if (tow.Vehicle.modelid != null) {
                            value = (String)DataFiles.Models.Select(tow.Vehicle.modelid, "DESCRIPTION")[0];
                        }
                        else {
                            // An empty string is set here, so the value view is cleared rather
                            // than left with the layout's text.
                            value = new String();
                        }

                        break;
                    case BYLAWID:
                        value = (String)DataFiles.ByLaws.Select(tow.Location.bylawid, "DESCRIPTION")[0];
                        break;
                    case COLORID:
                        value = (String)DataFiles.Colors.Select(tow.Vehicle.colorid, "DESCRIPTION")[0];
                        break;
                    case STATUSID:
                        value = (String)DataFiles.TowStatus.Select(tow.statusid, "DESCRIPTION")[0];
                        break;
                    case BODYTYPEID:
                        value = (String)DataFiles.BodyTypes.Select(tow.Vehicle.bodytypeid, "DESCRIPTION")[0];
                        break;
                    case VEHICLE_CONTENTS:
                        if (tow.getContents() != null && tow.getContents().length > 0) {
                            value = new String();

                            for (Integer i : tow.getContents()) {
                                // Contents ids are turned into descriptions and joined with ", ";
                                // for example, two ids whose descriptions are A and B give "A, B",
                                // with no separator before the first.
                                value += (value.isEmpty() ? "" : ", ") + (String) DataFiles.TowVehContents.Select(i, "DESCRIPTION")[0];
                            }
                        }
                        break;
                    case VEHICLE_CONDITION_TYPE:
                        if (tow.vehicleCondition.getType() != null) {
                            value = tow.vehicleCondition.getType().getDescription();
                        }
                        break;
                    case VEHICLE_CONDITION_FRONT:
                    case VEHICLE_CONDITION_REAR:
                    case VEHICLE_CONDITION_SIDE:
                        // The three condition-side rows show a fixed tap prompt instead of a
                        // value, since their content is a drawing.
                        value = "<Tap To Edit>";
                        break;
                    case BADGEID:
                        // The badge number is found with a two-column key of agency id and badge
                        // id, and BADGENUMBER is read from the first matching row.
                        value = (String)DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", tow.agencyid, "BADGEID", tow.badgeid), new String[]{"AGENCYID", "BADGEID"}, new String[]{"BADGENUMBER"}, DataFile.NO_ROW_FILTER, -1).rows[0].getField("BADGENUMBER").getValue();
                        break;
                    case LOCATION_BLOCK_NUMBER:
                        value = tow.Location.BlockNumber;
                        break;
                    case LOCATION_STREET:
                        value = tow.Location.Street;
                        break;
                    case DIRECTIONID:
                        if (tow.Location.directionid != null) {
                            value = (String)DataFiles.Directions.Select(tow.Location.directionid, "CODE")[0];
                        }
                        break;
                    case LOCATION_METER_NUMBER:
                        value = tow.Location.MeterNumber;
                        break;
                    case TOW_COMMENTS:
                        value = tow.Comments;
                        break;
                    case TOW_COMPANY:
                        // Company ids of zero or below are treated as unset and leave the value
                        // null.
                        if (tow.towcompanyid != null && tow.towcompanyid > 0) {
                            value = (String) DataFiles.TowCompanies.Select(tow.towcompanyid, "DESCRIPTION")[0];
                        }
                        break;
                    case RELOCATION:
                        if (tow.Relocation != null && tow.TowedToLocation.equals("Relocation")) {
                            value = tow.Relocation;
                        }
                        break;
                    case TOWED_TO_LOCATION:
                        if (tow.TowedToLocation != null) {
                            value = tow.TowedToLocation;
                        }
                        break;
                    case TOW_REASON:
                        if (tow.towreasonid != null) {
                            value = (String) DataFiles.TowReasons.Select(tow.towreasonid, "DESCRIPTION")[0];
                        }
                        break;
                    case STOCK_NUMBER:
                        value = tow.StockNumber;
                        break;
                    case TOW_DRIVER_NAME:
                        value = tow.TowDriverName;
                        break;
                    case TOW_SERIAL_NUMBER:
                        value = tow.SerialNumber;
                        break;
                    case CASE_NUMBER:
                        value = tow.CaseNumber;
                        break;
                    case TOW_DATE:
                        // The tow date is shown as the default locale's short date and short time
                        // joined by a space.
                        value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                                .format(tow.TowDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(tow.TowDate);

                        break;
                    case TOW_NUMBER:
                        value = tow.Number;
                        break;
                }
            }
            catch (Exception e) {
                value = "ERROR";
            }
	        
	        // Selecting the view lets the marquee run; a repeat limit of -1 scrolls indefinitely,
	        // and single-line mode keeps long values on one line.
	        if (value != null) {
	        	TextView rowValue = (TextView) v.findViewById(R.id.wizard_tow_summary_row_value);
	            rowValue.setText(value);

                rowValue = ((TextView) v.findViewById(R.id.wizard_tow_summary_row_value));
                rowValue.setSelected(true);
                rowValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                rowValue.setMarqueeRepeatLimit(-1);
                rowValue.setSingleLine();
	        }
	        
	        return v;
	    }
	}
	
	/**
	 * Decides whether the tapped field may be edited and, if so, opens the tow edit dialog for it.
	 */
	private class TowOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long row) {
			// start is true only when hosted by IssueTow; in any other host the dialog is also
			// told to save.
			boolean start = getActivity() instanceof IssueTow;
			DataFields field = listAdapter.getItem(position);

			Intent intent = new Intent(getActivity(), EDCFragmentDialogActivity.EDCTowFragmentDialog.class);
			Bundle extras = new Bundle();
			extras.putString("data_field", field.toString());
			extras.putSerializable("tow", tow);

            if (!start) {
                extras.putBoolean("save", true);
            }

			// Only the fields named below can open the dialog; every other field, such as ticket
			// number, plate number, VIN, badge or tow date, hits default and returns without
			// opening it.
			switch (field) {
                case TOW_COMPANY:
                case TOWED_TO_LOCATION:
                    // This condition is true exactly when start is true, so tow company and
                    // towed-to location can be edited only from IssueTow.
                    if (!((Config.isFieldEnabled(DataFields.TOW_COMPANY) && start) || start)) {
                        return;
                    }

                    break;
                case RELOCATION:
                    // Relocation can be edited only while the towed-to location is "Relocation".
                    if (tow.TowedToLocation.equals("Relocation")) {
                        break;
                    }

                    return;
                case VEHICLE_CONDITION_TYPE:
                    break;
                case VEHICLE_CONDITION_FRONT:
                case VEHICLE_CONDITION_SIDE:
                case VEHICLE_CONDITION_REAR:
                    // Side drawings can be edited only after a condition type has been chosen.
                    if (tow.vehicleCondition.getType() == null) {
                        return;
                    }
                    break;

                case TOW_REASON:
                case PERMIT_NUMBER:
                case PLATETYPEID:
                case CASE_NUMBER:
                case TOW_SERIAL_NUMBER:
                case TOW_DRIVER_NAME:
                case STOCK_NUMBER:
                case LOCATION_BLOCK_NUMBER:
                case LOCATION_STREET:
                case DIRECTIONID:
                case STATUSID:
                case LOCATION_METER_NUMBER:
                case VEHICLE_YEAR:
                case MAKEID:
                case MODELID:
                case COLORID:
                case BODYTYPEID:
                case VEHICLE_CONTENTS:
                case TOW_COMMENTS:
                case VEHICLE_VIN4:
                case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                    break;
				default:
					return;
			}

			intent.putExtras(extras);
			// Started through the activity, so the result with TOW_FRAGMENT_REQUEST_CODE is
			// delivered to the activity's onActivityResult, not to this fragment.
			getActivity().startActivityForResult(intent, Constants.TOW_FRAGMENT_REQUEST_CODE);
	    }
	}
}
