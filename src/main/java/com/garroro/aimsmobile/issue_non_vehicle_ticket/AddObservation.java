/*
 * Runs a three-screen wizard that collects an observation's date/time, public comment and private
 * comment for a ticket, then stores it in the ticket observations XML data file. onCreate restores
 * or builds the Observation and fills its ticket number and badge from the passed ticket. It then
 * wires a pager adapter that builds one fragment per screen and a page-change listener that loads
 * stored values into fragments, copies entered values back and decides whether a move is allowed.
 * Leaving the private comment screen saves the record, as a new entry or an edit depending on the
 * "edit" extra, starts a background upload and closes the activity. The static helpers key each
 * record by ticket number plus a timestamp formatted to the second.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.XmlDataFile;
import com.garroro.aimsmobile.wizard.DateTimeFragment;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AddObservation extends WizardActivity {
	/**
	 * Set only from the "edit" extra; true makes the final save rewrite an existing record instead
	 * of adding one.
	 */
	boolean edit=false;
	/**
	 * Static, so the screen list is built once and shared by every instance of this activity.
	 */
	private static DataFields[] dataFields = null;
	ViewPager viewPager;
	Observation current_observation;
	Ticket ticket;
	FragmentPagerAdapter pagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_observation_wizard);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// When cleared() reports true, the activity stops before any observation is loaded or any
		// view is wired.
		if (cleared())
			stop();
		else
		{
			Bundle extras = getIntent().getExtras();
			// Saved state takes priority over intent extras, and a fresh Observation is created
			// only when neither holds one.
			if (savedInstanceState != null && savedInstanceState.containsKey("observation"))
				current_observation = (Observation)savedInstanceState.getSerializable("observation");
			else if (extras != null && extras.containsKey("observation"))
				current_observation = (Observation)extras.getSerializable("observation");
			else
				current_observation = new Observation();
			
			// The extra is cast to Boolean, so a value of another type would throw here rather
			// than be ignored.
			if (extras != null && extras.getSerializable("edit")!=null)
				edit = (Boolean)extras.getSerializable("edit");
			// A passed ticket overwrites the ticket number and badge even on an observation
			// restored from saved state.
			if (extras != null && extras.containsKey("ticket"))
			{
				ticket = (Ticket)extras.getSerializable("ticket");
				current_observation.ticket_number = ticket.Number;
				current_observation.badgeid = AIMSMobile.getBadge().getBadgeID();
			}

			viewPager = (ViewPager) findViewById(R.id.activity_add_observation_wizard_viewpager);
			pagerAdapter = new ObservationPagerAdapter();
	        viewPager.setAdapter(pagerAdapter);
	        viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));
	        
			ImageButton bottom_keyboard = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
			bottom_keyboard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager inputMethodManager = (InputMethodManager) AddObservation.this.getSystemService(INPUT_METHOD_SERVICE);
			        inputMethodManager.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Keeps the half-entered observation across recreation; onCreate reads this key before the
		// intent extras.
		outState.putSerializable("observation", current_observation);
	}
	
	@Override
    public void onBackPressed() 
	{
		// The wizard closes only when the user confirms; dismissing the dialog leaves the wizard
		// open with its values.
		DialogHelper.showConfirmDialog(this, "Cancel Observation?", "Are you sure you want to cancel adding this observation?", new DialogHelper.DialogButtonClick(){
			@Override
			public void onClick() {
				KeyboardUtils.showKeyboardToggle(AddObservation.this, true);
				finish();
			}}, DialogHelper.AlertType.two_button);		
	}
	@Override
	protected DataFields[] getAllScreens() {
		if (dataFields==null)
			dataFields = new DataFields[]{DataFields.OBSERVATION_DATE_TIME, DataFields.OBSERVATION_PUBLIC_COMMENT,
					DataFields.OBSERVATION_PRIVATE_COMMENT};
		return dataFields;
	};
	
	@Override
	public Object getObject() {
		return current_observation;
	}
	@Override
	public void processFragmentClick(DataFields df, int data_position, Object sender) {
		
	}
	@Override
	public void processKeyTracking(String key) {
		
	}
	@Override
	public PicklistItems getItems(int data_position)
			throws DataFileException {
		return null;
	}
	@Override
	public Object getValue(int data_position) {
		// Returns the stored field for the screen at this position, or null when that field is
		// unset or the screen is not one of the three observation fields.
		DataFields df = getDataField(data_position);
		switch (df)
		{
			case OBSERVATION_PUBLIC_COMMENT:
			{
				if (current_observation!=null && current_observation.public_comment != null)
						return current_observation.public_comment;
				break;
			}
			case OBSERVATION_PRIVATE_COMMENT:
			{
				if (current_observation!=null && current_observation.private_comment != null)
						return current_observation.private_comment;
				break;
			}
			case OBSERVATION_DATE_TIME:
			{
				if (current_observation !=null && this.current_observation.observation_date != null)
					return current_observation.observation_date;
				break;
			}
		}
		
		return null;
	}

	private class PageChangeListener extends WizardPageChangeListener
	{		
		public PageChangeListener(WizardActivity activity, ViewPager viewPager){
			super(activity, viewPager);
		}
		
		@Override
		protected void savePage(DataFields df, Object value) {
	
			// Only a value of the expected type is copied, so a null or mistyped value leaves the
			// previously stored field unchanged.
			switch (df)
			{
			
				case OBSERVATION_PUBLIC_COMMENT:
				{
					if (value instanceof String)
						current_observation.public_comment= ((String) value);
					break;
				}
				case OBSERVATION_PRIVATE_COMMENT:
				{
					if (value instanceof String)
						current_observation.private_comment= ((String) value);
					break;
				}
				case OBSERVATION_DATE_TIME:
				{
					if (value instanceof java.util.Date)
						current_observation.observation_date= ((java.util.Date) value);
					break;
				}
			}
		}
		
		@Override
		protected boolean canMove(DataFields df, Object value) {
			// Moves are allowed by default, so the date/time screen never blocks. The public
			// comment must be a non-empty String: "" stops the move, while "A" lets it through.
			boolean move = true;		

			switch (df)
			{

				case OBSERVATION_PUBLIC_COMMENT:
				{
					if (!(value instanceof String) || value == null || ((String)value).isEmpty())
						move = false;
					break;
				}
				// Leaving the last page saves the observation, whether it is a new one or an edit.
				// A save failure shows an error dialog and keeps the user on this page.
				case OBSERVATION_PRIVATE_COMMENT:
				{
					//save observation
					try {
						if (edit)
							UpdateObservation(current_observation);
						else
							AddNewObservation(current_observation);
					} catch (DataFileException e) {
						DialogHelper.showErrorDialog(AddObservation.this, "Error", "Error adding observation");
						// The flag must be cleared here too, because this early return skips the
						// reset at the end of the method.
						activity.processing_click = false;
						return false;
					}

					// The upload runs on its own thread so the screen is not held up, and it
					// starts only after the save has succeeded.
					new Thread(new Runnable(){
						@Override
						public void run() {
							RealtimeAlarm.UploadRealtimeData(AddObservation.this);
						}}).start();
					KeyboardUtils.hideKeyboard(activity);
					// The activity is finished but move stays true, so the method still falls
					// through to the common reset and return.
					activity.finish();
					break;
				}
			}	
			activity.processing_click = false;
			return move;
		}
		@Override
		protected boolean skipPage(DataFields df) {
			// No screen is ever skipped; the date/time case only breaks and leaves skip false.
			boolean skip = false;		

			switch (df)
			{
				case OBSERVATION_DATE_TIME:
				{
					break;
				}
			}			
			return skip;
		}

		@Override
		protected void setFragmentValue(DataFields df, IWizardFragment sf) {
			if (sf != null)
			{
				// The right button reads "Next" on every screen except the private comment screen,
				// which relabels it "Finish" because leaving that screen saves.
				Button button = (Button) findViewById(R.id.bottom_action_bar_button_right);
				button.setText("Next");

				switch (df)
				{
					case OBSERVATION_PUBLIC_COMMENT:
					{
						if (current_observation.public_comment != null)
							sf.setValue(current_observation.public_comment);
						break;
					}
					case OBSERVATION_PRIVATE_COMMENT:
					{
						if (current_observation.private_comment != null)
							sf.setValue(current_observation.private_comment);
						button.setText("Finish");
						break;
					}
					case OBSERVATION_DATE_TIME:
					{
						if (current_observation.observation_date != null)
							sf.setValue(current_observation.observation_date);
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds a new fragment for each position. The two comment screens get a picklist text
	 * fragment limited to 200 characters in capitals, and the date/time screen gets a date/time
	 * picker.
	 */
	private class ObservationPagerAdapter extends FragmentPagerAdapter
	{
		public ObservationPagerAdapter() 
		{
			super(getSupportFragmentManager());
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle args = new Bundle();			
			try
			{
				DataFields df = getDataField(position);
				switch(df)
				{
					case OBSERVATION_PUBLIC_COMMENT:
					case OBSERVATION_PRIVATE_COMMENT:
					{
						fragment = new StringPicklistFragment();
						args.putInt("max_length", 200);
						args.putBoolean("all_caps", true);
						fragment.setArguments(args);
						break;
					}
					case OBSERVATION_DATE_TIME:				
					{
						fragment = new DateTimeFragment();
						break;
					}
				}
			} 
			catch (Exception e)
			{
				// On any failure a plain text fragment is still returned so the pager has
				// something to show, while the toast explains the problem and the activity
				// finishes.
				Toast.makeText(AddObservation.this, "Error loading control for screen: " + getDataField(position).toString(), Toast.LENGTH_LONG).show();
				fragment = new StringFragment();
				finish();
				return fragment;
			}
			
			if (fragment == null)
			{
				Toast.makeText(AddObservation.this, "Screen \"" + getDataField(position).toString() + "\" has no rendering defined", Toast.LENGTH_LONG).show();
				fragment = new StringFragment();
				finish();
			}
			else
			{
				// Every real fragment gets its label followed by ":" as prompt, plus its position.
				// These go into the same Bundle that already holds the comment options, so those
				// options are kept.
				args.putString("prompt", getPageTitle(position) + ":");
				args.putInt("position", position);
				fragment.setArguments(args);
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// The page count follows the number of enabled screens rather than the fixed length of
			// the screen list.
			return getNumEnabledScreens();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return DataFields.getLabel(getDataField(position));
		}
	}
	
	/**
	 * The current time serves both as the stored time stamp and as part of the key, so the record
	 * can later be found from observation_timestamp.
	 */
	public static void AddNewObservation(Observation obs) throws DataFileException{
		HashMap<String, Object> entry = new HashMap<String, Object>();
		Date completeDate = new Date();
		entry.put(DataFields.TICKET_NUMBER.toString(), obs.ticket_number);
		entry.put(DataFields.BADGEID.toString(), obs.badgeid);
		entry.put(DataFields.OBSERVATION_DATE_TIME.toString(), obs.observation_date);
		entry.put(DataFields.OBSERVATION_TIME_STAMP.toString(), completeDate);
		entry.put(DataFields.OBSERVATION_PUBLIC_COMMENT.toString(), obs.public_comment);
        entry.put(DataFields.OBSERVATION_PRIVATE_COMMENT.toString(), obs.private_comment);
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		// The key is the ticket number followed by the save time in the yyyy-MM-dd'T'HH:mm:ss
		// pattern. Two observations saved for the same ticket within the same second would
		// therefore produce the same key.
		String uid = obs.ticket_number + sdfDate.format(completeDate);
		
		
		XmlDataFile.WriteEntry(DataFiles.TicketObservations_xml, uid, entry);
		
	}
	
	/**
	 * Rebuilds the key from the observation's stored time stamp, so the edit targets the record
	 * written when the observation was added. The old entry is removed before the new fields are
	 * written under that same key, and the original time stamp is kept.
	 */
	public static void UpdateObservation(Observation obs) throws DataFileException{
		
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String uid = obs.ticket_number + sdfDate.format(obs.observation_timestamp);
        XmlDataFile.WriteRemoveEntry(DataFiles.TicketObservations_xml, uid);
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put(DataFields.TICKET_NUMBER.toString(), obs.ticket_number);
        entry.put(DataFields.BADGEID.toString(), obs.badgeid);
        entry.put(DataFields.OBSERVATION_DATE_TIME.toString(), obs.observation_date);
        entry.put(DataFields.OBSERVATION_TIME_STAMP.toString(), obs.observation_timestamp);
        entry.put(DataFields.OBSERVATION_PUBLIC_COMMENT.toString(), obs.public_comment);
        entry.put(DataFields.OBSERVATION_PRIVATE_COMMENT.toString(), obs.private_comment);
        XmlDataFile.WriteEntry(DataFiles.TicketObservations_xml, uid, entry);
	}
	
	/**
	 * Uses the same key rule as an update and writes every field again, with REMOVED set to true,
	 * so the entry stays in the file marked as deleted.
	 */
	public static void DeleteObservation(Observation obs) throws DataFileException{
		
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String uid = obs.ticket_number + sdfDate.format(obs.observation_timestamp);
        XmlDataFile.WriteRemoveEntry(DataFiles.TicketObservations_xml, uid);
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put(DataFields.TICKET_NUMBER.toString(), obs.ticket_number);
        entry.put(DataFields.BADGEID.toString(), obs.badgeid);
        entry.put(DataFields.OBSERVATION_DATE_TIME.toString(), obs.observation_date);
        entry.put(DataFields.OBSERVATION_TIME_STAMP.toString(), obs.observation_timestamp);
        entry.put(DataFields.OBSERVATION_PUBLIC_COMMENT.toString(), obs.public_comment);
        entry.put(DataFields.OBSERVATION_PRIVATE_COMMENT.toString(), obs.private_comment);
        entry.put(DataFields.REMOVED.toString(), true);
        XmlDataFile.WriteEntry(DataFiles.TicketObservations_xml, uid, entry);
	}
}
