/*
 * A non-cancelable dialog picks a realtime upload type for either the data setting or the
 * attachments setting, storing it as a RealtimeUploadType enum name. populateAdapters lists each
 * type's description in enum order and preselects the stored one. Accept maps the chosen
 * description back to its enum name, except that the first entry is saved as an empty string.
 * Cancel closes without writing.
 */
package com.garroro.aimsmobile.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;

public class SettingsRealtimeDialog extends Dialog {
    Context context;
    SharedPreferencesAccessor preferences;
    Settings.Setting setting;
    Spinner spinner;
    ArrayAdapter<String> mDefaultDataAdapter;

    public SettingsRealtimeDialog(Context context, Settings.Setting setting) {
        super(context, R.style.default_dialog);
        this.context = context;
        this.setting = setting;
        preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_realtime_upload_dialog);
        setTitle("Realtime Uploads");

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        spinner = findViewById(R.id.activity_settings_realtime_upload_dialog_spinner);
        mDefaultDataAdapter = new ArrayAdapter<String>(context, R.layout.edc_spinner_item);
        mDefaultDataAdapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
        TextView text = findViewById(R.id.activity_settings_realtime_upload_dialog_spinner_label);
        text.setText("Set "+setting.getPrompt());
        spinner.setAdapter(mDefaultDataAdapter);
        populateAdapters();

        Button btnAccept = findViewById(R.id.activity_settings_realtime_upload_dialog_button_accept);
        btnAccept.setOnClickListener(new AcceptlListener());
        Button btnCancel = findViewById(R.id.activity_settings_realtime_upload_dialog_button_cancel);
        btnCancel.setOnClickListener(new CancelListener());
    }

    private void populateAdapters() {
        mDefaultDataAdapter.clear();
        // This starts as the stored enum name and is swapped for that type's description once
        // found, so the selection loop can compare it against list entries.
        String current = null;
        // For any other setting the dialog is dismissed, but the list is still filled. current
        // stays null, so equalsIgnoreCase matches nothing and no selection is made.
        if (setting == Settings.Setting.RealtimeUploadData)
            current = preferences.getString(R.string.setting_realtime_upload_type_data, "");
        else if (setting == Settings.Setting.RealtimeUploadAttachments)
            current = preferences.getString(R.string.setting_realtime_upload_type_attachments, "");
        else
            dismiss();

        for (RealtimeAlarm.RealtimeUploadType type : RealtimeAlarm.RealtimeUploadType.values()) {
            mDefaultDataAdapter.add(type.getDesciption());
            if (current != null )
            {
                if (current.equalsIgnoreCase(type.toString()))
                    current = type.getDesciption();
            }
        }

        // An empty or unknown stored value matches no entry, and the spinner keeps position 0, the
        // first type.
        for (int i = 0; i < mDefaultDataAdapter.getCount(); i++) {
            String intervalType = String.valueOf(spinner.getItemAtPosition(i));
            if (intervalType.equalsIgnoreCase(current))
                spinner.setSelection(i);
        }
    }

    private class AcceptlListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String type = "";
            // Position 0 is saved as "" rather than the first type's name. Since "" matches no
            // entry when read back, the spinner again shows position 0, so the two round-trip to
            // the same choice.
            if (spinner.getSelectedItemPosition() > 0)
            {
                String mode = String.valueOf(spinner.getSelectedItem());
                for (RealtimeAlarm.RealtimeUploadType rtType : RealtimeAlarm.RealtimeUploadType.values()) {
                    if (rtType.getDesciption().equalsIgnoreCase(mode))
                        type = rtType.toString();
                }
            }

            // For any other setting nothing is written, but the dialog still closes.
            if (setting == Settings.Setting.RealtimeUploadData)
                preferences.putString(R.string.setting_realtime_upload_type_data, type);
            else if (setting == Settings.Setting.RealtimeUploadAttachments)
                preferences.putString(R.string.setting_realtime_upload_type_attachments, type);

            dismiss();
        }
    }

    private class CancelListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }
}
