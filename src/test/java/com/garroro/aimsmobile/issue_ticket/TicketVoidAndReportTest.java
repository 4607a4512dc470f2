/*
 * Tests for voiding, reprinting and reissuing a stored vehicle ticket, uploading the void and
 * printing the Issued Tickets report. SaveTicket writes the ticket file and GetTickets reads it
 * back. The void dialog writes the void file and void log, removes the ticket and offers the
 * reissue. RealtimeUploads sends tickets and voids to the back end, whose answer is read through
 * AIMSAPI.LookupPlate. The tests share the process's data files and preferences. Setup deletes the
 * ticket and void files and resets upload state. Uploads are made under
 * RealtimeUploads.realtime_lock, and the tests take that lock too.
 */
package com.garroro.aimsmobile.issue_ticket;

import static com.garroro.aimsmobile.Screens.accept;
import static com.garroro.aimsmobile.Screens.awaitStatus;
import static com.garroro.aimsmobile.Screens.next;
import static com.garroro.aimsmobile.Screens.optionsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.algorithms.SaveTicket;
import com.garroro.aimsmobile.algorithms.VoidTicket;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.reports.Report;
import com.garroro.aimsmobile.data.reports.ReportPage;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCVoidFragmentDialog;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.hardware.printers.ReportPrinterActivity;
import com.garroro.aimsmobile.realtime.RealtimeUploads;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Voiding, reprinting and reissuing a stored vehicle ticket from ViewTicket (the screen EditTickets
 * opens for it), and the Issued Tickets report printed from Main's menu. Badge 1 of the demo data
 * set is logged in; the back-end stand-in answers the realtime upload; the printer is a Bluetooth
 * iMZ220.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketVoidAndReportTest {
    @Before
    public void loggedInWithAPrinterAndTheBackEnd() throws Exception {
        TestDataSet.place();
        TestDataSet.loginBadge1();
        // Every realtime tickup carries the device's id (set here) and the licence file a sync leaves.
        StandInBackEnd.point();
        // Photo names start with this unit id, as in UV.UV00001.1.jpg below.
        AIMSMobile.preferences.putString(R.string.setting_device_unitid, "UV");
        Files.write(Licensing.GetLicenseKeyFile().toPath(), "UV-KEY".getBytes());
        // The tests share one process and its data files: start from none, as after a sync.
        for (File f : new File[] { DataFiles.Tickets_xml, DataFiles.TicketsLog_xml, DataFiles.TicketVoids_xml, DataFiles.TicketVoidLog_xml })
            f.delete();
        // Reset together with the deleted files, so upload state and the busy flag match an empty
        // start.
        RealtimeUploads.ResetValues(AIMSMobile.context);
        AIMSMobile.setBusy(false);
        // Printer type and address as the Settings printer dialog stores them. Bluetooth is
        // switched on, so printing can reach the printer.
        AIMSMobile.preferences.putString(R.string.setting_printer_type, "iMZ220");
        AIMSMobile.preferences.putString(R.string.setting_printer_mac_address, "00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A ticket saved as IssueTicket saves it. */
    private static Ticket savedTicket(String number, int badgeid, String plate) throws Exception {
        Ticket ticket = new Ticket();
        ticket.Number = number;
        ticket.IssueDate = new Date();
        ticket.badgeid = badgeid;
        ticket.Vehicle.PlateNumber = plate;
        // State 5 pairs with the plate in the LookupPlate calls (plate, 5) below.
        ticket.Vehicle.stateid = 5;
        SaveTicket.save(ticket);
        // Returns the ticket as read back from the tickets file, the form in which EditTickets
        // hands it to ViewTicket.
        return GetTickets.GetTicketByNumber(number);
    }

    /** ViewTicket as EditTickets opens it for the ticket. */
    private static ViewTicket view(Ticket ticket) {
        return Robolectric.buildActivity(ViewTicket.class, new Intent().putExtra("ticket", ticket)).setup().get();
    }

    /**
     * The void item must be in ViewTicket's menu. Accepting the confirmation closes ViewTicket and
     * starts the void dialog activity, which next() builds from the started intent.
     */
    private static EDCVoidFragmentDialog openVoidDialog(Ticket ticket) {
        ViewTicket view = view(ticket);
        assertNotNull(optionsMenu(view).findItem(R.id.menu_view_ticket_void));
        shadowOf(view).clickMenuItem(R.id.menu_view_ticket_void);
        accept("Would you like to void this ticket?");
        assertTrue(view.isFinishing());
        return next(view, EDCVoidFragmentDialog.class).get();
    }

    @Test
    public void voidWritesTheVoidUploadsItAndOffersTheReissue() throws Exception {
        Ticket ticket = savedTicket("UV00001", 1, "VOID01");
        File photo = new File(AIMSMobile.imageDir, "UV.UV00001.1.jpg");
        AIMSMobile.imageDir.mkdirs();
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        // Read before voiding because the reissue claims this number, and the photo is copied to
        // it.
        String next = new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).getNextNumber();

        EDCVoidFragmentDialog dialog = openVoidDialog(ticket);
        ((EditText) dialog.findViewById(R.id.wizard_textbox_w_picklist_entrybox)).setText("WRONG PLATE");
        // The right action bar button submits the entered reason.
        dialog.findViewById(R.id.bottom_action_bar_button_right).performClick();

        // The void file and the void log each key the entry by ticket number and hold the reason
        // and the voiding badge, stored as the int 1.
        for (File file : new File[] { DataFiles.TicketVoids_xml, DataFiles.TicketVoidLog_xml }) {
            XmlDataFile voids = new XmlDataFile(file);
            voids.ReadFile();
            assertEquals("WRONG PLATE", voids.getValue("UV00001").get(DataFields.TICKET_VOID_REASON.toString()));
            assertEquals(1, voids.getValue("UV00001").get(DataFields.TICKET_VOID_BADGEID.toString()));
        }
        // Voiding removes the ticket from the tickets file, leaving none stored.
        assertEquals(0, GetTickets.getAllTickets().length);

        // REISSUE_TICKETS is on: the reissue opens with the voided ticket and its photo under the next number.
        accept("Would you like to reissue the voided ticket?");
        assertTrue(dialog.isFinishing());
        Intent reissue = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ReissueTicket.class.getName(), reissue.getComponent().getClassName());
        assertEquals("UV00001", ((Ticket) reissue.getSerializableExtra("ticket")).Number);
        // The photo UV.UV00001.1.jpg was copied to UV.<next>.1.jpg for the reissue.
        assertTrue(new File(AIMSMobile.imageDir, "UV." + next + ".1.jpg").exists());

        // The upload thread sends the ticket and its void; the back end then reports it void.
        AIMSAPI api = new AIMSAPI(AIMSMobile.context);
        RealtimeVehicle vehicle = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, until the back end returns a ticket
        // for the plate that is no longer open.
        for (int i = 0; i < 100 && (vehicle == null || vehicle.Tickets.length == 0 || vehicle.Tickets[0].isOpen); i++) {
            Thread.sleep(100);
            vehicle = api.LookupPlate("VOID01", 5, null);
        }
        assertEquals("UV00001", vehicle.Tickets[0].Number);
        assertEquals("Void", vehicle.Tickets[0].Status);
        // Let the upload finish before the next test.
        synchronized (RealtimeUploads.realtime_lock) { }
    }

    @Test
    public void voidIsUploadedOnceTheTicketsFileIsGone() throws Exception {
        savedTicket("UV00005", 1, "VOID05");
        AIMSAPI api = new AIMSAPI(AIMSMobile.context);
        // Sends the ticket on the test thread under the same lock the upload thread takes, so the
        // back end knows it before the void is sent.
        synchronized (RealtimeUploads.realtime_lock) {
            RealtimeUploads.CheckAndSendTickets(AIMSMobile.context, api);
        }
        // A sync sends and deletes the tickets file; the void log stays.
        DataFiles.Tickets_xml.delete();
        // The void is written with only number, badge and reason. Its upload must succeed without
        // the tickets file, and the lookup then reports the ticket void.
        VoidTicket.SaveVoid("UV00005", 1, "WRONG PLATE");
        synchronized (RealtimeUploads.realtime_lock) {
            RealtimeUploads.CheckAndSendTicketVoids(AIMSMobile.context, api);
        }
        assertEquals("Void", api.LookupPlate("VOID05", 5, null).Tickets[0].Status);
    }

    @Test
    public void voidWithoutAReasonIsRefused() throws Exception {
        EDCVoidFragmentDialog dialog = openVoidDialog(savedTicket("UV00002", 1, "VOID02"));
        // Submits without typing a reason.
        dialog.findViewById(R.id.bottom_action_bar_button_right).performClick();

        assertEquals("Please pick a void reason out of the list",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_content_text)).getText().toString());
        // The refusal leaves the dialog open, writes no void file and keeps the one saved ticket.
        assertFalse(dialog.isFinishing());
        assertFalse(DataFiles.TicketVoids_xml.exists());
        assertEquals(1, GetTickets.getAllTickets().length);
    }

    @Test
    public void reprintPrintsTheTicket() throws Exception {
        ViewTicket view = view(savedTicket("UV00003", 1, "PRINT1"));
        // The print item starts PrinterActivity with the ticket in its "object" extra.
        shadowOf(view).clickMenuItem(R.id.menu_view_ticket_print);

        PrinterActivity printer = next(view, PrinterActivity.class).get();
        assertEquals("UV00003", ((Ticket) printer.getIntent().getSerializableExtra("object")).Number);
        awaitStatus(printer, "Printing Completed!");
        // The screen finishes within 300 ms of main-looper time after completion, so the looper is
        // advanced that far before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(printer.isFinishing());
    }

    @Test
    public void issuedTicketsReportPrintsOnePagePerBadge() throws Exception {
        // The report format comes with the data files of a sync (placed before each test).
        savedTicket("UV00004", 1, "REP001");
        savedTicket("UV00005", 1, "REP002");
        savedTicket("UV00006", 2, "REP003");
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertNotNull(optionsMenu(main).findItem(R.id.print_report_item));
        shadowOf(main).clickMenuItem(R.id.print_report_item);
        ReportPrinterActivity printer = next(main, ReportPrinterActivity.class).get();

        Map<String, Object> issuedByBadge = new HashMap<>();
        // Pages are keyed by the trimmed issuer badge number. Badge ids 1 and 2 appear as badge
        // numbers 1001 and 1002 in the demo data. Counts are compared as boxed Integers.
        for (ReportPage page : ((Report) printer.getIntent().getSerializableExtra("object")).getPages())
            issuedByBadge.put(page.getValue("ISSUER_BADGE_NUMBER").toString().trim(), page.getValue("TICKETS_ISSUED_TOTAL_COUNT"));
        assertEquals(2, issuedByBadge.size());
        assertEquals(2, issuedByBadge.get("1001"));
        assertEquals(1, issuedByBadge.get("1002"));
        awaitStatus(printer, "Printing Completed!");
        // After the first page the screen stays open and asks for OK before printing the next one.
        assertFalse(printer.isFinishing());
        accept("Additional page(s) pending\r\nPress OK when ready for additional page(s)");
        // The second page closes the screen once printed.
        for (int i = 0; i < 100 && !printer.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(printer.isFinishing());
    }
}
