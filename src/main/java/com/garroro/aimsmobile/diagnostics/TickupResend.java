/*
 * Lists the files kept in subdirectories of AIMSMobile.backupDir, newest first, and resends the
 * one the user taps to the server after a confirm dialog. getTickupFiles collects and sorts them,
 * and onCreate keeps the result in tickup_files; the adapter rows and the click handler both index
 * that array by list position, so it must stay in the adapter's order. With no files, a dialog
 * closes the screen when dismissed.
 */
package com.garroro.aimsmobile.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.sync.SyncService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TickupResend extends AIMSMobileActivity
{
	/**
	 * Same order as the adapter's items, so a list position indexes both.
	 */
	File[] tickup_files;
	
	public static File[] getTickupFiles()
	{
		List<File> list = new ArrayList<File>();
		
		
		// listFiles returns null when the path is not a directory or cannot be read, hence the
		// checks.
		File[] pdas = AIMSMobile.backupDir.listFiles();
		if(pdas != null)
		{
			for(File file : pdas)
			{
				// Only one level is scanned: files directly in backupDir and files in deeper
				// subdirectories are not listed.
				if(file.isDirectory())
				{
					File[] files = file.listFiles();
					if(files != null)
					{
						for(File f : files)
						{
							if(!f.isDirectory())
							{
								list.add(f);
							}
						}
					}
				}
			}
		}
		
		//sort by last modified descending
		Collections.sort(list, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs)
			{
				// Comparing rhs to lhs sorts newest first: a file modified at 2000 comes before
				// one at 1000.
				return ((Long)rhs.lastModified()).compareTo(lhs.lastModified());
			}			
		});
		
		File[] tickup_files;
		tickup_files = list.toArray(new File[0]);
		
		return tickup_files;
	}
	
	private class TickupArrayAdapter extends ArrayAdapter<File>
	{
		LayoutInflater mInflater;

		TickupArrayAdapter(Context context, int resource)
		{
			super(context, resource);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final RowViewHolder holder;

			// A recycled row keeps its holder in the tag, so the lookups run only for new rows.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.activity_settings_row, parent, false);

				holder = new RowViewHolder();
				holder.row_layout = convertView.findViewById(R.id.activity_settings_row_layout);
				holder.row_icon_layout = convertView.findViewById(R.id.activity_settings_row_icon_layout);
				holder.row_label = (TextView) convertView.findViewById(R.id.activity_admin_settings_row_label);
				holder.row_sublabel = (TextView) convertView.findViewById(R.id.activity_settings_row_sublabel);
				holder.row_status_layout = convertView.findViewById(R.id.activity_settings_row_status_layout);
				holder.row_status = (ImageView) convertView.findViewById(R.id.activity_settings_row_status);

				convertView.setTag(holder);
			}
			else
			{
				holder = (RowViewHolder) convertView.getTag();
			}

			// Restores defaults a recycled row may have changed before this row's settings are
			// applied.
			holder.ResetValues();
			
			holder.row_icon_layout.setVisibility(View.GONE);
			holder.row_status.setVisibility(View.GONE);
			
			holder.row_label.setTextSize(20);
			
			// Indexes the activity's array, not getItem, which holds since addAll used the same
			// array.
			File file = tickup_files[position];
			holder.row_label.setText(file.getName());
			holder.row_sublabel.setText("Last modified: " + new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault()).format(new Date(file.lastModified())));
			
			holder.row_status.setImageResource(R.drawable.navigation_accept);

			return convertView;
		}

		private class RowViewHolder
		{
			View row_layout;
			View row_icon_layout;
			TextView row_label;
			TextView row_sublabel;
			View row_status_layout;
			ImageView row_status;

			public void ResetValues()
			{
				// Resource 0 removes the background.
				row_layout.setBackgroundResource(0);
				row_label.setTextColor(Color.BLACK);

				row_icon_layout.setVisibility(View.VISIBLE);
				row_label.setVisibility(View.VISIBLE);
				row_sublabel.setVisibility(View.VISIBLE);
				row_status_layout.setVisibility(View.VISIBLE);
				row_status.setVisibility(View.VISIBLE);
				
				row_status.setOnClickListener(null);
			}
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		
		tickup_files = getTickupFiles();
		
		if(tickup_files.length > 0)
		{
			ListView settings_list = (ListView) findViewById(R.id.activity_settings_list);
			settings_list.setOnItemClickListener(new ResendTickupFile());
			TickupArrayAdapter mAdapter = new TickupArrayAdapter(this, R.layout.activity_settings_row);
			mAdapter.addAll(tickup_files);
			settings_list.setAdapter(mAdapter);
		}
		else
		{			
			DialogHelper.showConfirmDialog(
					this,
					"No Tickup Files",
					"There aren't any tickup files on the device to resend",
					new DialogHelper.DialogButtonClick()
					{
						@Override
						public void onClick()
						{
							finish();
						}
					});
		}		
	}
	
	private class ResendTickupFile implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
		{
			DialogHelper.showConfirmDialog(
				TickupResend.this,
				"Resend tickup file?",
				"Would you like to resend this tickup file to AIMS Server?",
				new DialogHelper.DialogButtonClick()
				{
					@Override
					public void onClick()
					{
						// The send runs on its own thread so the network call stays off the UI
						// thread.
						new Thread()
						{
							@Override
							public void run()
							{
								SyncService.SendTickupFile(
										tickup_files[position],
										new AIMSAPI(TickupResend.this));
							}
						}.start();
						
						// Shown as soon as the thread starts, not when the send completes, so it
						// does not report the outcome.
						DialogHelper.showConfirmDialog(
								TickupResend.this,
								"File Sent",
								"The tickup file has been resent to the server",
								null);
					}
				},
				DialogHelper.AlertType.two_button);
		}		
	}

}
