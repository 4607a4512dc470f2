/*
 * Shows a recognised plate and its state in a modal dialog where both can be corrected, then
 * reports which of two buttons was pressed. The caller builds it with the plate and state id, sets
 * the two callbacks, shows it, and reads GetPlate and GetStateId from inside the first callback.
 * onCreate fills a spinner from the active rows of the states file and keeps a parallel id list,
 * so spinner position n maps to state_ids.get(n). Only the accept button copies the edited values
 * back into the fields; cancel leaves them as they were passed in.
 */
package com.garroro.aimsmobile.gui_helpers.custom_activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a recognised plate for confirmation. The plate and state can be corrected before the
 * first button is pressed; GetPlate and GetStateId return the corrected values, also after the
 * dialog is dismissed.
 */
public class LPRLookupConfirmation extends Dialog {

    private final String title;
    private final String message;
    private String plate;
    private Integer stateid;
    /**
     * Either callback may stay null; its button then only dismisses the dialog.
     */
    private DialogHelper.DialogButtonClick first_button;
    private DialogHelper.DialogButtonClick second_button;

    public LPRLookupConfirmation(Context context, String plate, Integer stateid, String title, String message) {
        super(context, R.style.default_dialog);
        this.plate = plate;
        this.stateid = stateid;
        this.title = title;
        this.message = message;
    }

    public void setFirstClick(DialogHelper.DialogButtonClick first_button) {
        this.first_button = first_button;
    }

    public void setSecondClick(DialogHelper.DialogButtonClick second_button) {
        this.second_button = second_button;
    }

    public String GetPlate() {
        return plate;
    }

    public Integer GetStateId() {
        return stateid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_lpr_lookup_confirmation);
        setCanceledOnTouchOutside(false);
        // Back presses and outside touches do not close the dialog, so it ends through its two
        // buttons.
        setCancelable(false);
        setTitle(title);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

        ((TextView) findViewById(R.id.dialog_lpr_lookup_confirmation_message)).setText(message);
        final EditText plate_input = (EditText) findViewById(R.id.dialog_lpr_lookup_confirmation_plate);
        plate_input.setText(plate);

        // The first entry is "no state"; the others are the active states with their ids.
        final List<Integer> state_ids = new ArrayList<>();
        List<String> state_names = new ArrayList<>();
        state_ids.add(null);
        state_names.add("");
        try {
            DataFile.DataFileTable states = DataFiles.States.Select(new DataFile.WhereCriteria() {
                @Override
                public boolean returnRow(DataFile.DataFileRow row) {
                    return (Boolean) row.getField("ACTIVE").getValue();
                }
            });
            states.SortBy("VIEWORDER", "DESCRIPTION");
            for (DataFile.DataFileRow row : states.rows) {
                state_ids.add((Integer) row.getField("STATEID").getValue());
                state_names.add((String) row.getField("DESCRIPTION").getValue());
            }
        } catch (Exception e) {
            // Without the states file only the plate can be corrected.
        }
        final Spinner state_input = (Spinner) findViewById(R.id.dialog_lpr_lookup_confirmation_state);
        state_input.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, state_names));
        // A state id that is null or not among the active states makes indexOf return -1, which
        // falls back to the blank entry at position 0.
        state_input.setSelection(Math.max(0, state_ids.indexOf(stateid)));

        Button accept = (Button) findViewById(R.id.dialog_lpr_lookup_confirmation_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are taken before the callback, which reads them.
                plate = plate_input.getText().toString();
                // The stored id is replaced when a real state is picked, or when the original
                // could already be shown (null or an active id). Example: a passed id 42 for an
                // inactive state shows blank, and accepting with blank still selected keeps 42
                // rather than turning it into null.
                if (state_input.getSelectedItemPosition() > 0 || state_ids.contains(stateid)) {
                    stateid = state_ids.get(state_input.getSelectedItemPosition());
                }
                if (first_button != null) {
                    first_button.onClick();
                }
                dismiss();
            }
        });
        Button cancel = (Button) findViewById(R.id.dialog_lpr_lookup_confirmation_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel runs the second callback without copying the edits, so GetPlate and
                // GetStateId still return the constructor's values.
                if (second_button != null) {
                    second_button.onClick();
                }
                dismiss();
            }
        });
    }
}
