package com.garroro.aimsmobile.passes_stalls_hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.VehiclePassItem;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.webservices.parkeon.stalls.ParkeonStallDetail;
import com.garroro.aimsmobile.data.webservices.parkeon.stalls.ParkeonStalls;
import com.garroro.aimsmobile.data.webservices.parkeon.stalls.ParkeonZoneSelection;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.WhooshPassDetail;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.WhooshPasses;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.WhooshZoneSelection;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.BackEnd;

/**
 * Stalls, passes and vehicle hits, online against the back-end stand-in, from the screen Main's
 * button handler starts, with the demo data set logged in as agency 1, badge 1, precinct 1. Main
 * shows these buttons only under an enforcement-API (or LPR) licence, which no server here grants,
 * so each test starts the screen with the intent Main's handler builds.
 */
@RunWith(RobolectricTestRunner.class)
public class PassesStallsHitsTest {
    /** The AIMSSync server, on a free port, with no hits but this class's. */
    private static BackEnd server;
    /** The Parkeon/Whoosh stand-in on the port of the Config URLs, when this test started it. */
    private BackEnd configServer;
    private Context context;

    @Before
    public void loggedInAgainstTheStandIn() throws Exception {
        context = AIMSMobile.context;
        TestDataSet.place();
        if (server == null)
            server = BackEnd.start(0, TestDataSet.DIR);
        StandInBackEnd.pointAt(server.getPort());
        TestDataSet.loginBadge1();
    }

    @After
    public void freeTheConfigPort() {
        if (configServer != null)
            configServer.stop();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** Serves the Parkeon and Whoosh URLs of Config; another run holding the port is waited for, a stand-in already there is shared. */
    private void standInOnConfigPort() throws Exception {
        int port = new URL(Config.getWhooshURL()).getPort();
        for (int i = 0; ; i++) {
            try {
                configServer = BackEnd.start(port, TestDataSet.DIR);
                return;
            } catch (BindException busy) {
                try {
                    if (new String(new URL("http://localhost:" + port + "/").openStream().readAllBytes()).equals("OK"))
                        return;
                } catch (Exception notYet) {
                }
                if (i == 30)
                    throw busy;
                Thread.sleep(2000);
            }
        }
    }

    /** Runs the main looper until the condition holds, while the screens' worker threads call the stand-in. */
    private static void await(Callable<Boolean> condition, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            // Frames are drawn as time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Starts what the activity started last, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return start(type, started);
    }

    /**
     * Starts a screen laid out before it resumes: the screens fetch from onResume, and on a device
     * the first frame is drawn long before the server answers (the stand-in answers at once).
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen.resume().get();
    }

    /** Checks the radio button tagged with the value and presses the screen's right button. */
    private static void choose(Activity screen, Object tag) {
        ((RadioButton) screen.getWindow().getDecorView().findViewWithTag(tag)).setChecked(true);
        screen.findViewById(R.id.bottom_action_bar_button_right).performClick();
    }

    /** Waits for the list to fill, then clicks its row's layout (the rows take the clicks). */
    private static void clickFirstRow(ListView list, int rowLayout, long seconds) throws Exception {
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, seconds);
        list.getAdapter().getView(0, null, list).findViewById(rowLayout).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Presses Ticket on a detail screen: IssueTicket is started for badge 1, precinct 1. */
    private static Ticket ticketFrom(Activity detail) {
        detail.findViewById(R.id.bottom_action_bar_button_right).performClick();
        assertTrue(detail.isFinishing());
        Intent issue = shadowOf(detail).getNextStartedActivity();
        assertEquals(IssueTicket.class.getName(), issue.getComponent().getClassName());
        Ticket ticket = (Ticket) issue.getSerializableExtra("ticket");
        assertEquals(Integer.valueOf(1), ticket.badgeid);
        assertEquals(Integer.valueOf(1), ticket.Location.precinctid);
        return ticket;
    }

    private Activity zonesSelection(Class<? extends Activity> target) {
        // As Main.onStallsClicked / onPassesClicked
        return start(ZonesSelection.class, new Intent(context, ZonesSelection.class)
                .putExtra("INTENT", new Intent(context, target)));
    }

    @Test
    public void stallOfAZoneLeadsToATicket() throws Exception {
        Activity zones = zonesSelection(Stalls.class);
        choose(zones, 1);
        Stalls stalls = next(zones, Stalls.class);
        assertEquals("Downtown", text(stalls, R.id.activity_stalls_prompt));
        ListView list = (ListView) stalls.findViewById(R.id.activity_stalls_listview);
        clickFirstRow(list, R.id.activity_stalls_row_layout, 30);
        // Stall 102 expired in 2020, long past the 90 minutes the listing keeps.
        assertEquals(1, list.getAdapter().getCount());

        StallDetail detail = next(stalls, StallDetail.class);
        await(() -> text(detail, R.id.activity_stall_detail_status_code).equals("Status: Paid"), 30);
        assertEquals("Space #: 101", text(detail, R.id.activity_stall_detail_stallnumber));
        ticketFrom(detail);
    }

    @Test
    public void passOfAZoneLeadsToATicketForItsPlate() throws Exception {
        Activity zones = zonesSelection(Passes.class);
        choose(zones, 1);
        Passes passes = next(zones, Passes.class);
        ListView list = (ListView) passes.findViewById(R.id.activity_passes_listview);
        clickFirstRow(list, R.id.activity_passes_row_layout, 30);
        // OLD111's pass ended in 2020.
        assertEquals(1, list.getAdapter().getCount());

        PassDetail detail = next(passes, PassDetail.class);
        await(() -> text(detail, R.id.activity_pass_detail_status_code).equals("Status: Paid"), 30);
        assertEquals("Plate #: ABC123", text(detail, R.id.activity_pass_detail_platenumber));
        assertEquals("ABC123", ticketFrom(detail).Vehicle.PlateNumber);
    }

    @Test
    public void passesSortAlphabetically() throws Exception {
        Activity zones = zonesSelection(Passes.class);
        choose(zones, 2);
        Passes passes = next(zones, Passes.class);
        ListView list = (ListView) passes.findViewById(R.id.activity_passes_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 30);
        shadowOf(passes).clickMenuItem(R.id.pay_by_plate_sort_alphabetically_ascending);
        await(() -> plates(list).equals("DKS040 HBR377 XYZ789"), 10);
        shadowOf(passes).clickMenuItem(R.id.pay_by_plate_sort_alphabetically_descending);
        await(() -> plates(list).equals("XYZ789 HBR377 DKS040"), 10);
    }

    private static String plates(ListView list) {
        StringBuilder plates = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            plates.append(i == 0 ? "" : " ").append(((VehiclePassItem) list.getAdapter().getItem(i)).PlateNumber);
        return plates.toString();
    }

    @Test
    public void parkeonStallLeadsToATicket() throws Exception {
        standInOnConfigPort();
        // As Main.onParkeonStallsClicked
        ParkeonZoneSelection zones = start(ParkeonZoneSelection.class, new Intent(context, ParkeonZoneSelection.class));
        await(() -> zones.getWindow().getDecorView().findViewWithTag(1) != null, 30);
        choose(zones, 1);
        ParkeonStalls stalls = next(zones, ParkeonStalls.class);
        assertEquals("Downtown", text(stalls, R.id.activity_stalls_prompt));
        ListView list = (ListView) stalls.findViewById(R.id.activity_stalls_listview);
        // The enforcement session holds the first load for about 30 seconds.
        clickFirstRow(list, R.id.activity_stalls_row_layout, 90);
        // Parkeon's occupancy (101, 102); the back end's 101 is the same stall.
        assertEquals(2, list.getAdapter().getCount());

        ParkeonStallDetail detail = next(stalls, ParkeonStallDetail.class);
        assertEquals("Stall #: 101", text(detail, R.id.activity_stall_detail_stallnumber));
        ticketFrom(detail);
        stalls.finish();
    }

    @Test
    public void whooshPassLeadsToATicketForItsPlateAndZone() throws Exception {
        standInOnConfigPort();
        // As Main.onWhooshPassesClicked
        WhooshZoneSelection zones = start(WhooshZoneSelection.class, new Intent(context, WhooshZoneSelection.class));
        await(() -> zones.getWindow().getDecorView().findViewWithTag(1) != null, 30);
        choose(zones, 1);
        WhooshPasses passes = next(zones, WhooshPasses.class);
        ListView list = (ListView) passes.findViewById(R.id.activity_stalls_listview);
        clickFirstRow(list, R.id.activity_stalls_row_layout, 30);
        assertEquals(1, list.getAdapter().getCount());

        WhooshPassDetail detail = next(passes, WhooshPassDetail.class);
        assertEquals("Plate #: ABC123", text(detail, R.id.activity_stall_detail_stallnumber));
        Ticket ticket = ticketFrom(detail);
        assertEquals("ABC123", ticket.Vehicle.PlateNumber);
        assertEquals("Downtown", ticket.Location.Street);
        passes.finish();
    }

    /** Recreating the Whoosh passes screen (rotation) ends the old screen's session, leaving one open. */
    @Test
    public void whooshPassesRecreatedLeaveOneSessionOpen() throws Exception {
        standInOnConfigPort();
        WhooshZoneSelection zones = start(WhooshZoneSelection.class, new Intent(context, WhooshZoneSelection.class));
        await(() -> zones.getWindow().getDecorView().findViewWithTag(1) != null, 30);
        choose(zones, 1);
        ActivityController<WhooshPasses> passes = Robolectric.buildActivity(WhooshPasses.class, shadowOf(zones).getNextStartedActivity()).setup();
        await(() -> ((ListView) passes.get().findViewById(R.id.activity_stalls_listview)).getCount() > 0, 30);

        passes.recreate();
        await(() -> ((ListView) passes.get().findViewById(R.id.activity_stalls_listview)).getCount() > 0, 30);
        await(() -> configServer.openWhooshSessions() == 1, 5);
        passes.get().finish();
    }

    @Test
    public void permitPassOfALocationIsShownThenTicketed() throws Exception {
        // As Main.onPassLocationsClicked (its button is shown only for two clients, not the demo one)
        PermitPassLocationSelection locations = start(PermitPassLocationSelection.class, new Intent(context, PermitPassLocationSelection.class).putExtra("INTENT", new Intent(context, PermitPasses.class)));
        choose(locations, 1);
        PermitPasses passes = next(locations, PermitPasses.class);
        clickFirstRow((ListView) passes.findViewById(R.id.activity_permit_passes_listview), R.id.activity_permit_passes_row_layout, 30);

        PermitPassDetail detail = next(passes, PermitPassDetail.class);
        await(() -> text(detail, R.id.activity_permit_pass_detail_permit_number).equals("P7001"), 30);
        assertEquals("Facilities dept", text(detail, R.id.activity_permit_pass_detail_permit_name));
        assertEquals("Location: Main garage", text(detail, R.id.activity_permit_pass_detail_location));
        assertEquals("Department Phone #: 541-555-0100", text(detail, R.id.activity_permit_pass_detail_batch_number));
        assertEquals("Cost Object: CO-4410", text(detail, R.id.activity_permit_pass_detail_cost_object));
        detail.findViewById(R.id.bottom_action_bar_button_right).performClick();
        assertEquals(IssueTicket.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** A scofflaw hit as a plate reader hands it in: read inside geofence 1 (Main St 100 block), taken by badge 2. */
    private int hitOnMainStreet() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("SenSenHit.xml"));
            out.write("<Hit><PlateNumber>HIT123</PlateNumber><HitType>S</HitType><Latitude>44.0510</Latitude><Longitude>-123.0190</Longitude></Hit>".getBytes());
            out.closeEntry();
        }
        AIMSMobile.setBadge(2);
        AIMSAPI api = new AIMSAPI(context);
        String name = "SenSenHit.UB." + System.nanoTime() + ".zip";
        assertTrue(api.SendPartialSenSenHit(name, zip.toByteArray()));
        int vhitid = api.FinalizeSenSenHit(name).vhitid;
        AIMSMobile.setBadge(1);
        return vhitid;
    }

    @Test
    public void hitInAGeofenceIsClaimedAndTicketed() throws Exception {
        int vhitid = hitOnMainStreet();
        // As Main.onHitsClicked
        GeoFenceSelection geofences = start(GeoFenceSelection.class, new Intent(context, GeoFenceSelection.class));
        await(() -> geofences.getWindow().getDecorView().findViewWithTag(1) != null, 30);
        assertEquals("Main St 100 block (1 hits)", ((RadioButton) geofences.getWindow().getDecorView().findViewWithTag(1)).getText().toString());
        choose(geofences, 1);
        Hits hits = next(geofences, Hits.class);
        clickFirstRow((ListView) hits.findViewById(R.id.activity_hits_listview), R.id.activity_hits_row_layout, 30);

        HitDetail detail = next(hits, HitDetail.class);
        await(() -> detail.findViewById(R.id.bottom_action_bar_button_right).getVisibility() == View.VISIBLE, 30);
        assertEquals("Location: Main St 100 block", text(detail, R.id.activity_hit_detail_geofence));
        assertEquals("Badge: Not Claimed", text(detail, R.id.activity_hit_detail_badge));
        Ticket ticket = ticketFrom(detail);
        assertEquals("HIT123", ticket.Vehicle.PlateNumber);
        assertEquals(Integer.valueOf(vhitid), ticket.vhitid);
        assertEquals("100", ticket.Location.BlockNumber);
        // The scofflaw hit type's violation
        assertEquals(2, ticket.getViolation(0).getViolCodeID());
        await(() -> Integer.valueOf(1).equals(new AIMSAPI(context).GetVehicleHitInfo(vhitid).badgeid), 30);
        // Back: Harbor Dr (the zones go by name), which holds none of the Main St hits.
        hits.BackMenuPressed();
        await(() -> "No vehicle hits were found for this GeoFence".equals(com.garroro.aimsmobile.Screens.shownMessage()), 30);
    }

    @Test
    public void hitIsRejectedOnlyWithAReason() throws Exception {
        int vhitid = hitOnMainStreet();
        // As a row of Hits opens it
        HitDetail detail = start(HitDetail.class, new Intent(context, HitDetail.class).putExtra("vhitid", vhitid));
        await(() -> detail.findViewById(R.id.bottom_action_bar_button_center).getVisibility() == View.VISIBLE, 30);
        detail.findViewById(R.id.bottom_action_bar_button_center).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        assertTrue(reasons instanceof HitRejectReason);

        reasons.findViewById(R.id.activity_hit_reject_reason_dialog_button_accept).performClick();
        assertEquals("Must select a Hit Reject Reason.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_content_text)).getText().toString());
        assertFalse(detail.isFinishing());

        ((RadioButton) reasons.findViewById(R.id.activity_hit_reject_reason_dialog_radio_group).findViewWithTag(2)).setChecked(true);
        reasons.findViewById(R.id.activity_hit_reject_reason_dialog_button_accept).performClick();
        await(detail::isFinishing, 30);
        // The hit keeps its reason and leaves the geofence's list.
        for (var listed : new AIMSAPI(context).GetGeoFenceHits(1, "1;2"))
            assertFalse(listed.vhitid == vhitid);
    }

    @Test
    public void hitHandedOverByAnotherAppIsRefusedWithoutALicence() throws Exception {
        File file = new File(AIMSMobile.tempDir, "handed.xml");
        Files.write(file.toPath(), "<Hit><PlateNumber>HIT123</PlateNumber></Hit>".getBytes());
        Intent handed = new Intent(Intent.ACTION_SEND);
        handed.setClipData(ClipData.newRawUri("hit", Uri.fromFile(file)));
        HitsDeepLink link = Robolectric.buildActivity(HitsDeepLink.class, handed).setup().get();

        // No server here grants the enforcement-API or LPR licence the hand-off needs.
        assertEquals("Vehicle Hits not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(link.isFinishing());
        assertTrue(file.exists());
    }
}
