/*
 * Displays a timing entry as a list of label and value rows. onCreateView builds the adapter and
 * the field list, which is DataFields.allTimingFields without GPS_ACCURACY. setValue keeps only
 * the fields whose entry value is not null. The adapter's getView works out the text for each
 * field, looking up state codes and badge numbers in the data files. setValue depends on
 * listAdapter and datafields, so it must run after onCreateView.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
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

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimingSummaryFragment extends Fragment implements IWizardFragment{
	private TimingEntry timing_entry = null;
	private TimingListAdapter listAdapter;
	private List<DataFields> datafields;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
        // When a position argument is given, the fragment registers its tag under that position
        // with the host WizardActivity.
        if (bundle != null && bundle.containsKey("position")){
        	int position = bundle.getInt("position");
			((WizardActivity)getActivity()).createNewFragmentKey(position, getTag());
        }
		
		View v = inflater.inflate(R.layout.wizard_timing_summary, container, false);
	
		TextView prompt = (TextView) v.findViewById(R.id.wizard_timing_summary_prompt);
		// Without a "prompt" argument, the prompt view is hidden.
		if(bundle != null && bundle.containsKey("prompt")){
			prompt.setText(bundle.getString("prompt"));
		} else {
			prompt.setVisibility(View.GONE);
		}
		
		ListView list = (ListView) v.findViewById(R.id.wizard_timing_summary_listview);
		listAdapter = new TimingListAdapter(getActivity(), R.layout.wizard_timing_summary_row);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new TimingOnItemClickListener());
		
		
		datafields = new ArrayList<DataFields>();
		// GPS_ACCURACY is dropped here, so setValue never adds it.
		for(DataFields d : DataFields.allTimingFields){
			switch(d){
			case GPS_ACCURACY:
				break;
			default:
				datafields.add(d);
				break;
			}
		}
		
		// An entry passed as an argument is shown straight away, without waiting for the host to
		// call setValue.
		if(bundle != null && bundle.containsKey("timing_entry"))
			setValue((TimingEntry) bundle.getSerializable("timing_entry"));
		
		return v;
	}

	/**
	 * Stores the entry and rebuilds the rows from scratch. Fields with no case below, such as
	 * BADGEID, are always listed.
	 */
	public void setValue(TimingEntry timing){
		timing_entry = timing;
		listAdapter.clear();
		for(DataFields d: datafields){
			// fields without a specific check are always shown
			boolean add_to_data = true;
			switch(d){
			case LOCATION:
				add_to_data = timing.Location != null;
				break;
			case PLATE_NUMBER:
				add_to_data = timing.platenumber != null;
				break;
			case STATEID:
				add_to_data = timing.stateid != null;
				break;
			case UNITID:
				add_to_data = timing.UnitID != null;
				break;
			case VEHICLE_STEM_1:
				add_to_data = timing.Stem1 != null;
				break;
			case VEHICLE_STEM_2:
				add_to_data = timing.Stem2 != null;
				break;
			case VEHICLE_VIN:
				add_to_data = timing.vin != null;
				break;
			// Both the chalk time and elapsed time rows need ChalkTime, since getView formats it
			// and subtracts from it.
			case TIME_CHECK_VEHICLE_CHALK_TIME:
			case TIME_CHECK_VEHICLE_ELAPSED_TIME:
				add_to_data = timing.ChalkTime != null;
				break;
			}
			if(add_to_data)
				listAdapter.add(d);
		}
		
		//If the set screen change occurs while the keyboard is open, hide the keyboard
		if(getView()!=null)
			KeyboardUtils.hideKeyboard(getActivity());
	}
	
	@Override
	public Object getValue() {return null;}
	@Override
	public void setValue(Object o) {
		setValue((TimingEntry)o);
	}
	
	private class TimingListAdapter extends ArrayAdapter<DataFields>{
		private LayoutInflater inflater;
		public TimingListAdapter(Context context, int resource){
			super(context, resource);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			DataFields d = getItem(position);
			// A new row is inflated on every call and convertView is not reused.
			View row = inflater.inflate(R.layout.wizard_timing_summary_row, parent, false);
			
			// Even positions (0, 2, 4…) get the alternate background, which produces striped rows.
			if(position%2 != 1){
				row.setBackgroundResource(R.drawable.on_red_alt_row_background);
			}
			
			TextView prompt = (TextView) row.findViewById(R.id.wizard_timing_summary_row_prompt);
			prompt.setText(DataFields.getLabel(d)+":");
			
			if(timing_entry != null){
				String value = null;
				try{
					switch(d){
					case GPS_ACCURACY:break;
					case LOCATION:
						value = timing_entry.Location;
						break;
					case PLATE_NUMBER:
						value = timing_entry.platenumber;
						break;
					case STATEID:
						try{
							// The state code is the CODE field of the first row that States.Select
							// returns for the entry's stateid. Any failure leaves value null, so
							// the row shows only its label.
							value = (String) DataFiles.States.Select(timing_entry.stateid, 1).rows[0].getField("CODE").getValue();
						}catch(Exception e){}
						break;
					case UNITID:
						value = timing_entry.UnitID;
						break;
					case VEHICLE_STEM_1:
						value = timing_entry.Stem1.toString();
						break;
					case VEHICLE_STEM_2:
						value = timing_entry.Stem2.toString();
						break;
					case VEHICLE_VIN:
						value = timing_entry.vin;
						break;
					case TIME_CHECK_VEHICLE_CHALK_TIME:
						// Chalk time is formatted with the configured date-time pattern in the
						// device locale.
						SimpleDateFormat sdf = new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault());
						value = sdf.format(timing_entry.ChalkTime);
						break;
					case TIME_CHECK_VEHICLE_ELAPSED_TIME:
						// Elapsed time is recomputed from the current time each time the row is
						// bound.
						value = Misc.calculateElapsedTime(new Date().getTime() - timing_entry.ChalkTime.getTime());
						break;
					case BADGEID:
						// Scans the agency's badge rows for one whose BADGEID equals the entry's
						// badgeid; the last match wins, and with no match value stays null.
						for(DataFile.DataFileRow r :  DataFiles.BadgeNumbers.Select(AIMSMobile.getAgencyID(), new String[]{"BADGEID", "BADGENUMBER"}).rows){
							if(((Integer)r.getField("BADGEID").getValue()) == timing_entry.badgeid){
								value = (String) r.getField("BADGENUMBER").getValue();
							}
						}
						break;
					}
				}catch(Exception e){
					value="ERROR";
				}
				if(value != null){
					TextView value_view = ((TextView)row.findViewById(R.id.wizard_timing_summary_row_value));
					value_view.setText(value);

					// Selecting the view, with single-line ellipsis set to marquee and a repeat
					// limit of -1, makes long values scroll without end.
					TextView text = (TextView) row.findViewById(R.id.wizard_timing_summary_row_value);
		            text.setSelected(true);
		            text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					text.setMarqueeRepeatLimit(-1);
		            text.setSingleLine(true);
				}
			}
			
			
			return row;
		}
	}
	
	/**
	 * Clicks on rows do nothing; the listener is set but its handler is empty.
	 */
	private class TimingOnItemClickListener implements android.widget.AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	}
}
