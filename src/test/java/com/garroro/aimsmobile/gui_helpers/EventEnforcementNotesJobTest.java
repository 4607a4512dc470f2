/*
 * Opens the event enforcement notes from Main's menu, with the demo data set placed and badge 1
 * logged in. It then checks the single note listed and that the left button closes the screen.
 */
package com.garroro.aimsmobile.gui_helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity.EDCEventEnforcementNotesDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Event enforcement notes from Main's menu, read from the EventEnforcementNotes file a sync brings. */
@RunWith(RobolectricTestRunner.class)
public class EventEnforcementNotesJobTest {

    @Test
    public void mainsMenuShowsTheEventsNotes() throws Exception {
        TestDataSet.place();
        TestDataSet.loginBadge1();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.event_enforcement_note);
        // The menu starts the notes screen for a result; its intent builds that screen, and its
        // request code is checked.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(17, started.requestCode);
        EDCEventEnforcementNotesDialog notes = Robolectric.buildActivity(EDCEventEnforcementNotesDialog.class, started.intent).setup().get();

        ListView list = (ListView) notes.findViewById(R.id.activity_event_enforcement_note_lookup_content_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // Each list item is one note as a string, with the event name on the first line followed
        // by the note text.
        String note = (String) list.getAdapter().getItem(0);
        assertTrue(note, note.startsWith("Stadium game\n"));
        assertTrue(note, note.contains("Event parking only on Main St after 5 PM"));
        assertTrue(notes.findViewById(R.id.bottom_action_bar_button_left).isShown());
        notes.findViewById(R.id.bottom_action_bar_button_left).performClick();
        // Pressing the left button finishes the notes screen.
        assertTrue(notes.isFinishing());
    }
}
