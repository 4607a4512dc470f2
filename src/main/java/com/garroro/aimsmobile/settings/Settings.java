/*
 * Presents the app's settings as one scrolling list and opens an editor for whichever row is
 * tapped. The static settings array sets both the row order and the meaning of each position: the
 * adapter draws row N from settings[N], and the click handler acts on settings[N], so reordering
 * the array moves rows and their behaviour together. Values are read through a
 * SharedPreferencesAccessor, and most editors are dialogs; when one of those is dismissed, the
 * list is redrawn so the sublabels show the saved values. The last dialog opened and the last
 * Bluetooth row chosen are kept in fields, so a Bluetooth permission result can close that dialog
 * and, if the permission is granted, open it again. When an admin password is stored and demo mode
 * is off, a password dialog is shown as soon as the screen is created.
 */
package com.garroro.aimsmobile.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.diagnostics.Diagnostics;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;

public class Settings extends AIMSMobileActivity
{
    /**
     * Row order of the screen, shared by the adapter and the click handler. The header entries
     * AIMSServer, Device, Bluetooth, Sync and Other have no branch in onItemClick_process, so
     * tapping them opens nothing. Device and Sync have no branch either. Diagnostics starts an
     * activity instead of a dialog.
     */
    public static Setting[] settings  = new Setting[]{
            Setting.AIMSServer
            , Setting.ServerHostname
            , Setting.ServerPassword
            , Setting.ServerPort
            , Setting.Device
            , Setting.UnitID
            , Setting.TicketNumber
            , Setting.TowNumber
            , Setting.PermitNumber
            , Setting.Bluetooth
            , Setting.DefaultPrinter
            , Setting.DefaultCardReader
            , Setting.Sync
            , Setting.RealtimeUploadData
            , Setting.RealtimeUploadAttachments
            , Setting.Other
            , Setting.AdminPassword
            , Setting.Diagnostics
    };

    public ListView mList;
    SettingsArrayAdapter mAdapter;
    /**
     * Activity-level accessor created in onCreate. It is used for the admin password check and
     * handed out through getPreferences; the adapter keeps a separate accessor of its own.
     */
    SharedPreferencesAccessor mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        this.mPreferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);

        // The adapter items are the enum constant names, but getView never reads them. They only
        // give the adapter one item per setting, so adapter positions line up with indexes into
        // settings.
        String[] list = new String[settings.length];
        int index = 0;
        for(Setting i : settings)
        {
            list[index] = i.toString();
            index++;
        }
        mList = findViewById(R.id.activity_settings_list);
        mAdapter = new SettingsArrayAdapter(this, R.layout.activity_settings_row);
        mAdapter.addAll(list);
        mList.setAdapter(mAdapter);

        // The raw list position is passed on unchanged because it indexes the settings array
        // directly.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                onItemClick_process(i);
            }
        });

        // When no admin password is stored, the default given here is used, and it is non-empty.
        // So the password dialog appears unless a blank password was saved or demo mode is on.
        String adminPassword = mPreferences.getString(R.string.setting_admin_password, "88888888");
        if(!adminPassword.isEmpty() && !AIMSMobile.demoModeEnabled())
        {
            SettingsPasswordDialog dialog = new SettingsPasswordDialog(this);
            dialog.show();
            // Locks this activity to portrait once the password dialog is up; nothing in this
            // class changes the orientation back.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Most recent dialog opened from a row. It is kept as a field so onRequestPermissionsResult
     * can dismiss it or replace it.
     */
    Dialog dialog = null;
    /**
     * Which Bluetooth row was tapped last, so that a granted permission reopens the dialog for the
     * same kind of device; it starts as DefaultPrinter.
     */
    Setting bluetoothSetting = Setting.DefaultPrinter;
    /**
     * Turns a tapped position into an action. Each branch either builds a dialog, starts
     * Diagnostics, or shows a demo-mode toast. The dialog field is cleared first, so any branch
     * that builds nothing leaves it null and the show step below is skipped.
     */
    public void onItemClick_process(int i)
    {
        dialog = null;
        Setting selected = settings[i];
        switch (selected)
        {
            case ServerHostname:
            {
                dialog = new SettingsOneFieldDialog(this, Setting.ServerHostname, getString(R.string.setting_aims_server_hostname));
                break;
            }
            case ServerPassword:
            {
                dialog = new SettingsOneFieldDialog(this, Setting.ServerPassword, getString(R.string.setting_aims_server_password), true);
                break;
            }
            case ServerPort:
            {
                dialog = new SettingsOneFieldDialog(this, Setting.ServerPort, getString(R.string.setting_aims_server_port));
                break;
            }
            case UnitID:
            {
              dialog = new SettingsOneFieldDialog(this, Setting.UnitID, getString(R.string.setting_device_unitid));
              break;
            }
            case TicketNumber:
            {
              // Two-field dialog paired with the sequence-number algorithm for tickets. The Tow
              // and Permit branches follow the same pattern, each with its own algorithm.
              dialog = new SettingsTwoFieldDialog(this, Setting.TicketNumber, new SeqNumberAlgorithm.TicketNumberAlgorithm(this));
              // Sets verifyTicketNum in the default shared preferences as soon as the dialog is
              // opened, whether or not a value is later saved. It writes through the application
              // context, not through mPreferences.
              PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("verifyTicketNum", true).apply();
              break;
            }
            case TowNumber:
            {
              dialog = new SettingsTwoFieldDialog(this, Setting.TowNumber, new SeqNumberAlgorithm.TowNumberAlgorithm(this));
              break;
            }
            case PermitNumber:
            {
              dialog = new SettingsTwoFieldDialog(this, Setting.PermitNumber, new SeqNumberAlgorithm.PermitNumberAlgorithm(this));
              break;
            }
            case DefaultPrinter:
            {
                dialog = new SettingsBluetoothDialog(this, Setting.DefaultPrinter);
                // Recorded so that a permission result arriving after this dialog asks for
                // Bluetooth access reopens the printer dialog, not the card reader one.
                bluetoothSetting = Setting.DefaultPrinter;
                break;
            }
            case DefaultCardReader:
            {
                dialog = new SettingsBluetoothDialog(this, Setting.DefaultCardReader);
                bluetoothSetting = Setting.DefaultCardReader;
                break;
            }
            case AdminPassword:
            {
                // In demo mode no dialog is built, so only the toast appears and the stored admin
                // password cannot be replaced from here.
                if(!AIMSMobile.demoModeEnabled())
                {
                    dialog = new SettingsOneFieldDialog(this, Setting.AdminPassword, getString(R.string.setting_admin_password), true);
                }
                else Toast.makeText(this, "Admin password may not be changed while in demo mode", Toast.LENGTH_LONG).show();
                break;
            }
            case Diagnostics:
            {
                // Diagnostics opens its own activity and leaves dialog null, so no dismiss
                // listener is attached.
                startActivity(new Intent(this, Diagnostics.class));
                break;
            }
            case RealtimeUploadData:
            {
                if(!AIMSMobile.demoModeEnabled())
                {
                    dialog = new SettingsRealtimeDialog(this, Setting.RealtimeUploadData);
                }
                else Toast.makeText(this, "Realtime Data Upload cannot be enabled while in demo mode", Toast.LENGTH_LONG).show();
                break;
            }
            case RealtimeUploadAttachments:
            {
                if(!AIMSMobile.demoModeEnabled())
                {
                    dialog = new SettingsRealtimeDialog(this, Setting.RealtimeUploadAttachments);
                }
                else Toast.makeText(this, "Realtime Attachment Upload cannot be enabled while in demo mode", Toast.LENGTH_LONG).show();
                break;
            }
        }

        // The dismiss listener is attached after show(); closing the dialog makes the list rebind
        // its rows.
        if(dialog != null)
        {
            dialog.show();
            dialog.setOnDismissListener(new DialogDismissListener());
        }

    }

    /**
     * Returns the accessor set in onCreate; before onCreate runs the field is still null.
     */
    public SharedPreferencesAccessor getPreferences()
    {
        return this.mPreferences;
    }

    /**
     * Finishes this screen when a child of type EDCFragmentDialogActivity finishes. Any other
     * child gets no handling here, because the base implementation is not called.
     */
    @Override
    public void finishFromChild(Activity child)
    {
        if(child instanceof EDCFragmentDialogActivity)
        {
            finish();
        }
    }

    /**
     * Each constant carries the text drawn in its row. getView prefixes most of them with "Set" or
     * "Enter", while header rows show the text bare. Row order comes from the settings array, not
     * from the order of the constants.
     */
    public enum Setting
    {
        AIMSServer("AIMS Server")
        , ServerHostname("Host Name")
        , ServerPassword("Password")
        , ServerPort("Port")
        , Device("Device Settings")
        , UnitID("Unit ID")
        , TicketNumber("Ticket Number")
        , TowNumber("Tow Number")
        , PermitNumber("Permit Number")
        , Bluetooth("Bluetooth")
        , DefaultPrinter("Default Printer")
        , DefaultCardReader("Default Card Reader")
        , Sync("AIMS Sync")
        , RealtimeUploadData("Realtime Data Upload")
        , RealtimeUploadAttachments("Realtime Attachment Upload")
        , Other("Other")
        , AdminPassword("Admin Password")
        , Diagnostics("Diagnostics")
        ;
        private final String prompt;
        Setting(String s)
        {
            this.prompt = s;
        }

        public String getPrompt()
        {
            return this.prompt;
        }

    }

    /**
     * Draws each row from settings[position] rather than from its string item. It reads current
     * preference values on every getView call, which is why invalidating the list is enough to
     * refresh the sublabels.
     */
    private class SettingsArrayAdapter extends ArrayAdapter<String>
    {
        SharedPreferencesAccessor preferences;

        Context context;
        LayoutInflater mInflater;

        SettingsArrayAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            this.context = context;
            this.preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(this.context);
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            RowViewHolder holder;
            // A row is inflated only when there is no view to recycle, and its child lookups are
            // cached in the view's tag; recycled views reuse that holder.
            if(view == null)
            {
                view = mInflater.inflate(R.layout.activity_settings_row, parent, false);
                holder = new RowViewHolder();
                holder.row_layout = view.findViewById(R.id.activity_settings_row_layout);
                holder.row_icon_layout = view.findViewById(R.id.activity_settings_row_icon_layout);
                holder.row_label = view.findViewById(R.id.activity_admin_settings_row_label);
                holder.row_sublabel = view.findViewById(R.id.activity_settings_row_sublabel);
                holder.row_status_layout = view.findViewById(R.id.activity_settings_row_status_layout);
                holder.row_status = view.findViewById(R.id.activity_settings_row_status);
                view.setTag(holder);
            }
            else
            {
                holder = (RowViewHolder) view.getTag();
            }
            // A recycled row may still carry header styling from another position. So every row is
            // first set back to visible parts, black text and no background, and only then changed
            // by its own case.
            holder.ResetValues();

            final Setting setting = settings[position];
            switch(setting)
            {
                // Header row styling: divider background, white label, no icon and no sublabel.
                // Unlike the other headers, it keeps its status image, which gets a click
                // listener; ResetValues clears that listener before any other row reuses the view.
                case AIMSServer:
                {
                    holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                    holder.row_icon_layout.setVisibility(View.GONE);
                    holder.row_label.setText(setting.getPrompt());
                    holder.row_label.setTextColor(Color.WHITE);
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status.setImageResource(R.drawable.ic_launcher);
                    holder.row_status.setOnClickListener(new ServerStatusListener());
                    break;
                }
                case ServerHostname:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    String value = preferences.getString(R.string.setting_aims_server_hostname, "");
                    holder.row_sublabel.setText(value);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case ServerPassword:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case ServerPort:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    String value = preferences.getString(R.string.setting_aims_server_port, "");
                    holder.row_sublabel.setText(value);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                // Same header styling as AIMSServer, except that the status area is hidden, as it
                // is for Bluetooth, Sync and Other.
                case Device:
                {
                    holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                    holder.row_icon_layout.setVisibility(View.GONE);
                    holder.row_label.setText(setting.getPrompt());
                    holder.row_label.setTextColor(Color.WHITE);
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case UnitID:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    // Shows the stored unit ID after a fixed prefix; when none is stored, the
                    // empty default leaves just the prefix.
                    holder.row_sublabel.setText("Current Unit ID: " + preferences.getString(R.string.setting_device_unitid, ""));
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case TicketNumber:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    // A new algorithm object is built on every draw to read the last issued
                    // number. A null result is shown as N/A, for example "Previous Ticket: N/A".
                    SeqNumberAlgorithm.TicketNumberAlgorithm ticketNumberAlgorithm = new SeqNumberAlgorithm.TicketNumberAlgorithm(context);
                    String lastValue = ticketNumberAlgorithm.getLastNumber();
                    holder.row_sublabel.setText("Previous Ticket: " + (lastValue != null ? lastValue : "N/A"));
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case TowNumber:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    SeqNumberAlgorithm.TowNumberAlgorithm towNumberAlgorithm = new SeqNumberAlgorithm.TowNumberAlgorithm(context);
                    String lastValue = towNumberAlgorithm.getLastNumber();
                    holder.row_sublabel.setText("Previous Tow: " + (lastValue != null ? lastValue : "N/A"));
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case PermitNumber:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    SeqNumberAlgorithm.PermitNumberAlgorithm permitNumberAlgorithm = new SeqNumberAlgorithm.PermitNumberAlgorithm(context);
                    String lastValue = permitNumberAlgorithm.getLastNumber();
                    holder.row_sublabel.setText("Previous Permit: " + (lastValue != null ? lastValue : "N/A"));
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case Bluetooth:
                {
                    holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                    holder.row_icon_layout.setVisibility(View.GONE);
                    holder.row_label.setText(setting.getPrompt());
                    holder.row_label.setTextColor(Color.WHITE);
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case DefaultPrinter:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    String printerName = preferences.getString(R.string.setting_printer_name, null);
                    String printerMacAddress = preferences.getString(R.string.setting_printer_mac_address, null);
                    String printerType = preferences.getString(R.string.setting_printer_type, null);
                    // Three outcomes. If name and MAC are both missing or empty but a type is
                    // stored, the type is shown. If all three are missing, "No Current Default" is
                    // shown. Otherwise name and MAC go on separate indented lines with a missing
                    // one left blank; for example, a name with a null MAC gives the name followed
                    // by an empty line.
                    if((printerName == null || printerName.isEmpty()) && (printerMacAddress == null || printerMacAddress.isEmpty()))
                    {
                        if(printerType != null && !printerType.isEmpty())
                        {
                            holder.row_sublabel.setText("Current Default: \n\t\t" + printerType);
                        }
                        else holder.row_sublabel.setText("No Current Default");
                    }
                    else
                    {
                        holder.row_sublabel.setText("Current Default: \n\t\t" + (printerName != null ? printerName : "") + "\n\t\t" + (printerMacAddress != null ? printerMacAddress : ""));
                    }
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case DefaultCardReader:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    // Same three-way display as the printer row, but read from the card reader
                    // keys; the local variable names are reused from that branch.
                    String printerName = preferences.getString(R.string.setting_card_reader_name, null);
                    String printerMacAddress = preferences.getString(R.string.setting_card_reader_mac_address, null);
                    String printerType = preferences.getString(R.string.setting_card_reader_type, null);
                    if((printerName == null || printerName.isEmpty()) && (printerMacAddress == null || printerMacAddress.isEmpty()))
                    {
                        if(printerType != null && !printerType.isEmpty())
                        {
                            holder.row_sublabel.setText("Current Default: \n\t\t" + printerType);
                        }
                        else holder.row_sublabel.setText("No Current Default");
                    }
                    else holder.row_sublabel.setText("Current Default: \n\t\t" + (printerName != null ? printerName : "") + "\n\t\t" + (printerMacAddress != null ? printerMacAddress : ""));
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case Sync:
                {
                    holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                    holder.row_icon_layout.setVisibility(View.GONE);
                    holder.row_label.setText(setting.getPrompt());
                    holder.row_label.setTextColor(Color.WHITE);
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }

                case RealtimeUploadData:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    // The stored mode string is compared, ignoring case, with each
                    // RealtimeUploadType's toString, and the last match wins. If nothing matches,
                    // including the empty default, the NoRealtime description is shown.
                    String uploadType = preferences.getString(R.string.setting_realtime_upload_type_data, "");
                    String description = "";
                    for(RealtimeAlarm.RealtimeUploadType realtimeType : RealtimeAlarm.RealtimeUploadType.values())
                    {
                        if(uploadType.equalsIgnoreCase(realtimeType.toString())) description = realtimeType.getDesciption();
                    }
                    if(description.isEmpty()) description = RealtimeAlarm.RealtimeUploadType.NoRealtime.getDesciption();
                    holder.row_sublabel.setText("Current mode: " + description);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case RealtimeUploadAttachments:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    // Same lookup as the data row, but the stored mode comes from the attachments
                    // key.
                    String uploadType = preferences.getString(R.string.setting_realtime_upload_type_attachments, "");
                    String description = "";
                    for(RealtimeAlarm.RealtimeUploadType realtimeType : RealtimeAlarm.RealtimeUploadType.values())
                    {
                        if(uploadType.equalsIgnoreCase(realtimeType.toString())) description = realtimeType.getDesciption();
                    }
                    if(description.isEmpty()) description = RealtimeAlarm.RealtimeUploadType.NoRealtime.getDesciption();
                    holder.row_sublabel.setText("Current mode: " + description);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }

                case Other:
                {
                    holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                    holder.row_icon_layout.setVisibility(View.GONE);
                    holder.row_label.setText(setting.getPrompt());
                    holder.row_label.setTextColor(Color.WHITE);
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case AdminPassword:
                {
                    holder.row_label.setText("Set " + setting.getPrompt());
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
                case Diagnostics:
                {
                    holder.row_label.setText("Enter " + setting.getPrompt());
                    holder.row_sublabel.setVisibility(View.GONE);
                    holder.row_status_layout.setVisibility(View.GONE);
                    break;
                }
            }

            return view;
        }
    }

    /**
     * Caches the views of one row so recycled rows skip findViewById. Its fields are filled once,
     * when the row is inflated.
     */
    private class RowViewHolder
    {
        View row_layout
            , row_icon_layout
        ;
        TextView row_label
                , row_sublabel
        ;
        View row_status_layout
        ;
        ImageView row_status;

        /**
         * Undoes every style or visibility change a getView case can make, and drops any status
         * click listener so that only the AIMSServer row carries one. Texts are not reset, because
         * every case sets them again or hides them.
         */
        public void ResetValues()
        {
            this.row_layout.setBackgroundResource(0);
            row_label.setTextColor(Color.BLACK);
            row_icon_layout.setVisibility(View.VISIBLE);
            row_label.setVisibility(View.VISIBLE);
            row_sublabel.setVisibility(View.VISIBLE);
            row_status_layout.setVisibility(View.VISIBLE);
            row_status.setVisibility(View.VISIBLE);
            row_status.setOnClickListener(null);
        }
    }

    /**
     * Forces visible rows to rebind after a dialog closes, so sublabels pick up values saved in
     * that dialog.
     */
    private class DialogDismissListener implements DialogInterface.OnDismissListener
    {

        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
            mList.invalidateViews();
        }
    }

    private class ServerStatusListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        }
    }

    /**
     * Results are matched to permissions by index i across the parallel arrays. Only
     * BLUETOOTH_CONNECT has a case; any other permission passes through the switch with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for(int i = 0; i < permissions.length; i++)
        {
            String permission = permissions[i];
            switch(permission)
            {
                case Manifest.permission.BLUETOOTH_CONNECT:
                {
                    // dismiss the dialog that requested the permissions
                    if(dialog != null && dialog.isShowing()) dialog.dismiss();

                    // check whether the permission was accepted or denied
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        // if permission is denied, lead them to settings
                        DialogHelper.DialogButtonClick clickedNo = new DialogHelper.DialogButtonClick()
                        {
                            @Override
                            public void onClick()
                            {
                                // Builds an intent for this app's details page in system settings.
                                // The package URI selects the app, and the flags start the page in
                                // a new task that is kept out of history and recents.
                                Intent permissionSettings = new Intent();
                                permissionSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                permissionSettings.addCategory(Intent.CATEGORY_DEFAULT);
                                permissionSettings.setData(Uri.parse("package:" + getPackageName()));
                                permissionSettings.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                );
                                startActivity(permissionSettings);
                            }
                        };
                        // Two-button confirm dialog; the callback built above, which opens the app
                        // details page, is what DialogHelper receives for this prompt.
                        DialogHelper.showConfirmDialog(this, "Invalid Permissions", "The 'Nearby Devices' permission is required to connect to a printer. " +
                                        "Would you like to open the settings menu to enable this permission?"
                                , clickedNo, DialogHelper.AlertType.two_button);
                    }
                    else if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        // if permission is granted try again
                        dialog = new SettingsBluetoothDialog(this, bluetoothSetting);
                        // The rebuilt Bluetooth dialog for bluetoothSetting is stored in the
                        // dialog field before it is shown, so a later permission result can
                        // dismiss this one too.
                        dialog.show();
                    }
                }
            }
        }
    }
}
