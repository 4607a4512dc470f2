/*
 * Shows the license key from Licensing.GetLicenseKey(false), or a fixed message when reading it
 * throws IOException.
 */
package com.garroro.aimsmobile.diagnostics;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.Licensing;

import java.io.IOException;

public class ViewLicense extends AIMSMobileActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_license);

		TextView content = (TextView) findViewById(R.id.activity_view_license_text);
		try
		{
			content.setText(Licensing.GetLicenseKey(false));
		}
		catch (IOException e)
		{
			content.setText("Unable to get license file contents");
		}

	}

	/**
	 * Takes a View so a layout button can call it through android:onClick; it closes the screen.
	 */
	public void cancel(View v)
	{
		finish();
	}
}
