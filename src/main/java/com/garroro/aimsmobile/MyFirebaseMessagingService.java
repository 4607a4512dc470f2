/*
 * Receives Firebase Cloud Messaging events: a token refresh asks AIMSAPI to send the mobile token,
 * and each data message may become a notification. A message is handled only when its guid is
 * empty or matches this client's GUID. If a badge is logged in and a message id is present, the
 * notification opens MessageInfo, provided the badge may view mobile messages. Otherwise it opens
 * BadgeNumber, provided the stored canViewMobileMessages setting is true. Both use channel "1" and
 * notification id 0. After a notification is posted, a newMessage flag is set in default
 * preferences.
 */
package com.garroro.aimsmobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.garroro.aimsmobile.algorithms.ClientGUID;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.login.BadgeNumber;
import com.garroro.aimsmobile.messages.MessageInfo;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        // when firebase cloud messaging generates a new token automatically this method will get called
        AIMSAPI aimsapi = new AIMSAPI(AIMSMobile.context);
        // The new token argument is not passed on, and any exception is swallowed, so a failed
        // send neither crashes the service nor retries.
        try{
            aimsapi.SendMobileToken();
        }catch (Exception e){

        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationCompat.Builder mBuilder = null;
        Intent notificationIntent = null;
        PendingIntent messageintent = null;
        // Fields come from the data payload, and a missing key yields null.
        String message = remoteMessage.getData().get("body");
        String messageTitle = remoteMessage.getData().get("title");
        String messageId = remoteMessage.getData().get("messageid");
        String guid = "";

        // A missing guid leaves it empty, which passes the check below on every device.
        if (remoteMessage.getData().get("guid") != null && remoteMessage.getData().get("guid") != ""){
            guid = remoteMessage.getData().get("guid");
        }
        if(guid.isEmpty() || guid.equalsIgnoreCase(ClientGUID.getClientGUID())) {
            // A logged-in user whose message lacks a messageid falls through to the else branch.
            if (AIMSMobile.getBadge() != null && messageId != null) {

                // If the user doesn't have permission to view messages, don't notify them.
                if(!AIMSMobile.getBadge().getViewMobileMessages()) {
                    return;
                }

                notificationIntent = new Intent(AIMSMobile.context, MessageInfo.class);
                // A non-numeric messageid throws NumberFormatException here.
                notificationIntent.putExtra("messageid", Integer.parseInt(messageId));
                notificationIntent.putExtra("message_title", messageTitle);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per target
                // activity and replaces its extras. FLAG_ONE_SHOT lets it fire once, and a
                // mutability flag is required from Android 12.
                messageintent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder = new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(Color.rgb(255, 131, 36))
                        .setLargeIcon(BitmapFactory.decodeResource(AIMSMobile.context.getResources(), R.drawable.ic_launcher))
                        .setContentTitle(messageTitle)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(messageintent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 0 replaces any earlier notification, so only the latest message is
                // shown.
                mNotificationManager.notify(0, mBuilder.build());

            }
            else {
                 /*If there is no badge on the device lets check to see if there are permissions
                 to view messages and if so lets send them a notification to view their messages*/

                 SharedPreferencesAccessor canViewMobileMessagesPreference = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
                 // Defaults to false, so with no stored setting no notification is shown and
                 // newMessage stays unset.
                 boolean canViewMessagePermission = canViewMobileMessagesPreference.getBoolean("canViewMobileMessages",false);
                 if(!canViewMessagePermission) {
                     return;
                 }
                 // The tap goes to BadgeNumber, and the message id is attached only when the
                 // payload had one.
                 notificationIntent = new Intent(AIMSMobile.context, BadgeNumber.class);
                 if (messageId != null) {
                     notificationIntent.putExtra("messageid", Integer.parseInt(messageId));
                 }
                 notificationIntent.putExtra("message_title",messageTitle);

                 messageintent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                 mBuilder = new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(Color.rgb(255, 131, 36))
                        .setLargeIcon(BitmapFactory.decodeResource(AIMSMobile.context.getResources(), R.drawable.ic_launcher))
                        .setContentTitle(messageTitle)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(messageintent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                 NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                 mNotificationManager.notify(0, mBuilder.build());

            }
            // Set a flag to let the user know they have new messages!
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("newMessage", true);
            editor.apply();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
