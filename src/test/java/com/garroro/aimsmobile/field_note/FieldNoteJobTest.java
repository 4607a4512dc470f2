/*
 * Drives field notes through Main, the notes list and the IssueFieldNote wizard, then checks what
 * GetFieldNotes and the field notes file hold afterwards. Each test starts from the placed data
 * set with no field notes file and badge 1 logged in. enterNote walks the wizard page by page,
 * filling the block, street, direction and note text pages and pressing Next until the wizard
 * finishes. The first test adds, edits and deletes one note. The second recreates the wizard with
 * a photo on disk and checks that the photo reaches notesDir once the note is saved.
 */
package com.garroro.aimsmobile.field_note;

import static com.garroro.aimsmobile.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.algorithms.GetFieldNotes;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.FieldNote;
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

/** Field notes from Main's button: a note through the wizard, edited and deleted from its dialog. */
@RunWith(RobolectricTestRunner.class)
public class FieldNoteJobTest {

    @Before
    public void loggedIn() throws Exception {
        TestDataSet.place();
        // Removing the notes file keeps notes saved by earlier tests of the same process out of
        // the counts below.
        DataFiles.FieldNotes_xml.delete();
        TestDataSet.loginBadge1();
    }

    /** Enters the note's pages as the user does, the note text last, and saves it with Next. */
    private static void enterNote(IssueFieldNote wizard, String text) {
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.activity_issue_field_note_viewpager);
        // Bounded by the enabled page count and stopped early once the wizard finishes, so a
        // wizard that never finishes fails the assertion after the loop instead of looping on.
        for (int i = 0; i < wizard.getNumEnabledScreens() && !wizard.isFinishing(); i++) {
            DataFields page = wizard.getDataField(pager.getCurrentItem());
            View view = ((Fragment) wizard.getFragmentByPosition(pager.getCurrentItem())).getView();
            // The field on the current page decides what is entered, and pages not matched here
            // pass with their defaults; the radio button tagged 1 sets direction 1.
            if (page == DataFields.LOCATION_BLOCK_NUMBER)
                ((EditText) view.findViewById(R.id.wizard_textbox_entrybox)).setText("100");
            else if (page == DataFields.LOCATION_STREET)
                ((EditText) view.findViewById(R.id.wizard_textbox_w_picklist_entrybox)).setText("Main St");
            else if (page == DataFields.DIRECTIONID)
                ((RadioButton) view.findViewById(R.id.wizard_picklist_radio_group).findViewWithTag(1)).performClick();
            else if (page == DataFields.FIELD_NOTE_TEXT)
                ((EditText) view.findViewById(R.id.wizard_textbox_w_picklist_entrybox)).setText(text);
            wizard.findViewById(R.id.bottom_action_bar_button_right).performClick();
            // Idling lets the pager move to the next page before the next round reads its current
            // item.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Finishing means the last Next saved the note.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aNoteIsSavedListedEditedAndMarkedDeleted() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btnEditFieldNotes).performClick();
        ActivityController<EditFieldNotes> list = next(main, EditFieldNotes.class);
        // The list's right button opens the wizard for a new note.
        list.get().findViewById(R.id.bottom_action_bar_button_right).performClick();
        enterNote(next(list.get(), IssueFieldNote.class).get(), "Sign missing");

        FieldNote[] notes = GetFieldNotes.getFieldNotes();
        assertEquals(1, notes.length);
        assertEquals("Sign missing", notes[0].FieldNote);
        assertEquals("Main St", notes[0].Location.Street);
        assertEquals("100", notes[0].Location.BlockNumber);
        assertEquals(Integer.valueOf(1), notes[0].Location.directionid);
        // Badge 1 is the one loginBadge1 set, and direction 1 comes from the radio button tagged
        // 1.
        assertEquals(Integer.valueOf(1), notes[0].badgeid);

        // The row opens the note's dialog; Edit reopens the wizard on the same note.
        list.pause().resume();
        ListView rows = (ListView) list.get().findViewById(R.id.activity_edit_field_notes_list);
        // Reopening the list through pause and resume shows the saved note as its single row.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.activity_view_field_note_dialog_button_edit).performClick();
        // The count staying at one afterwards shows the edit updated the note rather than adding
        // another.
        enterNote(next(list.get(), IssueFieldNote.class).get(), "Meter out of order");
        notes = GetFieldNotes.getFieldNotes();
        assertEquals(1, notes.length);
        assertEquals("Meter out of order", notes[0].FieldNote);

        // Delete marks the note deleted (the server is newer than 9.0.7.16), so the sync sends the deletion.
        list.pause().resume();
        rows.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.activity_view_field_note_dialog_button_delete).performClick();
        // Delete asks for confirmation; accepting it removes the row.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, GetFieldNotes.getFieldNotes().length);
        // The entry stays in the file under the guid read before deletion, with its delete flag
        // set, while GetFieldNotes leaves it out.
        XmlDataFile file = new XmlDataFile(DataFiles.FieldNotes_xml);
        file.ReadFile();
        assertEquals(Boolean.TRUE, file.getValue(notes[0].guid).get(DataFields.FIELD_NOTES_DELETE.toString()));
    }

    /** Turning the screen keeps the photo taken for the note in progress, and the saved note carries it. */
    @Test
    public void aPhotoTakenForTheNoteIsKeptWhenTheScreenIsRecreated() throws Exception {
        EditFieldNotes list = Robolectric.buildActivity(EditFieldNotes.class).setup().get();
        list.findViewById(R.id.bottom_action_bar_button_right).performClick();
        ActivityController<IssueFieldNote> wizard = next(list, IssueFieldNote.class);
        // A photo taken for this note, named as PortraitCamera names it.
        AIMSMobile.imageDir.mkdirs();
        // kept has the same name in notesDir, where the saved note is expected to carry the photo.
        File photo = new File(AIMSMobile.imageDir, "M.FN.UA.1112414530.20240101.120000.jpg");
        File kept = new File(AIMSMobile.notesDir, photo.getName());
        try {
            assertTrue(photo.createNewFile());
            // Recreating the wizard, as turning the screen does, must leave the photo in place.
            wizard.recreate();
            assertTrue(photo.exists());
            enterNote(wizard.get(), "Sign knocked down");
            assertTrue(kept.exists());
        } finally {
            photo.delete();
            kept.delete();
        }
    }
}
