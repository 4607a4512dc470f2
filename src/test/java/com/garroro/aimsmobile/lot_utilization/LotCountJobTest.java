/*
 * Tests the lot utilization flow. Main's button opens EditUtilizations, its Add button starts the
 * AddUtilization wizard, and a finished wizard saves a LotCount that GetLotCount reads back, the
 * list shows and ViewUtilization deletes. Each test starts with the data set placed, both lot
 * count files deleted and badge 1 logged in. The wizard's pages and spinner listeners run through
 * posted work, so each step is followed by idling the main looper before the next check.
 */
package com.garroro.aimsmobile.lot_utilization;

import static com.garroro.aimsmobile.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.GetLotCount;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.util.DataFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Lot utilization counts from Main's button: a count through the wizard, then its deletion. */
@RunWith(RobolectricTestRunner.class)
public class LotCountJobTest {

    @Before
    public void loggedIn() throws Exception {
        TestDataSet.place();
        DataFiles.LotCounts_xml.delete();
        // Deleting the count and log files after placing the data set makes getAllLotCounts see
        // only what this test saves; the checks of one count and then none rely on it.
        DataFiles.LotCountsLog_xml.delete();
        // The logged-in badge 1 is what the saved count records as badgeid 1.
        TestDataSet.loginBadge1();
    }

    @Test
    public void aTypeThatDropsTheChosenLocationDoesNotSwapInAnother() throws Exception {
        AddUtilization wizard = next(listWithTheWizardStarted().get(), AddUtilization.class).get();
        Spinner type = (Spinner) wizard.findViewById(R.id.wizard_lot_utilization_fragment_type_spinner);
        Spinner location = (Spinner) wizard.findViewById(R.id.wizard_lot_utilization_fragment_location_spinner);

        // Lot A is chosen by its position in the location adapter; idling lets the spinner's
        // selection listener run before the selection is read back.
        location.setSelection(((ArrayAdapter<String>) location.getAdapter()).getPosition("Lot A"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lot A", location.getSelectedItem());
        // Residential is cross-referenced with Zone R1 streets only.
        type.setSelection(((ArrayAdapter<String>) type.getAdapter()).getPosition("Residential"));
        // After idling, the type's listener has rebuilt the locations without Lot A and selected
        // the empty entry instead of another location.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", location.getSelectedItem());
    }

    @Test
    public void aCountWalkedThroughTheWizardIsSavedListedAndDeleted() throws Exception {
        ActivityController<EditUtilizations> list = listWithTheWizardStarted();
        AddUtilization wizard = next(list.get(), AddUtilization.class).get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.activity_add_utilization_wizard_viewpager);
        View nextButton = wizard.findViewById(R.id.bottom_action_bar_button_right);

        Spinner type = (Spinner) wizard.findViewById(R.id.wizard_lot_utilization_fragment_type_spinner);
        // Position 1 of the type spinner is saved below as ptypeid 1.
        type.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Each press of the right button moves the pager one page; idling lets the page change
        // before getDataField reads the current item.
        nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataFields.LOT_COUNT, wizard.getDataField(pager.getCurrentItem()));
        ((EditText) wizard.findViewById(R.id.wizard_lot_utilization_capacity_fragment_empty_edit_text)).setText("12");
        ((EditText) wizard.findViewById(R.id.wizard_lot_utilization_capacity_fragment_used_edit_text)).setText("30");
        // Empty 12 and used 30 are read back unchanged as EmptySpaces and UsedSpaces.
        nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataFields.LOT_WEATHER, wizard.getDataField(pager.getCurrentItem()));
        ((RadioButton) wizard.findViewById(R.id.wizard_picklist_radio_group).findViewWithTag(2)).performClick();
        // Weather, then conditions and comments, which may stay empty.
        for (int page = 0; page < 3; page++) {
            // Weather tag 2, checked above, is saved as apweatherid 2; three presses land on the
            // summary page.
            nextButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DataFields.LOT_SUMMARY, wizard.getDataField(pager.getCurrentItem()));
        // On the summary page the right button saves the count and finishes the wizard.
        nextButton.performClick();
        assertTrue(wizard.isFinishing());

        LotCount[] saved = GetLotCount.getAllLotCounts();
        assertEquals(1, saved.length);
        assertEquals(Integer.valueOf(1), saved[0].ptypeid);
        assertEquals(Integer.valueOf(12), saved[0].EmptySpaces);
        assertEquals(Integer.valueOf(30), saved[0].UsedSpaces);
        assertEquals(Integer.valueOf(2), saved[0].apweatherid);
        assertEquals(Integer.valueOf(1), saved[0].badgeid);

        // Back on the list, the count is its row; the row opens it, and its menu deletes it.
        list.pause().resume();
        ListView rows = (ListView) list.get().findViewById(R.id.activity_edit_utilizations_list);
        assertEquals(1, rows.getAdapter().getCount());
        // Row 0 opens ViewUtilization; its delete menu item shows a confirmation dialog whose
        // accept button deletes the count and finishes the screen.
        rows.performItemClick(null, 0, 0);
        ViewUtilization view = next(list.get(), ViewUtilization.class).get();
        shadowOf(view).clickMenuItem(R.id.menu_view_utilization_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
        assertTrue(view.isFinishing());
        assertEquals(0, GetLotCount.getAllLotCounts().length);
        // After another resume the list has no rows.
        list.pause().resume();
        assertEquals(0, rows.getAdapter().getCount());
    }

    /** Main's Lot Utilization button opens the list, whose Add button starts the wizard. */
    private static ActivityController<EditUtilizations> listWithTheWizardStarted() throws Exception {
        // Main is built directly, relying on the badge that loggedIn set instead of the launcher.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btnLotUtilization).performClick();
        ActivityController<EditUtilizations> list = next(main, EditUtilizations.class);
        list.get().findViewById(R.id.bottom_action_bar_button_right).performClick();
        return list;
    }
}
