/*
 * An IssueTow whose getAllScreens returns only the tow summary screen; onResume simply defers to
 * IssueTow.
 */
package com.garroro.aimsmobile.tow;

import com.garroro.aimsmobile.data.DataFields;

public class ReissueTow extends IssueTow
{
	public static final DataFields[] allTowScreens = new DataFields[] {
		DataFields.TOW_SUMMARY_SCREEN
	};

	@Override
	protected DataFields[] getAllScreens()
	{
		return allTowScreens;
	}

	@Override
	public void onResume ()
	{
		super.onResume();
	}
}
