/*
 * Runs one full sync from Main's Sync button under Robolectric and checks each stage through the
 * Sync screen's log, the local files and the server. A ticket and its photo are written first and
 * the config file is snapshotted. This lets the test show that the upload moved them into the
 * backup folder while the config stayed as it was. The screen's start of SyncService is replayed
 * by hand, and the cancel is driven through the back button and its confirm dialog.
 */
package com.garroro.aimsmobile.sync;

import static com.garroro.aimsmobile.StandInBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.XmlDataFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The sync from Main's button against the back-end stand-in: the tickup goes up and the local data
 * moves to Backup; the stand-in refuses the licence, so the sync waits there until it is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

    private static List<String> log(Sync screen) {
        // Each child of the log layout is one TextView line. The list is rebuilt on every call, so
        // it can be polled while the service adds lines.
        LinearLayout lines = (LinearLayout) screen.findViewById(R.id.activity_sync_linearLayoutLog);
        List<String> log = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++)
            log.add(((TextView) lines.getChildAt(i)).getText().toString());
        return log;
    }

    private static void accept() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
    }

    @Test
    public void theTickupGoesUpThenTheSyncWaitsAtTheRefusedLicenceUntilCancelled() throws Exception {
        TestDataSet.place();
        StandInBackEnd.point();
        // Removing the last-sync setting lets the final check show that a cancelled sync records
        // none.
        AIMSMobile.preferences.removeSetting(R.string.setting_last_sync);
        TestDataSet.loginBadge1();
        HashMap<String, Object> ticket = new HashMap<>();
        ticket.put(DataFields.TICKET_NUMBER.toString(), "UA00042");
        ticket.put(DataFields.PLATE_NUMBER.toString(), "SYNC42");
        ticket.put(DataFields.STATEID.toString(), 5);
        ticket.put(DataFields.TICKET_ISSUE_DATE_TIME.toString(), new Date());
        XmlDataFile.WriteEntry(DataFiles.Tickets_xml, "UA00042", ticket);
        File photo = new File(AIMSMobile.imageDir, "UA00042_1.jpg");
        // Three bytes are enough, because only the file's presence before the sync and its absence
        // after are checked.
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        // The config bytes are kept so the end of the test can compare them exactly.
        byte[] config = Files.readAllBytes(DataFiles.Config.getFile().toPath());

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btnSyncWithPC).performClick();
        accept();
        assertTrue(main.isFinishing());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Sync.class.getName(), started.getComponent().getClassName());
        Sync sync = Robolectric.buildActivity(Sync.class, started).setup().get();
        // The system starts the service the screen asked for.
        Intent service = shadowOf(sync).getNextStartedService();
        // Robolectric does not start services itself, so the service is built from the screen's
        // intent and given one start command with flags 0 and start id 1.
        Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);

        // The licence error comes after the upload, so waiting for it also covers the upload lines
        // before it.
        await(() -> log(sync).contains("License check error"));
        assertTrue(log(sync).contains("Upload complete"));
        RealtimeVehicle vehicle = new AIMSAPI(AIMSMobile.context).LookupPlate("SYNC42", 5, "UA00042");
        assertEquals("UA00042", vehicle.Tickets[0].Number);
        assertFalse(DataFiles.Tickets_xml.exists());
        assertFalse(photo.exists());
        File[] months = AIMSMobile.backupDir.listFiles();
        // The backup directory holds sub-folders, and the tickup must be in one of them with a
        // name starting "Tickup.UA.".
        assertTrue(Arrays.stream(months).anyMatch(m -> Arrays.stream(m.listFiles()).anyMatch(f -> f.getName().startsWith("Tickup.UA."))));
        // No download past the refused licence: the data files are the ones the unit had.
        assertTrue(SyncService.isRunning());
        assertTrue(Arrays.equals(config, Files.readAllBytes(DataFiles.Config.getFile().toPath())));
        assertFalse(Licensing.GetLicenseKeyFile().exists());

        sync.onBackPressed();
        // Back asks to confirm the cancel, and accepting it stops the sync.
        accept();
        await(sync::isFinishing);
        assertTrue(log(sync).contains("Cancelled"));
        assertFalse(AIMSMobile.preferences.settingExist(R.string.setting_last_sync));
        // The service can end after the screen does, so its stop is awaited separately.
        await(SyncService::isNotStarted);
    }
}
