/*
 * Exercises chalking and the realtime exchange of chalks with the server under Robolectric. It
 * covers a chalk made through the block, direction, street and entry wizard screens, a chalk of
 * another unit pulled down and then ticketed or deleted, the duplicate-chalk prompt, when chalks
 * are sent again, and the photo page. Before each test the setup turns realtime upload on, writes
 * a key file, logs in and empties both timing tables under TimingSQLiteHelper's lock. Helpers
 * build chalks, store them as modified in the local table, read that table back and ask the
 * server's timing changes whether a chalk arrived. Screens running a timing thread are paused
 * before a test ends.
 */
package com.garroro.aimsmobile.timing;

import static com.garroro.aimsmobile.Screens.accept;
import static com.garroro.aimsmobile.Screens.next;
import static com.garroro.aimsmobile.StandInBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.Location;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.realtime.RealtimeUploads;
import com.garroro.aimsmobile.realtime_lookups.VehicleLookup;
import com.garroro.aimsmobile.util.Licensing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import standin.BackEnd;

/**
 * Chalking from Main's Timing button. Main shows it only with a ticket licence (never in demo
 * mode), and no licence is valid here, so the tests start BlockSelection with the plain intent
 * Main's onTimingClicked builds when block numbers are on. Demo data set, agency 1, badge 1,
 * precinct 1, unit UA, realtime uploads on, back-end stand-in for the server's timing.
 */
@RunWith(RobolectricTestRunner.class)
public class TimingJobsTest {
    @Before
    public void loggedInWithRealtimeUploads() throws Exception {
        TestDataSet.place();
        // Also the device's id, which a tickup carries.
        StandInBackEnd.point();
        AIMSMobile.preferences.putString(R.string.setting_realtime_upload_type_data, RealtimeAlarm.RealtimeUploadType.CellularOrWifi.toString());
        // The unit's key file, which a tickup carries (the stand-in validates no licence).
        Files.write(Licensing.GetLicenseKeyFile().toPath(), "UA-KEY".getBytes());
        TestDataSet.loginBadge1();
        // ResetVariables runs before each test so TimingByLocation's variables start afresh in the
        // shared process.
        TimingByLocation.ResetVariables();
        TimingSQLiteHelper db = new TimingSQLiteHelper(AIMSMobile.context);
        // Taking the shared locking object keeps the clearing apart from any timing thread using
        // the database. Emptying both tables stops an earlier test's entries from appearing in
        // lists or uploads.
        synchronized (TimingSQLiteHelper.getLockingObject()) {
            db.open();
            db.clearTableLocal();
            db.clearTableServer();
            db.close();
        }
    }

    @Test
    public void aVehicleChalkedAtABlockDirectionAndStreetIsListedThenUploaded() throws Exception {
        BlockSelection block = Robolectric.buildActivity(BlockSelection.class, new Intent()).setup().get();
        ((EditText) block.findViewById(R.id.wizard_textbox_entrybox)).setText("100");
        // The block number "100" is later stored as the chalk's blocknumber.
        block.findViewById(R.id.bottom_action_bar_button_right).performClick();

        DirectionSelection direction = next(block, DirectionSelection.class).get();
        ((RadioButton) direction.findViewById(R.id.wizard_picklist_radio_group).findViewWithTag(1)).setChecked(true);
        // Tag 1 is the direction that becomes directionid 1, shown as N in the location header.
        direction.findViewById(R.id.bottom_action_bar_button_right).performClick();

        LocationSelection street = next(direction, LocationSelection.class).get();
        ListView streets = (ListView) street.findViewById(R.id.wizard_textbox_w_picklist_listview);
        // The street list loads off the main thread, so the wait for five entries comes before the
        // pick.
        await(() -> streets.getAdapter().getCount() == 5);
        // Each row is checked for MAIN ST, and that row's view is clicked as a tap would be.
        for (int i = 0; i < streets.getAdapter().getCount(); i++)
            if (((Location) streets.getAdapter().getItem(i)).Street.equals("MAIN ST"))
                streets.getAdapter().getView(i, null, streets).performClick();
        // The picked street fills the box, which filters the list again on a thread of its own
        // (to ALL LOCATIONS and MAIN ST); Next matches the box against that list.
        await(() -> streets.getAdapter().getCount() == 2);
        street.findViewById(R.id.bottom_action_bar_button_right).performClick();

        ActivityController<TimingByLocation> byLocation = next(street, TimingByLocation.class);
        // The header joins the block, direction and street.
        assertEquals("100 N MAIN ST", ((TextView) byLocation.get().findViewById(R.id.activity_timing_by_location_information)).getText().toString());
        shadowOf(byLocation.get()).clickMenuItem(R.id.menu_timing_by_location_timing_entry_wizard);

        TimingEntryWizard wizard = next(byLocation.get(), TimingEntryWizard.class).get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.activity_timing_entry_wizard_viewpager);
        // Page 0 takes the plate. The next page, reached by Next, holds the state list.
        wizard.getFragmentByPosition(0).setValue("CHALK1");
        wizard.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // The state group is read from whichever page the pager now shows, and tag 5 picks state
        // 5.
        RadioGroup states = (RadioGroup) ((Fragment) wizard.getFragmentByPosition(pager.getCurrentItem())).getView().findViewById(R.id.wizard_picklist_radio_group);
        ((RadioButton) states.findViewWithTag(5)).setChecked(true);
        wizard.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // Leaving the state page looks the vehicle up; its answer saves the entry.
        ShadowActivity.IntentForResult lookup = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(VehicleLookup.class.getName(), lookup.intent.getComponent().getClassName());
        // The result returns RESULT_OK with the lookup intent's own extras.
        shadowOf(wizard).receiveResult(lookup.intent, Activity.RESULT_OK, new Intent().putExtras(lookup.intent));
        assertTrue(wizard.isFinishing());

        // The single local entry holds every value picked on the way, with locationid 1 for MAIN
        // ST.
        TimingEntry chalked = localEntries().get(0);
        assertEquals("CHALK1", chalked.platenumber);
        assertEquals(Integer.valueOf(5), chalked.stateid);
        assertEquals("100", chalked.blocknumber);
        assertEquals(Integer.valueOf(1), chalked.directionid);
        assertEquals("MAIN ST", chalked.Location);
        assertEquals(1, chalked.locationid);

        // Cycling the list through pause, stop, restart and resume reloads it, now with the new
        // chalk.
        byLocation.pause().stop().restart().resume();
        ListView rows = (ListView) byLocation.get().findViewById(R.id.activity_timing_by_location_list);
        await(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);

        // The summary's resume sends the modified entries up as a tickup.
        TimingSummary summary = next(byLocation.get(), TimingSummary.class).get();
        assertEquals("Timing By Vehicle", ((TextView) summary.findViewById(R.id.activity_timing_by_location_entry_type)).getText().toString());
        // Polls the server's timing changes until an entry with the same guid and plate appears.
        await(() -> onServer(chalked.guid, "CHALK1"));
        // Pausing stops the list's timing thread before the next test's reset.
        byLocation.pause();
    }

    @Test
    public void anotherUnitsChalkArrivesFromTheServerAndIsTicketedOrDeleted() throws Exception {
        TimingEntry other = new TimingEntry();
        other.guid = UUID.randomUUID();
        // Chalked an hour earlier by badge 2 of unit UB at ELM ST (location 4), and put on the
        // server directly.
        other.ChalkTime = new Date(System.currentTimeMillis() - 3600000L);
        other.badgeid = 2;
        other.UnitID = "UB";
        other.agencyid = 1;
        other.precinctid = 1;
        other.platenumber = "OTHER2";
        other.stateid = 1;
        other.Location = "ELM ST";
        other.locationid = 4;
        // ImportTimingData takes the entries as the XML built by TimingEntryArrayToXML.
        assertTrue(new AIMSAPI(AIMSMobile.context).ImportTimingData(TimingEntry.TimingEntryArrayToXML(new TimingEntry[] { other })));
        // Its photo goes up as the app sends one (from this device here, which then keeps no copy).
        String photo = "T-" + other.guid + "-0.jpg";
        // The photo's name ties it to the chalk's guid with index 0.
        Files.write(AIMSMobile.unsentTimingDir.toPath().resolve(photo), new byte[] { 1, 2, 3 });
        RealtimeUploads.CheckAndSendImages(AIMSMobile.context, new AIMSAPI(AIMSMobile.context));
        // Files.delete throws when the file is missing, so this also checks that sending left the
        // photo in timingDir.
        Files.delete(AIMSMobile.timingDir.toPath().resolve(photo));

        Location elm = new Location();
        elm.Street = "ELM ST";
        elm.locationid = 4;
        // The local table is empty for ELM ST, so the list's only row can only come from the
        // server.
        ActivityController<TimingByLocation> byLocation = Robolectric.buildActivity(TimingByLocation.class, new Intent().putExtra("location", elm)).setup();
        ListView rows = (ListView) byLocation.get().findViewById(R.id.activity_timing_by_location_list);
        // The timing thread pulls the server's changes and refreshes the list.
        await(() -> rows.getAdapter().getCount() == 1);
        // The adapter's item is the TimingEntry itself, so its guid can be compared directly.
        TimingEntry arrived = (TimingEntry) rows.getAdapter().getItem(0);
        assertEquals(other.guid, arrived.guid);

        rows.performItemClick(null, 0, 0);
        TimingSummary summary = next(byLocation.get(), TimingSummary.class).get();
        // The summary brings the entry's media down.
        await(() -> Files.exists(AIMSMobile.timingDir.toPath().resolve(photo)));
        // The issue button starts IssueTicket with a Ticket filled from the chalk, including its
        // guid and chalk time.
        summary.findViewById(R.id.activity_timing_by_location_detail_dialog_issue_button).performClick();
        Intent issue = shadowOf(summary).getNextStartedActivity();
        assertEquals(IssueTicket.class.getName(), issue.getComponent().getClassName());
        Ticket ticket = (Ticket) issue.getSerializableExtra("ticket");
        assertEquals("OTHER2", ticket.Vehicle.PlateNumber);
        assertEquals(other.guid, ticket.timingEntryGUID);
        // Chalk times are compared in whole seconds, so a round trip that drops milliseconds still
        // matches.
        assertEquals(other.ChalkTime.getTime() / 1000, ticket.timeCheckInfo.chalkTime.getTime() / 1000);

        // The summary is opened again to take the delete path.
        rows.performItemClick(null, 0, 0);
        summary = next(byLocation.get(), TimingSummary.class).get();
        summary.findViewById(R.id.activity_timing_by_location_detail_dialog_button_delete).performClick();
        // Nothing is deleted until the officer confirms.
        assertFalse(summary.isFinishing());
        accept("Are you sure you want to delete this timing entry?");
        assertTrue(summary.isFinishing());
        // Deleting marks the local entry Removed rather than dropping its row, and the reloaded
        // list then leaves it out.
        assertTrue(localEntries().get(0).Removed);
        byLocation.pause().stop().restart().resume();
        await(() -> rows.getAdapter().getCount() == 0);
        byLocation.pause();
    }

    @Test
    public void chalkingAPlateAlreadyChalkedHereOpensTheEarlierChalk() throws Exception {
        // An hour-old TWICE1 chalk on MAIN ST is saved as one already made by this unit.
        TimingEntry earlier = mainStreetChalk("TWICE1");
        earlier.ChalkTime = new Date(System.currentTimeMillis() - 3600000L);
        saveLocally(earlier);

        Location main = new Location();
        main.Street = "MAIN ST";
        main.locationid = 1;
        // The list opens for MAIN ST, location 1, the same place as the earlier chalk.
        ActivityController<TimingByLocation> byLocation = Robolectric.buildActivity(TimingByLocation.class, new Intent().putExtra("location", main)).setup();
        shadowOf(byLocation.get()).clickMenuItem(R.id.menu_timing_by_location_timing_entry_wizard);
        TimingEntryWizard wizard = next(byLocation.get(), TimingEntryWizard.class).get();
        // The wizard covers the list, which stops the list's timing thread.
        byLocation.pause();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.activity_timing_entry_wizard_viewpager);
        wizard.getFragmentByPosition(0).setValue("TWICE1");
        wizard.findViewById(R.id.bottom_action_bar_button_right).performClick();
        RadioGroup states = (RadioGroup) ((Fragment) wizard.getFragmentByPosition(pager.getCurrentItem())).getView().findViewById(R.id.wizard_picklist_radio_group);
        ((RadioButton) states.findViewWithTag(5)).setChecked(true);
        // Leaving the state page with TWICE1 in state 5 brings up the duplicate prompt accepted
        // below.
        wizard.findViewById(R.id.bottom_action_bar_button_right).performClick();

        // View Details shows the chalk already there, with its own chalk time.
        accept("Timing Entry already exists for current Block Number, Direction and Location. View Details?");
        Intent details = shadowOf(wizard).getNextStartedActivity();
        assertEquals(TimingSummary.class.getName(), details.getComponent().getClassName());
        // The matching guid shows the summary opened the earlier chalk, not a new one.
        assertEquals(earlier.guid, ((TimingEntry) details.getSerializableExtra("timing_entry")).guid);
        // The paused list's timing thread ends at its next pass, a second on; a pass after the
        // next test's reset would take that test's download.
        Thread.sleep(2000);
    }

    @Test
    public void chalksSentOnceAreNotSentAgain() throws Exception {
        TimingEntry[] chalks = { mainStreetChalk("ONCE0"), mainStreetChalk("ONCE1") };
        // Both chalks are stored as modified, so one upload pass sends both.
        saveLocally(chalks);
        RealtimeUploads.CheckAndSendModifiedTimingEntriesAsZip(AIMSMobile.context, new AIMSAPI(AIMSMobile.context));
        assertTrue(onServer(chalks[0].guid, "ONCE0") && onServer(chalks[1].guid, "ONCE1"));

        // Nothing changed since: a second pass sends nothing, so a server that never had them still hasn't.
        BackEnd other = BackEnd.start(0, TestDataSet.DIR);
        try {
            StandInBackEnd.pointAt(other.getPort());
            RealtimeUploads.CheckAndSendModifiedTimingEntriesAsZip(AIMSMobile.context, new AIMSAPI(AIMSMobile.context));
            // Neither chalk reached the new server, so the second pass sent neither.
            assertFalse(onServer(chalks[0].guid, "ONCE0") || onServer(chalks[1].guid, "ONCE1"));
        } finally {
            // Stopping in finally frees the second server even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void chalkNotSentWhileTheServerIsDownIsSentLater() throws Exception {
        TimingEntry chalk = mainStreetChalk("LATER1");
        saveLocally(chalk);
        // No server answers: the upload is not sent, so the chalk stays to be sent.
        int closed;
        // Closing the socket at the end of the try leaves its port with no listener, so the upload
        // to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        StandInBackEnd.pointAt(closed);
        // This pass reaches no server, so the chalk stays marked to be sent.
        RealtimeUploads.CheckAndSendModifiedTimingEntriesAsZip(AIMSMobile.context, new AIMSAPI(AIMSMobile.context));

        // Pointing back at StandInBackEnd lets the next pass reach the server and send the chalk.
        StandInBackEnd.point();
        RealtimeUploads.CheckAndSendModifiedTimingEntriesAsZip(AIMSMobile.context, new AIMSAPI(AIMSMobile.context));
        assertTrue(onServer(chalk.guid, "LATER1"));
    }

    /** Under the native graphics that the start command draws with. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChalksPhotoIsShownOnItsImagesPage() throws Exception {
        // Realtime upload is turned off for this test, which only reads a file from timingDir.
        AIMSMobile.preferences.putString(R.string.setting_realtime_upload_type_data, RealtimeAlarm.RealtimeUploadType.NoRealtime.toString());
        TimingEntry chalk = new TimingEntry();
        chalk.guid = UUID.randomUUID();
        // mkdirs makes sure timingDir exists, because Files.copy needs the parent directory of its
        // target.
        AIMSMobile.timingDir.mkdirs();
        // The random guid gives a file name that cannot already exist, since Files.copy throws if
        // the target exists. The -1 suffix is the photo index.
        Files.copy(getClass().getResourceAsStream("/com/garroro/aimsmobile/api/plate.jpg"), new File(AIMSMobile.timingDir, "T-" + chalk.guid + "-1.jpg").toPath());

        ViewTimingImages images = Robolectric.buildActivity(ViewTimingImages.class, new Intent().putExtra("timing_entry", chalk)).setup().get();
        ListView rows = (ListView) images.findViewById(R.id.activity_view_timing_list);
        assertEquals(1, rows.getAdapter().getCount());
        ImageView preview = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.activity_view_timing_image_row_preview);
        // A width above zero shows the file was decoded into a real bitmap.
        assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() > 0);
    }

    /** A chalk made now by this unit (badge 1, unit UA) on MAIN ST, state 5. */
    private static TimingEntry mainStreetChalk(String plate) {
        TimingEntry chalk = new TimingEntry();
        chalk.guid = UUID.randomUUID();
        chalk.ChalkTime = new Date();
        chalk.badgeid = 1;
        chalk.UnitID = "UA";
        chalk.agencyid = 1;
        chalk.precinctid = 1;
        chalk.platenumber = plate;
        chalk.stateid = 5;
        chalk.Location = "MAIN ST";
        // Location 1 is MAIN ST, as in the wizard test, so these chalks belong to that street's
        // list.
        chalk.locationid = 1;
        return chalk;
    }

    /** Stored as the wizard stores a chalk: in the local table, marked modified. */
    private static void saveLocally(TimingEntry... chalks) {
        TimingSQLiteHelper db = new TimingSQLiteHelper(AIMSMobile.context);
        synchronized (TimingSQLiteHelper.getLockingObject()) {
            db.open();
            for (TimingEntry chalk : chalks)
                db.insertTimingEntryLocal(chalk, true);
            db.close();
        }
    }

    private static List<TimingEntry> localEntries() {
        TimingSQLiteHelper db = new TimingSQLiteHelper(AIMSMobile.context);
        synchronized (TimingSQLiteHelper.getLockingObject()) {
            db.open();
            // Every local entry is returned, removed ones included, which is how the delete test
            // can read Removed on it.
            List<TimingEntry> entries = db.getAllLocalEntries();
            db.close();
            return entries;
        }
    }

    /** What the server hands every unit in its timing changes. */
    private static boolean onServer(UUID guid, String plate) {
        try {
            // A chalk counts as arrived only if an entry in the server's changes has both the same
            // guid and the same plate.
            for (TimingEntry e : new AIMSAPI(AIMSMobile.context).GetTimingDeltaData(0).Entries)
                if (e.guid.equals(guid) && plate.equals(e.platenumber))
                    return true;
            return false;
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so the method declares no checked exception
            // and can sit inside the lambdas passed to await.
            throw new AssertionError(e);
        }
    }
}
