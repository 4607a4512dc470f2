package com.garroro.aimsmobile.tow;

import static com.garroro.aimsmobile.Screens.acceptShownDialog;
import static com.garroro.aimsmobile.Screens.next;
import static com.garroro.aimsmobile.Screens.shownMessage;
import static com.garroro.aimsmobile.StandInBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.SaveTow;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.VehicleCondition;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCTowFragmentDialog;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCVoidFragmentDialog;
import com.garroro.aimsmobile.gui_helpers.custom_views.CanvasView;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.ImageFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

/**
 * The tow jobs from EditTows, which Main's onEditTowsClicked opens once the tow licence and the
 * next tow number check out. No licence is valid outside demo mode, so the tests start EditTows
 * with the same plain intent Main's handler builds. Demo data set, agency 1, badge 1, unit UA,
 * active tows read from the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TowJobsTest {
    @Before
    public void loggedInWithTheTowModule() throws Exception {
        // The data set is placed before the four tow files are deleted, so any tow, tow log, void
        // or active-tow file it brings is removed and each test starts with no saved tow.
        TestDataSet.place();
        for (File f : new File[] { DataFiles.Tow_xml, DataFiles.TowLog_xml, DataFiles.TowVoids_xml, DataFiles.ActiveTows_xml })
            f.delete();
        StandInBackEnd.point();
        TestDataSet.loginBadge1();
    }

    @Test
    public void newTowIsWalkedThroughItsPagesSavedAndListedWithTheServersActiveTows() throws Exception {
        // A tow another unit issued, already on the server.
        File other = new File(AIMSMobile.tempDir, "Tow.xml");
        // Deleted first so no Tow.xml left in the temp directory by an earlier run is carried into
        // the upload.
        other.delete();
        HashMap<String, Object> active = new HashMap<>();
        active.put("TOW_NUMBER", "24UB00007");
        active.put("PLATE_NUMBER", "OTHER1");
        active.put("TOW_DATE", new Date());
        active.put("STATUSID", 1);
        XmlDataFile.WriteEntry(other, "24UB00007", active);
        assertTrue(new AIMSAPI(AIMSMobile.context).IssueTows(new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8)));

        ActivityController<EditTows> list = Robolectric.buildActivity(EditTows.class, new Intent()).setup();
        // The list loads in the background, so the test waits for the one server tow before
        // reading the labels.
        awaitRows(list.get(), 1);
        assertEquals("24UB00007", rowLabels(list.get()));

        // The right action-bar button starts a new tow, and next returns the IssueTow it launched.
        list.get().findViewById(R.id.bottom_action_bar_button_right).performClick();
        IssueTow issue = next(list.get(), IssueTow.class).get();
        // Kept because the saved files key the tow by this number.
        String number = issue.current_tow.Number;
        walkToTheSummary(issue);
        assertTrue(issue.findViewById(R.id.wizard_tow_summary_listview).isShown());
        issue.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // Tapping the right button on the summary page saves the tow and finishes IssueTow.
        assertTrue(issue.isFinishing());

        // The tow file and the tow log must both hold the same values under the new number.
        for (File f : new File[] { DataFiles.Tow_xml, DataFiles.TowLog_xml }) {
            XmlDataFile saved = new XmlDataFile(f);
            saved.ReadFile();
            HashMap<String, Object> tow = saved.getValue(number);
            assertEquals("TOW123", tow.get("PLATE_NUMBER"));
            // Reason and company are 1 because walkToTheSummary picks the first option of every
            // picklist it has no specific value for.
            assertEquals(1, tow.get("TOW_REASON"));
            assertEquals(1, tow.get("TOW_COMPANY"));
            assertEquals("City impound lot", tow.get("TOWED_TO_LOCATION"));
            // Block and direction (the first, North) are saved under the names the tow file uses.
            assertEquals("100", tow.get("LOCATION_BLOCK_NUMBER"));
            assertEquals(1, tow.get("DIRECTIONID"));
            VehicleCondition condition = VehicleCondition.CreateFromFile((String) tow.get("VEHICLE_CONDITION_TYPE"));
            // One stroke on the front view, the one that draw() made.
            assertEquals(1, condition.getVehicleConditionView(VehicleCondition.VehicleConditionView.Front).length);
        }

        // Cycling the list through pause, stop, restart and resume makes it load again; idling the
        // main looper lets the reload start before the wait for two rows.
        list.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        awaitRows(list.get(), 2);
        // The new tow is listed before the server's tow.
        assertEquals(number + ",24UB00007", rowLabels(list.get()));
    }

    @Test
    public void aVehicleConditionStrokeIsSavedWithEveryPointFromItsFirstTouch() throws Exception {
        ActivityController<EditTows> list = Robolectric.buildActivity(EditTows.class, new Intent()).setup();
        list.get().findViewById(R.id.bottom_action_bar_button_right).performClick();
        IssueTow issue = next(list.get(), IssueTow.class).get();
        String number = issue.current_tow.Number;
        walkToTheSummary(issue);
        issue.findViewById(R.id.bottom_action_bar_button_right).performClick();
        assertTrue(issue.isFinishing());

        XmlDataFile saved = new XmlDataFile(DataFiles.Tow_xml);
        saved.ReadFile();
        // Only Tow.xml is read here; the condition is rebuilt from its stored text.
        VehicleCondition condition = VehicleCondition.CreateFromFile((String) saved.getValue(number).get("VEHICLE_CONDITION_TYPE"));
        // The stroke draw() makes has three touches (down, move, up): all three are kept.
        assertEquals(3, condition.getVehicleConditionView(VehicleCondition.VehicleConditionView.Front)[0].length);
    }

    @Test
    public void aSavedTowIsEditedPrintedAndVoidedFromViewTow() throws Exception {
        Tow tow = aTow("24UA00042", "ABC123");
        // With the make, the last thing the wizard requires.
        tow.Vehicle.makeid = 1;
        // Saved straight to the files without the wizard, so the list shows it as the one tow that
        // openFromTheList expects.
        SaveTow.Save(tow, false);

        // A tap on the row opens ViewTow; a tap on the comments row edits and saves that field.
        ViewTow view = openFromTheList();
        ListView summary = (ListView) view.findViewById(R.id.wizard_tow_summary_listview);
        // The summary rows are DataFields, so rowOf finds the comments row by its field.
        summary.performItemClick(null, rowOf(summary, DataFields.TOW_COMMENTS), 0);
        EDCTowFragmentDialog edit = next(view, EDCTowFragmentDialog.class).get();
        ((IWizardFragment) edit.getSupportFragmentManager().getFragments().get(0)).setValue("KEYS ON SEAT");
        edit.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // await polls until the dialog has finished before the file is read.
        await(edit::isFinishing);
        XmlDataFile saved = new XmlDataFile(DataFiles.Tow_xml);
        saved.ReadFile();
        assertEquals("KEYS ON SEAT", saved.getValue(tow.Number).get("TOW_COMMENTS"));

        // Print goes to the Bluetooth printer with the tow print format.
        ShadowActivity.IntentForResult print = printed(view);
        assertEquals(PrinterActivity.class.getName(), print.intent.getComponent().getClassName());
        // The print is started for result with request code 6, and the tow itself travels as the
        // "object" extra.
        assertEquals(6, print.requestCode);
        assertEquals(tow.Number, ((Tow) print.intent.getSerializableExtra("object")).Number);

        // Void needs a reason; with one, the tow goes to TowVoids.xml and leaves the list.
        view = openFromTheList();
        shadowOf(view).clickMenuItem(R.id.menu_view_tow_void);
        // Accepts the dialog the void menu item shows before the reason dialog opens.
        acceptShownDialog();
        EDCVoidFragmentDialog voiding = next(view, EDCVoidFragmentDialog.class).get();
        voiding.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // With no reason, the dialog shows this message and writes nothing, so TowVoids.xml is
        // still absent.
        assertEquals("Please pick a void reason out of the list", shownMessage());
        assertFalse(DataFiles.TowVoids_xml.exists());
        // Dismisses the message before the reason is set.
        acceptShownDialog();
        ((IWizardFragment) voiding.getSupportFragmentManager().getFragments().get(0)).setValue("Owner arrived");
        voiding.findViewById(R.id.bottom_action_bar_button_right).performClick();
        assertTrue(voiding.isFinishing());
        XmlDataFile voids = new XmlDataFile(DataFiles.TowVoids_xml);
        voids.ReadFile();
        assertEquals("Owner arrived", voids.getValue(tow.Number).get("TOW_VOID_REASON"));
        // The void is stamped with badge 1, the logged-in badge.
        assertEquals(1, voids.getValue(tow.Number).get("TOW_VOID_BADGEID"));
        // rowLabels gives the empty string for an empty or unset adapter.
        assertEquals("", rowLabels(Robolectric.buildActivity(EditTows.class).setup().get()));
    }

    @Test
    public void aTowWithNoMakePrints() throws Exception {
        // Saved without makeid, unlike the previous test.
        SaveTow.Save(aTow("24UA00043", "NOMAKE1"), false);

        // The tow print format's Make line is left out; the rest of the tow prints.
        printed(openFromTheList());
    }

    /** A tow with what the wizard requires but the make: reason, company and towed-to location. */
    private static Tow aTow(String number, String plate) {
        Tow tow = new Tow();
        tow.Number = number;
        tow.TowDate = new Date();
        // Badge and agency 1 match the logged-in user.
        tow.badgeid = 1;
        tow.agencyid = 1;
        tow.towreasonid = 2;
        tow.towcompanyid = 1;
        tow.TowedToLocation = "Acme yard";
        tow.Vehicle.PlateNumber = plate;
        return tow;
    }

    /** Prints the tow from its menu on a Bluetooth printer and waits until the print completes. */
    private static ShadowActivity.IntentForResult printed(ViewTow view) throws Exception {
        // Printer type and address come from preferences; the adapter is enabled on its shadow so
        // the print menu item finds Bluetooth on.
        AIMSMobile.preferences.putString(R.string.setting_printer_type, "iMZ220");
        AIMSMobile.preferences.putString(R.string.setting_printer_mac_address, "00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(view).clickMenuItem(R.id.menu_print_tow);
        // Accepts the dialog the print menu item shows before it starts the printer.
        acceptShownDialog();
        // Robolectric records the started activity instead of running it, so PrinterActivity is
        // built here from the same intent.
        ShadowActivity.IntentForResult print = shadowOf(view).getNextStartedActivityForResult();
        PrinterActivity printer = Robolectric.buildActivity(PrinterActivity.class, print.intent).setup().get();
        TextView status = (TextView) printer.findViewById(R.id.activity_printer_text_view);
        // Polls until the printer screen reports that the print finished.
        await(() -> status.getText().toString().equals("Printing Completed!"));
        return print;
    }

    private ViewTow openFromTheList() throws Exception {
        // Each call builds a new list, waits for exactly one row and taps row 0, so the caller
        // must have exactly one saved tow.
        EditTows list = Robolectric.buildActivity(EditTows.class).setup().get();
        awaitRows(list, 1);
        ListView rows = (ListView) list.findViewById(R.id.activity_edit_tows_list);
        rows.performItemClick(null, 0, 0);
        return next(list, ViewTow.class).get();
    }

    /**
     * Fills each page as a user would and taps Next, answering the lookups the wizard starts as
     * VehicleLookup does when it finds nothing new.
     */
    private static void walkToTheSummary(IssueTow issue) throws Exception {
        ViewPager pager = (ViewPager) issue.findViewById(R.id.activity_issue_tow_viewpager);
        // 40 caps the walk, so a page that never advances fails the test instead of looping
        // forever.
        for (int pages = 0; pages < 40; pages++) {
            // The page shown is found from the pager's current item; reaching the summary ends the
            // walk.
            DataFields field = issue.getDataField(pager.getCurrentItem());
            if (field == DataFields.TOW_SUMMARY_SCREEN)
                return;
            IWizardFragment page = issue.getFragmentByPosition(pager.getCurrentItem());
            View root = ((Fragment) page).getView();
            // Fields with specific values are matched first; after them, any picklist with options
            // gets its first option, which gives reason, company and direction id 1.
            if (field == DataFields.PLATE_NUMBER)
                page.setValue("TOW123");
            else if (field == DataFields.LOCATION_STREET)
                page.setValue("MAIN ST");
            else if (field == DataFields.LOCATION_BLOCK_NUMBER)
                page.setValue("100");
            else if (field == DataFields.VEHICLE_CONDITION_FRONT)
                draw((CanvasView) root.findViewById(R.id.wizard_vehicle_condition_fragment_image));
            else if (field == DataFields.VEHICLE_CONTENTS)
                ((CheckBox) ((LinearLayout) root.findViewById(R.id.wizard_checklist_checkbox_group)).getChildAt(0)).setChecked(true);
            else if (page instanceof PicklistFragment && ((RadioGroup) root.findViewById(R.id.wizard_picklist_radio_group)).getChildCount() > 0)
                ((RadioButton) ((RadioGroup) root.findViewById(R.id.wizard_picklist_radio_group)).getChildAt(0)).setChecked(true);
            else if (field == DataFields.IMAGE_REVIEW)
                assertTrue(page instanceof ImageFragment);
            // Taps Next; idling lets the page change and any lookup start.
            issue.findViewById(R.id.bottom_action_bar_button_right).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next activity started for result; a code 4 request is answered OK with its
            // own extras, as VehicleLookup answers when it finds nothing new.
            ShadowActivity.IntentForResult lookup = shadowOf(issue).getNextStartedActivityForResult();
            if (lookup != null && lookup.requestCode == 4)
                shadowOf(issue).receiveResult(lookup.intent, Activity.RESULT_OK, new Intent().putExtras(lookup.intent));
            // A second idle lets the result take effect before the next page is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reached after 40 pages without the summary.
        fail("the summary page was not reached");
    }

    /** One stroke across the canvas. */
    private static void draw(CanvasView canvas) {
        // All three events share one down time, and their event times step by 10 ms, so the move
        // and the up follow the down; the points run from (10,10) to (90,80) with meta state 0.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 80, 0));
    }

    private static String rowLabels(EditTows list) {
        ListView rows = (ListView) list.findViewById(R.id.activity_edit_tows_list);
        StringBuilder labels = new StringBuilder();
        // The adapter is checked for null on every pass, so a list that hasn't loaded gives "";
        // two rows give labels such as "24UA00001,24UB00007".
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
            labels.append(i == 0 ? "" : ",").append(((Tow) rows.getAdapter().getItem(i)).Number);
        return labels.toString();
    }

    /** The active tows load on a background thread; the list is filled on the main looper. */
    private static void awaitRows(EditTows list, int count) throws Exception {
        ListView rows = (ListView) list.findViewById(R.id.activity_edit_tows_list);
        // Needs the exact count, not at least that many rows.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
    }

    private static int rowOf(ListView summary, DataFields field) {
        for (int i = 0; i < summary.getAdapter().getCount(); i++)
            if (summary.getAdapter().getItem(i) == field)
                return i;
        // Fails the test when the summary has no row for the field.
        throw new AssertionError(field + " has no summary row");
    }
}
