/*
 * A non-cancelable dialog edits a single string preference whose key the caller supplies, choosing
 * input filters and keyboard type by the setting being edited. For the server hostname it also
 * shows a checkbox holding the stored https flag. onCreate loads the current value, puts the
 * cursor at the end and forces the soft keyboard open. Accept hides the keyboard, writes the text
 * (plus the https flag for the hostname), closes, and calls AIMSAPI.refreshAdmin. Cancel hides the
 * keyboard and closes without writing.
 */
package com.garroro.aimsmobile.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.util.InputFilters;

public class SettingsOneFieldDialog extends Dialog {
    Context context;
    /**
     * When true, the input type chosen by the switch in onCreate is replaced with a masked text
     * type.
     */
    Boolean password;
    SharedPreferencesAccessor preferences;
    Settings.Setting setting;
    /**
     * The preference key read for the initial text and written on accept.
     */
    String key;

    public SettingsOneFieldDialog(Context context, Settings.Setting setting, String key) {
        this(context, setting, key, false);
    }

    public SettingsOneFieldDialog(Context context, Settings.Setting setting, String key, boolean password) {
        super(context, R.style.default_dialog);
        this.context = context;
        preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
        this.setting = setting;
        this.key = key;
        this.password = password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_one_field_dialog);
        setTitle("Set "+setting.getPrompt());

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        EditText editText = findViewById(R.id.activity_settings_one_field_dialog_value);
        editText.setHint(setting.getPrompt());
        editText.setText(preferences.getString(key, ""));

        switch (setting) {
            case UnitID:
                // Up to 3 characters, passed through the alphanumeric filter and uppercased.
                editText.setFilters(new InputFilter[] {new InputFilters.AlphaNumericFilter(), new InputFilter.AllCaps(),new InputFilter.LengthFilter(3)});
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS  | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;
            case ServerPort:
                editText.setFilters(new InputFilter[] {new InputFilters.NumericFilter()});
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case ServerHostname:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // The checkbox is shown only for the hostname, and AcceptlListener reads it back
                // only in that same case. The stored flag defaults to false.
                CheckBox checkbox = findViewById(R.id.activity_settings_one_field_dialog_checkbox);
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(preferences.getBoolean(R.string.setting_aims_server_https, false));
                checkbox.setText("Server uses https");
                break;
            default:
                // Every other setting has its typed text uppercased.
                editText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
        }
        // This replaces the whole input type, so the switch's NO_SUGGESTIONS and VISIBLE_PASSWORD
        // flags are dropped. The filters set in the switch remain.
        if (password)
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The cursor goes to the end of the loaded text so that typing appends to it.
        editText.setSelection(editText.length());
        editText.requestFocus();
        editText.performClick();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open here, so both button listeners toggle it with hide flags
        // before closing.
        if(imm != null){imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);}

        Button btnAccept = findViewById(R.id.activity_settings_one_field_dialog_button_accept);
        btnAccept.setOnClickListener(new AcceptlListener());
        Button btnCancel = findViewById(R.id.activity_settings_one_field_dialog_button_cancel);
        btnCancel.setOnClickListener(new CancelListener());
    }

    private class AcceptlListener implements View.OnClickListener {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS, 0);}

            EditText editText = findViewById(R.id.activity_settings_one_field_dialog_value);
            // The text is saved exactly as typed, with no trimming; an empty field stores "".
            preferences.putString(key, editText.getText().toString());

            switch (setting) {
                case ServerHostname:
                    CheckBox checkbox = findViewById(R.id.activity_settings_one_field_dialog_checkbox);
                    // The write uses the resolved string key, while onCreate reads with the
                    // resource id. Both name the same setting_aims_server_https resource.
                    preferences.putBoolean(context.getString(R.string.setting_aims_server_https), checkbox.isChecked());
                    break;
                default:
                    break;
            }
            dismiss();
            // This runs after every accept, whichever setting was edited.
            AIMSAPI.refreshAdmin();
        }
    }
    private class CancelListener implements View.OnClickListener {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS, 0);}
            dismiss();
        }
    }
}
