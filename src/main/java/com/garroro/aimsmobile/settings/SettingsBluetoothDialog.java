/*
 * A non-cancelable dialog lets the user choose a bonded Bluetooth device and a device type for
 * either the default printer or the default card reader, and stores the choice as name, MAC
 * address and type strings in the setting preferences. onCreate builds two spinners and then calls
 * populateAdapters. That method fills the device list as "No Default Device", then one "name\nMAC"
 * entry per bonded device, then a closing "Bluetooth Settings" entry, and preselects the entries
 * that match the stored values. Choosing that closing entry opens the system Bluetooth settings
 * and closes the dialog. Accept splits the chosen entry back into name and MAC, turns the type
 * prompt back into its enum name, and writes all three values.
 */
package com.garroro.aimsmobile.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.DeviceTypes;
import com.garroro.aimsmobile.util.Permissions;

import java.util.Set;

public class SettingsBluetoothDialog extends Dialog {
    Context context;
    SharedPreferencesAccessor preferences;
    Settings.Setting setting;
    ArrayAdapter<String> mDefaultdeviceDataAdapter;
    ArrayAdapter<String> mDefaultdeviceTypeDataAdapter;
    Spinner spinner_device;
    Spinner spinner_device_type;
    /**
     * The device's default Bluetooth adapter. It is null on hardware without Bluetooth, and then
     * populateAdapters lists no bonded devices.
     */
    BluetoothAdapter localAdapter = null;

    public SettingsBluetoothDialog(Context context, Settings.Setting setting) {
        super(context, R.style.default_dialog);
        this.context = context;
        preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
        this.setting = setting;
        localAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The owner activity is set only when the context is an Activity. populateAdapters passes
        // getOwnerActivity() to the permission request, so for any other context that request gets
        // null.
        if(context instanceof Activity)
            setOwnerActivity((Activity)context);

        setContentView(R.layout.activity_settings_bluetooth_dialog);
        setTitle("Set " + setting.getPrompt());

        // The back key and outside taps do not close the dialog. Only the two buttons, or choosing
        // the Bluetooth settings entry, dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView description = findViewById(R.id.activity_settings_bluetooth_dialog_default_device_label);
        TextView description_type = findViewById(R.id.activity_settings_bluetooth_dialog_default_device_type_label);
        // Only these two settings relabel the rows. For any other setting the layout's own label
        // text stays.
        if (setting == Settings.Setting.DefaultPrinter) {
            description.setText("Default Printer");
            description_type.setText("Printer Type");
        }
        else if (setting == Settings.Setting.DefaultCardReader) {
            description.setText("Default Card Reader");
            description_type.setText("Card Reader Type");
        }

        spinner_device = findViewById(R.id.activity_settings_bluetooth_dialog_default_device);
        mDefaultdeviceDataAdapter = new ArrayAdapter<String>(context, R.layout.edc_spinner_item);
        mDefaultdeviceDataAdapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
        spinner_device.setAdapter(mDefaultdeviceDataAdapter);
        spinner_device.setOnItemSelectedListener(new DefaultDeviceClickListener());
        spinner_device_type = findViewById(R.id.activity_settings_bluetooth_dialog_default_device_type);
        mDefaultdeviceTypeDataAdapter = new ArrayAdapter<String>(context, R.layout.edc_spinner_item);
        mDefaultdeviceTypeDataAdapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
        spinner_device_type.setAdapter(mDefaultdeviceTypeDataAdapter);
        // This must run after both adapters are attached, because populateAdapters reads entries
        // back through spinner.getItemAtPosition to find the index to preselect.
        populateAdapters();

        Button btnAccept = findViewById(R.id.activity_settings_bluetooth_dialog_button_accept);
        btnAccept.setOnClickListener(new AcceptlListener());
        Button btnCancel = findViewById(R.id.activity_settings_bluetooth_dialog_button_cancel);
        btnCancel.setOnClickListener(new CancelListener());
    }
    /**
     * Listens for device selections and acts only on the last entry, which populateAdapters always
     * adds after the bonded devices.
     */
    private class DefaultDeviceClickListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The last entry opens the system Bluetooth settings
            if(parent.getCount()-1 == position ) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    // The list is filled only in onCreate, so the dialog is closed here and
                    // devices bonded in the settings screen appear only when it is opened again.
                    context.startActivity(intent);
                    dismiss();
                }
                catch (Exception ex) {
                    // On failure the dialog stays open with the settings entry still selected.
                    DialogHelper.showErrorDialog(context, "Error", "Bluetooth Settings not available or blocked");
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * device_list_filled becomes true once any bonded device is listed. device_list_read is true
     * only when the permission check passed and Bluetooth is on; together they decide whether the
     * stored device is cleared.
     */
    private void populateAdapters() {
        mDefaultdeviceDataAdapter.clear();
        boolean device_list_filled = false;
        boolean device_list_read = false;
        // Index 0 means "no device". AcceptlListener relies on this position to save an empty name
        // and MAC.
        mDefaultdeviceDataAdapter.add("No Default Device");
        if ( localAdapter!=null)
        {
            // On API level S and above, reading bonded devices needs the BLUETOOTH_CONNECT runtime
            // permission. Without it the permission is requested and this pass lists only the two
            // fixed entries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED )
            {
                String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT};
                Permissions.CheckPermission(getOwnerActivity(), permissions, 0);
            }
            else
            {
                // The adapter being off does not skip getBondedDevices. It only leaves
                // device_list_read false, so the stored device is never cleared while Bluetooth is
                // off.
                device_list_read = localAdapter.isEnabled();
                Set<BluetoothDevice> pairedDevices = localAdapter.getBondedDevices();
                if (pairedDevices.size() > 0)
                {
                    for (BluetoothDevice device : pairedDevices)
                    {
                        // Each entry is "name\nMAC", the format AcceptlListener splits by the
                        // MAC's fixed length. A null name is concatenated as the text "null".
                        mDefaultdeviceDataAdapter.add(device.getName() + "\n" + device.getAddress());
                        device_list_filled = true;
                    }
                }
            }
        }
        // The bonded list was read with Bluetooth on, but nothing is bonded. The stored name and
        // MAC are cleared, so the selection below stays at "No Default Device".
        if (!device_list_filled && device_list_read)
        {
            if (setting == Settings.Setting.DefaultPrinter)
            {
                preferences.putString(R.string.setting_printer_name, "");
                preferences.putString(R.string.setting_printer_mac_address, "");
            }
            else if (setting == Settings.Setting.DefaultCardReader)
            {
                preferences.putString(R.string.setting_card_reader_name, "");
                preferences.putString(R.string.setting_card_reader_mac_address, "");
            }
        }
        // This must stay the last entry, because DefaultDeviceClickListener treats the last
        // position as the settings shortcut.
        mDefaultdeviceDataAdapter.add("Bluetooth Settings");
        // Holds the stored "name\nMAC" in the same format as the entries. For any other setting it
        // stays "", which matches no entry, so the spinner keeps position 0.
        String getDeviceName = "";
        if (setting == Settings.Setting.DefaultPrinter) {
            getDeviceName = preferences.getString(R.string.setting_printer_name, "")+"\n"+preferences.getString(R.string.setting_printer_mac_address, "");
        }
        else if (setting == Settings.Setting.DefaultCardReader) {
            getDeviceName = preferences.getString(R.string.setting_card_reader_name, "")+"\n"+preferences.getString(R.string.setting_card_reader_mac_address, "");
        }

        // The comparison ignores case, and the loop does not stop at a match, so if two entries
        // match, the later one is selected. For example, stored "P1" and "AA:BB:CC:DD:EE:FF"
        // selects the entry "P1\nAA:BB:CC:DD:EE:FF".
        for (int i = 0; i < mDefaultdeviceDataAdapter.getCount(); i++) {
            String deviceName = String.valueOf(spinner_device.getItemAtPosition(i));
            if (deviceName.equalsIgnoreCase(getDeviceName))
                spinner_device.setSelection(i);
        }
        // The variable is reused to hold the type prompt that should be preselected.
        getDeviceName = "";

        // Index 0 matches no enum prompt, so accepting it leaves the type empty.
        mDefaultdeviceTypeDataAdapter.add("No Default Type");
        if (setting == Settings.Setting.DefaultPrinter) {
            String device_type = preferences.getString(R.string.setting_printer_type, "");
            // Preferences hold the enum constant's toString, while the list shows getPrompt. The
            // stored name is turned into its prompt here, and when nothing matches the value stays
            // "" and no type is preselected.
            for (DeviceTypes.Printers printer : DeviceTypes.Printers.values()) {
                mDefaultdeviceTypeDataAdapter.add(printer.getPrompt());
                if (printer.toString().equalsIgnoreCase(device_type))
                    getDeviceName = printer.getPrompt();
            }
        }
        else if (setting == Settings.Setting.DefaultCardReader) {
            String device_type = preferences.getString(R.string.setting_card_reader_type, "");
            for (DeviceTypes.CardReaders card_reader : DeviceTypes.CardReaders.values()) {
                mDefaultdeviceTypeDataAdapter.add(card_reader.getPrompt());
                if (card_reader.toString().equalsIgnoreCase(device_type))
                    getDeviceName = card_reader.getPrompt();
            }
        }
        for (int i = 0; i < mDefaultdeviceTypeDataAdapter.getCount(); i++) {
            String deviceType = String.valueOf(spinner_device_type.getItemAtPosition(i));
            if (deviceType.equalsIgnoreCase(getDeviceName))
                spinner_device_type.setSelection(i);
        }
    }

    private class AcceptlListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String name = "";
            String macAddress = "";
            String type = "";
            // Position 0 leaves name and MAC empty. Saving then clears the stored device.
            if (spinner_device.getSelectedItemPosition() != 0) {
                // Entries are "name\nMAC", the MAC address being 17 characters long
                String value = String.valueOf(spinner_device.getSelectedItem());
                // Example: "P1\nAA:BB:CC:DD:EE:FF" has length 20. The MAC is substring(3), which
                // is the last 17 characters, and the name is substring(0, 2), which is "P1"; the
                // 18th character from the end is the newline that gets skipped.
                macAddress = value.substring(value.length() - 17);
                name = value.substring(0, value.length() - 18);
            }
            // Both enums are searched whatever the setting. If a prompt exists in both, the card
            // reader's name wins because it is checked last.
            for (DeviceTypes.Printers printer : DeviceTypes.Printers.values()) {
                if (printer.getPrompt().equalsIgnoreCase(String.valueOf(spinner_device_type.getSelectedItem())))
                    type = printer.toString();
            }
            for (DeviceTypes.CardReaders card_reader : DeviceTypes.CardReaders.values()) {
                if (card_reader.getPrompt().equalsIgnoreCase(String.valueOf(spinner_device_type.getSelectedItem())))
                    type = card_reader.toString();
            }
            // A device without a type is refused with a toast and the dialog stays open. No device
            // is accepted with or without a type, and a type with no device is saved with an empty
            // name and MAC.
            if (!macAddress.isEmpty() && type.isEmpty())
                Toast.makeText(context, "Device Must Have Type", Toast.LENGTH_SHORT).show();
            else {
                // For any other setting nothing is written, but the dialog still closes.
                if (setting == Settings.Setting.DefaultPrinter) {
                    preferences.putString(R.string.setting_printer_type, type);
                    preferences.putString(R.string.setting_printer_name, name);
                    preferences.putString(R.string.setting_printer_mac_address, macAddress);
                }
                else if (setting == Settings.Setting.DefaultCardReader) {
                    preferences.putString(R.string.setting_card_reader_type, type);
                    preferences.putString(R.string.setting_card_reader_name, name);
                    preferences.putString(R.string.setting_card_reader_mac_address, macAddress);
                }
                dismiss();
            }
        }
    }

    private class CancelListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }
}
