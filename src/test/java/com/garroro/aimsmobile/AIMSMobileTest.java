/*
 * Tests the application's start-up defaults and how changing the precinct treats the ticket and
 * tow locations the issue screens remember. The tests read and write AIMSMobile.preferences and
 * the issue accessors' stores directly, with Robolectric creating the application before each
 * test.
 */
package com.garroro.aimsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIMSMobileTest {
    @Test
    public void firstRunWritesTheDefaultServerSettings() {
        // These values come from the application's onCreate, which Robolectric runs before the
        // test body: HTTPS on, port 14005 and CellularOrWifi for both upload kinds.
        SharedPreferencesAccessor settings = AIMSMobile.preferences;
        assertTrue(settings.getBoolean(R.string.setting_aims_server_https, false));
        assertEquals("14005", settings.getString(R.string.setting_aims_server_port, null));
        assertEquals("CellularOrWifi", settings.getString(R.string.setting_realtime_upload_type_data, null));
        assertEquals("CellularOrWifi", settings.getString(R.string.setting_realtime_upload_type_attachments, null));
    }

    @Test
    public void aConfiguredUnitKeepsItsSettings() {
        SharedPreferencesAccessor settings = AIMSMobile.preferences;
        // Dropping default_settings_loaded and calling onCreate again checks that a unit with a
        // hostname and port already set keeps its port 8080 instead of the default 14005.
        settings.removeSetting("default_settings_loaded");
        settings.putString(R.string.setting_aims_server_hostname, "aims.example");
        settings.putString(R.string.setting_aims_server_port, "8080");
        ((AIMSMobile) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("8080", settings.getString(R.string.setting_aims_server_port, null));
    }

    /**
     * Stores a ticket location and block and a tow location through their separate accessors, the
     * values the precinct tests expect cleared or kept.
     */
    private static void rememberLocations() {
        SharedPreferencesAccessor ticket = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context);
        ticket.putString(R.string.issue_ticket_location, "Main St");
        ticket.putString(R.string.issue_ticket_block, "100");
        new SharedPreferencesAccessor.IssueTowPreferencesAccessor(AIMSMobile.context).putString(R.string.issue_tow_location, "Elm St");
    }

    @Test
    public void anotherPrecinctClearsTheRememberedLocations() {
        AIMSMobile.setPrecinctID(5);
        rememberLocations();
        // Moving from precinct 5 to 7 must null all three remembered values while the new precinct
        // id is still stored.
        AIMSMobile.setPrecinctID(7);
        assertNull(new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context).getString(R.string.issue_ticket_location, null));
        assertNull(new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context).getString(R.string.issue_ticket_block, null));
        assertNull(new SharedPreferencesAccessor.IssueTowPreferencesAccessor(AIMSMobile.context).getString(R.string.issue_tow_location, null));
        assertEquals(Integer.valueOf(7), AIMSMobile.getPrecinctID());
    }

    @Test
    public void theSamePrecinctKeepsThem() {
        AIMSMobile.setPrecinctID(5);
        rememberLocations();
        // Setting the same id 5 again is no change, so the remembered values survive.
        AIMSMobile.setPrecinctID(5);
        assertEquals("Main St", new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context).getString(R.string.issue_ticket_location, null));
        assertEquals("Elm St", new SharedPreferencesAccessor.IssueTowPreferencesAccessor(AIMSMobile.context).getString(R.string.issue_tow_location, null));
    }
}
