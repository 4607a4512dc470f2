/*
 * Edits a single Date through a DatePicker and a TimePicker and stores it as the wizard value for
 * its position. onCreateView fills both pickers from the value the WizardActivity holds for that
 * position, if there is one; otherwise they keep their defaults. getValue joins the pickers'
 * fields back into a Date through a Calendar.
 */
package com.garroro.aimsmobile.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.garroro.aimsmobile.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeFragment extends Fragment implements IWizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Extract the arguments from the arguments bundle
        Bundle args = this.getArguments();
        int position = args.getInt("position");

        if (this.getActivity() instanceof WizardActivity) {
            ((WizardActivity) getActivity()).createNewFragmentKey(position, this.getTag());
        }

        View view = inflater.inflate(R.layout.wizard_datepicker, container, false);

        Object value =  ((WizardActivity) getActivity()).getValue(position);

        // setValue is skipped for a null stored value because Calendar.setTime needs a Date.
        if (value != null) {
            // Set the date and time up with the previously stored value
            setValue(((WizardActivity) getActivity()).getValue(position), view);
        }

        DatePicker date_picker = (DatePicker) view.findViewById(R.id.wizard_datepicker_prompt);
        TimePicker time_picker = (TimePicker) view.findViewById(R.id.wizard_timepicker_prompt);

        return view;
    }

    @Override
    public Date getValue() {

        DatePicker date_picker = (DatePicker) getView().findViewById(R.id.wizard_datepicker_prompt);

        int day = date_picker.getDayOfMonth();
        // Note that this is 0-indexed (0-11)
        int month = date_picker.getMonth();
        int year =  date_picker.getYear();

        TimePicker time_picker = (TimePicker) getView().findViewById(R.id.wizard_timepicker_prompt);

        Integer hour = time_picker.getCurrentHour();
        Integer minute = time_picker.getCurrentMinute();

        // Build the calendar to return
        Calendar c = Calendar.getInstance();
        // The picker month is already 0-based like Calendar.MONTH, so it is passed without
        // adjustment.
        c.set(year, month, day, hour, minute);

        return c.getTime();
    }

    @Override
    public void setValue(Object value) {
        setValue(value, getView());
    }

    public void setValue(Object value, View view) {
        // Before the view exists there are no pickers to fill, so the call is ignored.
        if (view == null) return;

        Date date = (Date) value;

        // Build a calendar from the given date
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        DatePicker date_picker = (DatePicker) view.findViewById(R.id.wizard_datepicker_prompt);
        TimePicker time_picker = (TimePicker) view.findViewById(R.id.wizard_timepicker_prompt);

        date_picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // HOUR_OF_DAY is the 0 to 23 hour, for example 15 for 3 PM, matching the picker's current
        // hour.
        time_picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        time_picker.setCurrentMinute(c.get(Calendar.MINUTE));
    }
}
