/*
 * Drives the login path through Robolectric. The BadgeNumber launcher takes a badge and password,
 * sets the session's badge and agency, and starts Main, which then asks for a precinct and a
 * signature before its badge panel is filled. Each test starts from the data set that
 * afterACompletedSync places. Most tests build a launcher, fill both fields and press the right
 * action bar button through login, then check the shown message, the AIMSMobile session values and
 * whether Main was started. Tests that edit placed data files call a refresh (RefreshFile,
 * Config.refreshCache) before a screen reads them.
 */
package com.garroro.aimsmobile.login;

import static com.garroro.aimsmobile.Screens.acceptShownDialog;
import static com.garroro.aimsmobile.Screens.next;
import static com.garroro.aimsmobile.Screens.returnResult;
import static com.garroro.aimsmobile.Screens.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCLoginFragmentDialog;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Licensing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The session jobs from the launcher (BadgeNumber) and Main, behind the sync's licence check: the
 * demo data set and the settings a completed sync leaves, and no licence file.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void afterACompletedSync() throws Exception {
        // Runs before every test, so each test begins with the last-sync setting present; tests
        // that remove or rewrite a setting or file do so after this step.
        TestDataSet.placeAfterACompletedSync();
    }

    private static BadgeNumber launcher() {
        // setup() takes the activity through create, start and resume, so the fields and the
        // agency spinner are laid out and filled from the data before the test touches them.
        return Robolectric.buildActivity(BadgeNumber.class).setup().get();
    }

    private static void login(BadgeNumber launcher, String badge, String password) {
        ((EditText) launcher.findViewById(R.id.activity_badge_number_badge_edit_text)).setText(badge);
        ((EditText) launcher.findViewById(R.id.activity_badge_number_password_edit_text)).setText(password);
        // Pressing the right action bar button submits the form; the assertions right after each
        // login call rely on the launcher having validated, set the session and shown a message or
        // started Main within that click.
        launcher.findViewById(R.id.bottom_action_bar_button_right).performClick();
    }

    private static boolean mainStarted(Activity launcher) {
        // peekNextStartedActivity leaves the intent queued, so a later next(...) call in the same
        // test can still take it; it returns null when nothing was started.
        Intent last = shadowOf(launcher).peekNextStartedActivity();
        // The null checks cover no intent at all and an intent with no component; only an explicit
        // intent naming Main counts as started.
        return last != null && last.getComponent() != null && last.getComponent().getClassName().equals(Main.class.getName());
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    private static Main loggedInMain() {
        // Sets badge 1 as logged in through the test data set instead of the launcher form, then
        // builds Main directly, so tests that begin at Main skip the login screen.
        TestDataSet.loginBadge1();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void badgeAndPasswordOpenMainWithTheLicensedButtonsHidden() {
        BadgeNumber launcher = launcher();
        // The password field is shown here; the demo test below logs in with both fields empty
        // once demo mode is on.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.activity_badge_number_password_edit_text).getVisibility());
        // Badge 1001 with password 1234 gives badge id 1 in agency 1, as the next two assertions
        // check.
        login(launcher, "1001", "1234");

        assertEquals(1, AIMSMobile.getBadge().getBadgeID());
        assertEquals(Integer.valueOf(1), AIMSMobile.getAgencyID());
        // next is given Main, so it only passes if the launcher started Main; get() returns the
        // laid-out activity.
        Main main = next(launcher, Main.class).get();
        assertFalse(main.isFinishing());
        // No licence outside demo mode: the ticket buttons stay hidden.
        assertFalse(Licensing.GetLicenseKeyFile().exists());
        assertEquals(View.GONE, main.findViewById(R.id.btnIssueTicket).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnEditTickets).getVisibility());
    }

    @Test
    public void aUnitWithoutACompletedSyncRefusesLogin() {
        // With the last-sync setting gone the login is refused even though 1001 and 1234 are a
        // valid pair, and Main is not started.
        AIMSMobile.preferences.removeSetting(R.string.setting_last_sync);
        BadgeNumber launcher = launcher();
        login(launcher, "1001", "1234");

        assertEquals("Please set-up and configure the device prior to first use!", shownMessage());
        assertFalse(mainStarted(launcher));
    }

    @Test
    public void emptyBadgeOrMissingPasswordIsRefused() {
        BadgeNumber launcher = launcher();
        // An empty badge is reported first; acceptShownDialog dismisses that message so the next
        // shownMessage reads the second attempt's dialog.
        login(launcher, "", "1234");
        assertEquals("Must enter Badge #", shownMessage());
        acceptShownDialog();

        // Same launcher with a valid badge: only the empty password causes this second message.
        login(launcher, "1001", "");
        assertEquals("Must enter Password", shownMessage());
        assertFalse(mainStarted(launcher));
    }

    @Test
    public void unknownBadgeOrWrongPasswordIsRefused() {
        BadgeNumber launcher = launcher();
        login(launcher, "9999", "1234");
        assertEquals("Invalid Badge # or Password", shownMessage());
        acceptShownDialog();

        // 5678 is badge 1002's password
        login(launcher, "1001", "5678");
        // A known badge with the wrong password gives the same text as an unknown badge, so the
        // message does not tell which of the two was wrong.
        assertEquals("Invalid Badge # or Password", shownMessage());
        // A failed login leaves no badge in the session.
        assertNull(AIMSMobile.getBadge());
        assertFalse(mainStarted(launcher));
    }

    /** A second active agency, as a sync from a multi-agency server leaves it. */
    private static void addSecondAgency() throws Exception {
        // The row is fixed-width: 20 characters for the id, 10 for the code, 40 for the name, 5
        // for the active flag and 20 for the last field, ending in CR LF.
        String row = String.format("%-20s%-10s%-40s%-5s%-20s\r\n", "2", "UNIV", "University Parking", "true", "2");
        // Opened in append mode so the data set's first agency stays, and encoded as UTF-16LE with
        // no byte order mark, the same encoding rewrite uses for the other placed files.
        try (FileOutputStream out = new FileOutputStream(DataFiles.Agencies.getFile(), true)) {
            out.write(row.getBytes(StandardCharsets.UTF_16LE));
        }
        // Reloads the agencies file so the launcher built afterwards lists both agencies, as the
        // spinner count of 2 confirms.
        DataFiles.Agencies.RefreshFile();
    }

    @Test
    public void theAgencyIsPickedWhenThereAreSeveral() throws Exception {
        addSecondAgency();

        BadgeNumber launcher = launcher();
        Spinner agencies = (Spinner) launcher.findViewById(R.id.activity_badge_number_spnAgency);
        // The spinner is shown with two agencies; at the end of the demo test, with only the demo
        // data's one agency, it is gone.
        assertEquals(View.VISIBLE, agencies.getVisibility());
        assertEquals(2, agencies.getCount());

        // Badge 1001 belongs to agency 1, so it is unknown under the second agency.
        agencies.setSelection(1);
        // Position 1 is the appended agency 2; getAgencyID reads 2 below even though the login
        // fails, so the chosen agency is stored before the badge is checked.
        login(launcher, "1001", "1234");
        assertEquals(Integer.valueOf(2), AIMSMobile.getAgencyID());
        assertEquals("Invalid Badge # or Password", shownMessage());
        acceptShownDialog();

        // Back on position 0, agency 1, the same badge on the same launcher logs in and Main
        // starts.
        agencies.setSelection(0);
        login(launcher, "1001", "1234");
        assertEquals(Integer.valueOf(1), AIMSMobile.getAgencyID());
        next(launcher, Main.class);
    }

    @Test
    public void mainAsksForThePrecinctThenTheSignature() {
        BadgeNumber launcher = launcher();
        login(launcher, "1001", "1234");
        Main main = next(launcher, Main.class).get();

        // Main's first step is the login picker, and its dataField tells which field it is asking
        // for.
        EDCLoginFragmentDialog picker = next(main, EDCLoginFragmentDialog.class).get();
        assertEquals(DataFields.PRECINCTID, picker.dataField);
        ((RadioButton) picker.findViewById(R.id.wizard_picklist_radio_group).findViewWithTag(2)).performClick();
        // The radio buttons are tagged with precinct ids; tag 2 is the precinct whose name, South
        // Precinct, the panel shows at the end. Accepting stores the precinct in the session
        // before the result reaches Main.
        picker.right_button.performClick();
        assertEquals(Integer.valueOf(2), AIMSMobile.getPrecinctID());
        returnResult(picker, main);

        // After the picker's result Main starts SignatureCapture.
        SignatureCapture signature = next(main, SignatureCapture.class).get();
        signature.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // Accepting the signature ends with RESULT_OK and leaves two files named after badge 1 in
        // the temp folder: a non-empty .sgn and a .path.
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        assertTrue(new File(AIMSMobile.tempDir, "1.sgn").length() > 0);
        assertTrue(new File(AIMSMobile.tempDir, "1.path").exists());
        returnResult(signature, main);

        // With both results handed back Main stays open and its panel shows the chosen precinct's
        // name.
        assertFalse(main.isFinishing());
        assertEquals("Precinct: South Precinct",
                ((TextView) main.findViewById(R.id.panel_badge_info_precinct)).getText().toString());
    }

    @Test
    public void changePrecinctFromMainsMenuAndBackOnlyClosesThePicker() {
        Main main = loggedInMain();

        // The menu item reopens the same picker outside the login sequence, with the plain
        // precinct prompt.
        shadowOf(main).clickMenuItem(R.id.change_precinct_item);
        EDCLoginFragmentDialog picker = next(main, EDCLoginFragmentDialog.class).get();
        assertEquals("Precinct:", ((TextView) picker.findViewById(R.id.wizard_picklist_prompt)).getText().toString());
        // Backing out returns a result that Main must not treat as a failed login: it stays open
        // and the session keeps precinct 1.
        picker.onBackPressed();
        returnResult(picker, main);
        assertFalse(main.isFinishing());
        assertEquals(Integer.valueOf(1), AIMSMobile.getPrecinctID());

        // Second round: tag 2 accepted changes the session's precinct and the panel, and Main
        // again stays open.
        shadowOf(main).clickMenuItem(R.id.change_precinct_item);
        picker = next(main, EDCLoginFragmentDialog.class).get();
        ((RadioButton) picker.findViewById(R.id.wizard_picklist_radio_group).findViewWithTag(2)).performClick();
        picker.right_button.performClick();
        returnResult(picker, main);

        assertFalse(main.isFinishing());
        assertEquals("Precinct: South Precinct",
                ((TextView) main.findViewById(R.id.panel_badge_info_precinct)).getText().toString());
    }

    @Test
    public void demoModeNeedsItsPasswordThenReplacesTheDataAndLogsInAsBadge1() throws Exception {
        // One process, as on a device: demo mode restores into the folder the data files are read from.
        AIMSMobile.internalDir = DataFiles.Config.getFile().getParentFile().getParentFile();
        // The data folder is the placed Config file's folder and internalDir its parent, so the
        // demo restore writes where the data files are read from.
        AIMSMobile.dataDir = DataFiles.Config.getFile().getParentFile();
        File stray = new File(AIMSMobile.dataDir, "Tickets.xml");
        // An empty Tickets.xml in the data folder, which the restore is expected to delete, as
        // checked after the password is accepted.
        Files.write(stray.toPath(), new byte[0]);
        // This process has read other data before: a second agency and no issuer signature.
        addSecondAgency();
        // The pattern keeps the padding after the field name through $1 and swaps the five
        // characters of "true " for the five of "false", so the fixed-width row keeps its length.
        rewrite(DataFiles.Config.getFile(), "(ISSUER_SIGNATURE +)true ", "$1false");
        Config.refreshCache();
        // After refreshCache the field reads as off, so the signature screen started later can
        // only come from the demo data set.
        assertFalse(Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE));
        // The controller is kept so the launcher can be paused and resumed at the end.
        ActivityController<BadgeNumber> controller = Robolectric.buildActivity(BadgeNumber.class).setup();
        BadgeNumber launcher = controller.get();
        // A long press on the version number opens the demo mode dialog.
        launcher.findViewById(R.id.activity_badge_number_txtVersionNumber).performLongClick();
        Dialog demo = ShadowDialog.getLatestDialog();
        assertTrue(demo instanceof DemoModeDialog);
        EditText password = (EditText) demo.findViewById(R.id.activity_settings_one_field_dialog_value);

        password.setText("123");
        // A wrong password shows a message and leaves demo mode off; the dialog stays open for the
        // next attempt.
        demo.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();
        assertEquals("Invalid Password entered", shownMessage());
        assertFalse(AIMSMobile.demoModeEnabled());
        acceptShownDialog();

        password.setText("999999999");
        demo.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();
        // The accepted password closes the dialog and enables demo mode, and the checks below show
        // the restore's effects: the stray file is gone, the badge file exists, the licence file
        // equals the demo licence resource, the unit id is DMO and the printer is disabled.
        assertFalse(demo.isShowing());
        assertTrue(AIMSMobile.demoModeEnabled());
        assertFalse(stray.exists());
        assertTrue(DataFiles.BadgeNumbersByNumber.Exists());
        assertEquals(new String(Files.readAllBytes(new File("src/main/res/raw/demo_license.txt").toPath())),
                new String(Files.readAllBytes(Licensing.GetLicenseKeyFile().toPath())));
        assertEquals("DMO", AIMSMobile.getUnitID());
        assertEquals("PrinterDisabled", AIMSMobile.preferences.getString(R.string.setting_printer_type, ""));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.activity_badge_number_demoMode).getVisibility());

        // In demo mode the login needs no badge number.
        login(launcher, "", "");
        assertEquals(1, AIMSMobile.getBadge().getBadgeID());
        // With the demo licence in place Main shows the issue ticket button, unlike the first
        // test, and hides the sync button.
        Main main = next(launcher, Main.class).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnIssueTicket).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnSyncWithPC).getVisibility());
        // The demo data set's issuer signature is asked for after the precinct, and its one agency
        // is all the launcher offers when it shows again.
        EDCLoginFragmentDialog picker = next(main, EDCLoginFragmentDialog.class).get();
        ((RadioButton) picker.findViewById(R.id.wizard_picklist_radio_group).findViewWithTag(1)).performClick();
        // Tag 1 is chosen and accepted; Main then starts the signature screen that the demo Config
        // turns on.
        picker.right_button.performClick();
        returnResult(picker, main);
        // getNextStartedActivity removes each intent from the queue, so a second call reaches the
        // one started after it.
        Intent signature = shadowOf(main).getNextStartedActivity();
        // Main also asks for permissions, which the system answers on a screen of its own.
        if (signature.getComponent() == null)
            signature = shadowOf(main).getNextStartedActivity();
        assertEquals(SignatureCapture.class.getName(), signature.getComponent().getClassName());
        // Pausing and resuming the launcher after the restore leaves one agency, so the agency
        // spinner is hidden.
        controller.pause().resume();
        assertEquals(View.GONE, launcher.findViewById(R.id.activity_badge_number_spnAgency).getVisibility());
    }

    @Test
    public void logoutReturnsToTheLauncher() {
        ActivityController<BadgeNumber> launcher = Robolectric.buildActivity(BadgeNumber.class).setup();
        Main main = loggedInMain();
        // The launcher is stopped while Main is in front; restarting it below runs its return
        // path.
        launcher.pause().stop();

        main.onBackPressed();
        // Back on Main asks for confirmation, and accepting it finishes Main.
        acceptShownDialog();
        assertTrue(main.isFinishing());

        launcher.restart().resume();
        // Once the launcher is back, the session holds no agency and no precinct.
        assertNull(AIMSMobile.getAgencyID());
        assertNull(AIMSMobile.getPrecinctID());
    }

    /** Replaces what matches regex in a placed data file. */
    private static void rewrite(File file, String regex, String replacement) throws Exception {
        // The whole file is read and written as UTF-16LE; replaceAll takes regex as a pattern, and
        // $1 in the replacement refers to its first group.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16LE);
        Files.write(file.toPath(), text.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_16LE));
    }

    /** With the precinct field off and no active precinct for the agency, login goes on to the signature with no precinct. */
    @Test
    public void withThePrecinctFieldOffAndNoActivePrecinctMainGoesOnToTheSignature() throws Exception {
        try {
            // "true " and "false" are both five characters, so the fixed-width Config row keeps
            // its length.
            rewrite(DataFiles.Config.getFile(), "(LOCATION_PRECINCT +)true ", "$1false");
            // Every "true " in the precincts file becomes "false", which leaves no active
            // precinct.
            rewrite(DataFiles.Precincts.getFile(), "true ", "false");
            Config.refreshCache();
            BadgeNumber launcher = launcher();
            login(launcher, "1001", "1234");
            Main main = next(launcher, Main.class).get();

            // No message and no precinct: Main skips the picker and goes on to SignatureCapture.
            assertNull(shownMessage());
            assertFalse(main.isFinishing());
            assertNull(AIMSMobile.getPrecinctID());
            next(main, SignatureCapture.class);
        } finally {
            // Places the data set again even when an assertion fails, undoing the two rewrites.
            TestDataSet.place();
        }
    }
}
