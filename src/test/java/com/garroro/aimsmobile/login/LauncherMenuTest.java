/*
 * Tests for the menu of the BadgeNumber launcher, opened after the demo data is placed and with no
 * badge logged in. Each test clicks one menu item and checks that the launcher started the
 * expected activity. It then builds that activity from the started intent and drives it: a test
 * print that fails while Bluetooth is off and succeeds on retry, the Sync screen starting
 * SyncService, and Settings gated by its admin password prompt.
 */
package com.garroro.aimsmobile.login;

import static com.garroro.aimsmobile.Screens.awaitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.settings.Settings;
import com.garroro.aimsmobile.settings.SettingsPasswordDialog;
import com.garroro.aimsmobile.sync.Sync;
import com.garroro.aimsmobile.sync.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The launcher's menu: test print, Sync and Settings. */
@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {

    /**
     * Rebuilt before every test, so menu clicks and started intents never carry over between
     * tests.
     */
    private BadgeNumber launcher;

    @Before
    public void openTheLauncher() throws Exception {
        TestDataSet.place();
        launcher = Robolectric.buildActivity(BadgeNumber.class).setup().get();
    }

    /**
     * Fails unless the click started an activity of the given class. The target is built from that
     * same intent, so it gets the launcher's extras, and setup() runs its create, start and
     * resume.
     */
    private <T extends Activity> ActivityController<T> openFromMenu(int item, Class<T> type) {
        shadowOf(launcher).clickMenuItem(item);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /**
     * Fails unless the latest dialog shows exactly this message, then presses its accept button.
     */
    private static void acceptShownDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_helper_alert_dialog_content_text)).getText().toString());
        dialog.findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
    }

    @Test
    public void testPrintGoesToTheBluetoothPrinterSetInSettingsAndOffersARetry() throws Exception {
        // What the Settings printer dialog stores for a paired printer.
        AIMSMobile.preferences.putString(R.string.setting_printer_type, "iMZ220");
        AIMSMobile.preferences.putString(R.string.setting_printer_mac_address, "00:11:22:33:44:55");
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off here, so the first attempt cannot reach the printer.
        assertFalse(bluetooth.isEnabled());

        PrinterActivity printer = openFromMenu(R.id.menu_test_print, PrinterActivity.class).get();
        // The test print sends a ticket numbered TESTPRINT through the ordinary ticket printer.
        assertEquals("TESTPRINT", ((Ticket) printer.getIntent().getSerializableExtra("object")).Number);
        // With Bluetooth off the printer cannot be reached.
        awaitStatus(printer, "Printing Failed!");

        // Bluetooth is turned on before the retry is accepted, so the retry reaches the printer
        // and completes.
        shadowOf(bluetooth).setEnabled(true);
        acceptShownDialog("Printing failed. Would you like to retry?");
        awaitStatus(printer, "Printing Completed!");
        // Advances the main looper so the finish that follows completion has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(printer.isFinishing());
    }

    @Test
    public void syncOpensTheSyncScreenWhichStartsTheSyncService() {
        ActivityController<Sync> sync = openFromMenu(R.id.menu_aims_sync, Sync.class);

        Intent service = shadowOf(sync.get()).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // Pausing and stopping runs the Sync screen's own teardown before the test ends.
        sync.pause().stop();
    }

    @Test
    public void settingsAsksForTheAdminPasswordFirst() {
        Settings settings = openFromMenu(R.id.menu_settings, Settings.class).get();
        // Settings shows its password prompt on opening, before the list can be used.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof SettingsPasswordDialog);
        EditText password = (EditText) prompt.findViewById(R.id.activity_settings_one_field_dialog_value);

        // A wrong password raises an alert and leaves the prompt open. The correct one closes the
        // prompt, keeps Settings open and fills its list.
        password.setText("12345678");
        prompt.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();
        acceptShownDialog("Invalid Password entered");
        assertTrue(prompt.isShowing());

        password.setText("88888888");
        prompt.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();
        assertFalse(prompt.isShowing());
        assertFalse(settings.isFinishing());
        assertTrue(settings.mList.getAdapter().getCount() > 0);
    }
}
