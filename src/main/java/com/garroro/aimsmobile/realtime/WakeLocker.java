/*
 * Holds at most one partial wake lock for the app so the CPU keeps running with the screen off.
 * acquire releases any lock it holds before taking a new one, and release frees the lock and drops
 * the reference.
 */
package com.garroro.aimsmobile.realtime;

import android.content.Context;
import android.os.PowerManager;

import com.garroro.aimsmobile.AIMSMobile;

public abstract class WakeLocker {
	
	private static PowerManager.WakeLock wakeLock;
	
	public static void acquire(Context context) {
		if (wakeLock != null)
		{
			try {
				if (wakeLock.isHeld())
					wakeLock.release();
			} catch (Throwable th) {}
		}
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AIMSMobile.APP_TAG);
			wakeLock.acquire();
		}
	}

	public static void release() {
		if (wakeLock != null)
		{
			try {
				if (wakeLock.isHeld())
					wakeLock.release();
			} catch (Throwable th) {}
		}
		wakeLock = null;
	}

}
