package com.garroro.aimsmobile.messages;

import static com.garroro.aimsmobile.Screens.next;
import static com.garroro.aimsmobile.StandInBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.MobileMessage;
import com.garroro.aimsmobile.data.MobileReply;
import com.garroro.aimsmobile.sync.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Messages from Main's menu, against the back-end stand-in: a new message, then a reply to it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

    @Before
    public void loggedInWithTheServerSet() throws Exception {
        TestDataSet.place();
        StandInBackEnd.point();
        TestDataSet.loginBadge1();
    }

    private static ListAdapter rows(Activity screen, int list) {
        ListAdapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
        // A list with no adapter yet counts as empty: an empty ArrayAdapter is returned so await
        // conditions can call getCount without a null check.
        return adapter == null ? new android.widget.ArrayAdapter<Object>(screen, 0) : adapter;
    }

    @Test
    public void aNewMessageIsListedAndItsRepliesShown() throws Exception {
        // The flag is set true first, so the check after the list loads shows that opening the
        // messages cleared it.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("newMessage", true).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.view_messages);
        ActivityController<ViewMessages> list = next(main, ViewMessages.class);

        shadowOf(list.get()).clickMenuItem(R.id.create_message);
        CreateMessage create = next(list.get(), CreateMessage.class).get();
        String title = "Gate " + System.nanoTime();
        ((EditText) create.findViewById(R.id.activity_create_message_title_input)).setText(title);
        ((EditText) create.findViewById(R.id.activity_create_message_body_input)).setText("North lot gate is broken");
        create.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // The send finishes the screen once it is done, so the test waits for that before going
        // back to the list.
        await(create::isFinishing);

        list.pause().resume();
        // Resuming the list fetches it again; the wait ends only when the last row is the message
        // with this title.
        await(() -> rows(list.get(), R.id.activity_view_messages_list).getCount() > 0
                && ((MobileMessage) rows(list.get(), R.id.activity_view_messages_list).getItem(rows(list.get(), R.id.activity_view_messages_list).getCount() - 1)).title.equals(title));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("newMessage", true));

        // A tickup of this unit is on the server too; none of its files is a reply's image.
        File tickup = new File(AIMSMobile.tempDir, "Tickup.UA.20240101120000-7.zip");
        // The zip holds only SerialNumber.txt; after it is sent as a tickup, messageDir is checked
        // empty below, showing none of its files was taken as a reply image.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tickup))) {
            out.putNextEntry(new ZipEntry("SerialNumber.txt"));
            out.write("UA".getBytes());
        }
        assertTrue(SyncService.SendTickupFile(tickup, new AIMSAPI(AIMSMobile.context)));

        ListView messages = (ListView) list.get().findViewById(R.id.activity_view_messages_list);
        int last = messages.getAdapter().getCount() - 1;
        // Clicking the last row, the new message, opens MessageInfo for it.
        messages.performItemClick(messages.getChildAt(last), last, 0);
        MessageInfo info = next(list.get(), MessageInfo.class).get();
        assertEquals(title, ((TextView) info.findViewById(R.id.activity_view_message_info_title)).getText().toString());
        // The message's own body is the first and only reply row.
        await(() -> rows(info, R.id.activity_view_message_info_message_list).getCount() == 1);
        assertEquals("North lot gate is broken", ((MobileReply) rows(info, R.id.activity_view_message_info_message_list).getItem(0)).message);
        assertEquals(0, AIMSMobile.messageDir.list().length);

        EditText replyBox = (EditText) info.findViewById(R.id.activity_reply_entrybox);
        replyBox.setText("Fixed");
        info.findViewById(R.id.bottom_action_bar_button_right).performClick();
        // The send thread has the box cleared on the screen's thread.
        await(() -> replyBox.getText().length() == 0);
        // The reply is appended as the second row, with a sender beginning with badge number 1001
        // and an opening parenthesis.
        await(() -> rows(info, R.id.activity_view_message_info_message_list).getCount() == 2);
        MobileReply reply = (MobileReply) rows(info, R.id.activity_view_message_info_message_list).getItem(1);
        assertEquals("Fixed", reply.message);
        assertEquals("1001 (", reply.sender.substring(0, 6));
    }
}
