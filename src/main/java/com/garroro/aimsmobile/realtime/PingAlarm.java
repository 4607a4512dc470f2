/*
 * Sends a location ping to the server on a repeating wake-up alarm. SetAlarm must run first: it
 * creates the shared API object and LocationManager in static fields, hands the GPS and network
 * listeners to RealtimePing.getBestLocationProvider, and schedules this receiver. Each broadcast
 * holds a wake lock while a worker thread sends the better of the two listeners' latest locations.
 * CancelAlarm stops the schedule by cancelling a PendingIntent built the same way.
 */
package com.garroro.aimsmobile.realtime;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;

public class PingAlarm extends BroadcastReceiver {

    /**
     * Static so whichever receiver instance handles a broadcast uses the API object SetAlarm
     * created in this process.
     */
    static AIMSAPI api;

    /**
     * One listener per provider; getMostRecentLocation compares their latest fixes.
     */
    static RealtimePing.PingLocationListener locationListenerGPS = new RealtimePing.PingLocationListener();
    static RealtimePing.PingLocationListener locationListenerNetwork = new RealtimePing.PingLocationListener();
    private static LocationManager locationManager;

    NotificationManager notificationManager;

    //Called from broadcast receiver (timer)
    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock is taken on the receiving thread before the worker starts and is released by
        // the worker after the ping attempt.
        WakeLocker.acquire(context);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Connect and illegal-state failures are dropped, so this ping is skipped and
                    // the lock is still released; the next alarm tries again.
                    RealtimePing.sendPing(api, getMostRecentLocation());
                } catch (IllegalStateException e) {
                } catch (AIMSAPIConnectException aimsapiConnectException) {
                }

                WakeLocker.release();
            }
        }).start();
    }

    public void SetAlarm(Context context) {
        api = new AIMSAPI(context);

        PingAlarm.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        RealtimePing.getBestLocationProvider(locationManager, locationListenerGPS, locationListenerNetwork);

        Intent i = new Intent(context, PingAlarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        // Default of 5 minutes, replaced by the configured ping frequency only when the override
        // field is enabled.
        int intervalMinutes = 5;

        if (Config.isFieldEnabled(DataFields.PING_FREQUENCY_OVERRIDE)) {
            intervalMinutes = Config.getPingFrequency();
        }

        //Start Alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first ping fires immediately, then every intervalMinutes * 60000 ms (5 minutes gives
        // 300000 ms), waking the device if needed.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalMinutes * 60000, pi);
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, PingAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    //================================ General ========================================
    //Get location from GPS or network based on accuracy
    public static RealtimePing.GPSCoordinates getMostRecentLocation() {
        // An accuracy of 0 is treated as no fix, and a smaller value as better. For example, GPS 8
        // and network 30 gives GPS; GPS 0 and network 30 gives network; both 0 gives GPS.
        RealtimePing.GPSCoordinates coords_gps = locationListenerGPS.getMostRecentLocation(locationManager);
        RealtimePing.GPSCoordinates coords_network = locationListenerNetwork.getMostRecentLocation(locationManager);

        if ((coords_gps.Accuracy != 0 && coords_network.Accuracy != 0) && coords_gps.Accuracy < coords_network.Accuracy)
            return coords_gps;
        else if (coords_network.Accuracy != 0) return coords_network;
        else return coords_gps;
    }
}
