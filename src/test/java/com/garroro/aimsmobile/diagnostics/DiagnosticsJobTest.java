/*
 * Drives the Diagnostics screen under Robolectric. The first test places the demo data set and
 * seeds a ticket file, a photo and a backup archive. It then passes the Settings prompt, opens
 * Diagnostics from its row, reads status rows and runs export and clear through their confirmation
 * dialogs. The second test sets up Bluetooth so a bonded device matches the saved printer address.
 * The third finds the screen's polling thread and checks that the thread ends once the screen is
 * destroyed.
 */
package com.garroro.aimsmobile.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.settings.Settings;
import com.garroro.aimsmobile.util.DataFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/** Diagnostics from the Settings row: its status rows, then exporting and clearing the local files. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobTest {

    /** The row whose label reads label, built as the list builds it. */
    private static View row(ListView list, String label) {
        // getView is called with no recycled view, so every row is inflated fresh through the
        // adapter, including rows that would be scrolled out of sight.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.activity_admin_settings_row_label)).getText().toString()))
                return row;
        }
        // Failing on a missing row turns a bare row(list, label) call into an assertion that the
        // row exists.
        throw new AssertionError("no row " + label);
    }

    private static void confirm(View row) {
        row.findViewById(R.id.activity_settings_row_layout).performClick();
        // The accept button is pressed on the most recent dialog, which has to be the one the row
        // click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
    }

    @Test
    public void statusRowsThenExportAndClearOfTheLocalFiles() throws Exception {
        TestDataSet.place();
        // The data folder the data file paths were made for (they stay those of the process's first test).
        AIMSMobile.dataDir = DataFiles.Config.getFile().getParentFile();
        AIMSMobile.preferences.putString(R.string.setting_device_unitid, "UA");
        // One ticket object replaces the placed file, giving the export a known content to
        // compare.
        Files.write(DataFiles.Tickets_xml.toPath(), "<object id=\"UA1\" />".getBytes());
        File photo = new File(AIMSMobile.imageDir, "UA1_1.jpg");
        Files.write(photo.toPath(), new byte[] { 1 });
        AIMSMobile.backupDir.mkdirs();
        // Placed in backupDir so the clear step can be shown to leave backups alone.
        File backup = new File(AIMSMobile.backupDir, "Tickup.UA.1.zip");
        Files.write(backup.toPath(), new byte[] { 2 });

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Settings opens with a one-field prompt; it is filled and accepted before the list is
        // used.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.activity_settings_one_field_dialog_value)).setText("88888888");
        prompt.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();
        // The position is the Diagnostics entry's index in Settings.settings, so the click relies
        // on the list following that array's order.
        settings.mList.performItemClick(null, Arrays.asList(Settings.settings).indexOf(Settings.Setting.Diagnostics), 0);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Diagnostics.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so Diagnostics gets whatever extras Settings passed.
        Diagnostics diagnostics = Robolectric.buildActivity(Diagnostics.class, started).setup().get();
        ListView list = (ListView) diagnostics.findViewById(R.id.activity_settings_list);

        assertEquals("Unit ID: UA", ((TextView) row(list, "Unit ID Set").findViewById(R.id.activity_settings_row_sublabel)).getText().toString());
        // No licence is issued outside demo mode.
        row(list, "AIMS Mobile License Error");

        confirm(row(list, "External Storage"));
        // Export must copy the ticket file byte for byte into exportDir under its own name.
        assertTrue(Arrays.equals(Files.readAllBytes(DataFiles.Tickets_xml.toPath()),
                Files.readAllBytes(new File(AIMSMobile.exportDir, "Tickets.xml").toPath())));
        assertEquals("The files finished exporting successfully",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_content_text)).getText().toString());

        confirm(row(list, "Clear Local Files"));
        assertEquals("All local data has been cleared", ShadowToast.getTextOfLatestToast());
        // Clearing removes the data files and the photo, while the backup archive stays.
        assertFalse(DataFiles.Tickets_xml.exists());
        assertFalse(DataFiles.Config.getFile().exists());
        assertFalse(photo.exists());
        assertTrue(backup.exists());
    }

    /** A bonded device at the saved printer's address whose name is unavailable is not the paired printer. */
    @Test
    public void aBondedDeviceWithoutANameShowsThePrinterNotPaired() {
        AIMSMobile.preferences.putString(R.string.setting_printer_name, "RW420");
        AIMSMobile.preferences.putString(R.string.setting_printer_mac_address, "00:11:22:33:44:55");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow adapter is enabled and given one bonded device at the saved address, and no
        // name is set on that device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));

        ActivityController<Diagnostics> screen = Robolectric.buildActivity(Diagnostics.class).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.activity_settings_list);
        assertEquals("Default Printer is set in settings\nbut not paired to this device",
                ((TextView) row(list, "Printer Not Paired").findViewById(R.id.activity_settings_row_sublabel)).getText().toString());
        // Taking the screen through destroy ends it, so its polling does not carry into later
        // tests of the same process.
        screen.pause().stop().destroy();
    }

    /** Leaving the screen ends its network polling: woken from its sleep, the polling thread stops. */
    @Test
    public void leavingTheScreenEndsItsNetworkPolling() throws Exception {
        // Threads alive before the screen starts; the polling thread is the new one whose class is
        // nested in Diagnostics.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<Diagnostics> screen = Robolectric.buildActivity(Diagnostics.class).setup();
        // findFirst().get() throws if setup started no such thread.
        Thread polling = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getEnclosingClass() == Diagnostics.class).findFirst().get();
        screen.pause().stop().destroy();
        // Up to 50 rounds of interrupt and a 100 ms join, about five seconds at most; interrupting
        // again covers a thread that was not yet asleep when first woken.
        for (int i = 0; i < 50 && polling.isAlive(); i++) {
            polling.interrupt();
            polling.join(100);
        }
        assertFalse(polling.isAlive());
    }
}
