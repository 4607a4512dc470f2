/*
 * Runs the vehicle-ticket screens under Robolectric, starting each with the intent its caller
 * would build. Each test then checks the saved ticket, the XML files, the text that reached the
 * printer socket, and the next activity started. runForResult takes the intent a screen started
 * for a result, builds and runs that screen until it finishes, then delivers its result back so
 * the caller continues its own flow. await polls a condition while advancing the main looper, and
 * printerOutput connects the Bluetooth socket's output to a pipe so printed text can be read. The
 * @Before method logs in and sets up the printer for every test, and the plate searches
 * additionally point the app at a back end through StandInBackEnd.point.
 */
package com.garroro.aimsmobile.issue_ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.algorithms.SaveTicket;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.StandInTest;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCCancelTicketFragmentDialog;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCTicketOptionsFragmentDialog;
import com.garroro.aimsmobile.gui_helpers.custom_activities.LPRLookupConfirmation;
import com.garroro.aimsmobile.hardware.cameras.LPRPortraitCamera;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.realtime_lookups.VehicleLookup;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.sync.SyncService;
import com.garroro.aimsmobile.tow.ReissueTow;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;
import com.garroro.aimsmobile.wizard.WizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import standin.BackEnd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The vehicle-ticket jobs (issue, cancel, the options after printing, plate searches) with the
 * demo data set, agency 1 / badge 1 / precinct 1 logged in. Main offers these jobs only behind
 * its ticket licence check (no licence exists outside demo mode), so the screens are started with
 * the intents Main's handlers build.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueTicketJobsTest {

    /**
     * The same address is stored as the printer setting and used to fetch the socket in
     * printerOutput. The two must match for the printed bytes to reach the pipe.
     */
    private static final String PRINTER = "00:11:22:33:44:55";

    /**
     * The unit id UA is also the prefix of the photo file names the cancel and LPR tests build.
     */
    @Before
    public void loginWithDemoData() throws Exception {
        TestDataSet.place();
        TestDataSet.loginBadge1();
        AIMSMobile.preferences.putString(R.string.setting_device_unitid, "UA");
        // What the Settings printer dialog stores for a paired printer.
        AIMSMobile.preferences.putString(R.string.setting_printer_type, "iMZ220");
        AIMSMobile.preferences.putString(R.string.setting_printer_mac_address, PRINTER);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a screen's background work (lookups, printing) post its results until the check holds. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, each sleeping 100 ms and advancing the looper clock by 100 ms, about
        // 10 s before the final assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Checks the latest dialog is showing and that its content text equals the message exactly,
     * including spacing.
     */
    private static Dialog shownDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_helper_alert_dialog_content_text)).getText().toString());
        return dialog;
    }

    /**
     * Idling after the click lets the work the accept handler posts run before the caller
     * continues.
     */
    private static void accept(String message) {
        shownDialog(message).findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
        idle();
    }

    /** The activity the screen started last, checked for its class. */
    private static Intent started(Activity from, Class<?> type) {
        // Takes the next queued start intent from the shadow, so a later call returns a later
        // start. The assertions fail when nothing was started or another class was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs a screen started for a result until it finishes, and hands the result back. */
    private static <T extends Activity> T runForResult(Activity from, Class<T> type, java.util.function.Consumer<T> user) throws InterruptedException {
        // Only a start made for a result is taken here, so the result can be fed back to the
        // caller's onActivityResult.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, request).setup().get();
        // The optional callback acts on the screen before waiting for it to finish, as
        // readLookupScreens does for the lookup.
        if (user != null)
            user.accept(screen);
        await(screen::isFinishing);
        // Delivers the finished screen's result code and data to the caller, as the system would.
        shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return screen;
    }

    /**
     * Returns the content view of the wizard fragment on the current page.
     */
    private static View page(WizardActivity wizard, ViewPager pager) {
        return ((Fragment) wizard.getFragmentByPosition(pager.getCurrentItem())).getView();
    }

    /**
     * Text pages have either a plain entry box or one paired with a picklist, so the plain box is
     * tried first and the picklist box second.
     */
    private static void type(View page, String text) {
        EditText box = (EditText) page.findViewById(R.id.wizard_textbox_entrybox);
        if (box == null)
            box = (EditText) page.findViewById(R.id.wizard_textbox_w_picklist_entrybox);
        box.setText(text);
    }

    /**
     * Picklist radio buttons carry the choice id as their tag, so the button whose tag equals the
     * id is clicked.
     */
    private static void pick(View page, int id) {
        ((RadioButton) page.findViewById(R.id.wizard_picklist_radio_group).findViewWithTag(id)).performClick();
    }

    /**
     * Presses the wizard's right button, then idles so the page change is applied.
     */
    private static void next(Activity wizard) {
        wizard.findViewById(R.id.bottom_action_bar_button_right).performClick();
        idle();
    }

    /** What reaches the Bluetooth printer's socket (Robolectric hands every caller one socket). */
    private static PipedInputStream printerOutput() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The pipe buffers 1 << 16 = 65536 bytes. A pipe writer blocks once the buffer is full,
        // and the tests read only after printing, so a whole print must fit within that size.
        PipedInputStream printed = new PipedInputStream(1 << 16);
        // Every later write by the app to this socket lands in the pipe that the returned stream
        // reads.
        shadowOf(socket).setOutputStream(new PipedOutputStream(printed));
        return printed;
    }

    /** Shows each screen of a vehicle lookup, as "label: row | row", moving on until it closes. */
    private static List<String> readLookupScreens(VehicleLookup lookup) throws InterruptedException {
        TextView label = (TextView) lookup.findViewById(R.id.activity_vehicle_lookup_content_picklist_prompt);
        ListView rows = (ListView) lookup.findViewById(R.id.activity_vehicle_lookup_content_list_view);
        await(() -> lookup.isFinishing() || label.getText().length() > 0);
        List<String> screens = new ArrayList<>();
        while (!lookup.isFinishing()) {
            StringBuilder screen = new StringBuilder(label.getText());
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                screen.append(i == 0 ? " " : " | ").append(rows.getAdapter().getItem(i));
            screens.add(screen.toString());
            next(lookup);
        }
        return screens;
    }

    @Test
    public void issueATicketThroughItsPagesSavesItPrintsItAndOffersTheOptions() throws Exception {
        // The pipe is attached before the ticket screen exists, so the socket is already wired
        // when printing starts.
        PipedInputStream printed = printerOutput();
        // Main.onIssueTicketClicked: new Intent(this, IssueTicket.class)
        IssueTicket issue = Robolectric.buildActivity(IssueTicket.class, new Intent(AIMSMobile.context, IssueTicket.class)).setup().get();
        ViewPager pager = (ViewPager) issue.findViewById(R.id.activity_issue_ticket_viewpager);
        String number = issue.ticket.Number;

        // No permit on this vehicle: its page is passed empty.
        assertEquals(DataFields.PERMIT_NUMBER, issue.getDataField(pager.getCurrentItem()));
        next(issue);
        assertEquals(DataFields.PLATE_NUMBER, issue.getDataField(pager.getCurrentItem()));
        type(page(issue, pager), "TEST1");
        next(issue);
        assertEquals(DataFields.STATEID, issue.getDataField(pager.getCurrentItem()));
        pick(page(issue, pager), 1);
        next(issue);
        // Plate and state start the vehicle lookup; offline, with nothing known locally for this
        // plate, it comes straight back.
        runForResult(issue, VehicleLookup.class, null);

        DataFields[] expected = { DataFields.VIOLCODEID_0, DataFields.LOCATION_METER_NUMBER, DataFields.LOCATION_BLOCK_NUMBER,
                DataFields.DIRECTIONID, DataFields.LOCATION_STREET, DataFields.MAKEID, DataFields.MODELID, DataFields.COLORID,
                DataFields.TICKET_PUBLIC_COMMENTS, DataFields.SUMMARY_SCREEN, DataFields.DELIVERY_SCREEN };
        // The loop asserts the exact page order given above while filling in each page.
        for (DataFields field : expected) {
            assertEquals(field, issue.getDataField(pager.getCurrentItem()));
            View page = page(issue, pager);
            switch (field) {
                case VIOLCODEID_0: pick(page, 1); break;
                case LOCATION_METER_NUMBER: type(page, "M100"); break;
                case LOCATION_BLOCK_NUMBER: type(page, "400"); break;
                case DIRECTIONID: pick(page, 2); break;
                case LOCATION_STREET: type(page, "Main St"); break;
                case MAKEID: pick(page, 4); break;
                case MODELID: pick(page, 5); break;
                case COLORID: pick(page, 4); break;
                case TICKET_PUBLIC_COMMENTS: type(page, "Blocking driveway"); break;
                default: break;
            }
            // The delivery page's own buttons save: this ticket is printed.
            if (field == DataFields.DELIVERY_SCREEN)
                page.findViewById(R.id.wizard_ticket_delivery_print).performClick();
            else
                next(issue);
        }

        Ticket saved = GetTickets.GetTicketByNumber(number);
        assertEquals("TEST1", saved.Vehicle.PlateNumber);
        assertEquals(Integer.valueOf(1), saved.Vehicle.stateid);
        assertEquals(1, saved.getViolation(0).getViolCodeID());
        assertEquals("400", saved.Location.BlockNumber);
        assertEquals(Integer.valueOf(2), saved.Location.directionid);
        // The street was typed as "Main St" and is stored in upper case.
        assertEquals("MAIN ST", saved.Location.Street);
        assertEquals(Integer.valueOf(4), saved.Vehicle.makeid);
        assertEquals(Integer.valueOf(1), saved.badgeid);

        // The print goes to the printer and its result comes back to the ticket screen.
        PrinterActivity printer = runForResult(issue, PrinterActivity.class, null);
        assertEquals(Activity.RESULT_OK, shadowOf(printer).getResultCode());
        // Reads everything buffered so far, which is the complete print because the printer screen
        // has already finished.
        String cpcl = new String(printed.readNBytes(printed.available()), StandardCharsets.ISO_8859_1);
        assertTrue(cpcl, cpcl.contains("Ticket: " + number));
        assertTrue(cpcl, cpcl.contains("Plate: TEST1"));

        // The options dialog receives the saved ticket, and the issue screen finishes after
        // starting it.
        Intent options = started(issue, EDCTicketOptionsFragmentDialog.class);
        assertEquals(number, ((Ticket) options.getSerializableExtra("ticket")).Number);
        assertTrue(issue.isFinishing());
    }

    @Test
    public void aPrintFormatWithThePrecinctPrintsTheTicketsPrecinct() throws Exception {
        PipedInputStream printed = printerOutput();
        // A custom ticket format in the data folder, which Print uses before the printer's default.
        File format = com.garroro.aimsmobile.hardware.printers.Printer.PrintFormat_cfg;
        // Each bracketed line holds one field placeholder, with CRLF line ends, written as
        // ISO-8859-1 bytes.
        Files.write(format.toPath(), "[Ticket: {TICKET_NUMBER}]\r\n[Precinct: {PRECINCTID}]\r\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            Ticket ticket = new Ticket();
            // The number comes from the sequence algorithm, so it is a valid next number for this
            // unit.
            ticket.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).getNextNumber();
            ticket.IssueDate = new Date();
            ticket.badgeid = 1;
            ticket.Vehicle.PlateNumber = "ABC123";
            ticket.Location.precinctid = 1;
            SaveTicket.save(ticket);
            // Marked as saved, as IssueTicket's print result passes it to the options dialog.
            ticket.setSaved(true);

            EDCTicketOptionsFragmentDialog options = Robolectric.buildActivity(EDCTicketOptionsFragmentDialog.class,
                    new Intent(AIMSMobile.context, EDCTicketOptionsFragmentDialog.class).putExtra("ticket", ticket)).setup().get();
            options.findViewById(R.id.wizard_ticket_options_print).performClick();
            PrinterActivity printer = Robolectric.buildActivity(PrinterActivity.class, started(options, PrinterActivity.class)).setup().get();
            TextView status = (TextView) printer.findViewById(R.id.activity_printer_text_view);
            await(() -> status.getText().toString().equals("Printing Completed!"));
            String cpcl = new String(printed.readNBytes(printed.available()), StandardCharsets.ISO_8859_1);
            assertTrue(cpcl, cpcl.contains("Ticket: " + ticket.Number));
            // The precinct placeholder prints precinct 1's name from the demo data instead of its
            // id.
            assertTrue(cpcl, cpcl.contains("Precinct: North Precinct"));
        } finally {
            // The format file is deleted even if an assertion fails, so later tests print with the
            // printer's default format.
            format.delete();
        }
    }

    @Test
    public void cancellingATicketDeletesItsPhotosAndRecordsTheReason() throws Exception {
        // The IssueTicket screen assigns a number on creation, and the photo name below uses it.
        IssueTicket issue = Robolectric.buildActivity(IssueTicket.class, new Intent(AIMSMobile.context, IssueTicket.class)).setup().get();
        // A photo taken for this ticket, named as PortraitCamera names it.
        AIMSMobile.imageDir.mkdirs();
        // The name is the unit id, then the ticket number, then a timestamp with .jpg, so
        // cancelling can find the photo by ticket number.
        File photo = new File(AIMSMobile.imageDir, "UA." + issue.ticket.Number + ".20240101120000.jpg");
        assertTrue(photo.createNewFile());

        // Back on the first page cancels the ticket.
        issue.findViewById(R.id.bottom_action_bar_button_left).performClick();
        accept(issue.getString(R.string.activity_issue_ticket_cancel_ticket_msg));
        // The photo is already gone once the cancel is confirmed, before any reason is chosen.
        assertFalse(photo.exists());
        assertTrue(issue.isFinishing());

        EDCCancelTicketFragmentDialog cancel = Robolectric.buildActivity(EDCCancelTicketFragmentDialog.class,
                started(issue, EDCCancelTicketFragmentDialog.class)).setup().get();
        // No reason, no cancellation.
        cancel.findViewById(R.id.bottom_action_bar_button_right).performClick();
        accept("Please pick a cancel reason out of the list");
        // Without a reason the dialog stays open and no cancellation file is written.
        assertFalse(cancel.isFinishing());
        assertFalse(DataFiles.TicketCancellations_xml.exists());

        ListView reasons = (ListView) cancel.findViewById(R.id.wizard_textbox_w_picklist_listview);
        // A tap on the second reason row.
        reasons.getAdapter().getView(1, null, reasons).performClick();
        cancel.findViewById(R.id.bottom_action_bar_button_right).performClick();
        assertTrue(cancel.isFinishing());

        XmlDataFile cancellations = new XmlDataFile(DataFiles.TicketCancellations_xml);
        cancellations.ReadFile();
        assertEquals(1, cancellations.getCount());
        HashMap<String, Object> saved = cancellations.getValue(cancellations.getKeys()[0]);
        assertEquals("Entered in error", saved.get(DataFields.TICKET_CANCELLATION_REASON.toString()));
        // The badge is compared through Number.intValue, so the check holds whatever numeric type
        // the file reader returns.
        assertEquals(1, ((Number) saved.get(DataFields.TICKET_CANCELLATION_BADGEID.toString())).intValue());
    }

    /**
     * One options dialog is tested three times in turn. Print starts a copy with "return" false,
     * tow opens ReissueTow from the ticket and leaves the dialog open, and issue another finishes
     * the dialog and starts a new ticket.
     */
    @Test
    public void afterPrintingTheOptionsPrintACopyOpenATowFromTheTicketOrStartAnotherTicket() throws Exception {
        Ticket ticket = new Ticket();
        ticket.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).getNextNumber();
        ticket.IssueDate = new Date();
        ticket.badgeid = 1;
        ticket.Vehicle.PlateNumber = "ABC123";
        ticket.Vehicle.stateid = 1;
        ticket.Location.Street = "MAIN ST";
        SaveTicket.save(ticket);
        ticket.setSaved(true);
        String issued = ticket.Number;
        // Recording the issued number makes getNextNumber move past it, which the last two
        // assertions rely on.
        new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).saveLastNumber(issued);

        // IssueTicket's print result: new Intent(this, EDCTicketOptionsFragmentDialog.class) with the ticket.
        EDCTicketOptionsFragmentDialog options = Robolectric.buildActivity(EDCTicketOptionsFragmentDialog.class,
                new Intent(AIMSMobile.context, EDCTicketOptionsFragmentDialog.class).putExtra("ticket", ticket)).setup().get();

        options.findViewById(R.id.wizard_ticket_options_print).performClick();
        Intent copy = started(options, PrinterActivity.class);
        assertEquals(issued, ((Ticket) copy.getSerializableExtra("object")).Number);
        assertFalse(copy.getBooleanExtra("return", false));

        options.findViewById(R.id.wizard_ticket_options_tow).performClick();
        ReissueTow tow = Robolectric.buildActivity(ReissueTow.class, started(options, ReissueTow.class)).setup().get();
        // The tow screen stays open with a filled summary, so the tow built from the ticket passed
        // its checks.
        assertFalse(tow.isFinishing());
        ListView summary = (ListView) tow.findViewById(R.id.wizard_tow_summary_listview);
        assertTrue(summary.getAdapter().getCount() > 0);
        assertEquals("ABC123", ((Tow) tow.getIntent().getSerializableExtra("tow")).Vehicle.PlateNumber);
        assertFalse(options.isFinishing());

        options.findViewById(R.id.wizard_ticket_options_issue_another).performClick();
        assertTrue(options.isFinishing());
        IssueAnotherTicket another = Robolectric.buildActivity(IssueAnotherTicket.class, started(options, IssueAnotherTicket.class)).setup().get();
        ViewPager pager = (ViewPager) another.findViewById(R.id.activity_issue_ticket_viewpager);
        assertEquals(DataFields.PERMIT_NUMBER, another.getDataField(pager.getCurrentItem()));
        // The new ticket keeps the location but not the vehicle, so the plate starts empty.
        assertNull(another.ticket.Vehicle.PlateNumber);
        assertEquals("MAIN ST", another.ticket.Location.Street);
        assertEquals(new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).getNextNumber(), another.ticket.Number);
        assertFalse(issued.equals(another.ticket.Number));
    }

    @Test
    public void plateSearchShowsWhatTheServerKnowsAboutThePlateThenOffersATicket() throws Exception {
        // Points the app at a back end; in this test the server side is what answers the plate
        // lookup.
        StandInBackEnd.point();
        // A ticket on this plate issued earlier and sent at a sync, after which the unit keeps no copy.
        Ticket earlier = new Ticket();
        earlier.Number = "UA80001";
        earlier.IssueDate = new Date();
        earlier.badgeid = 1;
        earlier.Vehicle.PlateNumber = "XYZ789";
        earlier.Vehicle.stateid = 5;
        earlier.setViolation(0, new ViolationInfo(1), true);
        // The ticket is saved locally only so its Tickets.xml can be zipped and uploaded.
        SaveTicket.save(earlier);
        File tickup = new File(AIMSMobile.tempDir, "Tickup.UA.20240101120000-1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tickup))) {
            out.putNextEntry(new ZipEntry(DataFiles.Tickets_xml.getName()));
            out.write(Files.readAllBytes(DataFiles.Tickets_xml.toPath()));
        }
        assertTrue(SyncService.SendTickupFile(tickup, new AIMSAPI(AIMSMobile.context)));
        // Deleting the local file means the lookup can only learn of UA80001 from the server.
        assertTrue(DataFiles.Tickets_xml.delete());

        // Main.onPlateSearchClicked (LPR plate search off): new Intent(this, PlateSearch.class)
        PlateSearch search = Robolectric.buildActivity(PlateSearch.class, new Intent(AIMSMobile.context, PlateSearch.class)).setup().get();
        ViewPager pager = (ViewPager) search.findViewById(R.id.activity_plate_search_viewpager);
        assertEquals(DataFields.PERMIT_NUMBER, search.getDataField(pager.getCurrentItem()));
        next(search);
        assertEquals(DataFields.PLATE_NUMBER, search.getDataField(pager.getCurrentItem()));
        type(page(search, pager), "XYZ789");
        next(search);
        // Picks state 5, matching the uploaded ticket's state, so the lookup finds it.
        pick(page(search, pager), 5);
        next(search);

        List<String> screens = new ArrayList<>();
        // The lookup screens are read while the lookup runs, then its result returns to the plate
        // search screen.
        runForResult(search, VehicleLookup.class, lookup -> {
            try {
                screens.addAll(readLookupScreens(lookup));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The warnings screen comes first. The ticket history appears on a later screen, whose row
        // begins with the earlier ticket's number.
        assertEquals("Vehicle Warnings: Scofflaw | Comment: Three or more unpaid tickets", screens.get(0));
        assertTrue(screens.toString(), screens.stream().anyMatch(s -> s.startsWith("Vehicle Tickets: UA80001,")));

        accept("Would you like to issue a ticket to this vehicle?");
        // The new ticket is filled with the searched plate, the picked state and the logged-in
        // badge.
        Intent issue = started(search, IssueTicket.class);
        Ticket ticket = (Ticket) issue.getSerializableExtra("ticket");
        assertEquals("XYZ789", ticket.Vehicle.PlateNumber);
        assertEquals(Integer.valueOf(5), ticket.Vehicle.stateid);
        assertEquals(Integer.valueOf(1), ticket.badgeid);
        assertTrue(search.isFinishing());
    }

    /** The camera's shutter, taking a photo of the plate in src/test/resources (a QR code reading "7ABC123 CA"). */
    @Implements(Camera.class)
    public static class PlatePhotoCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The resource is loaded relative to StandInTest's package, not this class's.
            try (InputStream photo = StandInTest.class.getResourceAsStream("plate.jpg")) {
                jpeg.onPictureTaken(photo.readAllBytes(), null);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Native graphics mode gives decoded images real pixel data for the plate to be read from.
     */
    @Test
    @Config(shadows = PlatePhotoCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lprPlateSearchReadsThePlateFromThePhotoLooksItUpThenOffersATicket() throws Exception {
        BackEnd server = StandInBackEnd.point();
        // The plate-reading host setting points at the same local server used for the lookup.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putString("openalpr_host", "http://localhost:" + server.getPort()).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as facing back, so the camera screen has a back camera to open.
        ShadowCamera.addCameraInfo(0, back);

        // Main.onPlateSearchClicked with LPR plate search on: new Intent(Main.this, LPRPortraitCamera.class)
        LPRPortraitCamera camera = Robolectric.buildActivity(LPRPortraitCamera.class, new Intent(AIMSMobile.context, LPRPortraitCamera.class)).setup().get();
        // The system hands the preview its surface.
        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.activity_edc_camera_preview_view);
        // Calls each registered surfaceCreated callback, which lets the preview start as it would
        // once the system supplied a surface.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());

        camera.findViewById(R.id.activity_camera_portrait_snap_button).performClick();
        // The photo is read in the background, so the test polls until the confirmation dialog is
        // the latest dialog and is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof LPRLookupConfirmation && ShadowDialog.getLatestDialog().isShowing());
        Dialog read = ShadowDialog.getLatestDialog();
        assertEquals("7ABC123", ((EditText) read.findViewById(R.id.dialog_lpr_lookup_confirmation_plate)).getText().toString());
        read.findViewById(R.id.dialog_lpr_lookup_confirmation_accept).performClick();
        idle();

        // The stand-in knows nothing about this plate.
        runForResult(camera, VehicleLookup.class, null);
        // The message text is compared exactly, with no space after the first sentence.
        accept("No information found.Would you like to issue a ticket to this vehicle?");
        Ticket ticket = (Ticket) started(camera, IssueTicket.class).getSerializableExtra("ticket");
        assertEquals("7ABC123", ticket.Vehicle.PlateNumber);
        // The plate's state comes out as 1.
        assertEquals(Integer.valueOf(1), ticket.Vehicle.stateid);
        // The plate photo goes with the ticket, under the number the ticket screen will draw.
        String number = new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).getNextNumber();
        // Exactly one plate photo is named with the unit id, that number and the -ps.jpg suffix.
        assertEquals(1, AIMSMobile.imageDir.listFiles((dir, name) -> name.startsWith("UA." + number + ".") && name.endsWith("-ps.jpg")).length);
    }
}
