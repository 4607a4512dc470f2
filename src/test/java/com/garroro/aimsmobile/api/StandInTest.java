/*
 * Exercises the app's network calls against one BackEnd server that all tests of the class share.
 * Before each test the demo data set is placed again and the port is read from the Whoosh URL in
 * its Config. The first test starts the server on that port, and later tests reuse it through the
 * static field until the class-level teardown stops it. Each test then drives one client class of
 * the app and checks what comes back: ticket upload and plate lookup, the tickup digest check,
 * password and licence refusals, Parkeon zones, Whoosh passes and plate reading.
 */
package com.garroro.aimsmobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.api.openalpr.OpenALPR;
import com.garroro.aimsmobile.api.openalpr.data.Result;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.webservices.parkeon.stalls.ParkeonWebService;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.WhooshWebService;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.data.WhooshDataStructures;
import com.garroro.aimsmobile.sync.SyncService;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackEnd;

/** The app's online jobs, through its own classes, against the stand-in servers of stubs/standin. */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {
        /**
         * Static so one server outlives the per-test instances; null means none is running yet.
         */
        private static BackEnd server;
    private Context context;
    private SharedPreferences settings;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        context = AIMSMobile.context;
        // The data set a sync downloads; its Config names the Parkeon and Whoosh URLs, whose port the stand-in takes.
        TestDataSet.place();
        // Read after place() so the port comes from the Config just copied in; the server takes
        // that same port, so the URLs the app reads reach it.
        int port = new URL(Config.getWhooshURL()).getPort();
        if (server == null)
            server = BackEnd.start(port, TestDataSet.DIR);
        StandInBackEnd.pointAt(port);
        // The app's named settings file; loginWithAnotherPasswordIsRefused writes the password
        // into it.
        settings = context.getSharedPreferences(context.getString(R.string.setting_filename), Context.MODE_PRIVATE);
    }

    /** Frees the Config URLs' port for the other tests that serve it. */
    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Test
    public void uploadedTicketIsFoundByPlateLookup() throws Exception {
        HashMap<String, Object> ticket = new HashMap<>();
        ticket.put(DataFields.TICKET_NUMBER.toString(), "UA90001");
        ticket.put(DataFields.PLATE_NUMBER.toString(), "XYZ789");
        ticket.put(DataFields.STATEID.toString(), 5);
        ticket.put(DataFields.TICKET_ISSUE_DATE_TIME.toString(), new Date(1704103200000L));
        XmlDataFile.WriteEntry(DataFiles.Tickets_xml, "UA90001", ticket);
        // A photo of its own makes the tickup larger than one 45056-byte part.
        File photo = new File(AIMSMobile.imageDir, "UA90001_1.jpg");
        // Random bytes from a fixed seed are the same on each run and barely shrink under deflate,
        // so the zip stays near 100000 bytes, about three 45056-byte parts.
        byte[] bytes = new byte[100000];
        new Random(1).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        File tickup = new File(AIMSMobile.tempDir, "Tickup.UA.20240101120000-1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tickup))) {
            // Entries take the bare file names, the ticket file first and then the photo.
            for (File f : new File[] { DataFiles.Tickets_xml, photo }) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }

        // Sends the archive through the app's own upload path; true means the upload went through.
        assertTrue(SyncService.SendTickupFile(tickup, new AIMSAPI(context)));
        // Plate XYZ789 and state 5 are the values stored with the ticket above, so the lookup must
        // find the uploaded ticket.
        RealtimeVehicle vehicle = new AIMSAPI(context).LookupPlate("XYZ789", 5, "UA90001");
        assertEquals("UA90001", vehicle.Tickets[0].Number);
        assertEquals(new Date(1704103200000L), vehicle.Tickets[0].IssueDate);
        assertTrue(vehicle.ticket_exists);
    }

    @Test
    public void uploadNotMatchingItsMd5IsRefused() throws Exception {
        AIMSAPI api = new AIMSAPI(context);
        // The part itself is accepted; the refusal is expected only when the upload is finalized
        // with a digest that does not match these three bytes.
        assertTrue(api.SendPartialTickup("Tickup.UA.20240101120000-2.zip", new byte[] { 1, 2, 3 }));
        assertFalse(api.FinalizeTickup("Tickup.UA.20240101120000-2.zip", "00000000000000000000000000000000"));
    }

    @Test
    public void loginWithAnotherPasswordIsRefused() {
        settings.edit().putString(context.getString(R.string.setting_aims_server_password), "WRONG").commit();
        assertFalse(new AIMSAPI(context).isAvailable());
    }

    @Test
    public void licenceCheckIsRefused() throws Exception {
        Files.write(Licensing.GetLicenseKeyFile().toPath(), "UA-KEY".getBytes());
        // The connection succeeds with the right password, so the refusals that follow come from
        // the licence check itself.
        assertTrue(new AIMSAPI(context).isAvailable());
        assertFalse(Licensing.ValidateLicenseKey(false));
        // Both overloads are checked, and each must refuse the key.
        assertFalse(Licensing.ValidateLicenseKey());
    }

    @Test
    public void parkeonZoneListComesBack() {
        Zone[] zones = new ParkeonWebService().getZones();
        assertEquals(2, zones.length);
        assertEquals("1", zones[0].code);
        assertEquals("Downtown", zones[0].description);
    }

    @Test
    public void whooshPassListComesBackWithoutLongExpiredPasses() throws Exception {
        WhooshWebService whoosh = new WhooshWebService();
        // The last argument is a time 90 minutes back (90 × 60000 ms = 5400000 ms); only the pass
        // for ABC123 may come back, so passes that expired before that time are left out.
        WhooshDataStructures.Ticket[] passes = whoosh.GetTickets(whoosh.CreateSession(), 1, null, null,
                new Date(System.currentTimeMillis() - 90 * 60000L));
        assertEquals(1, passes.length);
        assertEquals("ABC123", passes[0].plate);
    }

    @Test
    public void plateIsReadFromPhoto() throws Exception {
        // The plate reader's host lives in the default preferences, so it is pointed at the same
        // server here rather than in the shared setup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("openalpr_host", "http://localhost:" + server.getPort()).commit();
        File photo = new File(AIMSMobile.tempDir, "plate.jpg");
        // The photo is a classpath resource beside this class, copied into tempDir so the reader
        // gets a real file; REPLACE_EXISTING allows reruns.
        Files.copy(getClass().getResourceAsStream("plate.jpg"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Only the first result is checked, and get(0) throws if nothing was read.
        Result read = OpenALPR.ProcessImage(photo).results.get(0);
        assertEquals("7ABC123", read.plate);
        assertEquals("CA", read.region);
    }
}
