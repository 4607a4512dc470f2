/*
 * Runs a device synchronization as an Android foreground service. onStartCommand marks the static
 * status RUNNING and starts an AsyncTask whose background thread does the work in order: it waits
 * for the server, uploads pending timing entries and a zipped "tickup" of local data, checks the
 * license, downloads and unpacks a "tickdown" archive, then clears local state and reloads data
 * files. Progress and log lines go into a static queue that other code drains with getUpdates; on
 * Android 8.0+ progress also drives the ongoing notification. Cancellation is cooperative: cancel
 * sets the status to CANCELLING and the worker's checkpoints turn that into an
 * InterruptedException that ends the run. SendTickupFile is a separate static uploader that
 * reports failure through its return value instead.
 */
package com.garroro.aimsmobile.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.realtime.RealtimeUploads;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.timing.TimingByLocation;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A started, unbound service. Its status and update queue are static, so the static helpers below
 * read and change them without a reference to any service instance.
 */
public class SyncService extends Service {
    /**
     * Lifecycle driven by this class: NOT_STARTED to RUNNING in onStartCommand, optionally
     * CANCELLING through cancel, FINISHED at the end of doInBackground, then NOT_STARTED again
     * through setReadyToRun.
     */
    public enum SyncServiceStatus {
        NOT_STARTED,
        RUNNING,
        CANCELLING,
        FINISHED
    }

    /**
     * One queued entry. Entries from updateProgress carry a null LogMessage, while entries from
     * log copy the current progress and step and add a message, so a reader can tell them apart by
     * LogMessage.
     */
    public class SyncProgressUpdate {
        public int CurrentProgress;
        public String CurrentStep;
        public String LogMessage;

        public SyncProgressUpdate(int currentProgress, String currentStep, String logMessage) {
            this.CurrentProgress = currentProgress;
            this.CurrentStep = currentStep;
            this.LogMessage = logMessage;
        }
    }

    /**
     * manager and notificationBuilder are assigned only in startMyOwnForeground, which runs only
     * on Android 8.0 and later. On older versions both stay null, and updateProgress then skips
     * the notification update.
     */
    NotificationManager manager;
    String NOTIFICATION_CHANNEL_ID = "com.garroro.aimsmobile";

    int FOREGROUND_NOTIFICATION_ID = 1338;

    NotificationCompat.Builder notificationBuilder;

    /**
     * The last values passed to updateProgress. The single-argument overloads reuse them, and log
     * stamps them onto each message.
     */
    private int current_progress = 0;
    private String current_step_name = null;
    /**
     * Shared by every instance and by the static helpers. All reads and writes go through methods
     * that lock SyncService.class.
     */
    private static SyncServiceStatus status = SyncServiceStatus.NOT_STARTED;
    /**
     * Guarded by synchronizing on the list itself. It keeps growing until getUpdates drains it.
     */
    private static final LinkedList<SyncProgressUpdate> queued_updates = new LinkedList<SyncProgressUpdate>();

    /**
     * Holds one whole sync run. onStartCommand creates a new instance per start, so
     * tickup_increment and the API client live only for that run.
     */
    private class SyncProcess extends AsyncTask<Void, Void, Void> {
        private final SyncService sync_service;

        private final AIMSAPI api;
        private final SharedPreferencesAccessor pref;

        /**
         * Runs on the thread that constructs the task, which is onStartCommand's thread. The
         * service is therefore promoted to the foreground before execute hands doInBackground to
         * the background thread.
         */
        public SyncProcess(SyncService sync_service) {
            this.sync_service = sync_service;

            sync_service.startForegroundService();

            this.api = new AIMSAPI(this.sync_service);
            this.pref = new SharedPreferencesAccessor.SettingPreferencesAccessor(this.sync_service);
        }

        /**
         * The token is sent only when a new Version compares greater than or equal to the literal.
         * Any exception is logged and the sync carries on.
         */
        private void sendFCMToken() {
            Version device_version = new Version();

            if (device_version.isGreaterThanOrEqual("9.0.31.19")) {
                log("Sending FCM token");

                try {
                    api.SendMobileToken();
                    log("FCM token sent");
                } catch (Exception e) {
                    log("Unable to send FCM token to AIMS Server");
                }
            }
        }

        /**
         * The cancellation checkpoint. It re-reads the static status and throws when cancel has
         * set CANCELLING. doInBackground catches the exception, so the throw skips every remaining
         * step.
         */
        private void checkCancelled() throws InterruptedException {
            SyncServiceStatus status = SyncService.getStatus();
            if (status == SyncServiceStatus.CANCELLING)
                throw new InterruptedException();
        }

        /**
         * Suffix added to tickup names by getTickupFileName. It starts at 0 for each SyncProcess.
         */
        private int tickup_increment = 0;

        @Override
        protected Void doInBackground(Void... params) {
            updateProgress("Beginning Sync");

            log("Attempting to connect to AIMS Server...");
            log("Connecting to " + this.api.getURL());

            try {
                // The busy flag is cleared only by setReadyToRun, after the status has reached
                // FINISHED.
                AIMSMobile.setBusy(true);

                // A single Ping is made when the server is reported available, and any failure
                // from it is ignored.
                if (this.api.isAvailable()) {
                    try {
                        this.api.Ping(0, 0, 0);
                    } catch (Exception e) {
                        // no-op
                    }
                }

                // Blocks until isAvailable returns true. Each round sleeps five seconds and then
                // checks for cancel, so cancel is the only way out while the server stays
                // unavailable.
                if (!this.api.isAvailable()) {
                    do {
                        log("AIMS Server is unavailable. Retrying in 5 seconds...");

                        Thread.sleep(5 * 1000);

                        checkCancelled();

                        log("Attempting to connect to AIMS Server...");
                        log("Connecting to " + this.api.getURL());
                    } while (!this.api.isAvailable());
                }

                log("Beginning Sync Process");

                // The stored upload type is matched case-insensitively against the enum names.
                // Only a match other than NoRealtime sends modified timing entries, using the zip
                // variant when the Version check passes. A connect failure is logged and does not
                // stop the sync.
                String uploadPreference = AIMSMobile.preferences.getString(R.string.setting_realtime_upload_type_data, "");

                for (RealtimeAlarm.RealtimeUploadType type : RealtimeAlarm.RealtimeUploadType.values()) {
                    if (uploadPreference.equalsIgnoreCase(type.toString())) {
                        if (type != RealtimeAlarm.RealtimeUploadType.NoRealtime) {
                            try {
                                Version device_version = new Version();

                                if (device_version.isGreaterThanOrEqual("9.0.27.2"))
                                    RealtimeUploads.CheckAndSendModifiedTimingEntriesAsZip(AIMSMobile.context, this.api);
                                else
                                    RealtimeUploads.CheckAndSendModifiedTimingEntries(AIMSMobile.context, this.api);
                            } catch (AIMSAPIConnectException ex) {
                                log("Unable to send timing information");
                            }
                        }
                    }
                }

                sendFiles();

                checkCancelled();

                updateProgress("Checking License");
                // A failed license check logs once and then waits, checking for cancel every 500
                // ms. The sync cannot get past this point without a valid key.
                if (!Licensing.ValidateLicenseKey()) {
                    log("License check error");

                    while (true) {
                        checkCancelled();
                        Thread.sleep(500);
                    }
                } else {
                    log("License check ok");
                }

                downloadTickdown();

                sendFCMToken();

                checkCancelled();

                clearTimingInformation();

                if (DataFiles.SearchLog_xml.exists()) {
                    log("Deleting Vehicle Search Log");
                    DataFiles.SearchLog_xml.delete();
                }

                retrieveDefaultCityZip();

                cleanBackups();

                reloadFileHeaders();

                try {
                    // Failures to mark the unit as synced are swallowed. The run still reports
                    // completion.
                    this.api.MarkUnitAsSynced();
                } catch (AIMSAPIConnectException ignored) {
                } catch (IllegalStateException ignored) {
                }//catch

                updateProgress(100, "Synchronization Complete");
                log("Synchronization Complete");

                // The last-sync date is stored only on this path. A cancelled run never records
                // it.
                this.pref.putDate(R.string.setting_last_sync, new Date());
            } catch (InterruptedException ex) {
                log("Cancelled");
            }

            // Reached both after completion and after cancel. The same status path is taken either
            // way.
            setStatus(SyncServiceStatus.FINISHED);

            try {
                // FINISHED stays visible to getStatus for about two seconds. After that,
                // setReadyToRun resets it to NOT_STARTED and clears the busy flag.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }
            setReadyToRun();
            if (this.sync_service != null) {
                // Passing true removes the foreground notification along with leaving the
                // foreground state.
                this.sync_service.stopForeground(true);
            }
            return null;
        }

        /**
         * Builds a zip of pending local data and uploads it in chunks. After a confirmed finalize
         * it deletes the sources, and it keeps a copy of the archive under the backup folder.
         * IOExceptions end in stopWithError, while cancellation is rethrown after the partial
         * archive is removed.
         */
        private void sendFiles() throws InterruptedException {
            try {
                // Delete Previous Timing Files
                File[] timingFiles;
                // Empties the timing directory before packaging. A failure here is only printed,
                // so packaging still goes ahead.
                if (AIMSMobile.timingDir.listFiles() != null) {
                    timingFiles = AIMSMobile.timingDir.listFiles();
                    for (File f : timingFiles) {
                        f.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These are the sources for the archive. Directories in the list are added recursively
            // by addFileToTickup, and entries that don't exist are skipped.
            File[] toZip = {DataFiles.Tickets_xml,
                    AIMSMobile.audioDir,
                    AIMSMobile.imageDir,
                    AIMSMobile.videoDir,
                    AIMSMobile.notesDir,
                    AIMSMobile.signaturesDir,
                    DataFiles.TicketVoids_xml,
                    DataFiles.Tow_xml,
                    DataFiles.TowVoids_xml,
                    DataFiles.Permits_xml,
                    DataFiles.PermitVoids_xml,
                    DataFiles.PermitValidations_xml,
                    DataFiles.FieldNotes_xml,
                    DataFiles.LotCounts_xml,
                    DataFiles.PermitDupes_xml,
                    DataFiles.TicketCancellations_xml,
                    DataFiles.TicketIssueObs_xml,
                    DataFiles.POSCardReaderLogs_dat,
                    DataFiles.TicketObservations_xml,
                    DataFiles.CompliedObservations_xml,
                    DataFiles.ObservationVoids_xml};

            // Each call also advances tickup_increment.
            File tickup = getTickupFileName();
            ZipOutputStream zip_out = null;
            try {
                zip_out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tickup)));

                // The serial number and the license key file are always written first. They are
                // not counted in fileCount, so an archive holding only these two entries is never
                // uploaded.
                zip_out.putNextEntry(new ZipEntry("SerialNumber.txt"));
                zip_out.write(Misc.getSerialNumber(this.sync_service).getBytes());
                zip_out.closeEntry();

                addFileToTickup(zip_out, Licensing.GetLicenseKeyFile());

                int fileCount = 0;
                for (int i = 0; i < toZip.length; i++) {
                    // This covers the 0–20 band. With the 21 sources, i = 10 gives round(10/21 ×
                    // 0.2 × 100) = round(9.52) = 10.
                    int progress = Math.round(((float) i / (float) toZip.length) * 0.2f * 100);
                    updateProgress(progress, "Compressing \"" + toZip[i].getName() + "\"");
                    fileCount += addFileToTickup(zip_out, toZip[i]);
                    checkCancelled();
                }

                // Closing finishes the zip's central directory, so the validity check that follows
                // sees the complete file.
                zip_out.close();

                // Ensure zip was written correctly. If file is corrupt, this throws an exception:
                if (!Misc.isZipFileValid(tickup)) {
                    throw new IOException("Invalid zip file");
                }

                //Send Tickup
                if (fileCount == 0) {
                    log("Nothing to send to the server");
                } else {
                    BufferedInputStream buffer = null;

                    try {
                        updateProgress("Uploading data");

                        log("Uploading \"" + tickup.getName() + "\"");
                        // The archive is sent in 45056-byte chunks.
                        byte[] bytes = new byte[45056];

                        long transferred = 0;
                        long filesize = tickup.length();
                        // The MD5 is taken over the whole archive before any chunk is sent. It is
                        // passed to FinalizeTickup so the server side can check the assembled
                        // file.
                        String md5 = Misc.calculateMD5(tickup);

                        buffer = new BufferedInputStream(new FileInputStream(tickup));

                        while (true) {
                            int bytesRead = buffer.read(bytes, 0, bytes.length);
                            if (bytesRead > 0) {
                                //resize the bytes array if the bytes read is less than bytes length
                                if (bytesRead != bytes.length) {
                                    byte[] newBytes = new byte[bytesRead];
                                    System.arraycopy(bytes, 0, newBytes, 0, bytesRead);
                                    bytes = newBytes;
                                }

                                // Retry the part until it is sent or the sync is cancelled
                                while (true) {
                                    try {
                                        if (!this.api.SendPartialTickup(tickup.getName(), bytes))
                                            stopWithError("Error uploading tickup file");
                                        break;
                                    } catch (AIMSAPIConnectException tickup_ex) {
                                        checkCancelled();
                                    }
                                }

                                transferred += bytesRead;
                                // This covers the 20–40 band. For example, 45056 of 90112 bytes
                                // sent gives round(0.5 × 0.2 × 100) + 20 = 30.
                                int progress = (int) Math.round(((double) transferred / (double) filesize) * 0.2 * 100) + 20;
                                updateProgress(progress);

                                checkCancelled();
                            } else {
                                // An empty read means the file is exhausted. Any failure of the
                                // MD5 finalize other than cancellation falls back to the name-only
                                // FinalizeTickup overload.
                                try {
                                    if (!this.api.FinalizeTickup(tickup.getName(), md5)) {
                                        stopWithError("Error finalizing tickup file upload");
                                    }
                                } catch (InterruptedException ex) {
                                    throw ex;
                                } catch (Exception ex) {
                                    if (!this.api.FinalizeTickup(tickup.getName())) {
                                        stopWithError("Error finalizing tickup file upload");
                                    }
                                }

                                //clear local data files after tickup upload complete
                                for (File aToZip : toZip) {
                                    if (aToZip.exists()) {
                                        log("Deleting " + aToZip.getName());
                                        FileUtils.delete(aToZip, true);
                                    }
                                }

                                // Delete ActiveTows.xml
                                if (DataFiles.ActiveTows_xml.exists()) {
                                    DataFiles.ActiveTows_xml.delete();
                                }

                                log("Upload complete");
                                break;
                            }
                        }
                    } catch (IOException ex) {
                        stopWithError("Error uploading \"" + tickup.getName() + "\": " + ex.toString());
                    } catch (AIMSAPIConnectException ex) {
                        stopWithError("Error uploading \"" + tickup.getName() + "\": " + ex.toString());
                    } finally {
                        // Runs on success, error and cancel alike. Whenever the archive still
                        // exists, it is moved into a per-month folder named with the pattern
                        // yyyy-MM under the backup directory.
                        try {
                            if (buffer != null) {
                                buffer.close();
                            }
                            if (tickup.exists()) {
                                File dayLogDir = new File(AIMSMobile.backupDir, new SimpleDateFormat("yyyy-MM",
                                        Locale.US).format(new Date()));

                                if (!dayLogDir.exists()) {
                                    dayLogDir.mkdirs();
                                }

                                FileUtils.move(tickup, dayLogDir);
                                log("Tickup file copied to backup folder");
                            }
                        } catch (IOException ex) {
                            log("Error backing up tickup file: " + ex.toString());
                        }
                    }
                }

                // Marks the end of the upload band. The nothing-to-send path reaches 40 here as
                // well.
                updateProgress(40);
            } catch (IOException ex) {
                closeZipQuietly(zip_out);
                if (tickup.exists()) {
                    tickup.delete();
                }
                stopWithError("Error uploading \"" + tickup.getName() + "\": " + ex.toString());
            } catch (InterruptedException ex) {
                closeZipQuietly(zip_out);
                if (tickup.exists()) {
                    tickup.delete();
                }
                throw ex;
            }
        }

        private void closeZipQuietly(ZipOutputStream zos) {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Returns how many regular files were written, adding the contents of directories
         * recursively. A missing path returns 0. An IOException goes to stopWithError, which only
         * returns control by throwing on cancel.
         */
        private int addFileToTickup(ZipOutputStream zos, File file) throws InterruptedException {
            if (!file.exists()) {
                log("Skipping \"" + file.getName() + "\", file doesn't exist");
                return 0;
            }

            log("Adding \"" + file.getName() + "\" to tickup");

            try {
                int count = 0;

                if (file.isDirectory()) {
                    if (file.list() != null) {
                        String[] realFileName = file.list();
                        for (String aRealFileName : realFileName) {
                            count += addFileToTickup(zos, new File(file, aRealFileName));
                        }
                    }
                } else {
                    // Entries are named by file name alone, so the folder structure is flattened
                    // into the zip root. Two files with the same name in different folders would
                    // make putNextEntry throw, and that ends in stopWithError.
                    zos.putNextEntry(new ZipEntry(file.getName()));

                    FileInputStream in = new FileInputStream(file.toString());
                    byte[] buffer = new byte[16384];
                    int len;

                    while ((len = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();
                    zos.closeEntry();

                    count++;
                }

                return count;
            } catch (IOException ex) {
                stopWithError("Error compressing \"" + file.getName() + "\": " + ex.toString());
                return 0;
            }
        }

        /**
         * Builds a name from the unit id (default "0"), FileUtils' timestamp and the increment.
         * For example, unit 12 with increment 0 gives Tickup.12.<stamp>-0.zip in the cache
         * directory.
         */
        private File getTickupFileName() {
            String unitId = this.pref.getString(R.string.setting_device_unitid, "0");

            String fileStamp = FileUtils.getFileNameTimeStamp();

            return new File(this.sync_service.getCacheDir(),
                    "Tickup." + unitId + "." + fileStamp + "-" + (this.tickup_increment++) + ".zip");
        }

        /**
         * Downloads the server file in 1 MiB parts into the cache directory. It then unpacks the
         * file into the app's files directory, with entries checked to stay inside it, and deletes
         * the archive.
         */
        private void downloadTickdown() throws InterruptedException {
            try {
                // A leftover copy from an earlier run is removed first. The new download then
                // starts from an empty file.
                File tickdownFile = new File(this.sync_service.getCacheDir(), "Tickup.v4.zip");

                if (tickdownFile.exists()) {
                    tickdownFile.delete();
                }

                log("Beginning download of tickdown.zip");
                updateProgress("Downloading tickdown.zip");

                // Retry the whole download until it completes or the sync is cancelled
                while (true) {
                    BufferedOutputStream fout = null;

                    try {
                        // The whole download restarts here after a failure. Reopening the
                        // FileOutputStream truncates the file, so every attempt refetches from
                        // offset 0.
                        long totalBytes = this.api.GetFileSize("Tickup.v4.zip");

                        fout = new BufferedOutputStream(new FileOutputStream(tickdownFile));

                        byte[] bytes = null;
                        long offset = 0;
                        // Full 1 MiB parts are fetched while more than 1 MiB remains; the rest
                        // comes in one final request. For totalBytes = 2.5 MiB, parts start at
                        // offsets 0 and 1 MiB, and then 0.5 MiB is fetched from 2 MiB. For exactly
                        // 2 MiB, one loop part is followed by a final 1 MiB part.
                        while (offset + 1048576L < totalBytes) {
                            // Each part gets up to five attempts. After the fifth failure the file
                            // is closed and a wrapped exception is thrown, which the outer catch
                            // turns into a full retry after five seconds.
                            for (int i = 0; i < 5; i++) {
                                try {
                                    bytes = this.api.GetFilePart("Tickup.v4.zip", offset, 1048576);
                                    break;
                                } catch (AIMSAPIConnectException ex) {
                                    if (i != 4) {
                                        continue;
                                    }
                                    fout.close();
                                    throw new AIMSAPIConnectException(ex);
                                }
                            }

                            fout.write(bytes, 0, bytes.length);

                            offset += 1048576L;

                            // This covers the 40–60 band. For example, offset 1 MiB of 4 MiB gives
                            // round(0.25 × 0.2 × 100) + 40 = 45.
                            int progress = (int) Math.round(((double) offset / (double) totalBytes) * 0.2 * 100) + 40;
                            updateProgress(progress);

                            checkCancelled();
                        }

                        // Fetches the final part, whose length is whatever remains after the loop.
                        // For a zero-byte file, this requests zero bytes from offset 0.
                        bytes = this.api.GetFilePart("Tickup.v4.zip", offset, (int) (totalBytes - offset));

                        fout.write(bytes, 0, bytes.length);
                        break;
                    } catch (AIMSAPIConnectException ex) {
                        log("Tickdown.zip file unavailable. Retrying in 5 seconds...");
                        checkCancelled();
                        Thread.sleep(5 * 1000);
                    } finally {
                        if (fout != null) {
                            fout.close();
                        }
                    }
                }

                updateProgress(60);

                log("Tickdown.zip download complete");

                log("Beginning unzip of tickdown.zip");
                updateProgress("Unzipping tickdown.zip");

                ZipInputStream zip_in;

                long totalLen = 0;
                long progress = 0;

                zip_in = new ZipInputStream(new BufferedInputStream(new FileInputStream(tickdownFile)));
                ZipEntry countEntry;

                // A first pass only totals the declared entry sizes to serve as the progress
                // denominator. The file is then reopened for the real extraction, because a
                // ZipInputStream cannot rewind.
                while ((countEntry = zip_in.getNextEntry()) != null) {
                    totalLen += countEntry.getSize();
                }
                zip_in.close();

                File targetDir = this.sync_service.getFilesDir();

                zip_in = new ZipInputStream(new BufferedInputStream(new FileInputStream(tickdownFile)));
                try {
                    ZipEntry entry;
                    byte[] buffer = new byte[16384];
                    int len;
                    // Paths are compared in canonical form, so ".." segments and links are
                    // resolved before the containment check.
                    String targetPath = targetDir.getCanonicalPath();

                    while ((entry = zip_in.getNextEntry()) != null) {
                        log("Unzipping " + entry.getName());

                        File realFile = new File(targetDir, entry.getName());

                        // Refuse entries that would be written outside the files directory
                        String realPath = realFile.getCanonicalPath();
                        // An entry such as "../x" resolves outside the files directory and fails
                        // this check. The resulting IOException is reported through stopWithError,
                        // and nothing is written for that entry.
                        if (!realPath.equals(targetPath) && !realPath.startsWith(targetPath + File.separator)) {
                            throw new IOException("Invalid zip entry: " + entry.getName());
                        }

                        if (!entry.isDirectory()) {
                            // With append set to false, each extracted file replaces any existing
                            // file of the same name.
                            FileOutputStream fout2 = new FileOutputStream(realFile.toString(), false);

                            while ((len = zip_in.read(buffer)) != -1) {
                                fout2.write(buffer, 0, len);
                                progress += len;
                                // This covers the 60–80 band. Half of the declared bytes written
                                // gives round(0.5 × 0.2 × 100) + 60 = 70.
                                int prog_percent = (int) Math.round(((double) progress / (double) totalLen) * 0.2 * 100) + 60;
                                updateProgress(prog_percent);
                            }

                            fout2.close();
                        } else {
                            realFile.mkdirs();
                        }

                        zip_in.closeEntry();

                        checkCancelled();
                    }
                } finally {
                    zip_in.close();
                }

                log("Tickdown.zip unzipped successfully");

                if (tickdownFile.exists()) {
                    tickdownFile.delete();
                }
            } catch (FileNotFoundException ignored) {
                stopWithError("Unable write Tickdown.v4.zip");
            } catch (IOException ex) {
                stopWithError("Error extracting Tickdown.v4.zip: " + ex.toString());
            }
        }

        /**
         * Deletes three files under the Data folder of the files directory. Progress reads 80, 83
         * and 87 for i = 0, 1 and 2, since round(1/3 × 10) = 3 and round(2/3 × 10) = 7.
         */
        private void clearTimingInformation() throws InterruptedException {
            log("Beginning clear of old timing information");

            updateProgress("Clearing timing information");

            final File[] files = new File[]{
                    new File(this.sync_service.getFilesDir() + "/Data", "TimeByVehicle.xml"),
                    new File(this.sync_service.getFilesDir() + "/Data", "TimeByLocation.xml"),
                    new File(this.sync_service.getFilesDir() + "/Data", "SearchLog.xml"),
            };

            for (int i = 0; i < files.length; i++) {
                updateProgress(Math.round(((float) i / (float) files.length) * 0.1f * 100) + 80);

                if (files[i].exists()) {
                    log("Deleting file \"" + files[i].getName() + "\"");
                    files[i].delete();
                } else {
                    log("Skipping \"" + files[i].getName() + "\", file doesn't exist");
                }

                checkCancelled();
            }

            log("Timing information cleared");
        }


        /**
         * Copies the DEFAULT_CITY and DEFAULT_ZIP values from the settings data file into the
         * default shared preferences as default_city and default_zip. apply writes asynchronously.
         * A DataFileException is swallowed, so the previous preference values stay.
         */
        private void retrieveDefaultCityZip() {
            try {
                DataFile.DataFileTable data = DataFiles.AIMSSettings.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {
                        return row.getField("CODE").value.equals("DEFAULT_CITY") ||
                                row.getField("CODE").value.equals("DEFAULT_ZIP");
                    }
                });

                for(int x = 0; x < data.rows.length; x++) {
                    if(data.rows[x].getField("CODE").getValue().equals("DEFAULT_CITY")) {
                        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putString("default_city", (String)data.rows[x].getField("VALUE").getValue()).apply();
                    } else if(data.rows[x].getField("CODE").getValue().equals("DEFAULT_ZIP")) {
                        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putString("default_zip", (String)data.rows[x].getField("VALUE").getValue()).apply();
                    }
                }
            } catch(DataFileException e) {}
        }

        /**
         * Backups are kept for 21 days. Files whose last-modified time is older than now minus 21
         * days are removed by the recursive overload.
         */
        private void cleanBackups() throws InterruptedException {
            try {
                //Keep past 3 weeks worth of backups
                Date deleteOldLogsDate = DateUtils.subtractDays(new Date(), 21);

                updateProgress("Clearing old backups");

                log("Clearing backups older than " + DateFormat.getDateInstance(DateFormat.SHORT,
                        Locale.getDefault()).format(deleteOldLogsDate));

                cleanBackups(AIMSMobile.backupDir, deleteOldLogsDate);
                updateProgress(95);
            } catch (IOException ex) {
                stopWithError("Error clearing backups directory: " + ex.toString());
            }
        }

        /**
         * Walks the tree depth first, deleting old files and then any folder left empty. A missing
         * folder returns at once.
         */
        private void cleanBackups(File folder, Date deleteOldLogsDate)
                throws IOException {
            if(!folder.exists()) return;
            File[] folder_contents = folder.listFiles();
            if (folder_contents != null) {
                for (File next_entry : folder_contents) {
                    if (next_entry.isDirectory()) {
                        cleanBackups(next_entry, deleteOldLogsDate);
                    } else {
                        if (next_entry.lastModified() < deleteOldLogsDate.getTime()) {
                            log("Deleting old backup: " + next_entry.getName());
                            next_entry.delete();
                        }
                    }
                }
            }

            // The folder is listed again after the deletions, so a folder emptied by this pass is
            // removed too. This includes the backup root itself.
            File[] folder_contents_2 = folder.listFiles();
            if (folder_contents_2 == null || folder_contents_2.length == 0) {
                log("Deleting empty folder " + folder.getName());
                folder.delete();
            }
        }

        /**
         * Runs after the tickdown has replaced local files. It recreates the directories,
         * refreshes the Config cache and realtime state, and re-reads each existing data file. A
         * parse error is logged per file and the loop moves on.
         */
        private void reloadFileHeaders() {
            log("Reloading data files");

            updateProgress("Reloading data files");

            AIMSMobile.ensureDirectoryStructureExists();

            Config.refreshCache();

            RealtimeUploads.ResetValues(AIMSMobile.context);

            for (DataFile dat : DataFiles.AllDataFiles) {
                try {
                    if (dat.Exists()) {
                        log("Reloading file \"" + dat.getName() + "\"");
                        dat.RefreshFile();
                    }
                } catch (DataFileException ex) {
                    log("Error parsing header for file \"" + dat.getName() + "\": " + ex.toString());
                }
            }

            // The timing tables are cleared on a separate thread that the sync does not wait for.
            // The completion messages can therefore appear before the tables are empty. The shared
            // lock serialises this work with other holders of TimingSQLiteHelper's locking object.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TimingSQLiteHelper db = new TimingSQLiteHelper(AIMSMobile.context);

                    synchronized (TimingSQLiteHelper.getLockingObject()) {
                        db.open();

                        db.clearTableLocal();

                        db.clearTableServer();

                        db.close();
                    }

                    TimingByLocation.ResetVariables();
                }
            }).start();

            log("Data files reloaded");
            updateProgress(100);
        }

        /**
         * Logs the message, shows "Sync Error", then polls every 100 ms. The method only ever
         * exits by throwing InterruptedException once cancel is requested, so the sync stays
         * stalled at the failing step until then.
         */
        private void stopWithError(String message) throws InterruptedException {
            log(message);
            updateProgress("Sync Error");
            while (true) {
                Thread.sleep(100);
                checkCancelled();
            }
        }
    }

    /**
     * Returning null means clients cannot bind. The service is used only through startService and
     * the static helpers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }//onBind

    @Override
    public void onCreate() {
        super.onCreate();
    }//onCreate

    /**
     * Android 8.0+ needs a notification channel, handled in startMyOwnForeground. Older versions
     * get a blank Notification, and notificationBuilder stays null there.
     */
    public void startForegroundService() {
        // Notification channels are required from Android 8.0 onwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
        }//if...else
    }//startForegroundService

    /**
     * The channel is created with IMPORTANCE_NONE. The builder is kept so that updateProgress can
     * reissue the notification under the same id with new progress.
     */
    private void startMyOwnForeground() {
        String channelName = "AIMS Mobile Sync";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(false)
                .setSmallIcon(R.drawable.navigation_refresh)
                .setContentTitle("AIMS Mobile is syncing")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setProgress(100, 0, false)
                .build();
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }//startMyOwnForeground

    /**
     * A standalone chunked upload of an existing file. Each chunk gets up to five attempts, and
     * finalizing falls back to the name-only overload on a connect exception. Every failure,
     * including an unavailable server or a false from finalize, ends as a false return instead of
     * blocking.
     */
    public static boolean SendTickupFile(File file, AIMSAPI api) {
        boolean success = api.isAvailable();

        if (success) {
            BufferedInputStream buffer = null;

            try {
                String md5 = Misc.calculateMD5(file);
                byte[] bytes = new byte[45056];

                buffer = new BufferedInputStream(new FileInputStream(file));
                while (true) {
                    int bytesRead = buffer.read(bytes, 0, bytes.length);
                    if (bytesRead > 0) {
                        //resize the bytes array if the bytes read is less than bytes length
                        if (bytesRead != bytes.length) {
                            byte[] newBytes = new byte[bytesRead];
                            System.arraycopy(bytes, 0, newBytes, 0, bytesRead);
                            bytes = newBytes;
                        }

                        // A false result or a connect exception retries the chunk. On the fifth
                        // attempt either case becomes a thrown exception, which the outer catch
                        // turns into false.
                        for (int tickup_attempt = 0; tickup_attempt < 5; tickup_attempt++) {
                            try {
                                success = api.SendPartialTickup(file.getName(), bytes);
                                if (success)
                                    break;
                                else if (tickup_attempt == 4) {
                                    throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.Exception);
                                }
                            } catch (AIMSAPIConnectException e) {
                                if (tickup_attempt == 4) {
                                    buffer.close();
                                    throw new AIMSAPIConnectException(e);
                                }
                            }
                        }
                    } else {
                        // Only a connect exception from the MD5 finalize triggers the fallback. A
                        // false result throws straight to the outer catch.
                        try
                        {
                            success = api.FinalizeTickup(file.getName(), md5);
                            if (!success) {
                                buffer.close();
                                throw new Exception();
                            }
                        }
                        catch (AIMSAPIConnectException e)
                        {
                            success = api.FinalizeTickup(file.getName());
                            if (!success) {
                                buffer.close();
                                throw new Exception();
                            }
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {
                success = false;
            } finally {
                try {
                    if (buffer != null) {
                        buffer.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        return success;
    }//SendTickupFile

    /**
     * Returns every entry queued since the last call and empties the queue in one locked step.
     * Each entry is therefore handed out once, and an empty array means nothing new.
     */
    public static SyncProgressUpdate[] getUpdates() {
        synchronized (SyncService.queued_updates) {
            SyncProgressUpdate[] updates = SyncService.queued_updates.toArray(new SyncProgressUpdate[0]);

            SyncService.queued_updates.clear();

            return updates;
        }
    }

    /**
     * Only sets the flag. The worker reacts at its next checkpoint, so an API call or sleep
     * already in progress runs to its end first.
     */
    public static void cancel() {
        setStatus(SyncServiceStatus.CANCELLING);
    }//cancel

    /**
     * Acts only when the status is FINISHED. This keeps a RUNNING or CANCELLING run from being
     * reset and its busy flag from being cleared early.
     */
    public static void setReadyToRun() {
        synchronized (SyncService.class) {
            if (getStatus() == SyncServiceStatus.FINISHED) {
                setStatus(SyncServiceStatus.NOT_STARTED);
                AIMSMobile.setBusy(false);
            }
        }
    }//setReadyToRun

    /**
     * Performs no transition check. Callers decide which moves are valid.
     */
    private static void setStatus(SyncServiceStatus status) {
        synchronized (SyncService.class) {
            SyncService.status = status;
        }
    }//setStatus

    public static SyncServiceStatus getStatus() {
        synchronized (SyncService.class) {
            return status;
        }
    }//getStatus

    public static boolean isNotStarted() {
        synchronized (SyncService.class) {
            return status == SyncServiceStatus.NOT_STARTED;
        }
    }//isNotStarted

    public static boolean isRunning() {
        synchronized (SyncService.class) {
            return status == SyncServiceStatus.RUNNING;
        }
    }//isRunning

    public static boolean isCancelling() {
        synchronized (SyncService.class) {
            return status == SyncServiceStatus.CANCELLING;
        }
    }//isCancelling

    public static boolean isFinished() {
        synchronized (SyncService.class) {
            return status == SyncServiceStatus.FINISHED;
        }
    }//isFinished

    /**
     * Each start marks RUNNING and launches a new SyncProcess. START_NOT_STICKY means the system
     * does not restart the service after killing the process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setStatus(SyncServiceStatus.RUNNING);

        new SyncProcess(this).execute();

        return START_NOT_STICKY;
    }//onStartCommand

    /**
     * Queues a progress entry with no message. When a notification builder exists, it also
     * reissues the foreground notification with the new 0–100 progress.
     */
    private void updateProgress(int progress, String action) {
        this.current_progress = progress;
        this.current_step_name = action;

        synchronized (queued_updates) {
            queued_updates.add(new SyncProgressUpdate(progress, action, null));
        }

        if (notificationBuilder != null) {
            notificationBuilder.setProgress(100, progress, false);
            manager.notify(FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());
        }
    }//updateProgress

    /**
     * Keeps the current step name and only moves the bar.
     */
    private void updateProgress(int progress) {
        updateProgress(progress, this.current_step_name);
    }//updateProgress

    /**
     * Keeps the current progress and only changes the step name.
     */
    private void updateProgress(String action) {
        updateProgress(this.current_progress, action);
    }//updateProgress

    /**
     * Adds a message entry without changing progress or step. The notification is not touched.
     */
    private void log(String message) {
        synchronized (queued_updates) {
            queued_updates.add(new SyncProgressUpdate(this.current_progress, this.current_step_name, message));
        }
    }//log
}//SyncService
