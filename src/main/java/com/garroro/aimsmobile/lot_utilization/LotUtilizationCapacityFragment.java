/*
 * Provides a wizard page where the user enters a lot's empty-space and used-space counts as whole
 * numbers. getValue reads both text fields into a map keyed "empty" and "used". setValue fills the
 * fields from such a map and also keeps the type and location ids passed with it. setValue does
 * nothing until onCreateView has built the view.
 */
package com.garroro.aimsmobile.lot_utilization;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.util.HashMap;

public class LotUtilizationCapacityFragment extends Fragment implements IWizardFragment
{
	boolean empty_modified = false;
	boolean used_modified = false;
	boolean updating = false;
	Integer ptypeid;
	Integer plocsecid;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		int position = arguments.getInt("position");
		((WizardActivity)getActivity()).createNewFragmentKey(position, getTag());
		View view = inflater.inflate(R.layout.wizard_lot_utilization_capacity_fragment, container, false);
		TextView prompt = (TextView)view.findViewById(R.id.wizard_lot_utilization_capacity_fragment_prompt);
		if (arguments != null && arguments.containsKey("prompt")) {
			prompt.setText(arguments.getString("prompt"));
		} else {
			prompt.setVisibility(View.GONE);
		}
		EditText empty = (EditText)view.findViewById(R.id.wizard_lot_utilization_capacity_fragment_empty_edit_text);
		// The 7-character cap keeps any all-digit entry at or below 9999999, well inside int
		// range, so parseInt fails only on text that is not a plain integer.
		empty.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
		EditText used = (EditText)view.findViewById(R.id.wizard_lot_utilization_capacity_fragment_used_edit_text);
		used.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
		return view;
    }

    @Override
    public Object getValue() {
    	HashMap<String, Object> value = new HashMap<String, Object>();
		String empty = ((EditText)getView().findViewById(R.id.wizard_lot_utilization_capacity_fragment_empty_edit_text)).getText().toString();
		// Blank text leaves the key out of the map, while text that won't parse stores the key
		// with a null value, so a caller can tell the two apart with containsKey.
		if (empty != null && !empty.isEmpty()) {
			try {
				int emptyint = Integer.parseInt(empty);
				value.put("empty", Integer.valueOf(emptyint));
			} catch (NumberFormatException nfe) {
				value.put("empty", null);
			}
		}
		String used = ((EditText)getView().findViewById(R.id.wizard_lot_utilization_capacity_fragment_used_edit_text)).getText().toString();
		if (used != null && !used.isEmpty()) {
			try {
				int usedint = Integer.parseInt(used);
				value.put("used", Integer.valueOf(usedint));
			} catch (NumberFormatException nfe) {
				value.put("used", null);
			}
		}
        return value;
    }

    @Override
    public void setValue(Object value) {
    	// Before the view exists there are no fields to fill, so the whole call is dropped and its
    	// ptypeid and plocsecid are not stored either.
    	if (getView() == null)
    		return;

    	// updating is true only while the fields below are written from the map, and it is cleared
    	// before the keyboard is hidden.
    	updating = true;

    	HashMap<String, Object> fvalue = (HashMap<String, Object>)value;
    	// The type and location ids arrive in the same map and are kept here, but getValue returns
    	// only the two counts.
    	ptypeid = (Integer)fvalue.get("ptypeid");
    	plocsecid = (Integer)fvalue.get("plocsecid");

		EditText empty = (EditText)getView().findViewById(R.id.wizard_lot_utilization_capacity_fragment_empty_edit_text);
		Integer em = (Integer) fvalue.get("empty");
		if (em != null) {
			empty.setText(em.toString());
		} else {
			// A missing or null count clears both the text and its modified flag, while a present
			// count sets the text and leaves the flag as it was.
			empty_modified = false;
			empty.setText("");
		}
		EditText used = (EditText)getView().findViewById(R.id.wizard_lot_utilization_capacity_fragment_used_edit_text);
		Integer us = (Integer) fvalue.get("used");
		if (us != null) {
			used.setText(us.toString());
		} else {
			used_modified = false;
			used.setText("");
		}

		updating = false;
    	KeyboardUtils.hideKeyboard(getActivity());
    }
}
