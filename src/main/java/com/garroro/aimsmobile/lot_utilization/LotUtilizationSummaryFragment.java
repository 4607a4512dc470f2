/*
 * Shows a review list of a lot count, with one row per field that has a label and the count's
 * current value. onCreateView builds the list of candidate fields. setValue(LotCount) stores the
 * count and refills the adapter with the fields that are not skipped or disabled by config. The
 * adapter's getView renders each value from the count, looking up descriptions in DataFiles
 * tables. Tapping a row opens a dialog activity that edits that field or its group, and the result
 * goes back to the host activity under LOT_COUNT_REQUEST_CODE.
 */
package com.garroro.aimsmobile.lot_utilization;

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
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LotUtilizationSummaryFragment extends Fragment implements IWizardFragment
{
	/**
	 * The candidate fields, fixed in onCreateView, which setValue filters again every time it is
	 * called.
	 */
	private List<DataFields> datafields;
	/**
	 * The count being shown. getView reads it and the click listener passes it on, so rows show no
	 * values until setValue has run.
	 */
	private LotCount count = null;
	private LotCountListAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("position")) {
			int position = arguments.getInt("position");
			((WizardActivity)getActivity()).createNewFragmentKey(position, getTag());
		}
		View view = inflater.inflate(R.layout.wizard_lot_utilization_summary, container, false);
		TextView prompt = (TextView) view.findViewById(R.id.wizard_lot_utilization_summary_prompt);
		if (arguments != null && arguments.containsKey("prompt")) {
			prompt.setText(arguments.getString("prompt"));
		} else {
			prompt.setVisibility(View.GONE);
		}
		ListView lv = (ListView) view.findViewById(R.id.wizard_lot_utilization_summary_list_view);
		this.listAdapter = new LotCountListAdapter(getActivity(), R.layout.wizard_lot_utilization_summary_row);
		lv.setAdapter(this.listAdapter);
		lv.setOnItemClickListener(new LotCountOnItemClickListener());
		this.datafields = new ArrayList<DataFields>();
		// The badge, agency and summary fields are left out of the review list from the start.
		for (DataFields df : DataFields.allLotCountFields) {
			switch (df) {
				case BADGEID:
				case AGENCYID:
				case LOT_SUMMARY:
				{
					break;
				}
				default:
				{
					this.datafields.add(df);
					break;
				}
			}
		}
		return view;
	}

	@Override
	public String getValue() {
		return null;
	}

	/**
	 * The untyped entry point casts to LotCount, so the wizard has to pass a LotCount here.
	 */
	@Override
	public void setValue(Object value) {
		this.setValue((LotCount)value);
	}

	public void setValue(LotCount count) {
		this.count = count;
		this.listAdapter.clear();
		for (DataFields df : this.datafields) {
			// Fields that the add flow skips are also left off the summary, before the config
			// check below.
			if (AddUtilization.SkipLotCountFragment(df))
				continue;
			boolean add = true;
			// Weather, condition and comments appear only when enabled in Config, and every other
			// field is added unconditionally.
			switch (df) {
				case LOT_WEATHER:
				{
					add = Config.isFieldEnabled(DataFields.LOT_WEATHER);
					break;
				}
				case LOT_CONDITION:
				{
					add = Config.isFieldEnabled(DataFields.LOT_CONDITION);
					break;
				}
				case LOT_COMMENTS:
				{
					add = Config.isFieldEnabled(DataFields.LOT_COMMENTS);
					break;
				}
			}
			if (add) {
				this.listAdapter.add(df);
			}

		}
		// Filling the adapter doesn't need the view, but hiding the keyboard is done only once the
		// page is showing.
		if (this.getView() != null)
			KeyboardUtils.hideKeyboard(getActivity());
	}

	public void setPrompt(String newprompt) {
		View v = this.getView();
		if (v == null)
			return;
		TextView prompt = (TextView)v.findViewById(R.id.wizard_lot_utilization_summary_prompt);
		// A null or empty prompt hides the label instead of leaving a blank line.
		if (newprompt != null && !newprompt.isEmpty()) {
			prompt.setVisibility(View.VISIBLE);
			prompt.setText(newprompt);
		} else {
			prompt.setVisibility(View.GONE);
		}
	}

	private class LotCountListAdapter extends ArrayAdapter<DataFields> {
		private LayoutInflater inflater;

		LotCountListAdapter(Context context, int textResourceId) {
			super(context, textResourceId);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			String value = null;
			DataFields data = getItem(position);
			View v = this.inflater.inflate(R.layout.wizard_lot_utilization_summary_row, parent, false);

			// Odd positions get the alternate background, so rows 1, 3, 5 are shaded against 0, 2,
			// 4.
			if (position % 2 != 0) {
				v.setBackgroundResource(R.drawable.on_red_alt_row_background);
			}

			TextView prompt = (TextView)v.findViewById(R.id.wizard_lot_utilization_summary_row_prompt);
			prompt.setText(DataFields.getLabel(data) + ":");
			if (count != null) {
				try {
					switch (data) {
						case PERMIT_TYPE: {
							if (count.ptypeid != null) {
								// Select with an id returns an array of the requested columns, so
								// element 0 is the description. A missing or empty description
								// shows as blank.
								value = (String) DataFiles.PermitTypes.Select(count.ptypeid, "DESCRIPTION")[0];
							}
							if (value == null || value.isEmpty()) {
								value = "";
							}
							break;
						}
						case PERMIT_LOCATION:
						{
							if (count.plocsecid != null) {
								value = (String) DataFiles.PermitLocationTypes.Select(count.plocsecid, "DESCRIPTION")[0];
							}
							if (value == null || value.isEmpty()) {
								value = "";
							}
							break;
						}
						case LOT_SURVEY_DATE:
						{
							// Shows the survey date and time in the device locale's short formats,
							// joined by a space.
							value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(count.SurveyDate)
									+ " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(count.SurveyDate);
							break;
						}
						case AGENCYID: {
							DataFile.BinarySearchComparison agencywhere = DataFile.BinarySearchComparison.get(
									"AGENCYID", count.agencyid,
									"BADGEID", count.badgeid
							);
							DataFile.DataFileTable badges = DataFiles.BadgeNumbers.Select(
									agencywhere,
									new String[]{"AGENCYID", "BADGEID"},
									new String[]{"BADGENUMBER"},
									DataFile.NO_ROW_FILTER,
									-1
							);
							value = (String) badges.rows[0].getField("BADGENUMBER").getValue();
							break;
						}
						case LOT_WEATHER:
						{
							value = (String) DataFiles.LotWeather.Select(count.apweatherid, "DESCRIPTION")[0];
							break;
						}
						case LOT_CONDITION:
						{
							// The descriptions are joined with ", " added only before the second
							// and later items, so conditions A and B show as "A, B" and an empty
							// array leaves the row without a value.
							if (count.LotConditions != null && count.LotConditions.length > 0) {
								value = "";
								for (Integer condition : count.LotConditions) {
									value += (value.isEmpty() ? "" : ", ");
									value += DataFiles.LotConditions.Select(condition, "DESCRIPTION")[0];
								}
							}
							break;
						}
						case LOT_COMMENTS:
						{
							value = count.Comment;
							break;
						}
						case EMPTY_SPACES:
						{
							if (count.EmptySpaces == null) {
								value = "";
							} else {
								value = count.EmptySpaces.toString();
							}
							break;
						}
						case USED_SPACES:
						{
							if (count.UsedSpaces == null) {
								value = "";
							} else {
								value = count.UsedSpaces.toString();
							}
							break;
						}
						default:
						{
						}
					}
				} catch (DataFileException dfe) {
					// Any table lookup failure shows ERROR in the row instead of a value.
					value = "ERROR";
				}
				// A null value, for example from a field with no case, leaves the value text as it
				// was inflated.
				if (value != null) {
					TextView text = (TextView) v.findViewById(R.id.wizard_lot_utilization_summary_row_value);
					text.setText(value);
					// The view must be selected for a single-line marquee to scroll, and a repeat
					// limit of -1 keeps it scrolling.
					text.setSelected(true);
					text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					text.setMarqueeRepeatLimit(-1);
					text.setSingleLine(true);
				}
			}

            return v;
        }
	}

	private class LotCountOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The host activity decides the mode: inside AddUtilization the dialog edits in place,
			// and elsewhere it is told to save.
			boolean modify = (getActivity() instanceof AddUtilization);

			DataFields data = listAdapter.getItem(position);
			// Type and location rows open the combined LOT_UTILIZATION step, the two space-count
			// rows open LOT_COUNT, other fields open their own step, and the survey date cannot be
			// edited.
			switch (data) {
				case LOT_SURVEY_DATE: {
					return;
				}
				case PERMIT_LOCATION: {
					data = DataFields.LOT_UTILIZATION;
					break;
				}
				case PERMIT_TYPE: {
					data = DataFields.LOT_UTILIZATION;
					break;
				}
				case EMPTY_SPACES: {
					data = DataFields.LOT_COUNT;
					break;
				}
				case USED_SPACES: {
					data = DataFields.LOT_COUNT;
					break;
				}
			}

			Intent intent = new Intent(getActivity(), EDCFragmentDialogActivity.EDCLotCountFragmentDialog.class);
			Bundle bundle = new Bundle();
			bundle.putString("data_field", data.toString());
			// The whole count goes along as a Serializable, so the dialog edits its own copy
			// rather than this fragment's object.
			bundle.putSerializable("count", count);
			if (modify == false)
				bundle.putBoolean("save", true);
			switch (data) {
			}
			intent.putExtras(bundle);

			// The request is started from the activity, so its result goes to the activity's
			// onActivityResult, not to this fragment.
			getActivity().startActivityForResult(intent, Constants.LOT_COUNT_REQUEST_CODE);
		}
	}
}
