package com.garroro.aimsmobile;

import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/** The demo data set, placed where a completed sync puts it. */
public final class TestDataSet {
    public static final File DIR = new File("src/main/demo_tickdown");

    /**
     * Copies Data/ into the app's data folder and rereads every data file's header, as a new
     * process would (the tests share one process, so one test's files must not leave stale headers).
     */
    public static void place() throws Exception {
        // Also into this test's own data folder, which files named there (print formats) are read from.
        for (File dataDir : new File[] { DataFiles.Config.getFile().getParentFile(), AIMSMobile.dataDir }) {
            dataDir.mkdirs();
            for (File f : new File(DIR, "Data").listFiles())
                Files.copy(f.toPath(), new File(dataDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Config.refreshCache();
        for (Field field : DataFiles.class.getFields())
            if (field.getType() == DataFile.class && ((DataFile) field.get(null)).Exists())
                ((DataFile) field.get(null)).RefreshFile();
    }

    /** Places the data set with the settings a completed sync leaves: unit, server host and password, time of the sync. */
    public static void placeAfterACompletedSync() throws Exception {
        place();
        AIMSMobile.preferences.putString(R.string.setting_device_unitid, "UA");
        AIMSMobile.preferences.putString(R.string.setting_aims_server_hostname, "localhost");
        AIMSMobile.preferences.putString(R.string.setting_aims_server_password, "secret");
        AIMSMobile.preferences.putDate(R.string.setting_last_sync, new Date());
    }

    /**
     * Logs in badge 1 of agency 1 at precinct 1, as the launcher leaves it (the data set must be
     * placed): no wizard open, so not busy (the tests share one process, and a wizard an earlier
     * test left open leaves the flag set).
     */
    public static void loginBadge1() {
        AIMSMobile.setBusy(false);
        AIMSMobile.setAgencyID(1);
        AIMSMobile.setBadge(1);
        AIMSMobile.setPrecinctID(1);
    }
}
