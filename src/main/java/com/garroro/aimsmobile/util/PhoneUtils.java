/*
 * Gives short audible and haptic feedback: the two beep methods play an error or acknowledgement
 * tone of the given length through one shared tone generator, and vibrate buzzes for 200 ms.
 */
package com.garroro.aimsmobile.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class PhoneUtils
{
    private static final int VIBRATE_MS = 200;
    /**
     * Created on the first beep and reused afterwards; beep is synchronized so concurrent callers
     * share this one instance.
     */
    private static ToneGenerator tones;

    public static void negative_beep(int ms)
    {
        beep(ToneGenerator.TONE_SUP_ERROR, ms);
    }

    public static void positive_beep(int ms)
    {
        beep(ToneGenerator.TONE_PROP_ACK, ms);
    }

    private static synchronized void beep(int tone, int ms)
    {
        try
        {
            if (tones == null)
            {
                // If construction throws, the exception is swallowed below and tones stays null,
                // so the next beep tries again.
                tones = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            tones.startTone(tone, ms);
        }
        catch (RuntimeException e)
        {
            // No tone generator available: stay silent.
        }
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context)
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null)
        {
            return;
        }
        // API 26 and up take a VibrationEffect; older devices use the deprecated millisecond
        // overload, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
        {
            vibrator.vibrate(VIBRATE_MS);
        }
    }
}
