package com.garroro.aimsmobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Misc
{
    /** Milliseconds from 0001-01-01 to 1970-01-01, the offset of .NET ticks. */
    private static final long TICKS_EPOCH_OFFSET_MS = 62135596800000L;
    private static final int DEFAULT_WISEPAD_SLEEP_TIME = 1000;

    public static boolean NullSafeEquals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Elapsed milliseconds as H:MM:SS; hours are not capped at 24.
     */
    public static String calculateElapsedTime(long ms)
    {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Years up to next year's two digits land in this century, the rest in the last one, so with
     * 2025 as this year 26 gives 2026 and 27 gives 1927.
     */
    public static int calculateFourDigitYear(int yy)
    {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int century = thisYear - thisYear % 100;
        return yy <= thisYear % 100 + 1 ? century + yy : century - 100 + yy;
    }

    /**
     * Lower-case hex MD5 of the whole file.
     */
    public static String calculateMD5(File file) throws IOException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    digest.update(buffer, 0, len);
                }
            }
            finally
            {
                in.close();
            }
            return ArrayUtils.BytesToHex(digest.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * .NET ticks: 100 ns units since 0001-01-01 UTC, of the whole second, as the XML files keep
     * dates, so a key made from a saved and reread date is the one made before saving.
     */
    public static long calculateTicks(Date date)
    {
        return (date.getTime() / 1000 * 1000 + TICKS_EPOCH_OFFSET_MS) * 10000L;
    }

    public static Bitmap decodeSampledBitmapFromByteByWidth(Resources res, byte[] image, int reqWidth)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        options.inSampleSize = sampleSize(options.outWidth, reqWidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    public static Bitmap loadBitmapByWidth(File jpg, int width)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), options);
        options.inSampleSize = sampleSize(options.outWidth, width);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(jpg.getPath(), options);
    }

    /**
     * Sampled so that neither side exceeds maxSize.
     */
    public static Bitmap loadBitmapByBoth(File jpg, int maxSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSize)
        {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(jpg.getPath(), options);
    }

    /**
     * The largest power of two that keeps the width at or above reqWidth.
     */
    private static int sampleSize(int width, int reqWidth)
    {
        int sample = 1;
        while (reqWidth > 0 && width / (sample * 2) >= reqWidth)
        {
            sample *= 2;
        }
        return sample;
    }

    public static void rotateImageLeft(File jpg)
    {
        rotateImage(jpg, -90);
    }

    public static void rotateImageRight(File jpg)
    {
        rotateImage(jpg, 90);
    }

    /**
     * Applies the file's EXIF orientation and the turn to the pixels, then rewrites the file. The
     * new file carries no EXIF orientation, so a viewer that applies the tag shows the same turn.
     */
    private static void rotateImage(File jpg, int degrees)
    {
        File tmp = new File(jpg.getPath() + ".tmp");
        try
        {
            ExifInterface exif = new ExifInterface(jpg.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees += 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees += 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees += 270; break;
                default: break;
            }
            Bitmap source = BitmapFactory.decodeFile(jpg.getPath());
            if (source == null)
            {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            OutputStream out = new FileOutputStream(tmp, false);
            boolean written;
            try
            {
                written = rotated.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            finally
            {
                out.close();
            }
            if (!written || !tmp.renameTo(jpg))
            {
                tmp.delete();
            }
        }
        catch (IOException e)
        {
            // The file is left as it was.
            tmp.delete();
        }
    }

    /**
     * Metres between two points (haversine), with the height difference added by Pythagoras.
     */
    public static double distanceBetweenPoints(double lat1, double lat2, double lon1, double lon2, double el1, double el2)
    {
        final double R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double distance = R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double height = el1 - el2;
        return Math.sqrt(distance * distance + height * height);
    }

    public static String formatDate(Date date, String pattern, String timezone)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        return format.format(date);
    }

    /**
     * Null when the text does not parse.
     */
    public static Date parseDate(String text, String pattern, String timezone)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        try
        {
            return format.parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * yyyy-MM-ddTHH:mm:ss with optional fractional seconds and an optional Z or ±hh:mm zone; no
     * zone means device time.
     */
    public static Date parseISO8601Date(String text) throws ParseException
    {
        String value = text.trim().replaceFirst("\\.\\d+", "");
        String pattern = value.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss";
        return new SimpleDateFormat(pattern, Locale.US).parse(value);
    }

    /**
     * Text of a raw resource, one char per byte (ISO-8859-1), so writing each char back as one
     * byte restores the file exactly. Null when it cannot be read.
     */
    public static String getResourceFileContent(int resId)
    {
        try
        {
            InputStream in = AIMSMobile.context.getResources().openRawResource(resId);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, len);
                }
                return bytes.toString("ISO-8859-1");
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Copies the resource's bytes into dest, overwriting it.
     */
    public static void saveResourceToFile(File dest, int resId) throws IOException
    {
        InputStream in = AIMSMobile.context.getResources().openRawResource(resId);
        try
        {
            FileUtils.copy(in, dest);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The hardware serial when the app may read it, otherwise the ANDROID_ID.
     */
    @SuppressWarnings("deprecation")
    public static String getSerialNumber(Context context)
    {
        String serial = null;
        try
        {
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        }
        catch (SecurityException e)
        {
            // Not allowed to read the hardware serial.
        }
        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equals(serial))
        {
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return serial;
    }

    /**
     * The VIOLCODEID of the current agency's violation with that code (case ignored), or null.
     */
    public static Integer getViolcodeidFromCode(final String code)
    {
        final Integer agencyid = AIMSMobile.getAgencyID();
        try
        {
            DataFile.DataFileTable table = DataFiles.Violations.Select(new DataFile.WhereCriteria()
            {
                @Override
                public boolean returnRow(DataFile.DataFileRow row)
                {
                    Object rowCode = row.getField(DataFiles.VIOLATIONS_Code).getValue();
                    return rowCode != null && rowCode.toString().equalsIgnoreCase(code)
                            && (agencyid == null || agencyid.equals(row.getField(DataFiles.VIOLATIONS_agencyid).getValue()));
                }
            }, 1);
            return table.rows.length > 0 ? (Integer) table.rows[0].getField(DataFiles.VIOLATIONS_violcodeid).getValue() : null;
        }
        catch (DataFileException e)
        {
            return null;
        }
    }

    public static Integer getWisePadSleepTime()
    {
        return PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context)
                .getInt(Constants.WISEPAD_SLEEP_TIME, DEFAULT_WISEPAD_SLEEP_TIME);
    }

    /**
     * False when the zip's entries cannot be read through to the end.
     */
    public static boolean isZipFileValid(File zip) throws IOException
    {
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[16384];
            while (entries.hasMoreElements())
            {
                InputStream in = zipFile.getInputStream(entries.nextElement());
                while (in.read(buffer) != -1)
                {
                    // Reading checks each entry's CRC.
                }
                in.close();
            }
            return true;
        }
        catch (ZipException e)
        {
            return false;
        }
        finally
        {
            if (zipFile != null)
            {
                zipFile.close();
            }
        }
    }
}
