/*
 * Runs a paged wizard that fills in one LotCount: utilization type or location, space counts,
 * weather, conditions, comments, and a closing summary page that saves it. The activity keeps the
 * record in current_count. PageChangeListener sends each page move through the static helpers,
 * which copy a page's value into the count, check whether the user may leave the page, decide
 * whether a page is skipped, and load the count's values back into a fragment. PagerAdapter builds
 * each page's fragment from the DataFields at that position. The count is kept across recreation
 * through saved state, and a result returned under LOT_COUNT_REQUEST_CODE can replace it.
 */
package com.garroro.aimsmobile.lot_utilization;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.SaveLotCount;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.wizard.ChecklistFragment;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;

import java.util.Date;
import java.util.HashMap;

public class AddUtilization extends WizardActivity
{
	/**
	 * Screens in page order. getAllScreens builds the array on its first call and caches it here.
	 */
	private DataFields[] dataFields;
	/**
	 * The record being edited. The page listener, the summary fragment, getObject and saved state
	 * all read this field, so replacing it changes what every later page sees.
	 */
	LotCount current_count;
	FragmentPagerAdapter pagerAdapter;
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_utilization);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// set current_count to new instance, or previously saved instance
		if(cleared())
		{
			stop();
		}
		else
		{
			// The intent's "count" extra is checked before saved state, so when a count was passed
			// in, a recreated activity starts again from that passed count.
			Bundle bundle = getIntent().getExtras();
			if(bundle != null && bundle.containsKey("count"))
				current_count = (LotCount) bundle.getSerializable("count");
			else if(savedInstanceState != null && savedInstanceState.containsKey("count"))
				current_count = (LotCount) savedInstanceState.getSerializable("count");
			else
			{
				// A new count is filled in with the agency, the signed-in badge and the current
				// time as its survey date.
				current_count = new LotCount();
				current_count.agencyid = AIMSMobile.getAgencyID();
				current_count.badgeid = AIMSMobile.getBadge().getBadgeID();
				current_count.SurveyDate = new Date();
			}

			// init view pager and assign adapter
			viewPager = (ViewPager) findViewById(R.id.activity_add_utilization_wizard_viewpager);
			pagerAdapter = new PagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));

			// set keyboard button listener 
			ImageButton show_keys_but = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
			show_keys_but.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Shows or hides the soft keyboard for the window that holds the tapped
					// button.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only LOT_COUNT_REQUEST_CODE results are handled. A returned count replaces
		// current_count, and the summary page is refreshed at once when it is the visible page;
		// other pages are not touched here.
		switch(requestCode)
		{
		case Constants.LOT_COUNT_REQUEST_CODE:
			if(resultCode == RESULT_OK)
			{
				if(data.getSerializableExtra("count") != null)
					current_count = (LotCount)data.getSerializableExtra("count");
				
				IWizardFragment current_fragment = getFragmentByPosition(viewPager.getCurrentItem());
				if(current_fragment instanceof LotUtilizationSummaryFragment)
				{
					current_fragment.setValue(current_count);
				}
			}
		}
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same "count" key that onCreate reads back.
		savedInstanceState.putSerializable("count", current_count);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Back does not leave straight away: only the dialog's confirm button finishes the
		// activity, and the unsaved count is dropped.
		DialogHelper.DialogButtonClick click_ok = new DialogHelper.DialogButtonClick()
		{
			@Override
			public void onClick()
			{
				AddUtilization.this.finish();
			}
		};
		DialogHelper.showConfirmDialog(this, "Cancel Lot Count?", "Are you sure you want to cancel this lot count?", click_ok, DialogHelper.AlertType.two_button);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
		// The Up button goes through the same confirmation as Back.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected DataFields[] getAllScreens()
	{
		// The order here sets the page order, and GetLotCountFragment has a case for each of these
		// six values.
		if(dataFields == null)
			dataFields = new DataFields[] 
			{
				DataFields.LOT_UTILIZATION,
				DataFields.LOT_COUNT,
				DataFields.LOT_WEATHER,
				DataFields.LOT_CONDITION,
				DataFields.LOT_COMMENTS,
				DataFields.LOT_SUMMARY
			};
		
		return dataFields;
	}

	@Override
	public void processKeyTracking(String input) 
	{
	}

	@Override
	public void processFragmentClick(DataFields DataField, int pos, Object value) 
	{
		switch(DataField)
		{
		case LOT_UTILIZATION:
			break;
		}
	}

	/**
	 * Creates the fragment for one screen and puts that page's settings into args;
	 * PagerAdapter.getItem adds the prompt and position afterwards. A DataFields value without a
	 * case returns null. Any exception, such as a data-file read or cast failure, shows a toast,
	 * finishes the activity and returns a blank StringFragment so the pager still gets a page.
	 */
	public static Fragment GetLotCountFragment(WizardActivity activity, DataFields DataField, Bundle args)
	{
		try
		{
			Fragment f = null;
			
			switch(DataField)
			{
			case LOT_UTILIZATION:
				f = new LotUtilizationFragment();
				break;
			case LOT_COUNT:
				f = new LotUtilizationCapacityFragment();
				break;
			case LOT_WEATHER:
				f = new PicklistFragment();
				// The criteria accept every row. Weather rows are sorted by VIEWORDER and then
				// DESCRIPTION, and become picklist items with DESCRIPTION as the label and
				// APWEATHERID as the value.
				DataFile.DataFileTable weather_types = DataFiles.LotWeather.Select(new DataFile.WhereCriteria() {
					@Override
					public boolean returnRow(DataFile.DataFileRow row) {
						return true;
					}
				});
				weather_types.SortBy("VIEWORDER", "DESCRIPTION");
				PicklistItems weather_list = new PicklistItems();
				for(DataFile.DataFileRow weather_type : weather_types.rows)
				{
					weather_list.Items.add(new PicklistItems.PicklistItem(
							(String)weather_type.getField("DESCRIPTION").getValue(), (Integer)weather_type.getField("APWEATHERID").getValue()));
				}
				args.putSerializable("items", weather_list);
				break;
			case LOT_CONDITION:
				f = new ChecklistFragment();
				// Condition rows are loaded the same way, keyed by APLOTCONDITIONID, into a
				// checklist that allows several choices.
				DataFile.DataFileTable conditions = DataFiles.LotConditions.Select(new DataFile.WhereCriteria()
						{
							@Override
							public boolean returnRow(DataFile.DataFileRow row) {
								return true;
							}
						});
				conditions.SortBy("VIEWORDER", "DESCRIPTION");
				PicklistItems conditions_list = new PicklistItems();
				for(DataFile.DataFileRow cond : conditions.rows)
				{
					conditions_list.Items.add(new PicklistItems.PicklistItem(
							(String)cond.getField("DESCRIPTION").getValue(), (Integer)cond.getField("APLOTCONDITIONID").getValue()));
				}
				args.putSerializable("items", conditions_list);
				break;
			case LOT_COMMENTS:
				f = new StringPicklistFragment();
				// Comments are limited to 40 characters and can span several lines.
				args.putInt("max_length", 40);
				args.putBoolean("multi_line", true);
				break;
			case LOT_SUMMARY:
				f = new LotUtilizationSummaryFragment();
				break;
			}
			
			return f;
		}
		catch(Exception ex)
		{
			Toast.makeText(activity, "Error loading control for screen: " + DataField, Toast.LENGTH_LONG).show();
			activity.finish();
			return new StringFragment();
		}
	}

	/**
	 * Copies one page's value into the count. A value of an unexpected type is ignored and leaves
	 * the field as it was. LOT_SUMMARY has no case, so nothing is copied for it.
	 */
	public static void SaveLotCountFragment(LotCount current_count, DataFields DataField, Object value)
	{
		switch(DataField)
		{
		case LOT_UTILIZATION:
			if(value instanceof HashMap)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> values = (HashMap<String, Integer>) value;
				
				// A missing or null key leaves the id null, and that null then overwrites the
				// stored id.
				Integer ptypeid = null, plocsecid = null;
				if(values.get("ptypeid") != null)
					ptypeid = values.get("ptypeid");
				if(values.get("plocsecid") != null)
					plocsecid = values.get("plocsecid");
				
				// if changed, reset spaces counts
				if((ptypeid == null ? current_count.ptypeid != null : !ptypeid.equals(current_count.ptypeid))
						|| (plocsecid == null ? current_count.plocsecid != null : !plocsecid.equals(current_count.plocsecid)))
				{
					// The space counts belong to the earlier type or location, so they are cleared
					// when either id changes; a null compared with a null counts as unchanged. For
					// example, a stored ptypeid of 3 and a new 5 clears both counts, while 3 and 3
					// with plocsecid null on both sides keeps them.
					current_count.EmptySpaces = null;
					current_count.UsedSpaces = null;
				}
				
				current_count.ptypeid = ptypeid;
				current_count.plocsecid = plocsecid;
			}
			break;
		case LOT_COUNT:
			if(value instanceof HashMap)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> values = (HashMap<String, Integer>)value;
				// Unlike the ids above, a missing key here leaves the stored count untouched.
				if(values.get("empty") != null)
					current_count.EmptySpaces = values.get("empty");
				if(values.get("used") != null)
					current_count.UsedSpaces = values.get("used");
			}
			break;
		case LOT_WEATHER:
			if(value instanceof Integer)
				current_count.apweatherid = (Integer)value;
			break;
		case LOT_CONDITION:
			// Conditions are taken only as an Integer[]; any other collection type is ignored.
			if(value instanceof Integer[])
				current_count.LotConditions = (Integer[])value;
			break;
		case LOT_COMMENTS:
			if(value instanceof String)
				current_count.Comment = (String)value;
			break;
		}
	}
	
	/**
	 * Returns whether the wizard may leave a page, showing an error dialog when it may not; pages
	 * without a rule pass. On LOT_SUMMARY, moving forward means saving: it saves every lot-count
	 * field and finishes on success, or shows a toast on failure.
	 */
	public static boolean CanMoveLotCountFragment(final WizardActivity activity, final LotCount count, DataFields DataField, Object value)
	{
		boolean can_move = true;
		
		switch(DataField)
		{
		case LOT_UTILIZATION:
			// The utilization page is expected to supply a HashMap with "ptypeid" and "plocsecid"
			// keys.
			HashMap<String, Integer> values = (HashMap<String, Integer>) value;
			
			Integer ptypeid = null, plocsecid = null;
			if(values.get("ptypeid") != null)
				ptypeid = values.get("ptypeid");
			if(values.get("plocsecid") != null)
				plocsecid = values.get("plocsecid");
			
			// at least one must be set
			if(ptypeid == null && plocsecid == null)
			{
				DialogHelper.showErrorDialog(activity, "Required Field", "You must select a type or location");
				can_move = false;
			}
			
			break;
		case LOT_WEATHER:
			if(value == null)
			{
				DialogHelper.showErrorDialog(activity, "Required Field", "You must select a weather");
				can_move = false;
			}
			break;
		case LOT_SUMMARY:
			try
			{
				SaveLotCount.Save(count, DataFields.allLotCountFields);
				activity.finish();
			}
			catch(Exception ex)
			{
				// The toast is posted through runOnUiThread, which also works when the caller is
				// already on the UI thread.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(activity, "Saving lot count failed", Toast.LENGTH_LONG).show();
					}
				});
			}
			// The summary page always returns false, so the pager never moves past it, and this
			// return skips the processing_click reset below.
			return false;
		}
		
		// Every path except the summary clears the inherited processing_click flag before
		// returning.
		activity.processing_click = false;
		return can_move;
	}

	/**
	 * The weather, condition and comment pages are skipped when Config has that field turned off;
	 * the other pages are always shown.
	 */
	public static boolean SkipLotCountFragment(DataFields DataField)
	{
		switch(DataField)
		{
		case LOT_WEATHER:
			return !Config.isFieldEnabled(DataFields.LOT_WEATHER);
		case LOT_CONDITION:
			return !Config.isFieldEnabled(DataFields.LOT_CONDITION);
		case LOT_COMMENTS:
			return !Config.isFieldEnabled(DataFields.LOT_COMMENTS);
		default:
			return false;
		}
	}

	/**
	 * The reverse of SaveLotCountFragment: pushes the count's current values into a page's
	 * fragment. The LOT_COUNT map also carries both ids next to the space counts.
	 */
	public static void SetLotCountFragmentValue(LotCount current_count, DataFields DataField, IWizardFragment f)
	{
		switch(DataField)
		{
		case LOT_UTILIZATION:
			HashMap<String, Integer> values = new HashMap<String, Integer>();
			values.put("ptypeid", current_count.ptypeid);
			values.put("plocsecid", current_count.plocsecid);
			f.setValue(values);
			break;
		case LOT_COUNT:
			values = new HashMap<String, Integer>();
			values.put("ptypeid", current_count.ptypeid);
			values.put("plocsecid", current_count.plocsecid);
			values.put("empty", current_count.EmptySpaces);
			values.put("used", current_count.UsedSpaces);
			f.setValue(values);
			break;
		case LOT_WEATHER:
				// -1 is passed when no weather has been chosen yet.
				if(current_count.apweatherid != null)
					f.setValue(current_count.apweatherid);
				else
					f.setValue(-1);
			break;
		case LOT_CONDITION:
			f.setValue(current_count.LotConditions);
			break;
		case LOT_COMMENTS:
			f.setValue(current_count.Comment);
			break;
		case LOT_SUMMARY:
			f.setValue(current_count);
			break;
		}
	}

	@Override
	public PicklistItems getItems(int position) throws DataFileException 
	{
		// Weather and condition items reach their fragments through arguments set in
		// GetLotCountFragment; this override returns null.
		return null;
	}

	@Override
	public Object getObject() 
	{
		return current_count;
	}

	@Override
	public Object getValue(int position) 
	{
		return null;
	}

	/**
	 * Binds the base listener's hooks to the static helpers. Each hook reads the current_count
	 * field at call time, so a count replaced in onActivityResult is the one that gets edited.
	 */
	private class PageChangeListener extends WizardPageChangeListener
	{
		public PageChangeListener(WizardActivity activity, ViewPager viewPager)
		{
			super(activity, viewPager);
		}

		@Override
		protected void savePage(DataFields DataField, Object value) 
		{
			SaveLotCountFragment(current_count, DataField, value);
		}

		@Override
		protected boolean canMove(DataFields DataField, Object value) 
		{
			return CanMoveLotCountFragment(AddUtilization.this, current_count, DataField, value);
		}

		@Override
		protected boolean skipPage(DataFields DataField) 
		{
			return SkipLotCountFragment(DataField);
		}

		@Override
		protected void setFragmentValue(DataFields DataField, IWizardFragment f) {
			SetLotCountFragmentValue(current_count, DataField, f);
		}
	}

	public class PagerAdapter extends FragmentPagerAdapter
	{
		public PagerAdapter()
		{
			super(AddUtilization.this.getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) 
		{
			// args is filled by GetLotCountFragment first, and the prompt (the page title plus a
			// colon) and position are added only to a non-null fragment.
			DataFields DataField = getDataField(position);
			Bundle args = new Bundle();
			Fragment f = GetLotCountFragment(AddUtilization.this, DataField, args);
			
			if(f != null)
			{
				args.putString("prompt", getPageTitle(position) + ":");
				args.putInt("position", position);
				f.setArguments(args);
			}
			else
			{
				// A screen with no case in GetLotCountFragment gets a placeholder StringFragment,
				// and the activity finishes.
				Toast.makeText(AddUtilization.this, "Screen \"" + getDataField(position).toString() + "\" has no rendering defined" , Toast.LENGTH_LONG).show();
				f = new StringFragment();
				AddUtilization.this.finish();
			}
			
			return f;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			// The shared right-hand button reads "Save" on the summary page and "Next" elsewhere;
			// it is updated each time the pager sets its primary page.
			TextView right_button = (TextView) findViewById(R.id.bottom_action_bar_button_right);
			if(object instanceof LotUtilizationSummaryFragment) {
				right_button.setText("Save");
			}
			else 
			{
				right_button.setText("Next");
			}
		}
		
		@Override
		public int getCount() {
			// The page count comes from getNumEnabledScreens rather than from the length of
			// getAllScreens.
			return getNumEnabledScreens();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return DataFields.getLabel(getDataField(position));
		}
	}
}
