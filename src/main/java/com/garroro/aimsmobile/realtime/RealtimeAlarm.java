/*
 * Uploads stored records to the server every minute, as allowed by the user's realtime upload
 * settings. SetAlarm must run first, because it fills the static enum values and API object that
 * UploadRealtimeData reads. Each firing holds a wake lock and runs UploadRealtimeData on a worker
 * thread under RealtimeUploads.realtime_lock. That method matches the data and attachment
 * preferences to RealtimeUploadType constants, works out which upload groups the current Wi-Fi
 * state allows, and calls the RealtimeUploads check-and-send methods, some only for server
 * versions at or above a threshold. isRealtimeDataUploadEnabled repeats the data-setting decision
 * for other callers.
 */
package com.garroro.aimsmobile.realtime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.util.Version;

/**
 * Alarm task for uploading certain types of data in realtime
 */
public class RealtimeAlarm extends BroadcastReceiver {

    static AIMSAPI api;
    /**
     * Filled by SetAlarm; if UploadRealtimeData runs before it, iterating this null array throws
     * into the catch and nothing is uploaded.
     */
    private static RealtimeUploadType[] values;
    /**
     * Reset to null at the start of every upload run and then set from the preference.
     */
    private static RealtimeUploadType realtime_type_data;
    private static RealtimeUploadType realtime_type_attachments;

    /**
     * Network conditions under which realtime uploads are allowed
     */
    public enum RealtimeUploadType {
        /**
         * The preference is matched against the constant name (for example "WifiOnly"), not
         * against its description.
         */
        NoRealtime("No Realtime"),
        WifiOnly("WiFi Only"),
        CellularOrWifi("Cellular or Wifi");

        private String description;

        RealtimeUploadType(String description) {
            this.description = description;
        }

        /**
         * The description is display text only; the matching in this class compares constant
         * names.
         */
        public String getDesciption() {
            return description;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The wake lock is held until the worker finishes the upload pass.
        WakeLocker.acquire(context);

        new Thread(new Runnable() {
            public void run() {
                UploadRealtimeData(context);
                WakeLocker.release();
            }
        }).start();
    }

    /**
     * Upload any data and attachments that can be uploaded in realtime
     *
     * @param context - Application/Activity context
     */
    public static void UploadRealtimeData(Context context) {
        // Shared with RealtimeUploads so overlapping alarm runs cannot upload at the same time;
        // the whole pass is skipped while the app reports itself busy.
        synchronized (RealtimeUploads.realtime_lock) {
            if (!AIMSMobile.isBusy()) {
                try {
                    // Retrieve realtime upload types
                    String spn_data = AIMSMobile.preferences.getString(R.string.setting_realtime_upload_type_data, "");
                    String spn_attachments = AIMSMobile.preferences.getString(R.string.setting_realtime_upload_type_attachments, "");

                    realtime_type_data = null;
                    realtime_type_attachments = null;

                    // Find realtime upload options
                    for (RealtimeUploadType rtype : values) {
                        // Case-insensitive match on the constant name: "wifionly" selects
                        // WifiOnly, but "WiFi Only" selects nothing.
                        if (spn_data.equalsIgnoreCase(rtype.toString()))
                            realtime_type_data = rtype;
                        if (spn_attachments.equalsIgnoreCase(rtype.toString()))
                            realtime_type_attachments = rtype;
                    }

                    // Determine connection type
                    boolean wifi_connection_enabled = false;
                    boolean data_connection_enabled = false;

                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A missing connectivity service is reported as offline; the catch swallows it
                    // and no uploads run.
                    if (connMgr == null)
                        throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.OFFLINE);

                    // Only Wi-Fi state is checked; CellularOrWifi enables a group without looking
                    // at any network.
                    NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // Determine which connections are enabled for data types
                    if (realtime_type_data != null && realtime_type_data != RealtimeUploadType.NoRealtime) {
                        if (realtime_type_data == RealtimeUploadType.CellularOrWifi)
                            wifi_connection_enabled = true;
                        if (realtime_type_data == RealtimeUploadType.WifiOnly && wifiNetwork.isConnected())
                            wifi_connection_enabled = true;
                    }

                    // data_connection_enabled gates attachment uploads by the same rules. For
                    // example, data=WifiOnly and attachments=CellularOrWifi on cellular only gives
                    // false/true, so neither group runs.
                    if (realtime_type_attachments != null && realtime_type_attachments != RealtimeUploadType.NoRealtime) {
                        if (realtime_type_attachments == RealtimeUploadType.CellularOrWifi)
                            data_connection_enabled = true;
                        if (realtime_type_attachments == RealtimeUploadType.WifiOnly && wifiNetwork.isConnected())
                            data_connection_enabled = true;
                    }

                    // DATA FILE UPLOADS
                    if (wifi_connection_enabled)
                        if (AIMSMobile.isBusy() == false) {
                            // Verify license is still active
                                RealtimeUploads.VerifyLicense(AIMSMobile.context, api);

                                if (new Version().isGreaterThanOrEqual("9.0.27.2")) {
                                    RealtimeUploads.CheckAndSendModifiedTimingEntriesAsZip(AIMSMobile.context, api);
                                } else {
                                    RealtimeUploads.CheckAndSendModifiedTimingEntries(AIMSMobile.context, api);
                                }


                            RealtimeUploads.CheckAndSendTickets(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendTicketObservations(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendTicketVoids(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendTows(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendTowVoids(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendPermits(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendPermitVoids(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendPermitValidations(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendLotCounts(AIMSMobile.context, api);
                                if (new Version().isGreaterThanOrEqual("9.0.7.16"))
                                    RealtimeUploads.CheckAndSendFieldNotes(AIMSMobile.context, api);
                                if (new Version().isGreaterThanOrEqual("9.0.27.1")) {
                                    RealtimeUploads.CheckAndSendIssuedObsTickets(AIMSMobile.context, api);
                                }
                                if (new Version().isGreaterThanOrEqual("9.0.38.7", "9.0.39.7")) {
                                    RealtimeUploads.CheckAndSendCompliedObservations(AIMSMobile.context, api);
                                    RealtimeUploads.CheckAndSendObservationVoids(AIMSMobile.context, api);
                                }
                        }
                    // DOCUMENT UPLOADS (only when data uploads are enabled too)
                    if (wifi_connection_enabled && data_connection_enabled) {
                        if (AIMSMobile.isBusy() == false) {
                            RealtimeUploads.CheckAndSendImages(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendSignatures(AIMSMobile.context, api);
                            RealtimeUploads.CheckAndSendAudioNotes(AIMSMobile.context, api);

                                RealtimeUploads.CheckAndSendVideos(AIMSMobile.context, api);

                                RealtimeUploads.CheckAndDeleteVideos(AIMSMobile.context, api);

                            RealtimeUploads.CheckAndDeleteImages(AIMSMobile.context, api);

                            RealtimeUploads.CheckAndDeleteAudioNotes(AIMSMobile.context, api);

                                RealtimeUploads.CheckAndDeleteVideos(AIMSMobile.context, api);
                            }
                    }
                } catch (Exception ex) {
                    // Upload failures are ignored; the next alarm retries
                } finally {
                    // Runs after every pass that got past the busy check, whether uploads
                    // succeeded or threw.
                    RealtimeUploads.resetTickupIncrement();
                }
            }
        }
    }

    public void SetAlarm(Context context) {
        Intent i = new Intent(context, RealtimeAlarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        // Cached here so UploadRealtimeData can match preferences on each alarm.
        RealtimeAlarm.values = RealtimeUploadType.values();

        api = new AIMSAPI(context);

        //Start Alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires immediately and then every 60000 ms, waking the device if needed.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000L, pi);
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, RealtimeAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Test if realtime data upload is currently enabled for given context
     *
     * @param context - Application/Activity context to check
     * @return Is realtime data upload enabled
     */
    public static boolean isRealtimeDataUploadEnabled(Context context) {
        // Retrieve realtime upload types
        String spn_data = AIMSMobile.preferences.getString(R.string.setting_realtime_upload_type_data, "");

        // Uses RealtimeUploadType.values() directly, so this works even before SetAlarm has filled
        // the static array.
        RealtimeUploadType rtype_data = null;

        //determine realtime options
        boolean wifi_connection_enabled = false;

        // Find the realtime data option
        for (RealtimeUploadType rtype : RealtimeUploadType.values()) {
            if (spn_data.equalsIgnoreCase(rtype.toString()))
                rtype_data = rtype;
        }

        //pull network manager so that we can check our connections
        ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi_network = connectivity_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        //does realtime allow for data connections
        if (rtype_data != null && rtype_data != RealtimeUploadType.NoRealtime) {
            if (rtype_data == RealtimeUploadType.CellularOrWifi)
                wifi_connection_enabled = true;
            // WifiOnly counts as enabled only while the Wi-Fi network reports connected.
            if (rtype_data == RealtimeUploadType.WifiOnly && wifi_network.isConnected())
                wifi_connection_enabled = true;
        }

        // True for CellularOrWifi whatever the network state, and false for NoRealtime or an
        // unmatched or empty preference.
        return wifi_connection_enabled;
    }

}
