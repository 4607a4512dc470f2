/*
 * Supplies a fixed key as a 256-byte array, built on the first call and kept in a static field for
 * every later call. GetKey joins four of the string constants in the order E, D, B, G,
 * Base64-decodes the joined text and copies the bytes to the start of the buffer.
 */
package com.garroro.aimsmobile.api;

import android.util.Base64;

public class EDCGenuineKey
{
	private static final String KEY_PART_A = "URiJOFm";
	private static final String KEY_PART_B = "IFDuNog";
	private static final String KEY_PART_C = "VozAUEu";
	private static final String KEY_PART_D = "8CWS6PY";
	private static final String KEY_PART_E = "vg1fTlS";
	private static final String KEY_PART_F = "2mp2S31";
	private static final String KEY_PART_G = "lMJGd8=";
	private static final String KEY_PART_H = "8siIDOw";
	
	private static final int KEY_LENGTH = 256;
	
	private static byte[] cachedKey;
	
	public static byte[] GetKey()
	{
		if (cachedKey == null)
		{
			cachedKey = new byte[KEY_LENGTH];
			
			String encodedKey = "";
			
			for (int ii = 0; ii < 4; ii++)
			{
				switch (ii)
				{
					case 0:	encodedKey += KEY_PART_E;	break;
					case 1: encodedKey += KEY_PART_D;	break;
					case 2: encodedKey += KEY_PART_B;	break;
					case 3: encodedKey += KEY_PART_G;	break;
				}
			}
			
			byte[] decodedKey = Base64.decode(encodedKey, Base64.DEFAULT);
			
			// The decoded length must not exceed KEY_LENGTH or arraycopy throws; bytes past it
			// stay zero.
			System.arraycopy(decodedKey, 0, cachedKey, 0, decodedKey.length);
		}
		
		return cachedKey;
	}
}
