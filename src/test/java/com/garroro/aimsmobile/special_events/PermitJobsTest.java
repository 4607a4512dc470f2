/*
 * Drives the special-event permit screens end to end under Robolectric and checks what each step
 * saves to the permit XML files, what it sends to printing and what the next screen shows. Before
 * every test, the setup method clears the shared data files, the print-receipts preference and
 * realtime upload, and points the app at StandInBackEnd. The private helpers build a screen from
 * an intent, read a label, confirm the latest alert dialog, read the single entry of an XML file,
 * save a permit directly and step the event wizard. The tests chain these helpers in the order a
 * user would tap. Work that reaches the server runs off the main thread, so those tests poll with
 * waitFor while pumping the main looper.
 */
package com.garroro.aimsmobile.special_events;

import static com.garroro.aimsmobile.Screens.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.GetPermits;
import com.garroro.aimsmobile.algorithms.SavePermit;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCVoidFragmentDialog;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The special-event permit jobs, from the screens that start them, with the demo data set logged
 * in (agency 1, badge 1) and the app's server settings pointing at the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PermitJobsTest {
    @Before
    public void loggedInWithTheStandIn() throws Exception {
        TestDataSet.place();
        // The tests share one process and its data file paths, so nothing is left from another.
        DataFiles.Permits_xml.delete();
        DataFiles.PermitVoids_xml.delete();
        DataFiles.PermitValidations_xml.delete();
        // Removing the printReceipts key returns printing to its default, which is on. The reprint
        // test relies on this, because its first toggle must turn printing off.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().remove("printReceipts").commit();
        // Realtime upload is off for every test here; only the capacity test switches it on, for
        // its own screens.
        AIMSMobile.preferences.putString(R.string.setting_realtime_upload_type_data, RealtimeAlarm.RealtimeUploadType.NoRealtime.toString());
        // Agency and badge 1 match the agency of the permits the helpers save and the badge the
        // void test expects in PERMIT_VOID_BADGEID.
        AIMSMobile.setAgencyID(1);
        AIMSMobile.setBadge(1);
        // Each test starts pointed at StandInBackEnd again, even if an earlier test called pointAt
        // with a closed port.
        StandInBackEnd.point();
    }

    /** Lets the screen's worker threads post back to the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for at most 20 seconds. Each pass idles the main looper so that
        // results posted there by worker threads reach the views. If the condition already holds,
        // the loop body never runs.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking once more after the loop makes a timeout fail the test here, with the condition
        // that never held, rather than at a later assertion.
        assertTrue(done.getAsBoolean());
    }

    private static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next start rather than the same one. The class-name check fails the test if the
        // screen started something else.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** ValidatePermit as the wizard (or ValidatePermit's own location link) starts it. */
    private static ValidatePermit validate(int eventid, int ptypeid, int plocsecid) {
        Intent intent = new Intent().putExtra("eventid", eventid).putExtra("ptypeid", ptypeid).putExtra("plocsecid", plocsecid);
        // These are the three extras the wizard puts on its intent. setup runs create, start and
        // resume, so the returned screen is ready for clicks.
        return Robolectric.buildActivity(ValidatePermit.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void accept() {
        // The click runs the dialog's handler. Idling the main looper then runs anything that
        // handler posted, before the test checks the outcome.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HashMap<String, Object> onlyEntry(File xml, String... fields) throws Exception {
        XmlDataFile file = new XmlDataFile(xml);
        file.ReadFile(fields);
        // Only the named fields are read. Asserting exactly one key checks that a single record
        // was written and makes keys[0] the only choice.
        assertEquals(1, file.getKeys().length);
        return file.getValue(file.getKeys()[0]);
    }

    /** Saves a cash permit of event 1 as the sale does. */
    private static void sold(String number, int ptypeid, Integer plocsecid, Date created) throws Exception {
        // Amount is left unset, so these permits carry no price. Agency 1 and event 1 match the
        // logged-in agency and the event the screens open.
        Permit permit = new Permit();
        permit.agencyid = 1;
        permit.Number = number;
        permit.eventid = 1;
        permit.ptypeid = ptypeid;
        permit.plocsecid = plocsecid;
        permit.PaymentType = PaymentTypes.CASH;
        permit.CreationDate = created;
        // With allSpecialEventsFields the permit is written to Permits_xml, the same file the sale
        // writes and the capacity test later uploads.
        SavePermit.save(permit, DataFields.allSpecialEventsFields);
    }

    /** Picks the entry with the given id on the wizard's current page and taps Next. */
    private static void pickAndNext(SpecialEventsWizard wizard, int id) {
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.activity_special_events_viewpager);
        // Every wizard page has its own radio group with the same id, so the group is looked up
        // inside the fragment at the pager's current position.
        RadioGroup group = (RadioGroup) ((android.support.v4.app.Fragment) wizard.getFragmentByPosition(pager.getCurrentItem()))
                .getView().findViewById(R.id.wizard_picklist_radio_group);
        // findViewWithTag matches the boxed id. So id 2 checks the button tagged 2, whatever row
        // it sits in.
        group.check(group.findViewWithTag(id).getId());
        // Next acts on the click. Idling lets the page change, or the next screen start, before
        // the following pick.
        wizard.findViewById(R.id.bottom_action_bar_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wizardHandsTheChosenEventTypeAndLocationToValidation() {
        // Main's Special Events button (shown only with a POS licence) starts the wizard with no extras.
        SpecialEventsWizard wizard = Robolectric.buildActivity(SpecialEventsWizard.class, new Intent()).setup().get();
        pickAndNext(wizard, 1);     // E100 - Stadium game (the past concert is not listed)
        pickAndNext(wizard, 2);     // Reserved event parking
        pickAndNext(wizard, 1);     // Lot A

        // The wizard both starts ValidatePermit and finishes itself. The started intent is then
        // used to build the screen, as the system would.
        Intent intent = started(wizard, ValidatePermit.class);
        assertTrue(wizard.isFinishing());
        // The screen turns the three ids from the extras into names, so each label shows what was
        // picked on the matching page.
        ValidatePermit screen = Robolectric.buildActivity(ValidatePermit.class, intent).setup().get();
        assertEquals("Event:\nStadium game", text(screen, R.id.activity_validate_main_event_text_view));
        assertEquals("Permit:\nReserved event parking", text(screen, R.id.activity_validate_main_permit_text_view));
        assertEquals("Location:\nLot A", text(screen, R.id.activity_validate_main_location_text_view));
    }

    @Test
    public void permitIsCheckedInOnlineThenCheckedOutFromTheLocalRecord() throws Exception {
        ValidatePermit screen = validate(1, SpecialEventsWizard.VALIDATE_ALL, SpecialEventsWizard.VALIDATE_ALL);
        // The manual-validation menu item opens a text input dialog, and its accept button submits
        // the typed permit number.
        shadowOf(screen).clickMenuItem(R.id.menu_validate_main_manual_validation);
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.dialog_helper_input_dialog_content_input)).setText("E5001");
        entry.findViewById(R.id.dialog_helper_input_dialog_button_accept).performClick();
        // The online check-in runs off the main thread, so the status label is polled until it
        // reads Checked In.
        waitFor(() -> "Checked In".equals(text(screen, R.id.activity_validate_main_text)));
        // The check-in is also recorded locally as one entry in PermitValidations_xml, carrying
        // permit id 3, number E5001 and type CHECK_IN.
        HashMap<String, Object> checkIn = onlyEntry(DataFiles.PermitValidations_xml,
                DataFields.PERMITID.toString(), DataFields.PERMIT_NUMBER.toString(), DataFields.VALIDATION_TYPE.toString());
        assertEquals(3, checkIn.get(DataFields.PERMITID.toString()));
        assertEquals("E5001", checkIn.get(DataFields.PERMIT_NUMBER.toString()));
        assertEquals("CHECK_IN", checkIn.get(DataFields.VALIDATION_TYPE.toString()));

        // Once it is sent up, the server's answer to a second scan offers the check-out too (declined here).
        assertTrue(new AIMSAPI(AIMSMobile.context).IssuePermitValidation(new String(Files.readAllBytes(DataFiles.PermitValidations_xml.toPath()), StandardCharsets.UTF_8)));
        screen.handleDecode("E5001");
        waitFor(() -> "This permit is currently checked in. Would you like to proceed with check out?".equals(shownMessage()));
        // Cancel declines the check-out, so the permit is still checked in for the offline part
        // below.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_button_cancel).performClick();

        // The server can no longer be reached: a scan of the same permit finds it checked in here.
        int closed;
        // Port 0 asks the system for a free port. Try-with-resources closes the socket straight
        // away, so that port has no listener and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        StandInBackEnd.pointAt(closed);
        // Deleting the validations file drops the check-in record. The onlyEntry read below then
        // sees just the check-out, and the screen still finds the permit checked in without this
        // file.
        DataFiles.PermitValidations_xml.delete();
        // What the ML Kit decoder hands over for a camera frame holding the permit's barcode.
        screen.handleDecode("E5001");
        waitFor(() -> "This permit is currently checked in. Would you like to proceed with check out?".equals(shownMessage()));
        // Accepting the prompt records the check-out with no server reachable.
        accept();
        assertEquals("Checked Out", text(screen, R.id.activity_validate_main_text));
        assertEquals("CHECK_OUT", onlyEntry(DataFiles.PermitValidations_xml, DataFields.VALIDATION_TYPE.toString())
                .get(DataFields.VALIDATION_TYPE.toString()));
    }

    @Test
    public void cashSaleFromIssuePermitSavesAndPrintsThePermit() throws Exception {
        // Validating every permit type of the event: the cash button becomes "Issue Permit".
        ValidatePermit screen = validate(1, SpecialEventsWizard.VALIDATE_ALL, SpecialEventsWizard.VALIDATE_ALL);
        // In this mode the cash button is relabelled, and clicking it starts SellPermit instead of
        // selling directly.
        Button issue = (Button) screen.findViewById(R.id.activity_validate_main_btnCash);
        assertEquals("Issue Permit", issue.getText().toString());
        issue.performClick();
        SellPermit sell = Robolectric.buildActivity(SellPermit.class, started(screen, SellPermit.class)).setup().get();
        // permit_options_dialog is already showing after SellPermit's setup, and its list holds
        // one row per sellable option.
        ListView list = (ListView) sell.permit_options_dialog.findViewById(R.id.activity_permit_sale_options_content_list);
        // Row 0 is the event's free check-in type; row 1 is Reserved event parking in Lot A.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.getChildAt(1).findViewById(R.id.activity_permit_info_cash).performClick();
        accept();

        Permit[] saved = GetPermits.getAllPermits();
        assertEquals(1, saved.length);
        assertEquals(PaymentTypes.CASH, saved[0].PaymentType);
        assertEquals(Integer.valueOf(2), saved[0].ptypeid);
        assertEquals(Integer.valueOf(1), saved[0].plocsecid);
        // BigDecimal.equals also compares scale, so 50.00 against 50.0 would fail. A compareTo of
        // zero checks the value only.
        assertEquals(0, new BigDecimal("50.00").compareTo(saved[0].Amount));
        // Printing is started for a result, so it appears in the for-result queue rather than
        // through getNextStartedActivity. The permit travels as the serializable "object" extra.
        Intent print = shadowOf(sell).getNextStartedActivityForResult().intent;
        assertEquals(PrinterActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(saved[0].Number, ((Permit) print.getSerializableExtra("object")).Number);
        // SellPermit finishes once the print is started.
        assertTrue(sell.isFinishing());
    }

    @Test
    public void vipListComesFromTheServerAndFiltersByName() throws Exception {
        ValidatePermit screen = validate(1, SpecialEventsWizard.VALIDATE_ALL, SpecialEventsWizard.VALIDATE_ALL);
        // The VIP list menu item starts VIPListing, which is built here from that intent.
        shadowOf(screen).clickMenuItem(R.id.menu_validate_main_vip_list);
        VIPListing vips = Robolectric.buildActivity(VIPListing.class, started(screen, VIPListing.class)).setup().get();
        ListView list = (ListView) vips.findViewById(R.id.activity_vip_listing_listview);
        // The three VIPs arrive from the server off the main thread, so the adapter can be null or
        // empty at first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        ((EditText) vips.findViewById(R.id.activity_vip_listing_entrybox)).setText("ann");
        // Setting the text filters at once. "ann" keeps Joanne Smith and then Ann Lee, so the
        // match is anywhere in the name and ignores case.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Joanne Smith", vipName(list, 0));
        assertEquals("Ann Lee", vipName(list, 1));
    }

    private static String vipName(ListView list, int position) {
        // With no recycled view a fresh row is built for the position, so its label shows that VIP
        // only.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.activity_vip_listing_row_label)).getText().toString();
    }

    @Test
    public void capacityFromTheServerIsShownWhileValidating() throws Exception {
        // The capacity poller runs only with realtime upload on.
        AIMSMobile.preferences.putString(R.string.setting_realtime_upload_type_data, RealtimeAlarm.RealtimeUploadType.CellularOrWifi.toString());
        // Permit type 2 and location 1 select Reserved event parking in Lot A, the pair whose
        // capacity is read here.
        ActivityController<ValidatePermit> controller = Robolectric.buildActivity(ValidatePermit.class,
                new Intent().putExtra("eventid", 1).putExtra("ptypeid", 2).putExtra("plocsecid", 1)).setup();
        TextView capacity = (TextView) controller.get().findViewById(R.id.activity_validate_main_first_column_capacity);
        // The pause sits in a finally block, so the poller stops even when the wait times out and
        // no thread outlives this part.
        try {
            // Lot A holds 120 and nothing is sold yet.
            waitFor(() -> "0/120".equals(capacity.getText().toString()));
        } finally {
            controller.pause();     // stops the poller
        }

        // A General event parking permit sold with no location, as a handheld sends it up, counts for "No Location".
        Permit sold = new Permit();
        sold.Number = "UA0000002";
        sold.eventid = 1;
        sold.ptypeid = 1;
        sold.PaymentType = PaymentTypes.CASH;
        SavePermit.save(sold, DataFields.allSpecialEventsFields);
        // The capacity is read from the server, so the sale only counts once the whole text of
        // Permits_xml has been accepted by IssuePermit.
        assertTrue(new AIMSAPI(AIMSMobile.context).IssuePermit(new String(Files.readAllBytes(DataFiles.Permits_xml.toPath()), StandardCharsets.UTF_8)));
        // Waits until the update_capacity thread has ended before the next screen is built.
        PermitCapacities.update_capacity.join();
        // plocsecid -1 selects the count of General event parking permits sold with no location.
        controller = Robolectric.buildActivity(ValidatePermit.class, new Intent().putExtra("eventid", 1).putExtra("ptypeid", 1).putExtra("plocsecid", -1)).setup();
        TextView noLocation = (TextView) controller.get().findViewById(R.id.activity_validate_main_first_column_capacity);
        try {
            // With no location there is no limit, so the screen shows one sold over the infinity
            // string.
            waitFor(() -> ("1/" + AIMSMobile.context.getString(R.string.infinity)).equals(noLocation.getText().toString()));
        } finally {
            controller.pause();
        }
    }

    @Test
    public void lastPermitIsReprintedAndPrintingCanBeTurnedOff() throws Exception {
        // Fixing type 2 and location 1 makes the cash button sell that permit at once; no
        // SellPermit screen is started.
        ValidatePermit screen = validate(1, 2, 1);
        shadowOf(screen).clickMenuItem(R.id.menu_validate_main_reprint);
        assertEquals("You must first issue a permit before using the reprint function", shownMessage());

        // Printing starts on because setup cleared the preference, so this first toggle turns it
        // off.
        shadowOf(screen).clickMenuItem(R.id.menu_validate_main_toggle_print);
        screen.findViewById(R.id.activity_validate_main_btnCash).performClick();
        accept();
        assertEquals("Permit has been created", shownMessage());
        // With printing off, creating the permit starts no PrinterActivity at all.
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(screen).clickMenuItem(R.id.menu_validate_main_toggle_print);
        // After toggling back on, reprint sends the saved permit to PrinterActivity in the
        // "object" extra, even though that permit was never printed.
        shadowOf(screen).clickMenuItem(R.id.menu_validate_main_reprint);
        Permit printed = (Permit) started(screen, PrinterActivity.class).getSerializableExtra("object");
        assertEquals(GetPermits.getAllPermits()[0].Number, printed.Number);
        assertEquals(PaymentTypes.CASH, printed.PaymentType);
    }

    @Test
    public void issuedPermitIsPrintedAndVoidedWithAReason() throws Exception {
        Permit permit = new Permit();
        permit.agencyid = 1;
        permit.Number = "UA0000001";
        permit.eventid = 1;
        permit.ptypeid = 2;
        permit.plocsecid = 1;
        permit.Amount = new BigDecimal("50.00");
        permit.PaymentType = PaymentTypes.CASH;
        permit.CreationDate = new Date();
        // The permit is saved directly with a price and the current time, so it is the only entry
        // EditPermits lists.
        SavePermit.save(permit, DataFields.allSpecialEventsFields);

        // Main's Edit Permits button (shown only with a POS licence) starts EditPermits with no extras.
        EditPermits list = Robolectric.buildActivity(EditPermits.class, new Intent()).setup().get();
        ((ListView) list.findViewById(R.id.activity_edit_permits_list)).performItemClick(null, 0, 0);
        // Tapping row 0 starts ViewPermit for that permit, and the print menu item hands it on to
        // PrinterActivity.
        ViewPermit view = Robolectric.buildActivity(ViewPermit.class, started(list, ViewPermit.class)).setup().get();
        shadowOf(view).clickMenuItem(R.id.menu_view_permit_print);
        assertEquals("UA0000001", ((Permit) started(view, PrinterActivity.class).getSerializableExtra("object")).Number);

        // The void menu item asks for confirmation. Accepting it finishes ViewPermit and starts
        // the reason screen.
        shadowOf(view).clickMenuItem(R.id.menu_view_permit_void);
        accept();
        assertTrue(view.isFinishing());
        EDCVoidFragmentDialog reason = Robolectric.buildActivity(EDCVoidFragmentDialog.class, started(view, EDCVoidFragmentDialog.class)).setup().get();
        // No reason: refused, nothing voided.
        reason.findViewById(R.id.bottom_action_bar_button_right).performClick();
        assertEquals("Please pick a void reason out of the list", shownMessage());
        // The refusal comes before anything is written, so the voids file does not even exist.
        assertFalse(DataFiles.PermitVoids_xml.exists());

        ((EditText) reason.findViewById(R.id.wizard_textbox_w_picklist_entrybox)).setText("Sold in error");
        reason.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // The void record keeps the number, the permit type 2, the typed reason and badge 1 from
        // setup.
        HashMap<String, Object> voided = onlyEntry(DataFiles.PermitVoids_xml, DataFields.PERMIT_NUMBER.toString(),
                DataFields.PTYPEID.toString(), DataFields.PERMIT_VOID_REASON.toString(), DataFields.PERMIT_VOID_BADGEID.toString());
        assertEquals("UA0000001", voided.get(DataFields.PERMIT_NUMBER.toString()));
        assertEquals(2, voided.get(DataFields.PTYPEID.toString()));
        assertEquals("Sold in error", voided.get(DataFields.PERMIT_VOID_REASON.toString()));
        assertEquals(1, voided.get(DataFields.PERMIT_VOID_BADGEID.toString()));
        assertTrue(reason.isFinishing());
    }

    /** A row recycled from a permit with no location shows the location of the next permit that has one. */
    @Test
    public void aRecycledRowShowsTheLocationAgain() throws Exception {
        sold("UA0000001", 2, 1, new Date());                                            // Reserved event parking, Lot A
        sold("UA0000002", 1, null, new Date(System.currentTimeMillis() - 60000));       // General event parking, no location
        // The creation date one minute earlier puts the no-location permit at position 1, below
        // the Lot A permit at position 0.
        EditPermits screen = Robolectric.buildActivity(EditPermits.class, new Intent()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.activity_edit_permits_list);
        // No convertView is passed, so a fresh row is built for the no-location permit, and that
        // row hides its location line.
        View row = list.getAdapter().getView(1, null, list);
        TextView location = (TextView) row.findViewById(R.id.activity_edit_permits_row_sublabel_permit_location);
        assertEquals(View.GONE, location.getVisibility());

        // Passing that row back as convertView for position 0 must reuse it. The adapter then has
        // to make the location line visible again, not only refill its text.
        assertSame(row, list.getAdapter().getView(0, row, list));
        assertEquals(View.VISIBLE, location.getVisibility());
        assertEquals("Lot A", location.getText().toString());
    }
}
