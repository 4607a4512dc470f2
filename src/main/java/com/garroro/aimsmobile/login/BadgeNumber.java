/*
 * Shows the login screen, which checks an entered badge number, and optionally a password, against
 * locally stored agency and badge data before it opens the main menu. Each resume clears the
 * session's agency and precinct, rebuilds the preferences accessor and refreshes the status panel:
 * date, unit ID, ticket and permit counts, last numbers, last sync and version. Login stops with
 * an error until verifyUnit confirms that the device has badge data and the required settings.
 * Demo mode skips every lookup and logs in as agency 1, badge 1; it is forced off on create and
 * toggled by a long press on the version label. A message ID passed in by the launching intent is
 * forwarded once to the main menu.
 */
package com.garroro.aimsmobile.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetPermits;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.Settings;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.sync.Sync;
import com.garroro.aimsmobile.sync.SyncService;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Permissions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class BadgeNumber extends AIMSMobileActivity {

    /**
     * Message passed in by the launching intent; 0 means none. openMainMenu forwards it and then
     * resets both fields, so a later login does not send it again.
     */
    int messageid = 0;
    String messageTitle = "";
    /**
     * Created in onResume, so it is null before the first resume; setUnitID, setLastSync and
     * verifyUnit all read settings through it.
     */
    SharedPreferencesAccessor preferences;

    /**
     * Holds the active agency descriptions in the order they were read. It is non-null only while
     * the agency spinner is shown, which is the only case in which the login handler reads it.
     */
    ArrayAdapter<String> mDefaultDataAdapter;

    /**
     * Builds the fixed parts of the screen: turns demo mode off, wires the version label's long
     * press to toggle it, captures the message extras, sets input filters and buttons, and
     * requests the permissions that match the device's API level.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("BadgeNumber.onCreate() called");
        setContentView(R.layout.activity_badge_number);

        // Demo mode is cleared on every creation, so it never survives a re-creation of this
        // screen; the banner is hidden to match.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("demo_mode", false).apply();

        findViewById(R.id.activity_badge_number_demoMode).setVisibility(View.GONE);

        findViewById(R.id.activity_badge_number_txtVersionNumber)
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        // The long press works as a toggle: when demo mode is on it is switched
                        // off here directly, and when it is off a dialog handles turning it on.
                        // Returning false leaves the event unconsumed.
                        if (AIMSMobile.demoModeEnabled()) {
                            Toast.makeText(AIMSMobile.context, "Demo mode disabled", Toast.LENGTH_LONG).show();
                            findViewById(R.id.activity_badge_number_demoMode).setVisibility(View.GONE);

                            PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("demo_mode", false).apply();
                        } else {
                            DemoModeDialog dialog = new DemoModeDialog(BadgeNumber.this);
                            dialog.show();
                        }

                        return false;
                    }
                });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("messageid")) {
                // The cast unboxes the extra to an int; messageid stays 0 when the key is absent.
                messageid = (Integer) extras.get("messageid");
            }
            if (extras.containsKey("message_title")) {
                messageTitle = (String) extras.get("message_title");
            }
        }

        // Resets the default_to_keyboard setting to false each time the screen is created.
        new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context).putBoolean("default_to_keyboard", false);

        // restrict fields to upper-case alphanumeric input of limited length
        EditText badge_edit_text = (EditText) findViewById(R.id.activity_badge_number_badge_edit_text);
        // Filters run in order: non-alphanumeric characters are dropped, the rest is upper-cased,
        // then the text is cut to 10 characters. Typing "ab-12" yields "AB12".
        badge_edit_text.setFilters(new InputFilter[]{new InputFilters.AlphaNumericFilter(), new InputFilter.AllCaps(), new InputFilter.LengthFilter(10)});

        EditText password_edit_text = (EditText) findViewById(R.id.activity_badge_number_password_edit_text);
        // The same filters cap the password at 14 characters. Because of AllCaps, the text that is
        // later hashed is always upper case.
        password_edit_text.setFilters(new InputFilter[]{new InputFilters.AlphaNumericFilter(), new InputFilter.AllCaps(), new InputFilter.LengthFilter(14)});

        Button button_left = (Button) findViewById(R.id.bottom_action_bar_button_left);
        button_left.setVisibility(View.INVISIBLE);

        Button button_right = (Button) findViewById(R.id.bottom_action_bar_button_right);
        button_right.setText("Login");
        button_right.setOnClickListener(new LoginOnClickListener());

        ImageButton button_keyboard = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
        button_keyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the soft keyboard rather than only showing it, so a second tap hides it
                // again.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
            }
        });

        // There are three permission tiers. API 33 and above also asks to post notifications, API
        // 31 and 32 add Bluetooth connect and scan, and older versions ask only for location,
        // camera, storage and audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissionsList = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.POST_NOTIFICATIONS};

            Permissions.CheckPermission(this, permissionsList, Constants.PERMISSION_CHECK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissionsList = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN};

            Permissions.CheckPermission(this, permissionsList, Constants.PERMISSION_CHECK);
        } else {
            String[] permissionsList = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO};

            Permissions.CheckPermission(this, permissionsList, Constants.PERMISSION_CHECK);
        }
    }

    /**
     * Login runs in a fixed order: demo short-circuit, unit check, empty-field checks, agency
     * resolution, badge lookup, optional password check, then it stores the badge and opens the
     * main menu. Any exception in these steps ends in the single "Error looking up badge #"
     * dialog. One example is no active agency matching the filter, which makes rows[0] out of
     * range.
     */
    private class LoginOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                //Get ID & Password that users input
                EditText BadgeTextView = (EditText) findViewById(R.id.activity_badge_number_badge_edit_text);
                String enteredBadgeId = BadgeTextView.getText().toString();

                EditText PasswordTextView = (EditText) findViewById(R.id.activity_badge_number_password_edit_text);
                String enteredPassword = PasswordTextView.getText().toString();

                // short-circuit login if demo mode is enabled
                if (AIMSMobile.demoModeEnabled()) {
                    // Demo login uses fixed agency and badge IDs of 1 and bypasses verifyUnit, the
                    // badge data and the password entirely.
                    AIMSMobile.setAgencyID(1);
                    AIMSMobile.setBadge(1);

                    openMainMenu();

                    return;
                } else if (!verifyUnit()) {
                    DialogHelper.showErrorDialog(BadgeNumber.this, "Unit Not Configured", "Please set-up and configure the device prior to first use!");
                    return;
                }

                //Check for empty fields; display error
                if (enteredBadgeId.isEmpty()) {
                    DialogHelper.showErrorDialog(BadgeNumber.this, "Invalid Input", "Must enter Badge #");
                    return;
                } else if (Config.isFieldEnabled(DataFields.ISSUER_PASSWORD) && enteredPassword.isEmpty()) {
                    DialogHelper.showErrorDialog(BadgeNumber.this, "Invalid Input", "Must enter Password");
                    return;
                }

                // get the selected agency (or default agency)
                DataFile.WhereCriteria agencyFilter = null;
                Spinner spinner = (Spinner) findViewById(R.id.activity_badge_number_spnAgency);
                // The spinner is visible only when loadAgenciesDropdown found two or more active
                // agencies. In that case the selected description narrows the filter; otherwise
                // the first active agency is taken.
                if (spinner.getVisibility() == View.VISIBLE) {
                    agencyFilter = DataFile.WhereCriteria.get(
                            "ACTIVE", true,
                            "DESCRIPTION", mDefaultDataAdapter.getItem(spinner.getSelectedItemPosition())
                    );
                    String agencyText = mDefaultDataAdapter.getItem(spinner.getSelectedItemPosition());
                } else {
                    agencyFilter = DataFile.WhereCriteria.get(
                            "ACTIVE", true
                    );
                }

                // rows[0] is used as-is, so when several rows match, such as agencies sharing a
                // description, the first row returned wins.
                DataFile.DataFileRow agency = DataFiles.Agencies.Select(new String[]{
                                "AGENCYID", "ACTIVE", "DESCRIPTION"},
                        agencyFilter
                ).rows[0];
                Integer agencyID = (Integer) agency.getField("AGENCYID").getValue();
                // The session agency must be set before the badge search, because the search key
                // reads it back through getAgencyID.
                AIMSMobile.setAgencyID(agencyID);

                //Lookup Employee Credential; Employee must exist
                DataFile.DataFileTable result = DataFiles.BadgeNumbersByNumber.Select(
                        DataFile.BinarySearchComparison.get(
                                "AGENCYID", AIMSMobile.getAgencyID(),
                                "BADGENUMBER", enteredBadgeId
                        ),
                        new String[]{"AGENCYID", "BADGENUMBER"},
                        new String[]{"BADGEID", "PASSWORD"},
                        DataFile.NO_ROW_FILTER,
                        -1
                );

                // Zero matches and duplicate matches get the same message as a wrong password, so
                // the dialog does not show which check failed.
                if (result.rows.length != 1) {
                    // ID was not matched exactly once
                    DialogHelper.showErrorDialog(BadgeNumber.this, "Invalid Input", "Invalid Badge # or Password");
                    return;
                }

                // Need to check password
                if (Config.isFieldEnabled(DataFields.ISSUER_PASSWORD)) {
                    // The entered password is hashed with SHA-1 and converted to hex. The stored
                    // PASSWORD value is compared case-insensitively, so both upper- and lower-case
                    // hex match. Because of the AllCaps filter, typing "abc" is hashed as "ABC",
                    // so the stored hash must be of the upper-case text.
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    byte[] passwordByteArray = digest.digest(enteredPassword.getBytes());
                    String passwordHashed = ArrayUtils.BytesToHex(passwordByteArray);

                    if (!result.rows[0].getField("PASSWORD").getValue().toString().equalsIgnoreCase(passwordHashed)) {
                        DialogHelper.showErrorDialog(BadgeNumber.this, "Invalid Input", "Invalid Badge # or Password");
                        return;
                    }
                }

                //Store employee's id in a global variable
                AIMSMobile.setBadge((Integer) result.rows[0].getField("BADGEID").getValue());

                openMainMenu();
            } catch (Exception error) {
                DialogHelper.showErrorDialog(BadgeNumber.this, "Error", "Error looking up badge #");
            }
        }
    }

    /**
     * Runs on every return to this screen, so coming back from the main menu clears the session's
     * agency and precinct. The preferences field must be assigned before refreshGUI, whose setters
     * read it.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        this.preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);

        AIMSMobile.setAgencyID(null);

        AIMSMobile.setPrecinctID(null);

        refreshGUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open over the next screen.
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * A back press asks for confirmation and finishes only when the user confirms; otherwise the
     * screen stays.
     */
    @Override
    public void onBackPressed() {
        DialogHelper.showConfirmDialog(this, "Exit?", "Exit out of AIMS Mobile?", new DialogHelper.DialogButtonClick() {
            @Override
            public void onClick() {
                BadgeNumber.this.finish();
            }
        }, DialogHelper.AlertType.two_button);
    }

    /**
     * Re-reads configuration and data on every resume, so password visibility and the status
     * values reflect any change made while this screen was in the background.
     */
    private void refreshGUI() {
        // configure display
        if (!Config.isFieldEnabled(DataFields.ISSUER_PASSWORD)) {
            this.findViewById(R.id.activity_badge_number_password_text_view).setVisibility(View.GONE);
            this.findViewById(R.id.activity_badge_number_password_edit_text).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.activity_badge_number_password_text_view).setVisibility(View.VISIBLE);
            this.findViewById(R.id.activity_badge_number_password_edit_text).setVisibility(View.VISIBLE);
        }

        // get current data
        loadAgenciesDropdown();
        setDate();
        setUnitID();
        setNumberTickets();
        setLastTicketNumber();
        setNumberPermits();
        setLastPermitNumber();
        setLastSync();
        setVersion();

        // focus on badge ID input field
        EditText badge_edit_text = (EditText) findViewById(R.id.activity_badge_number_badge_edit_text);
        // Badge focus is requested last, after all views have been updated, so the badge field is
        // ready for input.
        badge_edit_text.requestFocus();
    }

    /**
     * Lists active agencies. Any failure while reading leaves the table null and hides the
     * dropdown; this includes a null ACTIVE value failing the boolean unboxing cast. With one
     * active agency the dropdown is hidden and login uses that agency implicitly.
     */
    private void loadAgenciesDropdown() {
        DataFile.DataFileTable totalNumAgencies = null;
        try {
            totalNumAgencies = DataFiles.Agencies.Select(new DataFile.WhereCriteria() {
                @Override
                public boolean returnRow(DataFile.DataFileRow row) {
                    return (boolean) row.getField("ACTIVE").getValue();
                }
            });
        } catch (Exception e) {

        }
        // Three active agencies, for example, give a three-item spinner. One or zero hide the
        // prompt and spinner and set the adapter to null.
        if (totalNumAgencies != null && totalNumAgencies.rows.length >= 2) {
            mDefaultDataAdapter = new ArrayAdapter<>(this, R.layout.edc_spinner_item);
            mDefaultDataAdapter.setDropDownViewResource(R.layout.edc_spinner_dropdown_item);
            this.findViewById(R.id.activity_badge_number_txtAgencyPrompt).setVisibility(View.VISIBLE);
            Spinner spinner = (Spinner) findViewById(R.id.activity_badge_number_spnAgency);
            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(mDefaultDataAdapter);
            mDefaultDataAdapter.clear();
            for (DataFile.DataFileRow row : totalNumAgencies.rows) {
                mDefaultDataAdapter.add((String) row.getField("DESCRIPTION").getValue());
            }

        } else {
            mDefaultDataAdapter = null;
            this.findViewById(R.id.activity_badge_number_txtAgencyPrompt).setVisibility(View.GONE);
            this.findViewById(R.id.activity_badge_number_spnAgency).setVisibility(View.GONE);
        }
    }

    /**
     * Shows today's date in MEDIUM style for the device locale.
     */
    private void setDate() {
        ((TextView) this.findViewById(R.id.activity_badge_number_txtDate))
                .setText(
                        DateFormat.getDateInstance(
                                DateFormat.MEDIUM,
                                Locale.getDefault()
                        ).format(new Date())
                );
    }

    /**
     * The unit ID shows "N/A" when the setting has not been stored.
     */
    private void setUnitID() {
        ((TextView) this.findViewById(R.id.activity_badge_number_txtUnitID))
                .setText(
                        this.preferences.getString(R.string.setting_device_unitid, "N/A")
                );
    }

    private void setNumberTickets() {
        ((TextView) this.findViewById(R.id.activity_badge_number_txtNumTickets))
                .setText(
                        Integer.toString(GetTickets.getNumberOfTickets())
                );
    }

    private void setLastTicketNumber() {
        TextView txtLastTicket = (TextView) this.findViewById(R.id.activity_badge_number_txtLastTicket);

        // A null or an empty last number both display as "N/A".
        SeqNumberAlgorithm.TicketNumberAlgorithm algorithm = new SeqNumberAlgorithm.TicketNumberAlgorithm(this);

        String lastNumber = algorithm.getLastNumber();
        if (lastNumber == null || lastNumber.isEmpty()) {
            lastNumber = "N/A";
        }

        txtLastTicket.setText(lastNumber);
    }

    /**
     * The count is the length of the array of all permits.
     */
    private void setNumberPermits() {
        ((TextView) this.findViewById(R.id.activity_badge_number_txtNumPermits))
                .setText(
                        Integer.toString(GetPermits.getAllPermits().length)
                );
    }

    private void setLastPermitNumber() {
        TextView txtLastPermit = (TextView) this.findViewById(R.id.activity_badge_number_txtLastPermit);

        // Uses the same "N/A" fallback as the ticket number, but reads from the permit sequence.
        SeqNumberAlgorithm.PermitNumberAlgorithm algorithm = new SeqNumberAlgorithm.PermitNumberAlgorithm(this);

        String lastNumber = algorithm.getLastNumber();
        if (lastNumber == null || lastNumber.isEmpty()) {
            lastNumber = "N/A";
        }

        txtLastPermit.setText(lastNumber);
    }

    private void setLastSync() {
        // Without a recorded sync the date reads "N/A" and the time view is hidden. With one, the
        // date is in MEDIUM style and the time in SHORT style for the device locale.
        Date lastSyncDate = this.preferences.getDate(R.string.setting_last_sync, null);

        ((TextView) this.findViewById(R.id.activity_badge_number_txtLastSyncDate))
                .setText(
                        lastSyncDate != null
                                ? DateFormat.getDateInstance(
                                DateFormat.MEDIUM,
                                Locale.getDefault()
                        ).format(lastSyncDate)
                                : "N/A"
                );
        ((TextView) this.findViewById(R.id.activity_badge_number_txtLastSyncTime))
                .setText(
                        lastSyncDate != null
                                ? DateFormat.getTimeInstance(
                                DateFormat.SHORT,
                                Locale.getDefault()
                        ).format(lastSyncDate)
                                : ""
                );

        if (lastSyncDate == null) {
            this.findViewById(R.id.activity_badge_number_txtLastSyncTime).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.activity_badge_number_txtLastSyncTime).setVisibility(View.VISIBLE);
        }
    }

    private void setVersion() {
        TextView txtVersionNumber = (TextView) this.findViewById(R.id.activity_badge_number_txtVersionNumber);

        String versionName;
        try {
            // Falls back to an empty label when the package info cannot be read.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }

        txtVersionNumber.setText(versionName);
        txtVersionNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Only ever shows the banner; hiding is done by onCreate and the long-press handler.
     */
    public void setDemoModeBanner() {
        if (AIMSMobile.demoModeEnabled()) {
            findViewById(R.id.activity_badge_number_demoMode).setVisibility(View.VISIBLE);
        }
    }

    /**
     * If any of the following has not been set, the unit
     * is not configured:
     * Server password
     * Badge Numbers
     * Unit ID
     * Last Sync
     * Server hostname
     *
     * @return a boolean of whether or not the unit is configured
     */
    private boolean verifyUnit() {
        // Starts false, and only the badge data check can set it true. Each later check can only
        // force it false, so the unit counts as configured only when badge data exists and the
        // unit ID, last sync date, server hostname and server password are all set. A
        // DataFileException from the existence check leaves it false.
        boolean result = false;
        try {
            result = DataFiles.BadgeNumbersByNumber.Exists();
        } catch (DataFileException e) {
        }

        if (this.preferences.getString(R.string.setting_device_unitid, "").isEmpty()) {
            result = false;
        }

        if (this.preferences.getDate(R.string.setting_last_sync, null) == null) {
            result = false;
        }

        if (this.preferences.getString(R.string.setting_aims_server_hostname, "").isEmpty()) {
            result = false;
        }

        if (this.preferences.getString(R.string.setting_aims_server_password, "").isEmpty()) {
            result = false;
        }

        return result;
    }

    /**
     * Switch to main menu.
     */
    private void openMainMenu() {
        // blank out controls
        ((EditText) findViewById(R.id.activity_badge_number_badge_edit_text)).setText("");
        ((EditText) findViewById(R.id.activity_badge_number_password_edit_text)).setText("");

        //Transition to the new Activity
        Intent intent = new Intent(this, Main.class);
        // The message is attached only when one was supplied, then both fields are reset so it
        // reaches the main menu once. The badge and password fields were blanked above, so
        // returning here shows empty inputs.
        if (messageid != 0) {
            intent.putExtra("messageid", messageid);
            intent.putExtra("message_title", messageTitle);
        }
        messageid = 0;
        messageTitle = "";
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_badge_number, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_test_print:
                // Sends a test page to the printer without requiring a login.
                PrinterActivity.PrintTest(this);
                return true;
            case R.id.menu_aims_sync:
                // Sync is blocked in demo mode and whenever SyncService reports that it has
                // already started; only otherwise is the Sync screen opened.
                if (AIMSMobile.demoModeEnabled()) {
                    Toast.makeText(this, "Syncing is disabled in demo mode", Toast.LENGTH_LONG).show();
                } else if (!SyncService.isNotStarted()) {
                    DialogHelper.showErrorDialog(this,
                            "Not Ready",
                            "AIMS Sync is not ready to run again. Please try again in 10 seconds.");
                } else {
                    startActivity(new Intent(this, Sync.class));
                }

                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, Settings.class));
                return true;
            default:
                // Items not handled here fall through to the base class.
                return super.onOptionsItemSelected(item);
        }
    }
}
