/*
 * A password dialog that, when the typed text matches a fixed value, switches the app into demo
 * mode. On a match it sets the "demo_mode" preference and deletes files in the data directory,
 * including the Signatures folder once it is emptied. It also empties the subfolders of the
 * external directory except the backup one. Next it writes a bundled demo license to the license
 * key file, overwrites several device settings, restores a bundled backup archive into the
 * internal directory, and reloads the config cache and data file headers. Finally it casts its
 * context to BadgeNumber to show the demo banner, so it must be created from that activity.
 */
package com.garroro.aimsmobile.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Misc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DemoModeDialog extends Dialog
{
    /**
     * Used for toasts, the input method service and, after a successful accept, the cast to
     * BadgeNumber, so it must be a BadgeNumber activity.
     */
    Context context;

    public DemoModeDialog(Context context)
    {
        super(context, R.style.default_dialog);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_one_field_dialog);
        // Together with the next line, this means the dialog can only be closed through its accept
        // or cancel buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setTitle("Enter Password");

        password = findViewById(R.id.activity_settings_one_field_dialog_value);
        password.setHint("Password");
        password.setText("");
        // The AllCaps filter upper-cases letters as they are typed, so the comparison in
        // AcceptListener always sees upper-case text.
        password.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.requestFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }

        Button btn = findViewById(R.id.activity_settings_one_field_dialog_button_accept);
        btn.setOnClickListener(new AcceptListener());
        btn = findViewById(R.id.activity_settings_one_field_dialog_button_cancel);
        btn.setOnClickListener(new CancelListener());
    }


    /**
     * Assigned in onCreate and read by AcceptListener, so it is null until the dialog has been
     * created.
     */
    EditText password;

    /**
     * Steps run in a fixed order. If the license resource can't be read or the tickdown fails, the
     * listener returns after a toast with the dialog still open, leaving demo_mode already set and
     * the deletions already done.
     */
    private class AcceptListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // compareTo returning 0 means an exact match of the whole string.
            if (password.getText().toString().compareTo("999999999") == 0)
            {
                PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("demo_mode", true).apply();

                // Delete existing internal files
                if (AIMSMobile.dataDir != null && AIMSMobile.dataDir.listFiles() != null)
                {
                    for (File file : Objects.requireNonNull(AIMSMobile.dataDir.listFiles()))
                    {
                        if (file == null) {
                            continue;
                        }

                        // The Signatures folder is emptied first because File.delete fails on a
                        // non-empty directory. Other non-empty subdirectories stay, since each
                        // delete result is ignored.
                        if (file.getName().equals("Signatures") && file.listFiles() != null) {
                            for (File fileInSignatureDir : Objects.requireNonNull(file.listFiles())) {
                                fileInSignatureDir.delete();
                            }

                            file.delete();
                        } else {
                            file.delete();
                        }
                    }
                }

                // Delete existing external files
                if (AIMSMobile.externalDir != null && AIMSMobile.externalDir.listFiles() != null)
                {
                    for (File file : Objects.requireNonNull(AIMSMobile.externalDir.listFiles()))
                    {
                        // Plain files give a null listFiles, so they are skipped along with the
                        // backup folder. Only files directly inside each subfolder are deleted,
                        // and the subfolders themselves remain.
                        if (file == null || file.listFiles() == null || file.getName().equals(AIMSMobile.backupDir.getName())) {
                            continue;
                        }

                        for (File fileInDir : Objects.requireNonNull(file.listFiles()))
                        {
                            fileInDir.delete();
                        }
                    }
                }

                // Copy stored license to files
                File licenseKeyFile = Licensing.GetLicenseKeyFile();

                // Copy resource to License Key file
                String resourceContentStr = Misc.getResourceFileContent(R.raw.demo_license);
                // On failure the method returns with the earlier deletions and the demo_mode flag
                // already applied.
                if (resourceContentStr == null)
                {
                    Toast.makeText(context, "Error reading demo license file", Toast.LENGTH_LONG).show();
                    return;
                }
                // getBytes with no argument encodes using the platform default charset.
                byte[] licenseBytes = resourceContentStr.getBytes();

                // FileOutputStream truncates any existing license file before writing, and
                // try-with-resources closes it even if the write throws.
                try (FileOutputStream fileStream = new FileOutputStream(licenseKeyFile)) {
                    fileStream.write(licenseBytes);
                } catch (IOException e) {
                    // A write failure is rethrown unchecked and escapes the click handler, instead
                    // of showing a toast like the other failures.
                    throw new RuntimeException(e);
                }

                // Reset device settings for demo mode
                SharedPreferencesAccessor settingsPrefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
                settingsPrefs.putString(R.string.setting_aims_server_hostname, "");
                settingsPrefs.putString(R.string.setting_device_unitid, "DMO");
                settingsPrefs.putString(R.string.setting_printer_type, "PrinterDisabled");
                // Storing null for both realtime upload types goes through
                // SharedPreferencesAccessor; what null does there is up to that class.
                settingsPrefs.putString(R.string.setting_realtime_upload_type_data, null);
                settingsPrefs.putString(R.string.setting_realtime_upload_type_attachments, null);

                try
                {
                    applyDemoTickdown();
                } catch (IOException e)
                {
                    Toast.makeText(context, "Error applying demo tickdown file", Toast.LENGTH_LONG).show();
                    return;
                }

                BadgeNumber badgeNumberActivity = (BadgeNumber)context;
                badgeNumberActivity.setDemoModeBanner();

                Toast.makeText(context, "Demo Mode Enabled", Toast.LENGTH_LONG).show();
                // The dialog is dismissed only when every step above has succeeded.
                DemoModeDialog.this.dismiss();
            }
            else
            {
                DialogHelper.showErrorDialog(context, "Error", "Invalid Password entered");
            }
        }
    }

    /**
     * Copies the bundled demo_tickdown resource to internalDir/Backup.v4.zip and extracts every
     * entry into internalDir. Failures to open or read the archive surface as IOException to the
     * caller.
     */
    private void applyDemoTickdown() throws IOException
    {
        // unzip the backup.v4.zip to the internalDir (as if it had just been restored)
        final int restoredBackupVerMajor = 4;
        File oldExportFolder = new File(AIMSMobile.internalDir, "Backup.v" + restoredBackupVerMajor + ".zip");

        // Copy resource to restore file
        Misc.saveResourceToFile(oldExportFolder, R.raw.demo_tickdown);
        final String zipFileNameStr = oldExportFolder.getAbsolutePath();

        // The first pass only adds up each entry's declared size; getSize gives -1 for entries
        // whose local header doesn't record it. The stream is then closed and reopened, because a
        // ZipInputStream can't rewind.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileNameStr)));
        ZipEntry ze;
        long iTotalBytes = 0;
        while((ze = zis.getNextEntry()) != null)
        {
            int size = (int)ze.getSize();
            iTotalBytes += size;
        }
        zis.close();

        File internalDir = AIMSMobile.internalDir;
        zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileNameStr)));
        try
        {
            final int buffer = 16384;
            byte[] data = new byte[buffer];
            while((ze = zis.getNextEntry()) != null)
            {
                // Entry names are resolved relative to internalDir. A file inside a folder
                // extracts only if that folder already exists or its directory entry comes earlier
                // in the archive.
                final File getNameToExtract = new File(internalDir, ze.getName());

                if (!ze.isDirectory()) {
                    // Passing append=false overwrites any existing file with the archive copy.
                    FileOutputStream fout = new FileOutputStream(getNameToExtract.toString(), false);
                    int size;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while((size = zis.read(data)) != -1)
                        fout.write(data, 0, size);
                    fout.close();
                } else
                {
                    getNameToExtract.mkdirs();
                }
                // closeEntry skips any unread bytes, so the next getNextEntry starts at a header.
                zis.closeEntry();
            }
        } finally
        {
            zis.close();
        }

        // Reload the caches and file headers from the restored files, as a sync does after its download
        Config.refreshCache();
        for (DataFile dat : DataFiles.AllDataFiles)
        {
            try
            {
                // Only data files that exist are refreshed. A DataFileException on one file is
                // ignored so the rest still reload.
                if (dat.Exists())
                    dat.RefreshFile();
            } catch (DataFileException ignored)
            {
            }
        }
    }

    /**
     * Toggles the soft keyboard and closes the dialog without changing preferences or files.
     */
    private class CancelListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
            }
            DemoModeDialog.this.dismiss();
        }
    }
}
