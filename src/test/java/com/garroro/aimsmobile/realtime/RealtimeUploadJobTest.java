package com.garroro.aimsmobile.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.SaveTicket;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Licensing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.util.Date;

/** The realtime upload that the app's one-minute alarm runs: each run sends the tickets saved since the last one. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeUploadJobTest {

    /**
     * The minimal ticket sets badge 1 and state 5. The state must match the 5 that onServer passes
     * to LookupPlate, or the lookup would miss the ticket.
     */
    private static void save(String number, String plate) throws Exception {
        Ticket ticket = new Ticket();
        ticket.Number = number;
        ticket.IssueDate = new Date();
        ticket.badgeid = 1;
        ticket.Vehicle.PlateNumber = plate;
        ticket.Vehicle.stateid = 5;
        SaveTicket.save(ticket);
    }

    /**
     * The server only reports the ticket once an upload has carried it there.
     */
    private static boolean onServer(String plate, String number) throws Exception {
        return new AIMSAPI(AIMSMobile.context).LookupPlate(plate, 5, number).ticket_exists;
    }

    /**
     * The byte offset into Tickets_xml up to which the upload has sent, or -1 when none is stored.
     */
    private static long sentUpTo() {
        return new SharedPreferencesAccessor.RealtimePreferencesAccessor(AIMSMobile.context).getLong(R.string.realtime_ticket_last_byte_sent, -1);
    }

    /** Fires the realtime alarm that AIMSMobile.onCreate set, as the system fires it. */
    private static void fireRealtimeAlarm() {
        // Only alarms whose saved intent targets RealtimeAlarm are fired; any other scheduled
        // alarm is left alone.
        ShadowAlarmManager alarms = shadowOf(AIMSMobile.context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (RealtimeAlarm.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                alarms.fireAlarm(alarm);
    }

    @Test
    public void eachAlarmSendsTheTicketsSavedSinceTheLast() throws Exception {
        TestDataSet.place();
        StandInBackEnd.point();
        // As a completed sync leaves the unit: no tickets, nothing sent yet, realtime data upload
        // on (the first-run default) and the licence file the sync stored, which the upload carries.
        DataFiles.Tickets_xml.delete();
        RealtimeUploads.ResetValues(AIMSMobile.context);
        AIMSMobile.preferences.putString(R.string.setting_realtime_upload_type_data, "CellularOrWifi");
        Files.write(Licensing.GetLicenseKeyFile().toPath(), "UA-KEY".getBytes());
        TestDataSet.loginBadge1();

        save("UA00071", "RT71");
        // Checking before the alarm fires shows that the upload, not the save, puts the ticket on
        // the server.
        assertFalse(onServer("RT71", "UA00071"));
        fireRealtimeAlarm();
        // The upload finishes on its own, so the test waits until the stored offset equals the
        // file length.
        StandInBackEnd.await(() -> sentUpTo() == DataFiles.Tickets_xml.length());
        assertTrue(onServer("RT71", "UA00071"));
        assertEquals(DataFiles.Tickets_xml.length(), sentUpTo());

        long sent = sentUpTo();
        save("UA00072", "RT72");
        // The file has grown past the stored offset, so there are unsent bytes for the next run to
        // carry.
        assertTrue(DataFiles.Tickets_xml.length() > sent);
        fireRealtimeAlarm();
        StandInBackEnd.await(() -> sentUpTo() == DataFiles.Tickets_xml.length());
        // The second ticket arrives, and the offset again reaches the end of the file.
        assertTrue(onServer("RT72", "UA00072"));
        assertEquals(DataFiles.Tickets_xml.length(), sentUpTo());
    }
}
