/*
 * Provides a wizard page with two dropdowns: a permit type and a permit location, which is
 * filtered by that type. Both lists are filled from DataFiles tables, sorted by description and
 * headed by a blank entry that means nothing is chosen. Every selection triggers
 * PopulateAdapterItems. That method uses the PermitTypeLocXref table to narrow the locations to
 * those linked to the selected type, keeps the current location if it is still listed, and then
 * rebuilds the type list. getValue and setValue convert between the shown descriptions and the
 * ptypeid and plocsecid ids by looking up each description or id in its table.
 */
package com.garroro.aimsmobile.lot_utilization;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class LotUtilizationFragment extends Fragment implements IWizardFragment
{
	Spinner type_spinner;
	Spinner location_spinner;
	ArrayAdapter mTypeSpinnerAdapter;
	ArrayAdapter mLocationSpinnerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		int position = arguments.getInt("position");
		((WizardActivity)getActivity()).createNewFragmentKey(position, getTag());
		View view = inflater.inflate(R.layout.wizard_lot_utilization_fragment, container, false);
		TextView prompt = (TextView)view.findViewById(R.id.wizard_lot_utilization_fragment_prompt);
		if (arguments != null && arguments.containsKey("prompt")) {
			prompt.setText(arguments.getString("prompt"));
		} else {
			prompt.setVisibility(View.GONE);
		}
		type_spinner = (Spinner)view.findViewById(R.id.wizard_lot_utilization_fragment_type_spinner);
		mTypeSpinnerAdapter = new ArrayAdapter(getActivity(), R.layout.edc_spinner_item);
		mTypeSpinnerAdapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
		type_spinner.setAdapter(mTypeSpinnerAdapter);
		// Each spinner gets its own listener of the same class, so any selection, whether by the
		// user or by setSelection, rebuilds the lists.
		type_spinner.setOnItemSelectedListener(new DefaultDeviceClickListener());

		location_spinner = (Spinner)view.findViewById(R.id.wizard_lot_utilization_fragment_location_spinner);
		mLocationSpinnerAdapter = new ArrayAdapter(getActivity(), R.layout.edc_spinner_item);
		mLocationSpinnerAdapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
		location_spinner.setAdapter(mLocationSpinnerAdapter);
		location_spinner.setOnItemSelectedListener(new DefaultDeviceClickListener());
		// Runs once the adapters exist. No type is selected at this point, so every location is
		// listed.
		PopulateAdapterItems();
		return view;
	}

	@Override
	public Object getValue() {
		// A key is added only when its id resolved, so a blank selection or a failed lookup leaves
		// the key out rather than storing null.
		HashMap<String, Object> value = new HashMap<String, Object>();
		Integer ptypeid = this.getPtypeidValue();
		if (ptypeid != null) {
			value.put("ptypeid", ptypeid);
		}
		Integer plocsecid = this.getPlocsecidValue();
		if (plocsecid != null) {
			value.put("plocsecid", plocsecid);
		}
		return value;

	}

	public Integer getPtypeidValue() {
		Integer ptypeid = null;

		// With an empty adapter the spinner reports a negative position, so nothing is looked up
		// on the first fill.
		if (type_spinner.getSelectedItemPosition() >= 0) {
			final String description = (String) mTypeSpinnerAdapter.getItem(type_spinner.getSelectedItemPosition());
			// The blank entry at position 0 yields null here, which is how "no type" is
			// represented.
			if (description != null && !description.isEmpty()) {
				try {
					// The id is found by matching the description text and reading the first
					// returned row, so two types that share a description both resolve to that
					// row's PTYPEID.
					DataFile.WhereCriteria typewhere = DataFile.WhereCriteria.get("DESCRIPTION", description);
					DataFile.DataFileTable permittypes = DataFiles.PermitTypes.Select(
							new String[]{"PTYPEID", "DESCRIPTION"},
							typewhere
					);


					ptypeid = (Integer) permittypes.rows[0].getField("PTYPEID").getValue();
				} catch (DataFileException dfe) {
				}
			}
		}

		return ptypeid;

	}

	public Integer getPlocsecidValue() {
		Integer plocsecid = null;
		// Works the same way as getPtypeidValue, but against the location table and PLOCSECID.
		if (location_spinner.getSelectedItemPosition() >= 0) {
			final String description = (String)mLocationSpinnerAdapter.getItem(location_spinner.getSelectedItemPosition());
			if (description != null && !description.isEmpty()) {
				try {
					DataFile.WhereCriteria locationwhere = DataFile.WhereCriteria.get("DESCRIPTION", description);
					DataFile.DataFileTable permitlocationtypes = DataFiles.PermitLocationTypes.Select(
							new String[]{"PLOCSECID", "DESCRIPTION"},
							locationwhere
					);
					plocsecid = (Integer) permitlocationtypes.rows[0].getField("PLOCSECID").getValue();
				} catch (DataFileException dfe) {
				}
			}
		}
		return plocsecid;
	}

	@Override
	public void setValue(Object value) {
		if (getView() == null)
			return;

		HashMap<String, Object> fvalue = (HashMap<String, Object>)value;

		// The stored id is turned back into its description, because the adapter holds only
		// description strings and its position is found by text.
		Integer ptypeid = (Integer) fvalue.get("ptypeid");
		if (ptypeid != null) {
			try {
				DataFile.WhereCriteria typewhere = DataFile.WhereCriteria.get("PTYPEID", ptypeid);
				DataFile.DataFileTable permittypes = DataFiles.PermitTypes.Select(
						new String[]{"PTYPEID", "DESCRIPTION"},
						typewhere
				);

				String description = (String)permittypes.rows[0].getField("DESCRIPTION").getValue();
				type_spinner.setSelection(mTypeSpinnerAdapter.getPosition(description));
				// Rebuilding after the type is selected filters the location list to that type, so
				// the saved location is looked up in the filtered list below.
				PopulateAdapterItems();
			} catch (DataFileException dfe) {
			}
		}
		Integer plocsecid = (Integer) fvalue.get("plocsecid");
		if (plocsecid != null) {
			try {
				DataFile.WhereCriteria permWhere = DataFile.WhereCriteria.get("PLOCSECID", plocsecid);
				DataFile.DataFileTable permitlocationtypes = DataFiles.PermitLocationTypes.Select(
						new String[]{"PLOCSECID", "DESCRIPTION"},
						permWhere
				);
				String description = (String)permitlocationtypes.rows[0].getField("DESCRIPTION").getValue();
				location_spinner.setSelection(mLocationSpinnerAdapter.getPosition(description));
			} catch (DataFileException dfe) {
			}
		}
		KeyboardUtils.hideKeyboard(getActivity());
	}

	private class DefaultDeviceClickListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			PopulateAdapterItems();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	private void PopulateAdapterItems()
	{
		try {
			// Holds the ids of the locations allowed for the currently selected type, collected
			// from the cross-reference rows for that ptypeid.
			final ArrayList<Integer> plocsecids = new ArrayList<>();
			{
				Integer ptypeid = getPtypeidValue();
				if (ptypeid != null) {
					DataFile.DataFileTable ptlxrefs = DataFiles.PermitTypeLocXref.Select(
							ptypeid,
							new String[]{"PLOCSECID"}
					);
					for (DataFile.DataFileRow plxref : ptlxrefs.rows) {
						Integer plocsecid = (Integer) plxref.getField("PLOCSECID").getValue();
						plocsecids.add(plocsecid);
					}
				}
			}

			DataFile.WhereCriteria plrowfilter = new DataFile.WhereCriteria()
			{
				@Override
				public boolean returnRow(DataFile.DataFileRow row) {
					boolean load = true;

					// An empty allow-list means no filter, so with no type or a type without
					// cross-reference rows every location passes. For example, a type linked only
					// to locations 3 and 7 keeps just those two rows.
					if (plocsecids.size() > 0) {
						load = plocsecids.contains((Integer)row.getField("PLOCSECID").getValue());
					}
					return load;
				}
			};

			DataFile.DataFileTable permitlocation = DataFiles.PermitLocationTypes.Select(
					plrowfilter
			);

			// The current location text is captured before clear() removes it from the adapter, so
			// it can be selected again after the rebuild.
			String selectedLocation = location_spinner.getSelectedItemPosition() >= 0 ? (String)mLocationSpinnerAdapter.getItem(location_spinner.getSelectedItemPosition()) : null;
			mLocationSpinnerAdapter.clear();
			mLocationSpinnerAdapter.add("");
			// String.compareTo orders the descriptions by character code, so uppercase initials
			// sort before lowercase ones.
			java.util.Arrays.sort(permitlocation.rows, new Comparator<DataFile.DataFileRow>() {
				@Override
				public int compare(DataFile.DataFileRow lhs, DataFile.DataFileRow rhs) {
					return ((String)lhs.getField("DESCRIPTION").getValue()).compareTo(((String)rhs.getField("DESCRIPTION").getValue()));
				}
			});
			for (final DataFile.DataFileRow permittypeloc : permitlocation.rows) {
				mLocationSpinnerAdapter.add((String)permittypeloc.getField("DESCRIPTION").getValue());
			}
			int locationPosition = mLocationSpinnerAdapter.getPosition(selectedLocation);
			// A previous location that is no longer listed, for example after switching to a type
			// that excludes it, falls back to the blank entry at 0.
			if (locationPosition < 0)
				locationPosition = 0;
			// Set only when it moves, since a selection calls back into this rebuild.
			if (locationPosition != location_spinner.getSelectedItemPosition())
				location_spinner.setSelection(locationPosition);
		} catch (Exception e) {
		}


		// This block has its own try, so an exception while rebuilding the locations still lets
		// the type list be refreshed.
		try {
			DataFile.WhereCriteria ptrowfilter = new DataFile.WhereCriteria() {
				@Override
				public boolean returnRow(DataFile.DataFileRow row) {
					// Types are never filtered, so every PermitTypes row is listed.
					return true;
				}
			};

			DataFile.DataFileTable permittype = DataFiles.PermitTypes.Select(
					ptrowfilter
			);

			// The type list is rebuilt in full on every selection, and its selection is not
			// re-applied in this method.
			mTypeSpinnerAdapter.clear();
			mTypeSpinnerAdapter.add("");
			java.util.Arrays.sort(permittype.rows, new Comparator<DataFile.DataFileRow>() {
				@Override
				public int compare(DataFile.DataFileRow lhs, DataFile.DataFileRow rhs) {
					return ((String)lhs.getField("DESCRIPTION").getValue()).compareTo(((String)rhs.getField("DESCRIPTION").getValue()));
				}
			});
			for (final DataFile.DataFileRow permittypeloc : permittype.rows) {
				mTypeSpinnerAdapter.add((String)permittypeloc.getField("DESCRIPTION").getValue());
			}
		} catch (Exception e) {
		}
	}
}
