/*
 * Shows a dialog where the user picks a sequence-number format from a spinner and edits the last
 * number. Both values are read from and written back to the supplied SeqNumberAlgorithm. onCreate
 * fills the spinner with every available format, preselects the algorithm's current one, loads the
 * last number into an uppercase alphanumeric field and forces the soft keyboard open. Accept
 * applies the chosen format, then saves the typed number, and closes only if both calls succeed;
 * Cancel closes without saving. Both buttons toggle the keyboard before dismissing, so the
 * keyboard opened in onCreate is hidden again.
 */
package com.garroro.aimsmobile.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.InputFilters;

public class SettingsTwoFieldDialog extends Dialog {
    Context context;
    Settings.Setting setting;
    SeqNumberAlgorithm algorithm;

    /**
     * Closes without touching the algorithm; the toggle hides the keyboard that onCreate forced
     * open.
     */
    private class CancelListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);

            dismiss();
        }
    }

    private class AcceptlListener implements View.OnClickListener {

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            // If either algorithm call throws, its message is shown as a toast and the dialog
            // stays open so the value can be corrected; dismiss is reached only when both calls
            // succeed.
            try {
                Spinner spinner = (Spinner) findViewById(R.id.activity_settings_two_field_dialog_format);
                // The spinner item's text is passed as the format name, so it is one of the
                // strings that AllAvailableFormats supplied.
                algorithm.setSelectedAlgorithm(String.valueOf(spinner.getSelectedItem()));

                EditText value = (EditText) findViewById(R.id.activity_settings_two_field_dialog_value);
                algorithm.saveLastNumber(value.getText().toString());

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);

                dismiss();
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public SettingsTwoFieldDialog(Context context, Settings.Setting setting, SeqNumberAlgorithm algorithm) {
        super(context, R.style.default_dialog);
        this.context = context;
        this.setting = setting;
        this.algorithm = algorithm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_two_field_dialog);
        setTitle("Set " + setting.getPrompt());
        // With back and outside touches disabled, the dialog ends only through its two buttons,
        // which are also the only places the keyboard is toggled off.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Spinner spinner = (Spinner) findViewById(R.id.activity_settings_two_field_dialog_format);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.edc_spinner_item, SeqNumberAlgorithm.AllAvailableFormats());
        adapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Matching is case-insensitive; for example a saved name "b" against items ["A", "B"]
        // stops the loop at index 1. With a null name the spinner keeps its own default selection.
        String format = algorithm.getName();
        if (format != null) {
            int index = 0;
            for (index = 0; index < adapter.getCount(); index++) {
                if (format.equalsIgnoreCase(String.valueOf(spinner.getItemAtPosition(index))))
                    break;
            }
            // fall back to the first format when the saved one is not listed
            if (index >= adapter.getCount())
                index = 0;
            spinner.setSelection(index);
        }

        EditText value = (EditText) findViewById(R.id.activity_settings_two_field_dialog_value);
        value.setHint(setting.getPrompt());
        value.setText(algorithm.getLastNumber());
        // Filters run in order: characters rejected by the alphanumeric filter are dropped before
        // the rest is uppercased.
        value.setFilters(new InputFilter[]{new InputFilters.AlphaNumericFilter(), new InputFilter.AllCaps()});
        // The visible-password variation together with the no-suggestions flag keeps the keyboard
        // from offering or auto-correcting words.
        value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Places the cursor after the loaded number so typing appends to it.
        value.setSelection(value.length());
        value.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Button button = (Button) findViewById(R.id.activity_settings_two_field_dialog_button_accept);
        button.setOnClickListener(new AcceptlListener());

        button = (Button) findViewById(R.id.activity_settings_two_dialog_button_cancel);
        button.setOnClickListener(new CancelListener());
    }
}
