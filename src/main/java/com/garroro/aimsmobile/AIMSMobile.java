/*
 * Holds process-wide static state for the app: the application context, preference accessors,
 * storage directories and a cached login identity (agency, precinct, badge) backed by login
 * preferences. onCreate must run before any static member is used, because it assigns context and
 * the accessors that the getters and setters dereference. Startup wipes any stored agency,
 * precinct and badge, creates the directory tree, schedules the ping and realtime alarms,
 * registers notification channel "1" and seeds server defaults once on a fresh install. Identity
 * getters reload from preferences while their cached field is null, and setters update both the
 * cache and preferences.
 */
package com.garroro.aimsmobile;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.garroro.aimsmobile.data.Badge;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.Misc;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class AIMSMobile extends Application {
    /**
     * Assigned in onCreate; setPrecinctID and demoModeEnabled build preference objects from it, so
     * they need onCreate to have run.
     */
    public static Context context;

    public static ReentrantLock ticketXMLLock = new ReentrantLock();

    public static String APP_TAG = "AIMS_MOBILE";

    // The primary storage location on internal flash ROM
    public static File internalDir;

    // The primary storage location on external flash ROM
    public static File externalDir;

    // Conglomerate of all the data files used in aims
    public static File dataDir;

    public static File signaturesDir;

    public static File imageDir;

    public static File audioDir;

    public static File tempDir;

    public static File videoDir;

    public static File backupDir;

    public static File exportDir;

    public static File timingDir;

    public static File unsentTimingDir;

    public static File notesDir;

    public static File messageDir;

    /**
     * Null until onCreate, so every identity getter and setter that touches it depends on onCreate
     * having run first.
     */
    private static SharedPreferencesAccessor.LoginPreferencesAccessor login;

    public static SharedPreferencesAccessor preferences;

    /**
     * Null means either not loaded yet or nothing stored, so while null each getter call reads
     * preferences again.
     */
    private static Integer precinctid;
    private static Integer agencyid;
    private static Badge badge;

    private static boolean offline_mode = false;
    private static Object offline_mode_lock = new Object();

    private static boolean busy = false;
    private static Object busy_lock = new Object();

    /**
     * A stored 12 is cached and returned. With nothing stored the default -1 becomes null, the
     * cache stays null, and the next call reads preferences again.
     */
    public static Integer getPrecinctID() {
        if (precinctid == null) {
            precinctid = login.getInt(R.string.login_precinct, -1);
            if (precinctid == -1) {
                precinctid = null;
            }
        }
        return precinctid;
    }

    /**
     * Example: issue-ticket prefs record precinct 3 and 5 is set, so saved ticket and tow
     * location, block and direction are removed and 5 is recorded. With no recorded precinct (-1),
     * nothing is removed. A null argument skips this block and only removes the login key.
     */
    public static void setPrecinctID(Integer precinctid) {
        if (precinctid != null) {
            // Clear the ticket issueing stats if the precinct changed
            SharedPreferencesAccessor issueticket = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(context);

            int currentpid = issueticket.getInt(R.string.issue_ticket_precinctid, -1);
            // currentpid is an int, so the Integer argument is unboxed and the two are compared by
            // value.
            if (currentpid != -1 && currentpid != precinctid) {
                issueticket.removeSetting(R.string.issue_ticket_location);
                issueticket.removeSetting(R.string.issue_ticket_block);
                issueticket.removeSetting(R.string.issue_ticket_direction);

                SharedPreferencesAccessor issuetow = new SharedPreferencesAccessor.IssueTowPreferencesAccessor(context);
                issuetow.removeSetting(R.string.issue_tow_location);
                issuetow.removeSetting(R.string.issue_tow_block);
                issuetow.removeSetting(R.string.issue_tow_direction);
            }

            issueticket.putInt(R.string.issue_ticket_precinctid, precinctid);
        }

        AIMSMobile.precinctid = precinctid;
        if (precinctid != null) {
            login.putInt(R.string.login_precinct, precinctid);
        } else {
            login.removeSetting(R.string.login_precinct);
        }
    }

    public static Integer getAgencyID() {
        if (agencyid == null) {
            agencyid = login.getInt(R.string.login_agency, -1);
            if (agencyid == -1) {
                agencyid = null;
            }
        }
        return agencyid;
    }

    public static void setAgencyID(Integer agencyid) {
        AIMSMobile.agencyid = agencyid;
        if (agencyid != null) {
            login.putInt(R.string.login_agency, agencyid);
        } else {
            login.removeSetting(R.string.login_agency);
        }
    }

    /**
     * With no JSON stored, Gson returns null for a null string, so badge stays null and is read
     * again on the next call.
     */
    public static Badge getBadge() {
        if (badge == null){
            Gson gson = new Gson();
            badge = gson.fromJson(login.getString(R.string.login_badge, null),Badge.class);
        }
        return badge;
    }

    /**
     * Reads the agencyid field directly, not through getAgencyID, so the badge carries whatever
     * agency is cached at call time, or null if none has been set or loaded in this process.
     */
    public static void setBadge(int badgenumber) {
        badge = new Badge(AIMSMobile.agencyid,badgenumber);
        Gson gson = new Gson();
        String json = gson.toJson(badge);
        AIMSMobile.login.putString(R.string.login_badge, json);
    }

    public static void clearBadge() {
        badge = null;
        login.removeSetting(R.string.login_badge);
    }

    /**
     * Reads under its own lock so a value written on another thread is visible here.
     */
    public static boolean isOfflineMode() {
        synchronized (AIMSMobile.offline_mode_lock) {
            return AIMSMobile.offline_mode;
        }
    }

    public static boolean isBusy() {
        synchronized (AIMSMobile.busy_lock) {
            return AIMSMobile.busy;
        }
    }

    /**
     * Uses the same lock as isBusy, so readers see the latest value.
     */
    public static void setBusy(boolean busy) {
        synchronized (AIMSMobile.busy_lock) {
            AIMSMobile.busy = busy;
        }
    }

    /**
     * Instance fields created with the Application object and scheduled in onCreate.
     */
    public PingAlarm pingAlarm = new PingAlarm();
    public RealtimeAlarm realtimeAlarm = new RealtimeAlarm();

    @Override
    public void onCreate() {
        super.onCreate();


        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Must come before the accessors are built and before the identity setters below, which
        // all use context or login.
        context = this;
        preferences = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
        login = new SharedPreferencesAccessor.LoginPreferencesAccessor(context);

        internalDir = this.getFilesDir();
        externalDir = this.getExternalFilesDir(null);

        dataDir = new File(internalDir, "Data");
        signaturesDir = new File(dataDir, "Signatures");

        imageDir = new File(externalDir, "Images");
        audioDir = new File(externalDir, "Audio");
        videoDir = new File(externalDir, "Video");
        backupDir = new File(externalDir, "Backup");
        exportDir = new File(externalDir, "Export");
        tempDir = new File(externalDir, "Temp");
        timingDir = new File(externalDir, "Timing");
        unsentTimingDir = new File(externalDir, "UnsentTiming");
        notesDir = new File(externalDir, "Notes");
        messageDir = new File(externalDir, "Messages");

        // Runs on every process start, so a stored identity never survives a restart.
        // setPrecinctID(null) skips the stats-clearing branch and only removes the key.
        setAgencyID(null);
        setPrecinctID(null);
        clearBadge();

        // Runs after all the File fields are built, because it dereferences each one.
        ensureDirectoryStructureExists();

        pingAlarm.SetAlarm(context);
        realtimeAlarm.SetAlarm(context);
        createNotificationChannel();
        verifyDefaultSettings();
    }

    /**
     * Can be called again later to recreate deleted folders, but only after onCreate has built the
     * fields. mkdirs results are ignored, so an existing or uncreatable folder is not reported.
     */
    public static void ensureDirectoryStructureExists() {
        dataDir.mkdirs();
        signaturesDir.mkdirs();
        imageDir.mkdirs();
        audioDir.mkdirs();
        videoDir.mkdirs();
        backupDir.mkdirs();
        exportDir.mkdirs();
        tempDir.mkdirs();
        timingDir.mkdirs();
        unsentTimingDir.mkdirs();
        notesDir.mkdirs();
        messageDir.mkdirs();
    }

    /**
     * Returns an empty string when no unit ID is stored.
     */
    public static String getUnitID() {
        return AIMSMobile.preferences.getString(R.string.setting_device_unitid, "");
    }

    public static String getSerialNumber(Context context) {
        return Misc.getSerialNumber(context);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Channel id "1" is the id the messaging service passes to its notification builders.
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /* Check to make sure the default settings have not been overwritten */
    private void verifyDefaultSettings(){
        // server and hostname read the same key. Defaults are written only when none of these keys
        // hold a value and the flag is unset.
        String server = this.preferences.getString(getString(R.string.setting_aims_server_hostname),null);
        String password = this.preferences.getString(getString(R.string.setting_aims_server_password),null);
        String port = this.preferences.getString(getString(R.string.setting_aims_server_port),null);
        String hostname = this.preferences.getString(getString(R.string.setting_aims_server_hostname),null);
        String unitid = this.preferences.getString(getString(R.string.setting_device_unitid), null);

        // Once written, the flag stops reseeding even if the user later clears every server
        // setting.
        boolean setDefaultSettingsLoaded = this.preferences.getBoolean("default_settings_loaded",false);

        if (server == null && password == null && port == null && hostname == null && unitid == null && !setDefaultSettingsLoaded){
            this.preferences.putBoolean(getString(R.string.setting_aims_server_https), true);
            this.preferences.putString(getString(R.string.setting_aims_server_port), "14005");
            this.preferences.putBoolean("default_settings_loaded", true);
            this.preferences.putString(R.string.setting_realtime_upload_type_data, String.valueOf(RealtimeAlarm.RealtimeUploadType.CellularOrWifi));
            this.preferences.putString(R.string.setting_realtime_upload_type_attachments, String.valueOf(RealtimeAlarm.RealtimeUploadType.CellularOrWifi));
        }
    }

    /**
     * Reads the default shared preferences directly rather than through the preferences accessor.
     */
    public static boolean demoModeEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("demo_mode", false);
    }
}
