/*
 * Shows a diagnostics screen as a list whose rows follow diagnostic_items, one row per entry, each
 * reporting a Bluetooth, network, storage, device or setting check or offering an action. The
 * adapter's getView runs most checks live each time a row is bound. A background loop started in
 * onCreate repeats the slower network probes every 15 seconds and passes HTTP status codes to a
 * static Handler, which stores them and redraws the list. Several rows read fields written by
 * earlier rows in the same pass, so the order of diagnostic_items matters. Row clicks open confirm
 * dialogs whose callbacks change settings, files or the license, and some then post to the same
 * Handler to refresh the rows.
 */
package com.garroro.aimsmobile.diagnostics;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.dba.ProfileDatabase;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.hardware.DeviceTypes;
import com.garroro.aimsmobile.hardware.printers.Printer;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Misc;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.Set;

/**
 * Reuses the activity_settings list and row layouts; all row content is produced by
 * DiagnosticsArrayAdapter.getView rather than by the layout.
 */
public class Diagnostics extends AIMSMobileActivity
{
    /**
     * Written by the adapter-exists and adapter-on rows and read by the printer and card reader
     * rows, so those later rows depend on the earlier ones having been bound first; while it is
     * null they skip every label and status update.
     */
    private BluetoothAdapter bAdapter;
    /**
     * Written by the cellular-available row and read by the cellular-connected row that follows
     * it; null makes both rows report failure.
     */
    private NetworkInfo cellular_information;
    /**
     * Written by the WiFi-available row and read by the WiFi-connected row; null makes both rows
     * report failure.
     */
    private NetworkInfo wifi_information;
    /**
     * Fetched only when the network header row is bound; the availability rows check it for null
     * and then report unavailable.
     */
    private ConnectivityManager connectivity_manager;

    /**
     * Runs the 15-second probe loop and stops on its own once the activity is destroyed, because
     * the loop condition checks isDestroyed.
     */
    private Thread network_connection_check_thread;
    /**
     * Last HTTP status from the internet probe. It is static so the static Handler can write it,
     * and it is set to 0 at the start of every probe pass; 0 fails the 200–299 test, so the row
     * shows no access until a reply arrives.
     */
    private static int internet_response_code = 0;
    /**
     * Last HTTP status from the configured server probe, with the same reset to 0 and the same
     * 200–299 rule as the internet code.
     */
    private static int aims_server_response_code = 0;
    /**
     * Result of api.isAvailable from the last pass that got that far. It is false on exception,
     * and a pass that fails earlier leaves the previous value in place.
     */
    private boolean aims_server_connection = false;
    /**
     * Result of Licensing.ValidateLicenseKey(false) from the last pass that got that far. It is
     * false on exception.
     */
    private boolean aims_server_license_ok = false;

    /**
     * Static so that the static threadHandler can call invalidateViews on it; it holds the list of
     * the most recently created screen.
     */
    private static ListView mList;
    private SharedPreferencesAccessor mPreferences;
    private DiagnosticsArrayAdapter mAdapter;

    /**
     * Defines the rows: adapter position n renders diagnostic_items[n], and Handler messages carry
     * an index into this array. The *_Settings entries are headers that open each group.
     * run_thread searches for the two probe rows starting at index 9, so they must stay at index 9
     * or later; they sit at 11 and 12 now.
     */
    public static Diagnostics_Item[] diagnostic_items = {
        Diagnostics_Item.Bluetooth_Settings,
            Diagnostics_Item.Bluetooth_Adapter_Exists,
            Diagnostics_Item.Bluetooth_Adapter_On,
            Diagnostics_Item.Bluetooth_Default_Printer,
            Diagnostics_Item.Bluetooth_Default_Card_Reader,
            Diagnostics_Item.Bluetooth_Print_Format,
        Diagnostics_Item.Network_Settings,
            Diagnostics_Item.Network_Phone_Available,
            Diagnostics_Item.Network_Phone_Connected,
            Diagnostics_Item.Network_WIFI_Available,
            Diagnostics_Item.Network_WIFI_Connected,
            Diagnostics_Item.Network_Internet_Available,
            Diagnostics_Item.Network_AIMS_Server_Available,
            Diagnostics_Item.Network_AIMS_Sever_Connection,
            Diagnostics_Item.Network_AIMS_Server_LicenseOK,
        Diagnostics_Item.Storage_Settings,
            Diagnostics_Item.Storage_Internal,
            Diagnostics_Item.Storage_External,
        Diagnostics_Item.Device_Settings,
            Diagnostics_Item.Device_UnitID,
            Diagnostics_Item.Device_SerialNumber,
            Diagnostics_Item.Device_AndroidVersion,
            Diagnostics_Item.Device_AIMSMobileVersion,
            Diagnostics_Item.Device_AutoFocusCamera,
        Diagnostics_Item.Card_Reader_Settings,
            Diagnostics_Item.WisePad_Sleep_Time,
        Diagnostics_Item.Other_Settings,
            Diagnostics_Item.Other_ResendTickups,
            Diagnostics_Item.Other_ClearLocalData,
            Diagnostics_Item.Other_ViewLocalLicense,
            Diagnostics_Item.Other_DeleteLicense,
            Diagnostics_Item.Other_CheckForUpdate,
            Diagnostics_Item.Other_PrivacyPolicy,
    };

    /**
     * Switch keys for getView. Their names are only used to fill the adapter with the right number
     * of items, never as visible text.
     */
    private enum Diagnostics_Item { Bluetooth_Settings, Bluetooth_Adapter_Exists, Bluetooth_Adapter_On, Bluetooth_Default_Printer, Bluetooth_Default_Card_Reader, Bluetooth_Print_Format,
        Network_Settings, Network_Phone_Available, Network_Phone_Connected, Network_WIFI_Available, Network_WIFI_Connected,  Network_Internet_Available, Network_AIMS_Server_Available, Network_AIMS_Sever_Connection, Network_AIMS_Server_LicenseOK,
        Storage_Settings, Storage_Internal, Storage_External, Device_Settings, Device_UnitID, Device_SerialNumber, Device_AndroidVersion, Device_AIMSMobileVersion, Device_AutoFocusCamera,
        Card_Reader_Settings, WisePad_Sleep_Time, Other_Settings, Other_ResendTickups, Other_ClearLocalData, Other_ViewLocalLicense, Other_DeleteLicense, Other_CheckForUpdate, Other_PrivacyPolicy
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The layout must contain activity_settings_list, which is looked up below.
        setContentView(R.layout.activity_settings);

        // Settings accessor used by run_thread for the server host, port and HTTPS flag, and by
        // getView for printer, card reader and unit ID values.
        this.mPreferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);

        Diagnostics_Item [] vals = Diagnostics.diagnostic_items;

        // One label per row. getView ignores these strings and sets all text itself, so only the
        // count matters: it gives the adapter exactly diagnostic_items.length positions, which
        // keeps the position-to-item lookup in range.
        String[] labels = new String[vals.length];
        int i = 0;
        for (Diagnostics_Item val : vals)
            labels[i++] = val.toString();

        // Stored in the static field before the Handler can run, since handleMessage calls
        // invalidateViews on it without a null check.
        mList = (ListView) findViewById(R.id.activity_settings_list);

        // The row layout passed here is the same one getView inflates when it has no view to
        // recycle.
        mAdapter = new DiagnosticsArrayAdapter(this, R.layout.activity_settings_row);
        mAdapter.addAll(labels);

        mList.setAdapter(mAdapter);


        // Checks network state every 15 seconds until this screen is destroyed: each pass calls
        // run_thread, then sleeps. Both catches are empty, so neither a failed pass nor an
        // interrupted sleep ends the loop.
        Diagnostics.this.network_connection_check_thread = new Thread()
        {
            @Override
            public void run()
            {
                while (!Diagnostics.this.isDestroyed())
                {
                    try { Diagnostics.this.run_thread(); } catch (Exception ex) { }
                    try { Thread.sleep(15 * 1000); } catch (Exception ex) { }
                }
            }
        };
        // The first probe runs immediately, so the network rows are filled in without waiting 15
        // seconds.
        Diagnostics.this.network_connection_check_thread.start();

    }

	/**
	 * Maps the action bar's up arrow to the back action; other items go to the base activity.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Static Handler created with the no-argument constructor, so it delivers messages on the
     * looper of the thread that first initialises this class. Every message ends in
     * invalidateViews, which is how background results and setting changes reach the list. arg1 is
     * either -1 (reset) or an index into diagnostic_items, and arg2 carries an HTTP status.
     */
    private static Handler threadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // The reset message is sent at the start of each pass, so a probe that then fails
            // leaves both codes at 0 and its row shows failure rather than the old result.
            if (message.arg1 == -1)
            {
                Diagnostics.internet_response_code = 0;
                Diagnostics.aims_server_response_code = 0;
            }
            else
            {
                // The index is mapped back to its item so that arg2 goes to the right code.
                // Listeners send arg1 = 0, which is the Bluetooth header; it matches neither
                // branch, so such a message only redraws the list.
                if (Diagnostics.diagnostic_items[message.arg1] == Diagnostics_Item.Network_Internet_Available)
                    Diagnostics.internet_response_code = message.arg2;
                else if (Diagnostics.diagnostic_items[message.arg1] == Diagnostics_Item.Network_AIMS_Server_Available)
                    Diagnostics.aims_server_response_code = message.arg2;
            }

            // Rebinds every visible row, and each rebind re-runs getView's live checks, so one
            // message refreshes Bluetooth, storage and setting rows as well as the network ones.
            mList.invalidateViews();
        }
    };

    /**
     * Performs one probe pass and has to run off the main thread, because it opens HTTP
     * connections, which Android refuses on the main thread. Order: reset message, internet probe,
     * server probe, then the connection and license checks. Status codes go through the Handler,
     * while the two boolean fields are set directly and shown on the next redraw.
     */
    private void run_thread() throws Exception
    {
        try
        {
            // Sent first so the list immediately drops the previous pass's status codes.
            Message msg = new Message();
            msg.arg1 = -1;
            Diagnostics.threadHandler.sendMessage(msg);

            // arg1 of these two messages is filled by the scan below. If an item were missing,
            // arg1 would stay 0 and the Handler would store nothing for it.
            Message internet_msg = new Message();
            Message aims_server_msg = new Message();

            // Finds the positions of the two probe rows in diagnostic_items so the Handler can
            // tell the replies apart. The scan starts at 9, which works while both rows sit at 11
            // and 12.
            for (int index = 9; index < diagnostic_items.length; index ++)
            {
                if (diagnostic_items[index] == Diagnostics_Item.Network_AIMS_Server_Available)
                    aims_server_msg.arg1 = index;
                if (diagnostic_items[index] == Diagnostics_Item.Network_Internet_Available)
                    internet_msg.arg1 = index;
            }

            URL internet_url = new URL("https://www.parking-vendor.example/");
            // getResponseCode sends the request and waits for the status line. An unreachable host
            // throws IOException, which skips to the outer catch, so the server, connection and
            // license checks are all skipped for this pass.
            HttpURLConnection internet_connection = (HttpURLConnection) internet_url.openConnection();
            internet_msg.arg2 = internet_connection.getResponseCode();

            Diagnostics.threadHandler.sendMessage(internet_msg);

            String mAIMSServerPort = this.mPreferences.getString(R.string.setting_aims_server_port, "14004");
            String mAIMSServerHostName;
            Boolean mAIMSServerHTTPS = this.mPreferences.getBoolean(R.string.setting_aims_server_https, false);
            String mServer = "";
            if (mAIMSServerHTTPS)
                mServer = "https://";
            else
                mServer = "http://";
            mAIMSServerHostName = this.mPreferences.getString(R.string.setting_aims_server_hostname, "example.com");
            mServer += mAIMSServerHostName + ":" + mAIMSServerPort;
            URL aims_server_url = new URL(mServer);
            HttpURLConnection aims_server_connection = (HttpURLConnection) aims_server_url.openConnection();
            // Only the status is read. A status outside 200–299, such as 404 for the base path,
            // shows the server as unavailable even though it answered.
            aims_server_msg.arg2 = aims_server_connection.getResponseCode();

            Diagnostics.threadHandler.sendMessage(aims_server_msg);

            // Reached only if both HTTP probes returned a status without throwing.
            AIMSAPI api = new AIMSAPI(this);

            try
            {
                // Its own try keeps a failure here from stopping the license check below.
                this.aims_server_connection = api.isAvailable();
            }
            catch (Exception ex)
            {
                this.aims_server_connection = false;
            }

            try
            {
                // The false argument is passed through unchanged to ValidateLicenseKey.
                this.aims_server_license_ok = Licensing.ValidateLicenseKey(false);
            }
            catch (Exception ex)
            {
                this.aims_server_license_ok = false;
            }
        }
        catch (Exception ex)
        {
            // Swallows any failure of the pass. Only the codes reset at the start are cleared, so
            // the two boolean fields keep their earlier results.
            ex.getMessage();
        }
    }

    /**
     * ArrayAdapter of placeholder strings whose getView ignores the string and renders
     * diagnostic_items[position], running that row's check on the main thread at bind time.
     */
    private class DiagnosticsArrayAdapter extends ArrayAdapter<String>
    {
        LayoutInflater mInflater;
        DiagnosticsArrayAdapter(Context context, int resource)
        {
            super(context, resource);
            // Inflater taken from the activity context, which is also what getContext returns
            // later for permission checks and the Activity cast.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Uses the view-holder pattern. A new row is inflated and its child views are cached in a
         * RowViewHolder stored as the view's tag, while a recycled row reuses its tag. Each bind
         * resets the row to defaults, installs the refresh click listener, and then lets the
         * switch override text, icons, colours, visibility and listeners for the item at this
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RowViewHolder holder;

            final View finalConvertView;

            if (convertView == null)
            {
                finalConvertView = mInflater.inflate(R.layout.activity_settings_row, parent, false);

                holder = new RowViewHolder();

                holder.row_layout = finalConvertView.findViewById(R.id.activity_settings_row_layout);
                holder.row_icon_layout = finalConvertView.findViewById(R.id.activity_settings_row_icon_layout);
                holder.row_label = finalConvertView.findViewById(R.id.activity_admin_settings_row_label);
                holder.row_sublabel = finalConvertView.findViewById(R.id.activity_settings_row_sublabel);
                holder.row_status_layout = finalConvertView.findViewById(R.id.activity_settings_row_status_layout);
                holder.row_status = finalConvertView.findViewById(R.id.activity_settings_row_status);

                // The tag is the only place the holder lives; recycled rows read it back in the
                // else branch.
                finalConvertView.setTag(holder);
            }
            else
            {
                finalConvertView = convertView;
                holder = (RowViewHolder) finalConvertView.getTag();
            }

            // Guards against a recycled view whose tag is not a holder; such a row is returned as
            // it was.
            if (holder != null)
            {
                // Rows are recycled across positions, so the header styling (divider background,
                // white text, hidden sublabel and status) has to be undone before every bind, or
                // it would carry over to an ordinary row.
                holder.ResetValues();

                // Default action for any row: a click runs a fresh probe pass. Items with their
                // own actions replace this listener in their case below.
                holder.row_layout.setOnClickListener(new RefreshDiagnosticsListener());
                holder.row_icon_layout.setVisibility(View.GONE);
                // Header rows raise the label to 25, and ResetValues does not touch text size, so
                // every bind restores 20 first.
                holder.row_label.setTextSize(20);

                switch (Diagnostics.diagnostic_items[position])
                {
                    // Header rows get the divider background and white, larger text, and hide the
                    // sublabel and status; the other headers follow the same pattern.
                    case Bluetooth_Settings:
                        holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                        holder.row_label.setText("Bluetooth Settings");
                        holder.row_label.setTextColor(Color.WHITE);
                        holder.row_label.setTextSize(25);
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status_layout.setVisibility(View.GONE);
                        break;

                    case Bluetooth_Adapter_Exists:
                        // Also stores the adapter in bAdapter for the printer and card reader rows
                        // below.
                        bAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bAdapter != null)
                        {

                            holder.row_label.setText("Adapter Exists");
                            holder.row_sublabel.setText("Bluetooth Adapter exists");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("Adapter Doesn't Exist");
                            holder.row_sublabel.setText("Bluetooth Adapter does not exist");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Bluetooth_Adapter_On:

                        bAdapter = BluetoothAdapter.getDefaultAdapter();
                        // A null adapter matches neither branch, so the row keeps the default
                        // label it had after ResetValues.
                        if (bAdapter != null && bAdapter.isEnabled())
                        {
                            holder.row_label.setText("Adapter Enabled");
                            holder.row_sublabel.setText("Bluetooth Adapter is currently enabled");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else if (bAdapter != null && !bAdapter.isEnabled())
                        {
                            holder.row_label.setText("Adapter Disabled");
                            holder.row_sublabel.setText("Bluetooth Adapter is currently disabled");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }

                        break;
                    case Bluetooth_Default_Printer:
                        // Empty defaults mean "not configured", which the emptiness test below
                        // relies on.
                        String mPrinterName = mPreferences.getString(R.string.setting_printer_name, "");
                        String mPrinterAddress = mPreferences.getString(R.string.setting_printer_mac_address, "");

                        String address;
                        String name;

                        // With a null bAdapter the whole check is skipped and the row keeps its
                        // reset state.
                        if (bAdapter != null)
                        {
                            // From Android 12 (API 31), bonded devices and their names need
                            // BLUETOOTH_CONNECT, and calling without it throws SecurityException,
                            // so the row reports the missing permission instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                {
                                    holder.row_label.setText("Cannot Detect Printer");
                                    holder.row_sublabel.setText("The printer cannot be detected, because the 'Nearby Devices' permission is not enabled");
                                    holder.row_status.setImageResource(R.drawable.navigation_cancel);
                                    // Leaves the switch, so the pairing check below is skipped.
                                    break;
                                }
                            }

                            // A bonded device counts as the printer only if its address and its
                            // name both match the saved values, ignoring case; address is the
                            // receiver so a null device name simply fails the match.
                            boolean printer_paired = false;
                            Set<BluetoothDevice> devices = bAdapter.getBondedDevices();
                            if (devices.size() > 0)
                            {
                                for (BluetoothDevice d : devices)
                                {
                                    address = d.getAddress();
                                    name = d.getName();

                                    if (address.equalsIgnoreCase(mPrinterAddress) && mPrinterName.equalsIgnoreCase(name))
                                        printer_paired = true;
                                }
                            }

                            // Checked before the pairing result, so a partly configured printer
                            // (name without address or the reverse) is reported as not set even if
                            // something matched.
                            if (mPrinterName.isEmpty() || mPrinterAddress.isEmpty())
                            {
                                holder.row_label.setText("No Default Printer");
                                holder.row_sublabel.setText("No Default Printer is set in settings");
                                holder.row_status.setImageResource(R.drawable.navigation_cancel);
                            }
                            else
                            {
                                if (printer_paired)
                                {
                                    holder.row_label.setText("Printer Paired");
                                    holder.row_sublabel.setText("Default Printer is set in settings\nand paired to this device");
                                    holder.row_status.setImageResource(R.drawable.navigation_accept);
                                }
                                else
                                {
                                    holder.row_label.setText("Printer Not Paired");
                                    holder.row_sublabel.setText("Default Printer is set in settings\nbut not paired to this device");
                                    holder.row_status.setImageResource(R.drawable.navigation_cancel);
                                }
                            }
                        }
                        break;

                    case Bluetooth_Default_Card_Reader:
                        String mCardReaderName = mPreferences.getString(R.string.setting_card_reader_name, "");
                        String mCardReaderAddress = mPreferences.getString(R.string.setting_card_reader_mac_address,"");
                        String mCardReaderManufacturer = mPreferences.getString(R.string.setting_card_reader_type,"");

                        // This row's click toggles the connect method and its long click clears
                        // the stored card reader profile, replacing the refresh listener set
                        // above.
                        holder.row_layout.setOnClickListener(new ChangeSwipeMode());
                        holder.row_layout.setOnLongClickListener(new DeleteAutoProfile());
                        SharedPreferencesAccessor mPrefAccessor = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                        // Read here so the sublabel can say which connect method is active.
                        boolean swipe_mode = mPrefAccessor.getBoolean(R.string.setting_auto_profile_swipe, false);

                        if (bAdapter != null)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                {
                                    // Unlike the printer row, this asks for the permission, and it
                                    // asks again on every bind while the permission is missing.
                                    // The cast holds because the adapter was built with this
                                    // activity as its context.
                                    ActivityCompat.requestPermissions((Activity) this.getContext(),
                                            new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);

                                    holder.row_label.setText("Cannot Detect Card Reader");
                                    holder.row_sublabel.setText("The card reader cannot be detected, because the 'Nearby Devices' permission is not enabled");
                                    holder.row_status.setImageResource(R.drawable.navigation_cancel);
                                    break;
                                }
                            }

                            // Same address-and-name match as the printer row, applied to the saved
                            // card reader values.
                            boolean printer_paired = false;
                            Set<BluetoothDevice> devices = bAdapter.getBondedDevices();
                            if (devices.size() > 0)
                            {
                                for (BluetoothDevice d : devices)
                                {
                                    if (d.getAddress().equalsIgnoreCase(mCardReaderAddress) && mCardReaderName.equalsIgnoreCase(d.getName()))
                                        printer_paired = true;
                                }
                            }

                            String mCardReaderType = mPrefAccessor.getString(R.string.setting_card_reader_type, "");
                            // A saved reader type with no name or address counts as set without
                            // pairing. The label is written only when the type equals one of
                            // DeviceTypes.CardReaders by name, ignoring case.
                            if (!mCardReaderType.isEmpty() && mCardReaderName.isEmpty() && mCardReaderAddress.isEmpty())
                            {
                                DeviceTypes.CardReaders mCardReader[] = DeviceTypes.CardReaders.values();
                                for (DeviceTypes.CardReaders r : mCardReader)
                                {
                                    if (r.toString().equalsIgnoreCase(mCardReaderType))
                                    {
                                        holder.row_label.setText("Card Reader Set");
                                        holder.row_sublabel.setText("Default Card Reader is set in settings\nand is using " + (swipe_mode ?
                                                "auto profile as a\nconnect method" : "configuration file\nas a connect method"));
                                        holder.row_status.setImageResource(R.drawable.navigation_accept);
                                    }
                                }
                            }
                            else if (mCardReaderName.isEmpty() && mCardReaderAddress.isEmpty())
                            {
                                holder.row_label.setText("No Default Card Reader");
                                holder.row_sublabel.setText("No Default Card Reader is set in settings");
                                holder.row_status.setImageResource(R.drawable.navigation_cancel);
                            }
                            else
                            {
                                if (printer_paired)
                                {
                                    holder.row_label.setText("Card Reader Paired");
                                    holder.row_sublabel.setText("Default Card Reader is set in settings\nand paired to this device");
                                    holder.row_status.setImageResource(R.drawable.navigation_accept);
                                }
                                else
                                {
                                    holder.row_label.setText("Card Reader Not Paired");
                                    holder.row_sublabel.setText("Default Card Reader is set in settings\nbut not paired to this device");
                                    holder.row_status.setImageResource(R.drawable.navigation_cancel);
                                }
                            }
                        }
                        break;

                    case Bluetooth_Print_Format:
                        // Clicking this row recreates the default print format files.
                        holder.row_layout.setOnClickListener(new RecreatePrintFormat());


                        // Runs before the existence test, so that test reflects the state after
                        // this call.
                        Printer.createDefaultFile(Printer.PrintFormat_cfg, null, false);
                        Printer printer = Printer.GetPrinter(AIMSMobile.context, null);
                        File print_format = null;
                        if (printer != null)
                            print_format = printer.getDefaultPrintFormat();

                        // The row passes if any one of the three files exists: the current
                        // printer's default format, or either of the two default format files.
                        if ((print_format != null && print_format.exists())
                         || (Printer.PrintFormatZebra_cfg.exists())
                         || (Printer.PrintFormat_cfg.exists()))
                        {
                            holder.row_label.setText("Print Format Exists");
                            holder.row_sublabel.setText("Default print format exists in \nAIMS Mobile directory");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("Print Format Does Not Exist");
                            holder.row_sublabel.setText("Default print format does not \nexist in AIMS Mobile");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;


                    case Network_Settings:

                        // Must run before the cellular and WiFi rows, which read
                        // connectivity_manager.
                        connectivity_manager = (ConnectivityManager)Diagnostics.this.getSystemService(Context.CONNECTIVITY_SERVICE);

                        holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                        holder.row_label.setText("Network Settings");
                        holder.row_label.setTextColor(Color.WHITE);
                        holder.row_label.setTextSize(25);
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status_layout.setVisibility(View.GONE);
                        break;

                    case Network_Phone_Available:
                        // Stores the cellular info so the next row can check whether it is
                        // connected.
                        cellular_information = connectivity_manager != null ? connectivity_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
                        if (cellular_information != null && cellular_information.isAvailable())
                        {
                            holder.row_label.setText("Cellular Available");
                            holder.row_sublabel.setText("Cellular connection is available");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("Cellular Unavailable");
                            holder.row_sublabel.setText("Cellular connection is unavailable");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Network_Phone_Connected:
                        // Reuses the info stored by the previous row instead of querying again.
                        if (cellular_information != null && cellular_information.isConnectedOrConnecting())
                        {
                            holder.row_label.setText("Cellular Connected");
                            holder.row_sublabel.setText("Cellular connection is \nconnected and in use");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("Cellular Not Connected");
                            holder.row_sublabel.setText("Cellular connection is not \nconnected or in use");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Network_WIFI_Available:
                        // Stores the WiFi info for the connected check in the next row.
                        wifi_information = connectivity_manager != null ? connectivity_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
                        if (wifi_information != null && wifi_information.isAvailable())
                        {
                            holder.row_label.setText("WiFi Enabled");
                            holder.row_sublabel.setText("WiFi connection is available");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("WiFi Disabled/Unavailable");
                            holder.row_sublabel.setText("WiFi connection is unavailable");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Network_WIFI_Connected:
                        if (wifi_information != null && wifi_information.isConnectedOrConnecting())
                        {
                            holder.row_label.setText("WiFi Connected");
                            holder.row_sublabel.setText("WiFi connection is connected");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("WiFi Not Connected");
                            holder.row_sublabel.setText("WiFi connection is not connected");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Network_Internet_Available:
                        // Only a 2xx status counts as access. The 0 left by a reset or a failed
                        // probe, and any redirect or error status, fall to the failure branch.
                        if (internet_response_code >= 200 && internet_response_code < 300)
                        {
                            holder.row_label.setText("Internet Access");
                            holder.row_sublabel.setText("Internet access is available");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("No Internet Access");
                            holder.row_sublabel.setText("Internet access is unavailable");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Network_AIMS_Server_Available:
                        if (aims_server_response_code >= 200 && aims_server_response_code < 300)
                        {
                            holder.row_label.setText("AIMS Server Available");
                            holder.row_sublabel.setText("AIMS Server connection is available");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("AIMS Server Unavailable");
                            holder.row_sublabel.setText("AIMS Server connection is unavailable");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Network_AIMS_Sever_Connection:
                        // Reflects the last completed api.isAvailable check, not the HTTP status
                        // shown in the row above.
                        if (aims_server_connection)
                        {
                            holder.row_label.setText("AIMS Server Password OK");
                            holder.row_sublabel.setText("AIMS Server realtime password verified");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("AIMS Server Password Error");
                            holder.row_sublabel.setText("AIMS Server password not accepted");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Network_AIMS_Server_LicenseOK:
                        if (aims_server_license_ok)
                        {
                            holder.row_label.setText("AIMS Mobile License OK");
                            holder.row_sublabel.setText("AIMS Mobile license accepted");
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("AIMS Mobile License Error");
                            holder.row_sublabel.setText("AIMS Mobile licensing error");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;


                    case Storage_Settings:
                        holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                        holder.row_label.setText("Storage Settings");
                        holder.row_label.setTextColor(Color.WHITE);
                        holder.row_label.setTextSize(25);
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status_layout.setVisibility(View.GONE);
                        break;

                    case Storage_Internal:
                        // Free and total space come from StatFs on the data partition, then are
                        // converted to whole megabytes.
                        File int_path = Environment.getDataDirectory();
                        StatFs int_stat = new StatFs(int_path.getPath());

                        // Both factors are cast to long before multiplying so large partitions
                        // cannot overflow int. Example: 1,000,000 blocks of 4096 bytes give
                        // 4,096,000,000 bytes, and integer division by 1,048,576 gives 3906 MB.
                        long int_bytesAvailable = (long)int_stat.getAvailableBlocks() * (long)int_stat.getBlockSize();
                        long int_megAvailable = int_bytesAvailable / (1024 * 1024L);

                        long int_bytesTotal = (long)int_stat.getBlockCount() * (long)int_stat.getBlockSize();
                        long int_megTotal = int_bytesTotal / (1024 * 1024L);

                        String int_storage_message = "";
                        // Storage rows show figures only, so the status icon area is hidden even
                        // though an icon is set below.
                        holder.row_status_layout.setVisibility(View.GONE);

                        int_storage_message += "\nFree Space: " + int_megAvailable + " MB";
                        int_storage_message += "\nTotal Space: " + int_megTotal + " MB";

                        // Readability and writability are tested on the directory itself and
                        // appended as extra sublabel lines.
                        if (int_path.canRead())
                            int_storage_message += "\nStorage is readable";
                        else
                            int_storage_message += "\nStorage is NOT readable";

                        if (int_path.canWrite())
                            int_storage_message += "\nStorage is writable";
                        else
                            int_storage_message += "\nStorage is NOT writable";

                        holder.row_label.setText("Internal Storage");
                        holder.row_sublabel.setText(int_storage_message);
                        holder.row_status.setImageResource(R.drawable.navigation_accept);
                        break;

                    case Storage_External:
                        // Clicking this row exports the ticketer data files to the export
                        // directory.
                        holder.row_layout.setOnClickListener(new ExportTicketerFiles());
                        File ext_path = Environment.getExternalStorageDirectory();
                        // Same block arithmetic as the internal row, applied to the external
                        // storage directory.
                        StatFs stat = new StatFs(ext_path.getPath());

                        long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
                        long megAvailable = bytesAvailable / (1024 * 1024L);

                        long bytesTotal = (long)stat.getBlockCount() * (long)stat.getBlockSize();
                        long megTotal = bytesTotal / (1024 * 1024L);

                        String storage_message = "";
                        holder.row_status_layout.setVisibility(View.GONE);

                        storage_message += "\nFree Space: " + megAvailable + " mB";
                        storage_message += "\nTotal Space: " + megTotal + " mB";

                        if (ext_path.canRead())
                            storage_message += "\nStorage is readable";
                        else
                            storage_message += "\nStorage is NOT readable";

                        if (ext_path.canWrite())
                            storage_message += "\nStorage is writable";
                        else
                            storage_message += "\nStorage is NOT writable";

                        holder.row_label.setText("External Storage");
                        holder.row_sublabel.setText(storage_message);
                        holder.row_status.setImageResource(R.drawable.navigation_accept);
                        break;

                    case Device_Settings:
                        holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                        // Gives the device header a long-click listener; the header also shows
                        // product and model in its white sublabel.
                        holder.row_layout.setOnLongClickListener(new ReportTestCrashReport());
                        holder.row_label.setText("Device Information");
                        holder.row_label.setTextColor(Color.WHITE);
                        holder.row_label.setTextSize(25);
                        holder.row_sublabel.setVisibility(View.VISIBLE);
                        holder.row_sublabel.setText("\tProduct Name: " + Build.PRODUCT + "\r\n" + "\tProduct Model: " + Build.MODEL);
                        holder.row_sublabel.setTextColor(Color.WHITE);
                        holder.row_status_layout.setVisibility(View.GONE);
                        break;

                    case Device_UnitID:
                        // A null default plus the emptiness test treats both a missing and a blank
                        // unit ID as not set.
                        String mUnitID = mPreferences.getString(R.string.setting_device_unitid, null);

                        if (mUnitID == null || mUnitID.isEmpty())
                        {
                            holder.row_label.setText("Unit ID Not Set");
                            holder.row_sublabel.setText("");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        else
                        {
                            holder.row_label.setText("Unit ID Set");
                            holder.row_sublabel.setText("Unit ID: " + mUnitID);
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        break;

                    case Device_SerialNumber:
                        // A null serial gives the failure row; any other value, even an empty one,
                        // is shown as found.
                        String serial = Misc.getSerialNumber(getContext());
                        if (serial != null)
                        {
                            holder.row_label.setText("Serial Number");
                            holder.row_sublabel.setText("Serial #: " + serial);
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("Serial Number");
                            holder.row_sublabel.setText("Not Found");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;

                    case Device_AndroidVersion:
                        holder.row_label.setText("Android SDK Version");
                        holder.row_sublabel.setText("Android SDK #: " + Build.VERSION.SDK_INT);
                        holder.row_status.setImageResource(R.drawable.navigation_accept);
                        break;

                    case Device_AIMSMobileVersion:
                        String verName = null;
                        try
                        {
                            // Reads this app's own versionName; if the lookup throws, verName
                            // stays null and the failure row is shown.
                            verName = Diagnostics.this.getPackageManager().getPackageInfo(Diagnostics.this.getPackageName(), 0).versionName;
                        }
                        catch (PackageManager.NameNotFoundException ex)
                        { }

                        if (verName != null)
                        {
                            holder.row_label.setText("AIMS Mobile Version");
                            holder.row_sublabel.setText("AIMS Mobile Version #: " + verName);
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            holder.row_label.setText("AIMS Mobile Version Not Available");
                            holder.row_sublabel.setText("");
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }
                        break;
                    case Device_AutoFocusCamera:
                        // The icon reflects whether the hardware reports autofocus, while the
                        // sublabel suffix reflects the saved focus mode, so the two can differ.
                        boolean camera_auto_focus = Diagnostics.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
                        holder.row_label.setText("Auto Focus Camera");
                        holder.row_layout.setOnClickListener(new ChangeAutoFocusMode());

                        String auto_focus_sublabel = "";
                        if (camera_auto_focus)
                        {
                            auto_focus_sublabel = "Camera has Auto Focus";
                            holder.row_status.setImageResource(R.drawable.navigation_accept);
                        }
                        else
                        {
                            auto_focus_sublabel = "Camera does not have Auto Focus";
                            holder.row_status.setImageResource(R.drawable.navigation_cancel);
                        }

                        SharedPreferencesAccessor mSettingPrefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                        // Defaults to true, so continuous focus is shown until the setting has
                        // been turned off.
                        boolean continous_auto_focus = mSettingPrefs.getBoolean(R.string.setting_cont_auto_focus, true);

                        if (continous_auto_focus)
                            auto_focus_sublabel += " (continous enabled)";
                        else
                            auto_focus_sublabel += " (manual enabled)";

                        holder.row_sublabel.setText(auto_focus_sublabel);

                        break;

                    case Card_Reader_Settings:
                        holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                        holder.row_label.setText("Card Reader Settings");
                        holder.row_label.setTextColor(Color.WHITE);
                        holder.row_label.setTextSize(25);
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status_layout.setVisibility(View.GONE);
                        break;

                    case WisePad_Sleep_Time:
                        int sleepTime;

                        // Read on every bind, so a changed value appears after the next redraw.
                        sleepTime = Misc.getWisePadSleepTime();

                        holder.row_layout.setOnClickListener(new UpdateWisePadSleepTime());
                        holder.row_label.setText("Set WisePad Sleep Time");
                        holder.row_sublabel.setText("Current Sleep Time: " + sleepTime + " ms");
                        // Only the status icon is hidden here, not the status layout.
                        holder.row_status.setVisibility(View.GONE);
                        break;

                    case Other_Settings:
                        holder.row_layout.setBackgroundResource(R.drawable.default_settings_divider);
                        holder.row_label.setText("Other");
                        holder.row_label.setTextColor(Color.WHITE);
                        holder.row_label.setTextSize(25);
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status_layout.setVisibility(View.GONE);
                        break;

                    case Other_ResendTickups:
                        // Action rows below hide the sublabel and status and just set a click
                        // listener that opens a screen or dialog.
                        holder.row_layout.setOnClickListener(new ResendTickups());
                        holder.row_label.setText("Resend Tickup Files");
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status.setVisibility(View.GONE);
                        break;

                    case Other_ClearLocalData:
                        holder.row_layout.setOnClickListener(new ClearLocalData());
                        holder.row_label.setText("Clear Local Files");
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status.setVisibility(View.GONE);
                        break;

                    case Other_ViewLocalLicense:
                        holder.row_layout.setOnClickListener(new ViewLocalLicense());
                        holder.row_label.setText("View Local License File");
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status.setVisibility(View.GONE);
                        break;

                    case Other_DeleteLicense:
                        holder.row_layout.setOnClickListener(new DeleteLicense());
                        holder.row_label.setText("Clear Local License File");
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status.setVisibility(View.GONE);
                        break;

                    case Other_CheckForUpdate:
                        holder.row_layout.setOnClickListener(new CheckForUpdates());
                        holder.row_layout.setOnLongClickListener(new LongCheckForUpdates());
                        holder.row_label.setText("Check for Updates");
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status.setVisibility(View.GONE);
                        break;

                    case Other_PrivacyPolicy:
                        holder.row_layout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Opens the privacy policy page with ACTION_VIEW, which the system
                                // hands to whatever app handles web links.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parking-vendor.example/mobile_privacy_policy.html"));
                                Diagnostics.this.startActivity(intent);
                            }
                        });
                        holder.row_label.setText("Privacy Policy");
                        holder.row_sublabel.setVisibility(View.GONE);
                        holder.row_status.setVisibility(View.GONE);
                        break;
                }
            }
            return finalConvertView;
        }
    }

    /**
     * Default click for every row without its own action. It starts a one-off probe pass on a new
     * thread because run_thread does network I/O; results arrive through the Handler like those of
     * the 15-second loop.
     */
    private class RefreshDiagnosticsListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    try { Diagnostics.this.run_thread(); } catch (Exception ex) { }
                }
            };
            t.start();
        }
    }

    /**
     * Long click on the card reader row: the dialog callback deletes the stored card reader
     * profile database.
     */
    private class DeleteAutoProfile implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Clear", "Would you like to clear " +
                    "the default profile for Card Reader?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    ProfileDatabase.deleteDB(Diagnostics.this);
                }

            }, DialogHelper.AlertType.two_button);

            // Returning true marks the long press as handled so no click follows it.
            return true;
        }
    }

    /**
     * The dialog callback flips the stored connect-method flag and reports the new mode.
     */
    private class ChangeSwipeMode implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Change Card Reader Connect method?", "Would you like to change " +
                    "the method used to connect to the card reader?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {

                // Reads the current value again inside the callback, so the toggle works from the
                // stored value and not from what the row showed.
                SharedPreferencesAccessor mPrefAccessor = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                boolean swipe_mode = mPrefAccessor.getBoolean(R.string.setting_auto_profile_swipe, false);

                swipe_mode = !swipe_mode;
                mPrefAccessor.putBoolean(R.string.setting_auto_profile_swipe, swipe_mode);

                DialogHelper.showConfirmDialog(Diagnostics.this, "Swipe Connect Type Changed", "Card reader will connect by " + (swipe_mode ?
                        "trying to establish an automatic profile." : "using a configuration file."), null);

                // arg1 0 is the Bluetooth header index, which the Handler ignores except to
                // redraw, so the card reader row picks up the new mode.
                Message msg = new Message();
                msg.arg1 = 0;
                threadHandler.sendMessage(msg);
                }

            }, DialogHelper.AlertType.two_button);
        }
    }


    /**
     * The dialog callback deletes and rebuilds the default print formats in three groups: ticket
     * (two files), POS (two files) and tow (one file).
     */
    private class RecreatePrintFormat implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Recreate", "Would you like to recreate " +
                    "the default printer formats?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    // The old files are deleted first so the create calls, each passed true, write
                    // fresh copies.
                    Printer.deletePrintFormatFile(Printer.PrintFormat_cfg);
                    Printer.deletePrintFormatFile(Printer.PrintFormatZebra_cfg);
                    Printer.createDefaultPrintFile(true);

                    Printer.deletePrintFormatFile(Printer.POSPrintFormat_cfg);
                    Printer.deletePrintFormatFile(Printer.POSPrintFormatZebra_cfg);
                    Printer.createDefaultPOSPrintFile(true);

                    Printer.deletePrintFormatFile(Printer.TowPrintFormat_cfg);
                    Printer.createDefaultTowPrintFile(true);

                    DialogHelper.showConfirmDialog(Diagnostics.this, "Completed", "The print formats " +
                            "created successfully", null);

                    // Redraw so the print format row re-runs its existence check.
                    Message msg = new Message();
                    msg.arg1 = 0;
                    threadHandler.sendMessage(msg);
                }

            }, DialogHelper.AlertType.two_button);
        }
    }

    /**
     * The dialog callback copies the listed data files into the export directory, keeping their
     * names.
     */
    private class ExportTicketerFiles implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Export Files", "Would you like to " +
                    "export AIMS ticketer files?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    // Fourteen files. Any that do not exist, or are directories, are skipped and
                    // do not count as errors.
                    File[] files = {DataFiles.Tickets_xml, DataFiles.TicketVoids_xml, DataFiles.Tow_xml, DataFiles.TowVoids_xml,
                            DataFiles.Permits_xml, DataFiles.PermitVoids_xml, DataFiles.PermitValidations_xml, DataFiles.FieldNotes_xml,
                            DataFiles.LotCounts_xml, DataFiles.PermitDupes_xml, DataFiles.TicketIssueObs_xml, DataFiles.POSCardReaderLogs_dat,
                            DataFiles.CompliedObservations_xml, DataFiles.ObservationVoids_xml};

                    boolean success = true;

                    // Ensure directory exists
                    if (!AIMSMobile.exportDir.exists())
                        AIMSMobile.exportDir.mkdirs();

                    // A failed copy sets success to false but the loop continues. Example: if 3 of
                    // the 14 exist and one copy throws, the other two are still exported and the
                    // error dialog is shown.
                    for (int index = 0; index < files.length; ++index)
                    {
                        File file = files[index];

                        if (file.exists() && !file.isDirectory())
                        {
                            try
                            {
                                FileUtils.copy(file, new File(AIMSMobile.exportDir, file.getName()));
                            }
                            catch (IOException ex)
                            {
                                success = false;
                            }
                        }
                    }

                    if (success)
                        DialogHelper.showConfirmDialog(Diagnostics.this, "Completed", "The files finished exporting successfully", null);
                    else
                        DialogHelper.showErrorDialog(Diagnostics.this, "Completed", "The files finished exporting with some errors");
                }

            }, DialogHelper.AlertType.two_button);
        }
    }

    /**
     * The dialog callback opens this app's store page.
     */
    private class CheckForUpdates implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Check for updates?", "Would you like " +
                    "to check for updates?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    try
                    {
                        // Tries the store app first; if no activity handles the market scheme, the
                        // same page is opened over the web instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + getPackageName())));
                    }
                }

            }, DialogHelper.AlertType.two_button);
        }
    }

    /**
     * Long click on the update row: the dialog callback opens a downloads web page.
     */
    private class LongCheckForUpdates implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Check for updates?", "Would you like " +
                    "to check with EDC for updates?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.parking-vendor.example/downloads.php")));
                }

            }, DialogHelper.AlertType.two_button);
			
            return true;
        }
    }

    /**
     * The dialog callback flips the stored continuous-focus flag, which defaults to true, then
     * reports the new mode and redraws.
     */
    private class ChangeAutoFocusMode implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Change Auto Focus?", "Would you like " +
                    "to change the auto focus mode?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {

                    // Reads the stored value inside the callback, like the connect-method toggle,
                    // so the flip is based on what is saved.
                    SharedPreferencesAccessor mPrefAccessor = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                    boolean continous_auto_focus = mPrefAccessor.getBoolean(R.string.setting_cont_auto_focus, true);

					continous_auto_focus = !continous_auto_focus;
					mPrefAccessor.putBoolean(R.string.setting_cont_auto_focus, continous_auto_focus);

                    DialogHelper.showConfirmDialog(Diagnostics.this, "Auto Focus Changed", "Auto focus mode " +
                            "changed to " + (continous_auto_focus ? "continous autofocus." : "manual auto focus."), null);

                    Message msg = new Message();
                    msg.arg1 = 0;
                    threadHandler.sendMessage(msg);
                }

            }, DialogHelper.AlertType.two_button);
        }
    }

    /**
     * Shows an input dialog prefilled with the current sleep time; the entered value is parsed and
     * saved on a background thread.
     */
    private class UpdateWisePadSleepTime implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Input is limited to 8 characters. Eight digits top out at 99,999,999, well under
            // Integer.MAX_VALUE, so digit-only input stays in int range; empty input still fails
            // to parse.
            DialogHelper.showDefaultValueInputDialog(Diagnostics.this, "Set WisePad Sleep Time",
                    Misc.getWisePadSleepTime().toString(), new DialogHelper.DialogButtonInputClick() {
                        @Override
                        public void onClick(final String input) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int newSleepTime;

                                    try {
                                        // A failed parse ends the thread after the error toast, so
                                        // nothing is saved.
                                        newSleepTime = Integer.parseInt(input);
                                    }
                                    catch (Exception ex) {
                                        // Toasts need a looper thread
                                        Diagnostics.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(AIMSMobile.context, "Error parsing sleep time", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        return;
                                    }

                                    // Written to the default shared preferences under
                                    // "wisepad_sleep_time"; apply writes asynchronously, and the
                                    // row shows the value read by Misc.getWisePadSleepTime on its
                                    // next bind.
                                    SharedPreferences mPrefAccessor = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
                                    mPrefAccessor.edit().putInt("wisepad_sleep_time", newSleepTime).apply();
                                }
                            }).start();
                        }

                    }, new InputFilter[]{new InputFilters.NumericFilter(), new InputFilter.LengthFilter(8)});
        }
    }

    /**
     * The dialog callback deletes the file returned by Licensing.GetLicenseKeyFile; the license
     * row changes only after a later probe pass re-validates.
     */
    private class DeleteLicense implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            DialogHelper.showConfirmDialog(Diagnostics.this, "Cancel?", "Would you like " +
                    "to clear the local license file? Please ensure that your device has been " +
                    "synced before doing this, as any unsynced data may be lost.", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    File file = Licensing.GetLicenseKeyFile();
                    file.delete();
                }

            }, DialogHelper.AlertType.two_button);
        }
    }

    /**
     * Opens the ViewLicense screen; no dialog is shown first.
     */
    private class ViewLocalLicense implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(Diagnostics.this, ViewLicense.class);
            Diagnostics.this.startActivity(intent);
        }
    }

    /**
     * Opens the TickupResend screen; no dialog is shown first.
     */
    private class ResendTickups implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent mIntent = new Intent(Diagnostics.this, TickupResend.class);
            startActivity(mIntent);
        }
    }

    private class ReportTestCrashReport implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            return true;
        }
    }


	/**
	 * The dialog callback deletes local data in two places: top-level entries of dataDir, and the
	 * contents of each subdirectory of externalDir.
	 */
	private class ClearLocalData implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			DialogHelper.showConfirmDialog(Diagnostics.this, "Cancel?", "Would you like " +
                    "to clear the local application files? Any data stored on this device " +
                    "will be lost.", new DialogHelper.DialogButtonClick()
			{
				@Override
				public void onClick()
				{
                    // listFiles returns null for a missing or unreadable directory, which this
                    // guard skips; the requireNonNull below relies on this check.
                    if (AIMSMobile.dataDir != null && AIMSMobile.dataDir.listFiles() != null)
                    {
                        File[] files = AIMSMobile.dataDir.listFiles();
                        for (File file : Objects.requireNonNull(files))
                        {
                            if (file != null)
                            {
                                // The Signatures directory is emptied first, because File.delete
                                // only removes a directory once it is empty.
                                if (file.getName().equals("Signatures") && file.listFiles() != null)
                                {
                                    File[] signatureFiles = Objects.requireNonNull(file.listFiles());
                                    for (File childfile : signatureFiles)
                                        childfile.delete();

                                    file.delete();
                                }
                                else
                                {
                                    // License.xml is kept, so clearing data does not remove the
                                    // license.
                                    if (!file.getName().equals("License.xml"))
                                        file.delete();
                                }
                            }
                        }
                    }

                    if (AIMSMobile.externalDir != null && AIMSMobile.externalDir.listFiles() != null)
                    {
                        File[] files = AIMSMobile.externalDir.listFiles();
                        for (File file : Objects.requireNonNull(files))
                        {
                            // listFiles is null for plain files, so top-level files in externalDir
                            // are skipped and only directories are processed.
                            if (file != null && file.listFiles() != null)
                            {
                                // The backup directory is skipped; every other subdirectory loses
                                // its direct children but the directory itself stays.
                                if (!file.getName().equals(AIMSMobile.backupDir.getName()))
                                {
                                    File[] subfiles = Objects.requireNonNull(file.listFiles());
                                    for (File childfile : subfiles)
                                        childfile.delete();
                                }
                            }
                        }
                    }

                    // Shown whatever the outcome, since the individual delete results are not
                    // checked.
                    Toast.makeText(Diagnostics.this, "All local data has been cleared", Toast.LENGTH_LONG).show();
				}

			}, DialogHelper.AlertType.two_button);
		}
	}

    /**
     * Cached child views of one row, stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    private class RowViewHolder
    {
        View row_layout;
        View row_icon_layout;
        TextView row_label;
        TextView row_sublabel;
        View row_status_layout;
        ImageView row_status;

        /**
         * Restores the neutral row look before each bind: no background, black text, and icon,
         * label, sublabel and status all visible. Text content, text size and the row's listeners
         * are not reset here; getView sets those.
         */
        public void ResetValues()
        {
            row_layout.setBackgroundResource(0);
            row_label.setTextColor(Color.BLACK);
            row_sublabel.setTextColor(Color.BLACK);
            row_icon_layout.setVisibility(View.VISIBLE);
            row_label.setVisibility(View.VISIBLE);
            row_sublabel.setVisibility(View.VISIBLE);
            row_status_layout.setVisibility(View.VISIBLE);
            row_status.setVisibility(View.VISIBLE);
            // Clears any click listener on the status icon so taps on it are not handled by the
            // icon itself.
            row_status.setOnClickListener(null);
        }
    }
}
