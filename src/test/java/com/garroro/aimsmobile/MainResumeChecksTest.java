/*
 * Drives Main against a running BackEnd server and exercises two start-up checks: one compares the
 * unit's last ticket number with the server's and offers Settings, the other rejects a licence key
 * and offers a sync. Dialogs raised by the check threads are found by message prefix and waited on
 * with await, which idles the main looper until the condition holds.
 */
package com.garroro.aimsmobile;

import static com.garroro.aimsmobile.StandInBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.Settings;
import com.garroro.aimsmobile.sync.Sync;
import com.garroro.aimsmobile.sync.SyncService;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.XmlDataFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.BackEnd;

/** Main's checks against the back-end stand-in: the last ticket number on resume, the licence on create. */
@RunWith(RobolectricTestRunner.class)
public class MainResumeChecksTest {

    /**
     * The running server, kept so the licence test can lock its monitor while Main is built.
     */
    private BackEnd server;

    @Before
    public void loggedInWithTheServerSet() throws Exception {
        TestDataSet.place();
        server = StandInBackEnd.point();
        // Each test starts without a licence key file; only the licence test writes one.
        Licensing.GetLicenseKeyFile().delete();
        TestDataSet.loginBadge1();
    }

    /** The shown dialog with this message, or null. */
    private static Dialog shown(String start) {
        // Every dialog shown so far is scanned, so an earlier, closed dialog with the same text is
        // passed over by the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A check thread builds its dialog on its own looper: look inside only once it shows.
            if (!dialog.isShowing())
                continue;
            TextView text = (TextView) dialog.findViewById(R.id.dialog_helper_alert_dialog_content_text);
            if (text != null && text.getText().toString().startsWith(start))
                return dialog;
        }
        // Null lets await keep polling until the check thread's dialog appears.
        return null;
    }

    /** Accepts the dialog; one shown by a check thread is closed on that thread's looper. */
    private static void accept(Dialog dialog) throws InterruptedException {
        dialog.findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
        // Waiting until the dialog stops showing lets the next lookup find the dialog that follows
        // it.
        await(() -> !dialog.isShowing());
    }

    @Test
    public void aHigherTicketNumberOnTheServerOffersSettings() throws Exception {
        // The unit's own record says the last ticket it issued was UA00005 under the UUNNNNN
        // scheme.
        SeqNumberAlgorithm.TicketNumberAlgorithm tickets = new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context);
        tickets.setSelectedAlgorithm("UUNNNNN");
        tickets.saveLastNumber("UA00005");
        // Another unit's sync has already sent ticket UA00009 under this unit id.
        HashMap<String, Object> ticket = new HashMap<>();
        ticket.put(DataFields.TICKET_ISSUE_DATE_TIME.toString(), new Date());
        // Ticket UA00009 is written locally only to build an upload; deleting Tickets.xml
        // afterwards leaves the higher number on the server alone.
        XmlDataFile.WriteEntry(DataFiles.Tickets_xml, "UA00009", ticket);
        File tickup = new File(AIMSMobile.tempDir, "Tickup.UA.20240101120000-9.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tickup))) {
            out.putNextEntry(new ZipEntry("Tickets.xml"));
            out.write(Files.readAllBytes(DataFiles.Tickets_xml.toPath()));
        }
        DataFiles.Tickets_xml.delete();
        // The upload must succeed, or Main's check would have no higher number to find.
        assertTrue(SyncService.SendTickupFile(tickup, new AIMSAPI(AIMSMobile.context)));
        // verifyTicketNum asks Main to run the check; the later assertFalse shows the check clears
        // it, so it runs once.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("verifyTicketNum", true).commit();

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> shown("The 'Previous Ticket Number' setting is set to UA00005") != null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("verifyTicketNum", true));
        accept(shown("The 'Previous Ticket Number'"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aLicenceTheServerRefusesOffersASync() throws Exception {
        Files.write(Licensing.GetLicenseKeyFile().toPath(), "UA-KEY".getBytes());
        // With verifyTicketNum off, the ticket-number dialog cannot appear ahead of the licence
        // dialogs.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("verifyTicketNum", false).commit();

        // onCreate's feature checks ask the server once per key; the check thread asks again. A
        // server answers later than the screen opens: the stand-in holds its answers until then.
        Licensing.ValidTicketLicense();
        Main main;
        synchronized (server) {
            main = Robolectric.buildActivity(Main.class).setup().get();
        }
        await(() -> shown("The current AIMS license file is invalid.") != null);
        accept(shown("The current AIMS license file is invalid."));
        // Accepting the invalid-licence dialog leads to a sync confirmation; accepting that starts
        // Sync and finishes Main.
        accept(shown("Are you sure you want to sync with AIMS?"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Sync.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
