package com.garroro.aimsmobile.util;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The unit's licence is the key text in dataDir/License.xml. The AIMS server issues it for this
 * unit id and device serial (AIMSAPI.GenerateLicenseKey), and only the server says whether it is
 * valid (AIMSAPI.ValidateLicenseKey): without the server's yes there is no licence.
 */
public class Licensing
{
    private static final String LICENSE_FILE = "License.xml";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // The server's last verdict and the key it was given, so that the feature checks ask the
    // server once per key rather than on every call.
    private static String checkedKey;
    private static boolean checkedValid;

    public static File GetLicenseKeyFile()
    {
        return new File(AIMSMobile.dataDir, LICENSE_FILE);
    }

    /**
     * The licence file's text. With fetch, a new key is first requested from the server and
     * written to the file; if that fails the file is left as it was.
     */
    public static String GetLicenseKey(boolean fetch) throws IOException
    {
        File file = GetLicenseKeyFile();
        if (fetch)
        {
            String key;
            try
            {
                key = new AIMSAPI(AIMSMobile.context).GenerateLicenseKey(AIMSMobile.getUnitID(),
                        Misc.getSerialNumber(AIMSMobile.context));
            }
            catch (AIMSAPIConnectException | RuntimeException e)
            {
                throw new IOException(e);
            }
            if (key == null)
            {
                throw new IOException("No license key received");
            }
            OutputStream out = new FileOutputStream(file, false);
            try
            {
                out.write(key.getBytes(UTF8));
            }
            finally
            {
                out.close();
            }
        }
        return new String(FileUtils.readEntireFile(file), UTF8);
    }

    /**
     * The sync's check: fetches a new key, stores it and has the server validate it.
     */
    public static boolean ValidateLicenseKey()
    {
        return ValidateLicenseKey(true);
    }

    /**
     * Has the server validate the licence file's key, after fetching a new one when fetch is set.
     * False when there is no file or the server refuses or cannot be reached.
     */
    public static boolean ValidateLicenseKey(boolean fetch)
    {
        try
        {
            return validate(GetLicenseKey(fetch));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * As ValidateLicenseKey(fetch); with requireFile a missing licence file fails at once.
     */
    public static boolean ValidateLicenseKey(boolean requireFile, boolean fetch)
    {
        return (!requireFile || GetLicenseKeyFile().exists()) && ValidateLicenseKey(fetch);
    }

    /**
     * Asks the server on a thread of its own, so that the feature checks work from the UI thread
     * too, and records the verdict.
     */
    private static boolean validate(final String key) throws InterruptedException
    {
        final boolean[] valid = { false };
        Thread check = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    valid[0] = new AIMSAPI(AIMSMobile.context).ValidateLicenseKey(key, AIMSMobile.getUnitID(),
                            Misc.getSerialNumber(AIMSMobile.context));
                }
                catch (Exception e)
                {
                    valid[0] = false;
                }
            }
        });
        check.start();
        check.join();
        synchronized (Licensing.class)
        {
            checkedKey = key;
            checkedValid = valid[0];
        }
        return valid[0];
    }

    /**
     * The server's verdict on the licence file's current key; a key not yet checked in this
     * process is checked now.
     */
    private static boolean validLicense()
    {
        try
        {
            String key = GetLicenseKey(false);
            synchronized (Licensing.class)
            {
                if (key.equals(checkedKey))
                {
                    return checkedValid;
                }
            }
            return validate(key);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // The server's answer covers the whole key; the feature checks below share it.

    public static boolean ValidTicketLicense()
    {
        return validLicense();
    }

    public static boolean ValidNonVehicleTicketLicense()
    {
        return validLicense();
    }

    public static boolean ValidPOSPermitsLicense()
    {
        return validLicense();
    }

    public static boolean ValidTowLicense()
    {
        return validLicense();
    }

    public static boolean ValidEnforcementAPILicense()
    {
        return validLicense();
    }

    public static boolean ValidLPRLicense()
    {
        return validLicense();
    }
}
