/*
 * Robolectric tests that open the ticket activities with the demo data placed and badge 1 logged
 * in before each test. A saved ticket is picked from the EditTickets list and opened in
 * ViewTicket. ReissueTicket opens on its summary page under the next sequence number and keeps
 * photos copied under that number. The add button on the first violation page records the checked
 * code and creates a second violation. ViewTicket closes itself when no badge is logged in.
 * Launches are checked by reading the intent from the shadow activity and building the target
 * activity from that same intent.
 */
package com.garroro.aimsmobile.issue_ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.SaveTicket;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.util.DataFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/**
 * The ticket screens open from the screens that start them in the app, with the demo data set
 * (agency 1, badge 1) logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketScreensTest {

    /**
     * Runs before every test, so each one starts with the demo files and a live badge 1 session;
     * the last test clears the badge itself.
     */
    @Before
    public void loginWithDemoData() throws Exception {
        TestDataSet.place();
        TestDataSet.loginBadge1();
    }

    /**
     * The ticket is only built here, not saved. Number, today's date, badge 1 and a plate are
     * enough for these screens to list and summarise it.
     */
    private static Ticket vehicleTicket(String number) {
        Ticket ticket = new Ticket();
        ticket.Number = number;
        ticket.IssueDate = new Date();
        ticket.badgeid = 1;
        ticket.Vehicle.PlateNumber = "ABC123";
        return ticket;
    }

    @Test
    public void editTicketsOpensViewTicketForAVehicleTicket() throws Exception {
        SaveTicket.save(vehicleTicket("90001"));
        EditTickets list = Robolectric.buildActivity(EditTickets.class).setup().get();
        ListView tickets = (ListView) list.findViewById(R.id.activity_edit_tickets_list);
        // Position 0 is the ticket saved just above, because it is the only stored ticket.
        tickets.performItemClick(null, 0, 0);

        // The intent EditTickets tried to start is reused to build ViewTicket, so the ticket
        // reaches it packed exactly as the list packed it.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewTicket.class.getName(), started.getComponent().getClassName());
        ViewTicket view = Robolectric.buildActivity(ViewTicket.class, started).setup().get();
        assertFalse(view.isFinishing());
        ListView summary = (ListView) view.findViewById(R.id.wizard_ticket_summary_listview);
        assertTrue(summary.getAdapter().getCount() > 0);
    }

    @Test
    public void reissueOpensOnTheSummaryAndKeepsTheCopiedAttachments() throws Exception {
        // What the void dialog does before opening the reissue: copy the attachments under the
        // next number.
        String next = new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).getNextNumber();
        // createNewFile throws when the directory is missing, and returns false if the file
        // already exists, which the assertion turns into a failure. For unit id U and next number
        // N the name is U.N.1.jpg.
        AIMSMobile.imageDir.mkdirs();
        File copied = new File(AIMSMobile.imageDir, AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + next + ".1.jpg");
        assertTrue(copied.createNewFile());

        ReissueTicket reissue = Robolectric.buildActivity(ReissueTicket.class,
                new Intent().putExtra("ticket", vehicleTicket("90002"))).setup().get();

        // getDataField maps the pager's current position back to a field, so the check does not
        // depend on how many screens come before the summary.
        assertEquals(DataFields.SUMMARY_SCREEN, reissue.getDataField(((ViewPager) reissue.findViewById(R.id.activity_issue_ticket_viewpager)).getCurrentItem()));
        ListView summary = (ListView) reissue.findViewById(R.id.wizard_ticket_summary_listview);
        assertTrue(summary.getAdapter().getCount() > 0);
        // The reissue takes the next sequence number rather than the 90002 passed in, and its
        // setup must leave the photo copied under that number in place.
        assertEquals(next, reissue.ticket.Number);
        assertTrue(copied.exists());
    }

    @Test
    public void addOnTheFirstViolationPageOpensASecondViolation() {
        IssueTicket issue = Robolectric.buildActivity(IssueTicket.class).setup().get();
        ViewPager pager = (ViewPager) issue.findViewById(R.id.activity_issue_ticket_viewpager);
        // The pager position of the first violation code field.
        int page = issue.getDataFieldIndex(DataFields.VIOLCODEID_0);
        // Build every page so the violation page exists without walking the earlier ones.
        pager.setOffscreenPageLimit(issue.getNumEnabledScreens());
        // Idling the main looper runs the pending page creation, so the fragment is attached
        // before it is looked up by position.
        shadowOf(Looper.getMainLooper()).idle();
        TicketViolationsFragment violations = (TicketViolationsFragment) issue.getFragmentByPosition(page);
        // Binds the ticket's first violation code into the fragment, as showing the page does, so
        // its radio buttons reflect the ticket.
        IssueTicket.setValue(issue, issue.ticket, DataFields.VIOLCODEID_0, violations);

        View root = violations.getView();
        // The first violation cannot be removed, so its remove button stays hidden.
        assertEquals(View.GONE, root.findViewById(R.id.wizard_ticket_violations_remove).getVisibility());
        // Each radio button's tag holds its violation code id as an Integer. Pressing add after
        // checking one must store that id in violation 0 and create violation 1.
        RadioButton first = (RadioButton) ((RadioGroup) root.findViewById(R.id.wizard_picklist_radio_group)).getChildAt(0);
        first.setChecked(true);
        root.findViewById(R.id.wizard_ticket_violations_add).performClick();

        assertEquals(((Integer) first.getTag()).intValue(), issue.ticket.getViolation(0).getViolCodeID());
        assertNotNull(issue.ticket.getViolation(1));
    }

    @Test
    public void aStoppedSessionClosesTheScreen() {
        AIMSMobile.clearBadge();
        // Only create() runs, so the finishing flag shows the screen closed itself during onCreate
        // once it found no badge.
        ViewTicket view = Robolectric.buildActivity(ViewTicket.class,
                new Intent().putExtra("ticket", vehicleTicket("90003"))).create().get();
        assertTrue(view.isFinishing());
    }
}
