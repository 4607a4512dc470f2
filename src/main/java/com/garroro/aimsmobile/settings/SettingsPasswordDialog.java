/*
 * A password gate is placed over the Settings activity. The dialog cannot be cancelled and is
 * dismissed only when the typed text equals the stored admin password, which has a built-in
 * default when none is stored. Cancel closes the dialog and also finishes the Settings activity,
 * so the user leaves the screen. On creation the activity's orientation is set to NOSENSOR.
 */
package com.garroro.aimsmobile.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;

public class SettingsPasswordDialog extends Dialog {
    Settings settings;
    EditText password;
    SharedPreferencesAccessor preferences;

    /**
     * The Settings activity serves as the dialog's context, as the preference source and as the
     * activity finished on cancel.
     */
    public SettingsPasswordDialog(Settings settings) {
        super(settings, R.style.default_dialog);
        this.settings = settings;
        preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_one_field_dialog);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setTitle("Enter Password");
        password = findViewById(R.id.activity_settings_one_field_dialog_value);
        password.setHint("Password");
        password.setText("");
        // Typed letters are uppercased and the check in AcceptlListener is case-sensitive, so only
        // a stored password without lowercase letters can be matched.
        password.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.requestFocus();

        InputMethodManager imm = (InputMethodManager) settings.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);}

        Button btnAccept = findViewById(R.id.activity_settings_one_field_dialog_button_accept);
        btnAccept.setOnClickListener(new AcceptlListener());

        Button btnCancel = findViewById(R.id.activity_settings_one_field_dialog_button_cancel);
        btnCancel.setOnClickListener(new CancelListener());

        // This changes the Settings activity itself, not just the dialog.
        settings.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    private class AcceptlListener implements View.OnClickListener {
        public void onClick(View v) {
            String pass = preferences.getString(R.string.setting_admin_password, "88888888");
            // compareTo returns 0 only for an exact, case-sensitive match.
            if (password.getText().toString().compareTo(pass) == 0) {
                InputMethodManager imm = (InputMethodManager) settings.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS, 0);}
                dismiss();
            }
            else {
                // On a mismatch the dialog stays open and the typed text is kept.
                DialogHelper.showErrorDialog(settings, "Error", "Invalid Password entered");
            }
        }
    }
    private class CancelListener implements View.OnClickListener {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) settings.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS, 0);}
            dismiss();
            // Finishing the activity keeps a cancelled login from reaching the settings screen.
            settings.finish();
        }
    }
}
