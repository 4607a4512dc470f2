/*
 * Lists the stored lot counts in reverse of LotCount's natural order and lets the user open one or
 * start a new one. Tapping a row opens ViewUtilization with that count as the "count" extra; the
 * Add button opens AddUtilization with no count, so the wizard creates a new one. The list is
 * rebuilt on every resume, so a count saved in the wizard shows up on return. Each row is labeled
 * with type and location descriptions looked up in the data files, followed by its space counts
 * and survey date.
 */
package com.garroro.aimsmobile.lot_utilization;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetLotCount;
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class EditUtilizations extends AIMSMobileActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_utilizations);
		
		if(cleared())
		{
			stop();
		}
		else
		{
			Button left = (Button) findViewById(R.id.bottom_action_bar_button_left);
			left.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
			
			Button right = (Button) findViewById(R.id.bottom_action_bar_button_right);
			right.setText("Add");
			right.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// No "count" extra is passed, so AddUtilization starts a new record.
					Intent intent = new Intent(EditUtilizations.this, AddUtilization.class);
					EditUtilizations.this.startActivity(intent);
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilt on every resume so that counts added or changed in other screens are shown.
		RefreshLotUtilizationListing();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void RefreshLotUtilizationListing()
	{
		// get lot counts and set list adapter
		LotCount[] counts = GetLotCount.getAllLotCounts();
		// Collections.reverseOrder sorts in descending order by LotCount's compareTo.
		Arrays.sort(counts, Collections.reverseOrder());
		
		ListView listView = (ListView) findViewById(R.id.activity_edit_utilizations_list);
		// A new adapter and click listener are made on each refresh; the listener captures this
		// adapter to look up the tapped row.
		final UtilizationsArrayAdapter mAdapter = new UtilizationsArrayAdapter(EditUtilizations.this, R.layout.activity_edit_utilizations_row);
		mAdapter.addAll(counts);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> list_view, View view, int pos, long id)
			{
				LotCount clicked_count = mAdapter.getItem(pos);
				Intent intent = new Intent(EditUtilizations.this, ViewUtilization.class);
				intent.putExtra("count", clicked_count);
				startActivity(intent);
			}
		});
	}

	private class UtilizationsArrayAdapter extends ArrayAdapter<LotCount>
	{
		LayoutInflater mInflater;
		
		UtilizationsArrayAdapter(Context context, int resource)
		{
			super(context, resource);
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Caches a row's child views in the row's tag. default_background is captured from the
		 * freshly inflated layout so that recycled rows can get it back.
		 */
		private class RowViewHolder
		{
			// views to use in the row layout
			View layout;
			TextView row_label;
			TextView row_sublabel_spaces;
			TextView row_sublabel_date;
			Drawable default_background;
		}
		
		@Override
		public View getView(int position, View row_view, ViewGroup parent)
		{
			// inflate view for row
			RowViewHolder holder;
			// Recycled rows reuse their holder. Odd positions get the grey striped background, and
			// even positions get back the saved default, because a recycled view may still carry
			// the grey one.
			if(row_view == null)
			{
				row_view = mInflater.inflate(R.layout.activity_edit_utilizations_row, parent, false);
				
				holder = new RowViewHolder();
				holder.layout = row_view.findViewById(R.id.activity_edit_utilizations_row_layout);
				holder.default_background = holder.layout.getBackground();
				holder.row_label = (TextView)row_view.findViewById(R.id.activity_edit_utilizations_row_label);
				holder.row_sublabel_spaces = (TextView)row_view.findViewById(R.id.activity_edit_utilizations_row_sublabel);
				holder.row_sublabel_date = (TextView)row_view.findViewById(R.id.activity_edit_utilizations_row_sublabel_date);
				row_view.setTag(holder);
			}
			else
			{
				holder = (RowViewHolder)row_view.getTag();
			}
			
			// get row data
			LotCount count = getItem(position);
			
			// fill in data
			if(position % 2 == 1)
				holder.layout.setBackgroundResource(R.drawable.on_grey_alt_row_background);
			else
				holder.layout.setBackgroundDrawable(holder.default_background);
			
			// set lot count name, show parent type first
			String row_text = "";
			// The label is the type description and then the location description, joined by " - "
			// only when both are present. A lookup that throws DataFileException leaves that part
			// out, and when both are missing the label is empty.
			if(count.ptypeid != null)
			{
				try 
				{
					DataFile.WhereCriteria type_where = DataFile.WhereCriteria.get("PTYPEID", count.ptypeid);
					DataFile.DataFileTable f = DataFiles.PermitTypes.Select(new String[]{
							"PTYPEID",
							"DESCRIPTION"
					}, type_where);
					row_text = (String)f.rows[0].getField("DESCRIPTION").getValue();
				}
				catch (DataFileException e) 
				{
					// type no longer exists
				}
			}

			if(count.plocsecid != null)
			{
				try 
				{
					DataFile.WhereCriteria loc_sec_where = DataFile.WhereCriteria.get("PLOCSECID", count.plocsecid);
					DataFile.DataFileTable f = DataFiles.PermitLocationTypes.Select(new String[]{
							"PLOCSECID",
							"DESCRIPTION"
					}, loc_sec_where);
					String loc_sec_desc = (String)f.rows[0].getField("DESCRIPTION").getValue();
					if(row_text.length() > 0)
						row_text = row_text + " - " + loc_sec_desc;
					else
						row_text = loc_sec_desc;
				} 
				catch (DataFileException e) 
				{
					// loc sec no longer exists
				}
			}
				
			holder.row_label.setText(row_text);
			
			// set spaces item
			String spaces = "";
			// For example, 4 empty and 10 used gives "4 empty spaces", a line break, then "10 used
			// spaces"; with only used spaces there is no leading line break.
			if(count.EmptySpaces != null)
				spaces += count.EmptySpaces + " empty spaces";
			if(count.UsedSpaces != null)
			{
				if(spaces.length() > 0)
					spaces += System.getProperty("line.separator");
				spaces += count.UsedSpaces + " used spaces";
			}
			
			holder.row_sublabel_spaces.setText(spaces);
			
			if(count.SurveyDate != null)
			{
				String date_string;
				// Short date and short time in the default locale, joined by a space. The else
				// branch clears the text so that a recycled row does not keep an older date.
				date_string = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(count.SurveyDate) + " ";
				date_string += DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(count.SurveyDate);
				holder.row_sublabel_date.setText(date_string);
			}
			else
			{
				holder.row_sublabel_date.setText("");
			}
			
			return row_view;
		}
	}
}
