package com.garroro.aimsmobile.data.dba;

import android.content.Context;

/**
 * The card reader's automatic profile database, used when setting_auto_profile_swipe is on.
 */
public class ProfileDatabase
{
	private static final String DATABASE_NAME = "profile.db";

	/**
	 * Deletes the database, so the next connection establishes a new automatic profile.
	 */
	public static void deleteDB(Context context)
	{
		context.deleteDatabase(DATABASE_NAME);
	}
}
