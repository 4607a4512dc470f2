/*
 * Feeds push payloads to MyFirebaseMessagingService and inspects the notification it posts: its
 * channel, title, the newMessage flag and the intent its tap opens. push sends message 7 and
 * checks those common points, returning the intent so each test can check where it leads:
 * MessageInfo while a badge is logged in, BadgeNumber and then MessageInfo through login when
 * logged out. A last test shows that a missing ClientGUID.txt suppresses the notification.
 */
package com.garroro.aimsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garroro.aimsmobile.login.BadgeNumber;
import com.garroro.aimsmobile.messages.MessageInfo;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/** A push message about a mobile message: a notification on channel "1" that leads to the message. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {

    @Before
    public void afterACompletedSync() throws Exception {
        TestDataSet.placeAfterACompletedSync();
        // ClientGUID reads the current data folder; the data file paths stay those of the process's first test.
        Files.copy(new File(TestDataSet.DIR, "Data/ClientGUID.txt").toPath(), new File(AIMSMobile.dataDir, "ClientGUID.txt").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Cleared first, so push's check that newMessage is true proves the push itself set it.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("newMessage", false).commit();
    }

    /** The message the server pushes for message 7 of this client. */
    private static Intent push() {
        Notification shown = pushed("7", "Gate broken", "North lot gate is broken");
        assertEquals("1", shown.getChannelId());
        assertEquals("Gate broken", shadowOf(shown).getContentTitle().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("newMessage", false));
        // The content intent must carry message 7 as an int extra and its title, whichever screen
        // it targets.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(7, opens.getIntExtra("messageid", 0));
        assertEquals("Gate broken", opens.getStringExtra("message_title"));
        return opens;
    }

    /** Hands the service the server's push for one message of this client; gives the notification shown. */
    private static Notification pushed(String messageid, String title, String body) {
        HashMap<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        data.put("messageid", messageid);
        // The last test shows that with ClientGUID.txt moved away, a push with this guid posts
        // nothing.
        data.put("guid", "6d1f2a47-3c58-4e0b-9a61-2b7e5c0d4f18");
        // A fresh service instance is built and created for each push.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Only notification id 0 is read; it is null when nothing was posted, which the last test
        // relies on.
        return shadowOf((NotificationManager) AIMSMobile.context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void whileLoggedInTheNotificationOpensTheMessage() {
        AIMSMobile.setAgencyID(1);
        AIMSMobile.setBadge(1);
        assertEquals(MessageInfo.class.getName(), push().getComponent().getClassName());
    }

    @Test
    public void aSecondMessageBeforeTheFirstIsTappedOpensTheSecondMessage() {
        AIMSMobile.setAgencyID(1);
        AIMSMobile.setBadge(1);
        push();
        // The second push reuses id 0, so the same slot now holds message 8's title and intent,
        // not message 7's.
        Notification shown = pushed("8", "Gate fixed", "North lot gate works again");
        assertEquals("Gate fixed", shadowOf(shown).getContentTitle().toString());
        assertEquals(8, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("messageid", 0));
    }

    @Test
    public void loggedOutTheNotificationOpensTheMessageAfterLogin() {
        // Main stored the badge's right to view messages at the last login.
        AIMSMobile.preferences.putBoolean("canViewMobileMessages", true);
        // With the badge cleared and canViewMobileMessages stored, the notification leads to the
        // login screen instead of the message.
        AIMSMobile.clearBadge();
        Intent opens = push();
        assertEquals(BadgeNumber.class.getName(), opens.getComponent().getClassName());

        // The login screen is started with the notification's intent, so the message id and title
        // travel through login to Main.
        BadgeNumber launcher = Robolectric.buildActivity(BadgeNumber.class, opens).setup().get();
        ((EditText) launcher.findViewById(R.id.activity_badge_number_badge_edit_text)).setText("1001");
        ((EditText) launcher.findViewById(R.id.activity_badge_number_password_edit_text)).setText("1234");
        launcher.findViewById(R.id.bottom_action_bar_button_right).performClick();
        Activity main = Robolectric.buildActivity(Main.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        Intent started;
        // Main may start other screens first; started intents are drained until the MessageInfo
        // one appears.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(MessageInfo.class.getName()));
        // The extras still match message 7, so they survived the hand-off from BadgeNumber to Main
        // to MessageInfo.
        assertEquals(7, started.getIntExtra("messageid", 0));
        assertEquals("Gate broken", started.getStringExtra("message_title"));
    }

    /** Without its client GUID file the unit takes a message for a client as not for it: nothing is shown. */
    @Test
    public void withoutTheClientGUIDFileAClientsMessageIsNotShown() throws Exception {
        AIMSMobile.setAgencyID(1);
        AIMSMobile.setBadge(1);
        File guid = new File(AIMSMobile.dataDir, "ClientGUID.txt");
        File aside = new File(AIMSMobile.dataDir, "ClientGUID.txt.aside");
        // The file is moved aside, not deleted, and the finally block moves it back for the tests
        // that follow.
        assertTrue(guid.renameTo(aside));
        try {
            assertNull(pushed("7", "Gate broken", "North lot gate is broken"));
            // newMessage stays false, so a rejected push leaves no trace in the preferences
            // either.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("newMessage", false));
        } finally {
            assertTrue(aside.renameTo(guid));
        }
    }
}
