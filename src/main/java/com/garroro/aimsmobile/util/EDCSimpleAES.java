package com.garroro.aimsmobile.util;

import android.util.Base64;

import com.garroro.aimsmobile.api.EDCGenuineKey;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the encrypted VALUEs of Config.dat: Base64 text of AES-128/CBC/PKCS5Padding, keyed with
 * bytes 0-15 of EDCGenuineKey and bytes 16-31 as the IV.
 */
public class EDCSimpleAES
{
    /**
     * The plain text, or null when the value cannot be decrypted.
     */
    public static String decrypt(String cipherText)
    {
        try
        {
            byte[] key = EDCGenuineKey.GetKey();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(key, 16, 32)));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), Charset.forName("UTF-8"));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
