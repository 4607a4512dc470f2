/*
 * Drives the non-vehicle ticket screens end to end under Robolectric and checks what they leave in
 * the XML data files and on the back end. Tests seed observations in one of two ways:
 * observedOnAnotherUnit uploads a zipped Tickets.xml to this test's back end, and observedHere
 * saves one locally. They then work EditNonVehicleTickets, IssueNonVehicleTicket,
 * ViewNonVehicleTicket, AddObservation or ViewObservations by clicks and dialog answers. The
 * @Before method has to run first, because it starts the server the helpers upload to and deletes
 * the shared data files so no earlier test's records are seen. Worker threads are waited out by
 * settle and awaitFinish, which sleep and idle the main looper in bounded loops, and @After stops
 * the server under the realtime lock.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import static com.garroro.aimsmobile.Screens.accept;
import static com.garroro.aimsmobile.Screens.next;
import static com.garroro.aimsmobile.Screens.optionsMenu;
import static com.garroro.aimsmobile.Screens.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.algorithms.SaveNonVehicleTicket;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TicketDeliveryOptions;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCVoidFragmentDialog;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.issue_ticket.EditTickets;
import com.garroro.aimsmobile.realtime.RealtimeUploads;
import com.garroro.aimsmobile.sync.SyncService;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.XmlDataFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.BackEnd;

/**
 * Non-vehicle ("code enforcement") tickets: the list of observed tickets and a new observation
 * (EditNonVehicleTickets, IssueNonVehicleTicket), and what ViewNonVehicleTicket does with one.
 * Badge 1 of the demo data set is logged in; the back-end stand-in answers the lookups and the
 * realtime uploads; the printer is a Bluetooth iMZ220. Main opens EditNonVehicleTickets only with
 * a non-vehicle ticket licence, which no unit has here, so the list is started with Main's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class NonVehicleTicketJobsTest {
    private BackEnd server;

    /**
     * Order matters: the data set is placed and badge 1 logged in before anything reads settings.
     * The server is then started and pointed at before any upload, and the printer settings and an
     * enabled Bluetooth adapter give PrinterActivity a device to look for.
     */
    @Before
    public void loggedInWithAPrinterAndTheBackEnd() throws Exception {
        TestDataSet.place();
        TestDataSet.loginBadge1();
        // A back end of its own for each test, so no observation is left from another.
        server = BackEnd.start(0, TestDataSet.DIR);
        // Every realtime tickup carries the device's id (set here) and the licence file a sync leaves.
        StandInBackEnd.pointAt(server.getPort());
        // UN is also the prefix of the numbers observedHere uses, so local observations look like
        // this unit's own.
        AIMSMobile.preferences.putString(R.string.setting_device_unitid, "UN");
        // The key file content is arbitrary; the tickups only need the file to exist.
        Files.write(Licensing.GetLicenseKeyFile().toPath(), "UN-KEY".getBytes());
        // The tests share one process and its data files: start from none, as after a sync.
        for (File f : new File[] { DataFiles.Tickets_xml, DataFiles.TicketVoids_xml, DataFiles.TicketIssueObs_xml, DataFiles.TicketIssueObsLog_xml,
                DataFiles.CompliedObservations_xml, DataFiles.ObservationVoids_xml, DataFiles.TicketObservations_xml })
            f.delete();
        // Clears the realtime upload state left in the shared process by an earlier test.
        RealtimeUploads.ResetValues(AIMSMobile.context);
        // A busy flag left set by an earlier test would otherwise carry into this one.
        AIMSMobile.setBusy(false);
        AIMSMobile.preferences.putString(R.string.setting_printer_type, "iMZ220");
        AIMSMobile.preferences.putString(R.string.setting_printer_mac_address, "00:11:22:33:44:55");
        // Without an enabled adapter the printer screen would not see Bluetooth as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Taking realtime_lock means the server is never stopped in the middle of an upload that holds
     * the lock.
     */
    @After
    public void stopTheBackEnd() {
        // Let a running upload finish first.
        synchronized (RealtimeUploads.realtime_lock) {
            server.stop();
        }
    }

    /** An observation another unit made and uploaded (with a delivery option other than NONE: a ticket it issued). */
    private void observedOnAnotherUnit(String number, TicketDeliveryOptions delivery) throws Exception {
        // Builds a one-entry Tickets.xml keyed by the ticket number, with badge 2 as both issuer
        // and observer. It zips the file into a tickup and sends it through
        // SyncService.SendTickupFile, so the observation exists only on the server and not in this
        // unit's data files.
        File xml = new File(AIMSMobile.tempDir, "other/Tickets.xml");
        xml.getParentFile().mkdirs();
        HashMap<String, Object> ticket = new HashMap<>();
        ticket.put(DataFields.TICKET_NUMBER.toString(), number);
        ticket.put(DataFields.AGENCYID.toString(), 1);
        ticket.put(DataFields.BADGEID.toString(), 2);
        ticket.put(DataFields.OBSERVER_BADGEID.toString(), 2);
        // IssueNonVehicleTicket's Observe stores the time of the observation as both dates.
        Date observed = new Date(System.currentTimeMillis() - 86400000L);
        ticket.put(DataFields.TICKET_OBSERVED_DATE_TIME.toString(), observed);
        ticket.put(DataFields.TICKET_ISSUE_DATE_TIME.toString(), observed);
        ticket.put(DataFields.LOCATION_STREET.toString(), "ELM ST");
        ticket.put(DataFields.TICKET_DELIVERY_OPTION.toString(), delivery.toString());
        ticket.put(DataFields.TICKET_CONTACT_STREET1.toString(), "7 ELM ST");
        ticket.put(DataFields.TICKET_CONTACT_ACCOUNT_NUMBER.toString(), "A77");
        ticket.put(DataFields.VIOLCODEID_0.toString(), 1);
        // Written under tempDir/other, so this unit's own DataFiles.Tickets_xml is left untouched.
        XmlDataFile.WriteEntry(xml, number, ticket);
        File tickup = new File(AIMSMobile.tempDir, "Tickup.UO.20240101120000-1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tickup))) {
            out.putNextEntry(new ZipEntry(xml.getName()));
            out.write(Files.readAllBytes(xml.toPath()));
            out.closeEntry();
        }
        // A refused upload fails the test at once, instead of surfacing later as an empty list.
        assertTrue(SyncService.SendTickupFile(tickup, new AIMSAPI(AIMSMobile.context)));
    }

    /** An observation saved on this unit as IssueNonVehicleTicket's Observe saves it, as the list has it. */
    private static Ticket observedHere(String number) throws Exception {
        // Saves through SaveNonVehicleTicket.save and returns the ticket as GetObservedTickets
        // reads it back, so tests work with the stored form rather than the object built here.
        // Index 0 is the new ticket because @Before empties the data files and each test calls
        // this at most once.
        Ticket ticket = new Ticket();
        ticket.Number = number;
        ticket.IssueDate = new Date();
        ticket.ObservedDate = ticket.IssueDate;
        ticket.badgeid = 1;
        ticket.ObservedBadgeid = 1;
        ticket.Location.precinctid = 1;
        ticket.Location.Street = "MAIN ST";
        ticket.AccountContact.Street1 = "12 MAIN ST";
        // One violation, so the ticket satisfies whatever the list and view screens read from its
        // violations.
        ticket.setViolation(0, new ViolationInfo(1), true);
        // Delivery NONE is what marks it as an observation and not an issued ticket.
        ticket.delivery_option = TicketDeliveryOptions.NONE;
        SaveNonVehicleTicket.save(ticket);
        return GetTickets.GetObservedTickets()[0];
    }

    /** Lets the screen's worker threads post their results. */
    private static void settle() throws InterruptedException {
        // Runs 20 rounds of a 25 ms sleep followed by a main-looper idle, about half a second in
        // all. It checks no condition, so results posted later than that are missed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the ticket numbers in adapter order. The adapter is null-checked on every pass, so a
     * list whose loader has not yet set one yields an empty list.
     */
    private static List<String> listed(EditNonVehicleTickets list) {
        ListView rows = (ListView) list.findViewById(R.id.activity_edit_non_vehicle_tickets_list);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
            numbers.add(((Ticket) rows.getAdapter().getItem(i)).Number);
        return numbers;
    }

    /**
     * Waits up to 100 rounds. Each round sleeps 50 ms and advances the main looper's clock by 300
     * ms so delayed posts run, then the final assertion fails the test if the screen never
     * finished.
     */
    private static void awaitFinish(Activity screen) throws InterruptedException {
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(screen.isFinishing());
    }

    /**
     * The "edit" extra is added only when asked for, so otherwise it is absent rather than false.
     */
    private static ViewNonVehicleTicket view(Ticket ticket, boolean fromEditTickets) {
        Intent intent = new Intent().putExtra("ticket", ticket);
        if (fromEditTickets)
            intent.putExtra("edit", true);
        // setup() takes the screen through create, start and resume, so its views can be queried
        // at once.
        return Robolectric.buildActivity(ViewNonVehicleTicket.class, intent).setup().get();
    }

    /**
     * Chooses the menu item and accepts its confirmation, which finishes the view and starts the
     * void dialog. It then types the reason into that dialog and presses its right button. The
     * dialog is returned so callers can check it finished and what was stored.
     */
    private static EDCVoidFragmentDialog voidFromMenu(ViewNonVehicleTicket view, int item, String confirm, String reason) {
        assertNotNull(optionsMenu(view).findItem(item));
        shadowOf(view).clickMenuItem(item);
        accept(confirm);
        assertTrue(view.isFinishing());
        // The dialog is built from the intent the view started, because nothing launches it on its
        // own here.
        EDCVoidFragmentDialog dialog = next(view, EDCVoidFragmentDialog.class).get();
        ((EditText) dialog.findViewById(R.id.wizard_textbox_w_picklist_entrybox)).setText(reason);
        dialog.findViewById(R.id.bottom_action_bar_button_right).performClick();
        return dialog;
    }

    /**
     * Rereads the file on every call, so the value returned is what is on disk after the screen's
     * save and not a cached copy.
     */
    private static Object stored(File file, String number, DataFields field) throws Exception {
        XmlDataFile xml = new XmlDataFile(file);
        xml.ReadFile();
        return xml.getValue(number).get(field.toString());
    }

    /**
     * Two server observations are seeded: UO00077 with NONE and UO00076 with PRINT. Only the first
     * counts as an open observation, so the list shows just that one. A new observation is then
     * walked through every page to the save screen, stored with delivery NONE, and sent to a
     * printer screen that closes without printing.
     */
    @Test
    public void theListShowsTheServersObservationsAndANewOneIsObservedWithoutPrinting() throws Exception {
        observedOnAnotherUnit("UO00077", TicketDeliveryOptions.NONE);
        observedOnAnotherUnit("UO00076", TicketDeliveryOptions.PRINT);
        ActivityController<EditNonVehicleTickets> screen = Robolectric.buildActivity(EditNonVehicleTickets.class).setup();
        EditNonVehicleTickets list = screen.get();
        settle();
        // UO00076 is missing because its PRINT delivery marks it as an issued ticket.
        assertEquals(List.of("UO00077"), listed(list));
        ListView rows = (ListView) list.findViewById(R.id.activity_edit_non_vehicle_tickets_list);
        // Builds row 0's view from the adapter to read the location sublabel, which shows the
        // observation's street.
        assertEquals("ELM ST", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.activity_edit_non_vehicle_tickets_row_sublabel_location)).getText().toString());

        list.findViewById(R.id.bottom_action_bar_button_right).performClick();
        IssueNonVehicleTicket issue = next(list, IssueNonVehicleTicket.class).get();
        ViewPager pager = (ViewPager) issue.findViewById(R.id.activity_issue_non_vehicle_ticket_viewpager);
        // Account and id numbers, address, state, by-law, violation, block/street, street, public
        // comments, summary: type or pick on each.
        while (issue.getDataField(pager.getCurrentItem()) != DataFields.NVT_SAVE_SCREEN) {
            View page = ((Fragment) issue.getFragmentByPosition(pager.getCurrentItem())).getView();
            DataFields field = issue.getDataField(pager.getCurrentItem());
            // No account or id number is known: the contact is found by its address.
            for (int id : field == DataFields.TICKET_CONTACT_ACCOUNT_NUMBER || field == DataFields.TICKET_CONTACT_ID_NUMBER ? new int[0]
                    : new int[] { R.id.wizard_nvt_street1_entrybox, R.id.wizard_textbox_entrybox, R.id.wizard_textbox_w_picklist_entrybox }) {
                // A page has at most one of these boxes; findViewById returns null for the others,
                // and those are skipped.
                EditText text = (EditText) page.findViewById(id);
                if (text != null)
                    text.setText("12 MAIN ST");
            }
            RadioGroup picklist = (RadioGroup) page.findViewById(R.id.wizard_picklist_radio_group);
            // The first choice is picked only where the page has a picklist with entries.
            if (picklist != null && picklist.getChildCount() > 0)
                ((RadioButton) picklist.getChildAt(0)).setChecked(true);
            int before = pager.getCurrentItem();
            issue.findViewById(R.id.bottom_action_bar_button_right).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pager.getCurrentItem() > before);
        }
        // The number is read before the save click, because the save finishes the screen.
        String number = issue.ticket.Number;
        ((Fragment) issue.getFragmentByPosition(pager.getCurrentItem())).getView().findViewById(R.id.wizard_wizard_non_vehicle_ticket_save).performClick();

        assertEquals("NONE", stored(DataFiles.Tickets_xml, number, DataFields.TICKET_DELIVERY_OPTION));
        assertNotNull(stored(DataFiles.Tickets_xml, number, DataFields.TICKET_OBSERVED_DATE_TIME));
        assertEquals("12 MAIN ST", stored(DataFiles.Tickets_xml, number, DataFields.TICKET_CONTACT_STREET1));
        // The street typed on the location street page, not the one parsed from the address.
        assertEquals("12 MAIN ST", stored(DataFiles.Tickets_xml, number, DataFields.LOCATION_STREET));
        // An observation goes to the printer screen, which closes without printing.
        PrinterActivity printer = next(issue, PrinterActivity.class).get();
        awaitFinish(printer);
        // The first status message is still showing, which proves the screen closed before any
        // printing began.
        assertEquals("Finding the printer...", ((TextView) printer.findViewById(R.id.activity_printer_text_view)).getText().toString());
        // Hands the printer's result back to the issue screen, whose handling of it finishes that
        // screen.
        returnResult(printer, issue);
        assertTrue(issue.isFinishing());

        // Pausing and resuming makes the list reload, so the new local observation joins UO00077
        // for a count of 2.
        screen.pause().resume();
        settle();
        assertEquals(2, listed(list).size());
        assertTrue(listed(list).contains(number));
    }

    /**
     * The server observation carries account number A77 and the local one has none, so sorting by
     * account number puts UN00005 last.
     */
    @Test
    public void sortingByAccountNumberListsAnObservationWithoutOneLast() throws Exception {
        observedOnAnotherUnit("UO00079", TicketDeliveryOptions.NONE);
        observedHere("UN00005");
        EditNonVehicleTickets list = Robolectric.buildActivity(EditNonVehicleTickets.class).setup().get();
        settle();
        shadowOf(list).clickMenuItem(R.id.menu_view_non_vehicle_ticket_sort_by_account_num);
        settle();
        assertEquals(List.of("UO00079", "UN00005"), listed(list));
    }

    @Test
    public void issuingAnObservationFromTheListRecordsItPrintsItAndUploadsIt() throws Exception {
        observedOnAnotherUnit("UO00078", TicketDeliveryOptions.NONE);
        // Three arbitrary bytes are enough, since only the existence of the ticket's signature
        // image is checked afterwards.
        File signature = new File(AIMSMobile.tempDir, "2.sgn");
        Files.write(signature.toPath(), new byte[] { 1, 2, 3 });
        EditNonVehicleTickets list = Robolectric.buildActivity(EditNonVehicleTickets.class).setup().get();
        settle();
        ((ListView) list.findViewById(R.id.activity_edit_non_vehicle_tickets_list)).performItemClick(null, 0, 0);
        ViewNonVehicleTicket view = next(list, ViewNonVehicleTicket.class).get();

        // The right button issues the viewed observation, which first asks for confirmation.
        view.findViewById(R.id.bottom_action_bar_button_right).performClick();
        accept("Would you like to issue this ticket?");

        // The issuing badge is the one logged in (1), not the observer (2).
        assertEquals(1, stored(DataFiles.TicketIssueObs_xml, "UO00078", DataFields.BADGEID));
        assertEquals(1, stored(DataFiles.TicketIssueObsLog_xml, "UO00078", DataFields.BADGEID));
        // The observer's pending signature (badge 2) becomes the ticket's.
        assertTrue(new File(AIMSMobile.signaturesDir, "UO00078.png").exists());
        PrinterActivity printer = next(view, PrinterActivity.class).get();
        assertEquals("UO00078", ((Ticket) printer.getIntent().getSerializableExtra("object")).Number);
        awaitFinish(printer);
        // This time printing runs to completion, unlike the observation save in the first test.
        assertEquals("Printing Completed!", ((TextView) printer.findViewById(R.id.activity_printer_text_view)).getText().toString());
        returnResult(printer, view);
        assertTrue(view.isFinishing());

        // Once the upload is in, the back end no longer lists the observation.
        AIMSAPI api = new AIMSAPI(AIMSMobile.context);
        // The upload runs in the background, so the lookup is polled up to 100 times at 100 ms
        // intervals, about 10 s, before the final check.
        for (int i = 0; i < 100 && api.LookupObservedNonVehicleTickets().length > 0; i++)
            Thread.sleep(100);
        assertEquals(0, api.LookupObservedNonVehicleTickets().length);
    }

    /**
     * A local observation shows the complied button. Confirming records the date and badge in
     * CompliedObservations.xml and closes the view, and the observation then drops out of
     * GetObservedTickets.
     */
    @Test
    public void markingCompliedRecordsItAndDropsTheObservation() throws Exception {
        ViewNonVehicleTicket view = view(observedHere("UN00001"), false);
        View complied = view.findViewById(R.id.activity_view_non_vehicle_ticket_mark_complied);
        assertEquals(View.VISIBLE, complied.getVisibility());
        complied.performClick();
        accept("Would you like to mark this observation as complied?");

        assertNotNull(stored(DataFiles.CompliedObservations_xml, "UN00001", DataFields.OBSERVATION_COMPLIED_DATE));
        assertEquals(1, stored(DataFiles.CompliedObservations_xml, "UN00001", DataFields.BADGEID));
        assertTrue(view.isFinishing());
        assertEquals(0, GetTickets.GetObservedTickets().length);
    }

    @Test
    public void anAddedObservationIsSavedAndShownWithTheTicketsObservations() throws Exception {
        // The center button leads to AddObservation once its confirmation is accepted.
        ViewNonVehicleTicket view = view(observedHere("UN00002"), false);
        view.findViewById(R.id.bottom_action_bar_button_center).performClick();
        accept("Would you like to add an additional observation?");
        AddObservation add = next(view, AddObservation.class).get();
        ViewPager pager = (ViewPager) add.findViewById(R.id.activity_add_observation_wizard_viewpager);
        // Date (now), public comment, private comment, Finish.
        add.findViewById(R.id.bottom_action_bar_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One comment goes onto each of the two comment pages. The press after the second comment
        // finishes the wizard.
        for (String comment : new String[] { "STILL THERE", "CALLED OWNER" }) {
            EditText text = (EditText) ((Fragment) add.getFragmentByPosition(pager.getCurrentItem())).getView().findViewById(R.id.wizard_textbox_w_picklist_entrybox);
            text.setText(comment);
            add.findViewById(R.id.bottom_action_bar_button_right).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(add.isFinishing());
        XmlDataFile observations = new XmlDataFile(DataFiles.TicketObservations_xml);
        observations.ReadFile();
        // Observations are not keyed by ticket number, so the single entry is found through
        // getKeys()[0].
        assertEquals(1, observations.getCount());
        HashMap<String, Object> saved = observations.getValue(observations.getKeys()[0]);
        assertEquals("UN00002", saved.get(DataFields.TICKET_NUMBER.toString()));
        assertEquals("STILL THERE", saved.get(DataFields.OBSERVATION_PUBLIC_COMMENT.toString()));
        assertEquals("CALLED OWNER", saved.get(DataFields.OBSERVATION_PRIVATE_COMMENT.toString()));

        // The admin menu's observations item opens ViewObservations for this ticket, which lists
        // the entry just added.
        shadowOf(view).clickMenuItem(R.id.menu_view_admin_ticket_observations);
        ViewObservations list = next(view, ViewObservations.class).get();
        settle();
        ListView rows = (ListView) list.findViewById(R.id.activity_view_observations_list);
        assertEquals(1, rows.getAdapter().getCount());
    }

    /**
     * Voiding a local observation stores the reason under its number in ObservationVoids.xml and
     * removes it from the observed list.
     */
    @Test
    public void voidingTheObservationRecordsItAndDropsIt() throws Exception {
        EDCVoidFragmentDialog dialog = voidFromMenu(view(observedHere("UN00003"), false), R.id.menu_view_admin_obs_void,
                "Would you like to void this observation?", "DUPLICATE");

        assertEquals("DUPLICATE", stored(DataFiles.ObservationVoids_xml, "UN00003", DataFields.TICKET_VOID_REASON));
        assertTrue(dialog.isFinishing());
        assertEquals(0, GetTickets.GetObservedTickets().length);
    }

    /**
     * The ticket is opened through the EditTickets list rather than the view helper, so the view
     * is reached the way EditTickets starts it. Voiding writes the reason to both TicketVoids.xml
     * and TicketVoidLog.xml, and accepting the reissue offer starts ReissueNonVehicleTicket with
     * the same ticket.
     */
    @Test
    public void voidingTheTicketFromEditTicketsRecordsItAndOffersTheReissue() throws Exception {
        Ticket ticket = observedHere("UN00004");
        EditTickets tickets = Robolectric.buildActivity(EditTickets.class).setup().get();
        ((ListView) tickets.findViewById(R.id.activity_edit_tickets_list)).performItemClick(null, 0, 0);
        ViewNonVehicleTicket view = next(tickets, ViewNonVehicleTicket.class).get();
        EDCVoidFragmentDialog dialog = voidFromMenu(view, R.id.menu_view_admin_ticket_void, "Would you like to void this ticket?", "WRONG ADDRESS");

        assertEquals("WRONG ADDRESS", stored(DataFiles.TicketVoids_xml, ticket.Number, DataFields.TICKET_VOID_REASON));
        assertEquals("WRONG ADDRESS", stored(DataFiles.TicketVoidLog_xml, ticket.Number, DataFields.TICKET_VOID_REASON));
        accept("Would you like to reissue the voided ticket?");
        assertTrue(dialog.isFinishing());
        // The reissue intent is checked without starting the activity.
        Intent reissue = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ReissueNonVehicleTicket.class.getName(), reissue.getComponent().getClassName());
        assertEquals("UN00004", ((Ticket) reissue.getSerializableExtra("ticket")).Number);
        // Once the ticket and its void are sent up, the back end does not offer it as an observation.
        AIMSAPI api = new AIMSAPI(AIMSMobile.context);
        // Holding the realtime lock while calling both senders directly keeps a background upload
        // from running between them. The ticket and its void are therefore both on the server
        // before the lookup runs.
        synchronized (RealtimeUploads.realtime_lock) {
            RealtimeUploads.CheckAndSendTickets(AIMSMobile.context, api);
            RealtimeUploads.CheckAndSendTicketVoids(AIMSMobile.context, api);
        }
        assertEquals(0, api.LookupObservedNonVehicleTickets().length);
    }

    /** Deleting the ticket's only observation from its dialog empties the list. */
    @Test
    public void deletingTheOnlyObservationEmptiesTheList() throws Exception {
        // The observation is stored through AddObservation's static AddNewObservation, which skips
        // the wizard. The list is then opened with the ticket number as the "number" extra.
        Observation observation = new Observation();
        observation.ticket_number = observedHere("UN00006").Number;
        observation.badgeid = 1;
        observation.observation_date = new Date();
        observation.public_comment = "STILL THERE";
        AddObservation.AddNewObservation(observation);
        ViewObservations list = Robolectric.buildActivity(ViewObservations.class, new Intent().putExtra("number", "UN00006")).setup().get();
        settle();
        ListView rows = (ListView) list.findViewById(R.id.activity_view_observations_list);
        assertEquals(1, rows.getAdapter().getCount());

        // A row click opens the observation dialog, and its delete button asks for confirmation
        // before removing the entry.
        rows.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.activity_view_observations_dialog_button_delete).performClick();
        accept("Are you sure you want to delete this observation?");
        settle();
        // The same adapter now reports 0 rows, so the list was refreshed in place after the
        // delete.
        assertEquals(0, rows.getAdapter().getCount());
    }
}
