/*
 * Runs the tow-issuing wizard: a ViewPager in which each page edits one DataFields value of the
 * single Tow held in current_tow. The pager adapter builds each page through getFragment. The
 * page-change listener then calls setValue to load a page from the tow, canMove to check it before
 * leaving, savePage to write the edited value back and skipPage to hide pages that do not apply.
 * Rules shared with tickets come from IssueTicket, reached by turning the tow into a Ticket and
 * back. Results from the LPR camera, barcode scanner, voice recognizer, lookup screens and field
 * dialogs are merged into the tow in onActivityResult, and reaching the summary screen saves the
 * tow and closes the activity.
 */
package com.garroro.aimsmobile.tow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.ClientGUID;
import com.garroro.aimsmobile.algorithms.RegStickerScan;
import com.garroro.aimsmobile.algorithms.SaveTow;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.data.VehicleCondition;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.hardware.cameras.LPRPortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.BarcodeScannerUtils;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.hardware.microphone.MicrophoneActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.ChecklistFragment;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.ImageFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;
import com.garroro.aimsmobile.wizard.WizardPagerAdapter;
import com.garroro.aimsmobile.wizard.WizardViewPager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class IssueTow extends WizardActivity
{
	/**
	 * Pager holding the wizard pages; its allowSwipe flag is switched by
	 * PageChangeListener.setFragmentValue, depending on which page is shown.
	 */
	protected WizardViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	/**
	 * The one tow edited by every page. It is passed as a parameter into the static helpers, and
	 * it is replaced as a whole when a lookup, LPR or dialog result carries back an updated tow or
	 * ticket.
	 */
	protected Tow current_tow = null;
	
	/**
	 * Screen list of this wizard, built by DataFields.getSubList from DataFields.allTowFields and
	 * the fields named here. getAllScreens returns it, so it is the base that getDataField and
	 * getNumEnabledScreens work from.
	 */
	public static final DataFields[] allTowFields = DataFields.getSubList(DataFields.allTowFields,

				new DataFields[]
						{
								DataFields.AGENCYID, DataFields.TOW_NUMBER, DataFields.TICKET_NUMBER, DataFields.TOW_DATE, DataFields.BADGEID,
								DataFields.BADGEID_LAST_EDITED, DataFields.PRECINCTID, DataFields.VEHICLE_REGISTERED_OWNER_NAME,
								DataFields.VEHICLE_REGISTERED_OWNER_ADDRESS, DataFields.DATE_LAST_MODIFIED, DataFields.TOW_VEHICLE_TICKETS,
								DataFields.GPS_ACCURACY, DataFields.GPS_LATITUDE, DataFields.GPS_LONGITUDE
						});
	
	/**
	 * Maps a pager position to its DataFields screen through getDataField. It asks getFragment for
	 * the page and fills the arguments that every page needs.
	 */
	private class IssueTowPagerAdapter extends FragmentPagerAdapter
	{
		public IssueTowPagerAdapter()
		{
			super(IssueTow.this.getSupportFragmentManager());
		}
		
		@Override
		public android.support.v4.app.Fragment getItem(int position)
		{
			// The same Bundle goes into getFragment, which may add items, max_length or
			// multi_line, and then gets prompt and position here before setArguments attaches it.
			Bundle arg = new Bundle();
			try
			{
				Fragment fragment = getFragment(getDataField(position), arg, current_tow);
				if(fragment != null)
				{
					// Only plain text pages get all_caps; picklists, checklists and drawing pages
					// are left without it.
					if(fragment instanceof StringFragment)
						arg.putBoolean("all_caps", true);
					// The prompt is the screen label with a colon appended, so a label "Tow
					// Reason" is shown as "Tow Reason:".
					arg.putString("prompt", getPageTitle(position) + ":");
					arg.putInt("position", position);
					
					fragment.setArguments(arg);
				} else
				{
					// A screen with no fragment defined still needs a page object for the pager,
					// so a blank StringFragment is returned while the toast is shown and the
					// activity is finished.
					Toast.makeText(
							IssueTow.this,
							"Screen \"" + getDataField(position).toString() +
									"\" has no rendering defined", Toast.LENGTH_LONG).show();
					fragment = new StringFragment();
					fragment.setArguments(arg);
					finish();
				}
				
				return fragment;
			} catch(Exception e)
			{
				// Any failure while building a page, such as a DataFileException from reading a
				// picklist file, ends the wizard the same way: a toast, finish(), and a blank
				// StringFragment for the pager.
				e.printStackTrace();
				Toast.makeText(
						IssueTow.this,
						"Error loading control for screen: " + getDataField(position).toString(),
						Toast.LENGTH_LONG).show();
				finish();
				return new StringFragment();
			}
		}
		
		@Override
		public int getCount()
		{
			// The page count follows the enabled screens, not the full allTowFields array.
			return getNumEnabledScreens();
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			// The page title is the field's label from DataFields.getLabel, and getItem reuses it
			// for the prompt.
			return DataFields.getLabel(getDataField(position));
		}
	}
	
	/**
	 * Forwards the generic wizard callbacks to the static helpers, binding them to this activity's
	 * current_tow. The static forms take the activity and tow as arguments, so they work on
	 * whatever WizardActivity and tow are passed in.
	 */
	private class PageChangeListener extends WizardPageChangeListener
	{
		public PageChangeListener(WizardActivity activity, ViewPager viewPager)
		{
			super(activity, viewPager);
		}
		
		@Override
		protected void savePage(DataFields f, Object value)
		{
			// Called with the value read from the page being left; the write goes straight into
			// current_tow.
			IssueTow.savePage(IssueTow.this, current_tow, f, value);
		}
		
		@Override
		protected boolean canMove(DataFields f, Object value)
		{
			// Returning false keeps the pager on the current page.
			return IssueTow.canMove(activity, current_tow, f, value);
		}
		
		@Override
		protected boolean skipPage(DataFields screen)
		{
			// A true result makes the wizard pass over this screen.
			return IssueTow.skipPage(current_tow, screen);
		}
		
		@Override
		protected void setFragmentValue(DataFields f, IWizardFragment fragment)
		{
			// The page is first filled from the tow. Then swiping is turned off while a front,
			// side or rear vehicle condition drawing page is shown, and turned back on for every
			// other page.
			IssueTow.setValue(activity, current_tow, f, fragment);
			switch(f)
			{
				case VEHICLE_CONDITION_FRONT:
				case VEHICLE_CONDITION_SIDE:
				case VEHICLE_CONDITION_REAR:
					IssueTow.this.viewPager.allowSwipe = false;
					break;
				default:
					IssueTow.this.viewPager.allowSwipe = true;
					break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FirebaseCrashlytics.getInstance().log("IssueTow.onCreate() called");
		setContentView(R.layout.activity_issue_tow);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// When cleared() reports true, stop() is called and setup ends before the busy flag is set
		// or the pager is built.
		if(cleared())
		{
			stop();
			return;
		}
		
		// Marks the app busy for as long as this wizard is open; the finish() override clears it
		// on every exit that goes through finish().
		AIMSMobile.setBusy(true);
		
		Bundle extras = getIntent().getExtras();
		// A tow handed in by the caller is edited in place; it gets the next sequence number only
		// when it has none yet.
		if(extras != null && extras.containsKey("tow"))
		{
			current_tow = (Tow) extras.getSerializable("tow");
			
			if(current_tow.Number == null)
				current_tow.Number = new SeqNumberAlgorithm.TowNumberAlgorithm(this).getNextNumber();
		}
		
		// Checked after the intent extra, so after the activity is recreated the saved edits win
		// over the tow that originally started it.
		if(savedInstanceState != null && savedInstanceState.containsKey("tow"))
			current_tow = (Tow) savedInstanceState.getSerializable("tow");
		
		// With no tow from either source a new one is started with the next tow number, the
		// signed-in badge, the current precinct and the most recent GPS fix.
		if(current_tow == null) {
			current_tow = new Tow();
			current_tow.Number = new SeqNumberAlgorithm.TowNumberAlgorithm(this).getNextNumber();
			current_tow.badgeid = AIMSMobile.getBadge().getBadgeID();
			current_tow.Location.precinctid = AIMSMobile.getPrecinctID();
			current_tow.gpsCoordinates = PingAlarm.getMostRecentLocation();
		}
		// When the status field is enabled, the status is set to the TTOWSTATUSID of the row whose
		// CODE is "ACTIVE". If several rows match, the last one wins; if none does, statusid is
		// left as it was. A read error sets it to 1. This runs for new, passed-in and restored
		// tows alike.
		if(Config.isFieldEnabled(DataFields.STATUSID))
		{
			try {
				DataFile.DataFileTable towTable = DataFiles.TowStatus.Select();
				for(DataFile.DataFileRow row : towTable.rows)
				{
					if(row.getField("CODE").getValue().toString().equals("ACTIVE"))
						current_tow.statusid = (Integer) row.getField("TTOWSTATUSID").getValue();
				}
			} catch (DataFileException e) {
				current_tow.statusid = 1;
			}
		}
		
		
		// The adapter must be attached before the listener, which works on the pager's pages.
		viewPager = (WizardViewPager) findViewById(R.id.activity_issue_tow_viewpager);
		pagerAdapter = new IssueTowPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));
		
		((ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard))
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
					}
				});
		
	}

	/**
	 * Writes one page's value into the tow. The value's type follows the page: String for text
	 * pages, Integer ids for picklists, Integer[] for the contents checklist, and point arrays for
	 * condition drawings. Block, direction and street are also stored in the tow preferences,
	 * which setValue reads back as defaults for the next tow.
	 */
	public static void savePage(WizardActivity activity, Tow tow, DataFields f, Object value)
	{
		SharedPreferencesAccessor prefs = new SharedPreferencesAccessor.IssueTowPreferencesAccessor(activity);
		switch(f)
		{
			case PERMIT_NUMBER:
				tow.PermitNumber = (String) value;
				break;
			case PLATE_NUMBER:
				// A new plate clears any VIN held, so the plate and VIN never come from two
				// different vehicles.
				tow.Vehicle.PlateNumber = (String) value;
				tow.Vehicle.setVIN(null);
				break;
			case PLATETYPEID:
				tow.Vehicle.platetypeid = (Integer) value;
				break;
			case STATEID:
				tow.Vehicle.stateid = (Integer) value;
				break;
			case STATUSID:
				tow.statusid = (Integer) value;
				break;
			case VEHICLE_VIN:
				// A null VIN or one whose check digit passes is stored directly. A VIN that fails
				// the check is handled by the rule below, and when that rule rejects it the
				// previous VIN stays.
				if(value != null && !Vehicle.CheckVINCheckDigit((String) value)) {
					// an invalid VIN is only kept when the VIN warning is set
					if(((IssueTow) activity).vin_warning)
						tow.Vehicle.setVIN((String) value);
					else
						break;
				}
				tow.Vehicle.setVIN((String) value);
				break;
			case VIN_STATEID:
				// A state chosen on the VIN state page only fills the vehicle state when the plate
				// page has not already set one.
				if(!tow.Vehicle.hasPlateStateSet())
					tow.Vehicle.stateid = (Integer) value;
				break;
			case VEHICLE_VIN4:
				// A null VIN4 leaves the earlier value in place instead of clearing it.
				if(value != null)
					tow.Vehicle.VIN4 = (String) value;
				break;
			case VEHICLE_REGISTRATION_EXPIRATION_DATE: {
				try {
					// Text is parsed with the configured registration date format. Both null and
					// text that does not parse leave RegExpDate null.
					tow.Vehicle.RegExpDate = value == null ? null : new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).parse((String) value);
				} catch(ParseException e) {
					tow.Vehicle.RegExpDate = null;
				}
				break;
			}
			case LOCATION_METER_NUMBER: {
				// A non-empty meter number is looked up in MeterLocations, and the first matching
				// row fills block number, street and direction. With no matching row or a read
				// error, only the meter number is stored.
				tow.Location.MeterNumber = (String) value;
				if(!StringUtils.isNullOrEmpty(tow.Location.MeterNumber))
				{
					try
					{
						DataFile.DataFileTable fileTable = DataFiles.MeterLocations.Select(tow.Location.MeterNumber);
						if(fileTable.rows.length > 0)
						{
							DataFile.DataFileRow row = fileTable.rows[0];
							tow.Location.BlockNumber = (String) row.getField("BLOCKNUMBER").getValue();
							tow.Location.Street = (String) row.getField("DESCRIPTION").getValue();
							tow.Location.directionid = (Integer) row.getField("DIRECTIONID").getValue();
						}
					}catch (DataFileException e)
					{
					}
				}
				break;
			}
			case LOCATION_BLOCK_NUMBER:
				tow.Location.BlockNumber = (String) value;
				// Remembered in preferences so that setValue can offer it as the default block on
				// the next tow.
				prefs.putString(R.string.issue_tow_block, (String) value);
				break;
			case DIRECTIONID:
				tow.Location.directionid = (Integer) value;
				// A cleared direction is stored as -1, the same default setValue uses when reading
				// the preference back.
				if(value != null) {
					prefs.putInt(R.string.issue_tow_direction, (Integer) value);
				} else {
					prefs.putInt(R.string.issue_tow_direction, -1);
				}
				break;
			case LOCATION_STREET:
				tow.Location.Street = (String) value;
				prefs.putString(R.string.issue_tow_location, (String) value);
				break;
			case MAKEID:
				// A change of make clears the model, since models belong to a make. For example,
				// makeid 5 then value 5 keeps the model, while 5 then 7 clears it; a null on
				// either side also clears it.
				if(tow.Vehicle.makeid == null || value == null || tow.Vehicle.makeid.intValue() != ((Integer) value).intValue()) {
					tow.Vehicle.makeid = (Integer) value;
					tow.Vehicle.modelid = null; //if make is set, clear model
				}
				break;
			case MODELID:
				tow.Vehicle.modelid = (Integer) value;
				break;
			case COLORID:
				tow.Vehicle.colorid = (Integer) value;
				break;
			case BODYTYPEID:
				tow.Vehicle.bodytypeid = (Integer) value;
				break;
			case VEHICLE_YEAR: {
				try {
					// Entries shorter than three characters, such as "9" or "19", are turned into
					// a four-digit year by Misc.calculateFourDigitYear. Longer entries are used as
					// typed. A null or non-numeric entry makes parseInt throw
					// NumberFormatException, which leaves the year null.
					int year = Integer.parseInt((String) value);
					if(((String) value).length() < 3)
						year = Misc.calculateFourDigitYear(year);

					tow.Vehicle.year = year;
				} catch(NumberFormatException e) {
					tow.Vehicle.year = null;
				}
				break;
			}
			case TOW_REASON:
				tow.towreasonid = (Integer) value;
				break;
			case TOW_COMPANY:
				tow.towcompanyid = (Integer) value;
				break;
			case TOWED_TO_LOCATION: {
				// The page returns a TOWEDTOLOCATIONID, but the tow keeps the row's DESCRIPTION
				// text. The method returns on the first match. A null value, no matching row or a
				// read error leaves TowedToLocation unchanged.
				if(value != null) {
					try {
						DataFile.DataFileTable fileTable = DataFiles.TowedToLocations.Select();
						for(DataFile.DataFileRow row : fileTable.rows) {
							if(value.equals(row.getField("TOWEDTOLOCATIONID").getValue())) {
								tow.TowedToLocation = row.getField("DESCRIPTION").getValue().toString();
								return;
							}
						}
					} catch (DataFileException e) {

					}
				}
				break;
			}
			case RELOCATION: {
				// Relocation text is only stored while the towed-to description is exactly
				// "Relocation". A null TowedToLocation stores nothing.
				if("Relocation".equals(tow.TowedToLocation))
					tow.Relocation = (String) value;
				break;
			}
			case VEHICLE_CONDITION_TYPE:
				// The type is stored by ordinal, matching the ordinals that getFragment uses as
				// picklist values. A null choice leaves the type unchanged.
				if(value != null)
					tow.vehicleCondition.setType(com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionType.values()[(Integer) value]);
				break;
			case VEHICLE_CONDITION_FRONT:
				// Each drawing page replaces only its own view's strokes on the tow's
				// VehicleCondition.
				tow.vehicleCondition.setVehicleConditionView(com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionView.Front, (com.garroro.aimsmobile.data.VehicleCondition.SerializablePoint[][]) value);
				break;
			case VEHICLE_CONDITION_SIDE:
				tow.vehicleCondition.setVehicleConditionView(com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionView.Side, (com.garroro.aimsmobile.data.VehicleCondition.SerializablePoint[][]) value);
				break;
			case VEHICLE_CONDITION_REAR:
				tow.vehicleCondition.setVehicleConditionView(com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionView.Rear, (com.garroro.aimsmobile.data.VehicleCondition.SerializablePoint[][]) value);
				break;
			case VEHICLE_CONTENTS:
				// The checklist hands back the checked TOWVEHCONTENTID values as an array.
				tow.SetContents((Integer[]) value);
				break;
			case TOW_COMMENTS:
				tow.Comments = (String) value;
				break;
			case CASE_NUMBER:
				// The bare default prefix is the last two characters of Date.toString(), which
				// ends in the four-digit year, plus a dash. It is what setValue pre-fills, so an
				// untouched field saves as null. When the case number field is disabled the stored
				// case number is always null.
				tow.CaseNumber = value == null ? null : ((String) value).trim();
				// the bare default prefix (two-digit year and a dash) counts as no case number
				if (Config.isFieldEnabled(DataFields.CASE_NUMBER) && tow.CaseNumber != null && !tow.CaseNumber.equals(new Date().toString().substring(new Date().toString().length() - 2) + "-"))
					tow.CaseNumber = ((String) value).trim();
				else
					tow.CaseNumber=null;
				break;
			case TOW_SERIAL_NUMBER:
				tow.SerialNumber = (String) value;
				break;
			case TOW_DRIVER_NAME:
				tow.TowDriverName = (String) value;
				break;
			case STOCK_NUMBER:
				tow.StockNumber = (String) value;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Decides whether the wizard may leave page f. On ordinary pages the tow is turned into a
	 * Ticket, so IssueTicket.canMove checks the fields shared with tickets, and tow-only required
	 * fields are checked here. On the summary page it instead checks all required tow fields and,
	 * if they pass, saves the tow and closes the activity.
	 */
	public static boolean canMove(final WizardActivity activity, Tow current_tow, DataFields f, Object value)
	{
		if(f != DataFields.TOW_SUMMARY_SCREEN)
		{
			// The tow rebuilt from the checked ticket is used only for the relocation test below.
			// The return value is what decides the move.
			Ticket ticket = Tow.toTicket(current_tow);
			boolean can_move = IssueTicket.canMove(activity, ticket, f, value);
			Tow tow = Tow.fromTicket(ticket, current_tow);
			switch(f)
			{
				case TOW_REASON:
					// Each required-field error is shown through runOnUiThread, so the dialog
					// appears on the UI thread whichever thread calls canMove.
					if(Config.isFieldEnabled(DataFields.TOW_REASON) && value == null)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								DialogHelper.showErrorDialog(activity, "Required Field", "You must select a tow reason");
							}
						});

						can_move = false;
					}
					break;
				case TOW_COMPANY:
					if(Config.isFieldEnabled(DataFields.TOW_COMPANY) && value == null)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								DialogHelper.showErrorDialog(activity, "Required Field", "You must select a tow company");
							}
						});
						can_move = false;
					}
					break;
				case TOWED_TO_LOCATION:
					if(Config.isFieldEnabled(DataFields.TOWED_TO_LOCATION) && value == null)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								DialogHelper.showErrorDialog(activity, "Required Field", "You must select a towed to location");
							}
						});
						can_move = false;
					}
					break;
				case RELOCATION:
					// Relocation text is only required while the towed-to description is exactly
					// "Relocation", the same test that skipPage and savePage use.
					if(Config.isFieldEnabled(DataFields.TOWED_TO_LOCATION) && "Relocation".equals(tow.TowedToLocation) && value == null)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a location");
							}
						});
						can_move = false;
					}
					break;
				case VEHICLE_CONDITION_TYPE:
					if(Config.isFieldEnabled(DataFields.VEHICLE_CONDITION_TYPE) && value == null)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								DialogHelper.showErrorDialog(activity, "Required Field", "You must select a vehicle type");
							}
						});
						can_move = false;
					}
					break;
			}
			// processing_click is cleared on every return from this branch, whether the move is
			// allowed or not.
			activity.processing_click = false;
			return can_move;


		}else
		{
			try
			{
				(new SeqNumberAlgorithm.TowNumberAlgorithm(activity)).saveLastNumber(current_tow.Number);
				
				// Only the first missing field is reported, in this order: reason, company,
				// towed-to location, relocation text, vehicle type. The relocation test can call
				// equals on TowedToLocation because a null value with the field enabled is already
				// caught by the branch before it.
				if(Config.isFieldEnabled(DataFields.TOW_REASON) && current_tow.towreasonid == null)
				{
					Toast.makeText(activity, "Select a Tow Reason", Toast.LENGTH_LONG).show();
					activity.processing_click = false;
				}
				else if(Config.isFieldEnabled(DataFields.TOW_COMPANY) && current_tow.towcompanyid == null)
				{
					Toast.makeText(activity, "Select a Tow Company", Toast.LENGTH_LONG).show();
					activity.processing_click = false;
				}
				else if(Config.isFieldEnabled(DataFields.TOWED_TO_LOCATION) && current_tow.TowedToLocation == null)
				{
					Toast.makeText(activity, "Select a Towed To Location", Toast.LENGTH_LONG).show();
					activity.processing_click = false;
				}
				else if(Config.isFieldEnabled(DataFields.TOWED_TO_LOCATION) && current_tow.Relocation == null && current_tow.TowedToLocation.equals("Relocation"))
				{
					Toast.makeText(activity, "Enter a Relocated To Location", Toast.LENGTH_LONG).show();
					activity.processing_click = false;
				}
				else if(Config.isFieldEnabled(DataFields.VEHICLE_CONDITION_TYPE) && current_tow.vehicleCondition.getType() == null)
				{
					Toast.makeText(activity, "Select a Vehicle Type", Toast.LENGTH_LONG).show();
					activity.processing_click = false;
				}
				else
				{
					// Reached only when every enabled required field is present; the activity
					// closes right after the save.
					SaveTow.Save(current_tow, false);
					activity.finish();
				}
			}catch(Exception e)
			{
				// Any exception from saving or from the checks leaves the wizard open with a
				// toast, and processing_click is cleared on the UI thread.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(activity, "Saving tow failed", Toast.LENGTH_LONG).show();
						activity.processing_click = false;
					}
				});
			}
			// The summary branch always returns false, so the pager never moves past the summary
			// page; leaving it happens only through finish().
			return false;
		}
	}
	
	/**
	 * Loads a page from the tow each time it is shown. Location pages fall back to the last saved
	 * location in preferences, an empty plate page can start the LPR camera, the model page
	 * rebuilds its list for the current make, and condition pages pick a background image for the
	 * vehicle type.
	 */
	public static void setValue(WizardActivity activity, Tow current_tow, DataFields f,
			IWizardFragment fragment)
	{
		SharedPreferencesAccessor prefs = new SharedPreferencesAccessor.IssueTowPreferencesAccessor(activity);
		switch(f)
		{
			case PERMIT_NUMBER:
				fragment.setValue(current_tow.PermitNumber);
				break;
			case PLATE_NUMBER:
				fragment.setValue(current_tow.Vehicle.PlateNumber);
				// The LPR camera starts by itself only on an IssueTow with an empty plate, no
				// plate state, LPR plate search enabled and no lookup already running.
				// lookup_running is set before launch so that showing the page again does not
				// start a second camera; onActivityResult clears it.
				if((current_tow.Vehicle.PlateNumber == null || current_tow.Vehicle.PlateNumber.isEmpty())
						&& activity instanceof IssueTow &&
						!current_tow.Vehicle.hasPlateStateSet() &&
						Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) &&
						!activity.lookup_running)
				{
					// LPR images are named "Tow.<unit id>.<tow number>.<timestamp>-lpr.jpg", the
					// shared tow prefix that onBackPressed uses to delete media.
					String filename = "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
							current_tow.Number + "." + FileUtils.getFileNameTimeStamp() + "-lpr.jpg";

					activity.lookup_running = true;
					activity.startActivityForResult(new Intent(activity, LPRPortraitCamera.class)
							.putExtra("ticket", Tow.toTicket(current_tow))
							.putExtra("plate_search", false)
							.putExtra("filename", filename), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
				}
				break;
			case PLATETYPEID:
				fragment.setValue(current_tow.Vehicle.platetypeid);
				break;
			case STATEID:
				// A missing state is shown as -1 rather than null.
				if(current_tow.Vehicle.stateid != null)
					fragment.setValue(current_tow.Vehicle.stateid);
				else
					fragment.setValue(-1);
				
				break;
			case STATUSID:
				fragment.setValue(current_tow.statusid);
				break;
			case VEHICLE_VIN:
				fragment.setValue(current_tow.Vehicle.getVIN());
				break;
			case VIN_STATEID:
				// With no state set, the VIN state page is left as it is instead of being cleared.
				if(current_tow.Vehicle.stateid != null)
					fragment.setValue(current_tow.Vehicle.stateid);
				break;
			case VEHICLE_VIN4:
				fragment.setValue(current_tow.Vehicle.VIN4);
				break;
			case VEHICLE_REGISTRATION_EXPIRATION_DATE: {
				if(current_tow.Vehicle.RegExpDate == null)
					fragment.setValue(null);
				else
					fragment.setValue(new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).format(current_tow.Vehicle.RegExpDate));
				break;
			}
			case LOCATION_METER_NUMBER:
				fragment.setValue(current_tow.Location.MeterNumber);
				break;
			case LOCATION_BLOCK_NUMBER:
				// A block already on the tow is shown unless skip_saved_location is set, in which
				// case the page is not touched. An empty block shows null when skipping, and
				// otherwise the last block saved in preferences (default "").
				if(current_tow.Location.BlockNumber != null && !current_tow.Location.BlockNumber.isEmpty() )
				{
					if(!activity.skip_saved_location)
						fragment.setValue(current_tow.Location.BlockNumber);
				}
				else if(activity.skip_saved_location)
				{
					fragment.setValue(null);
				}
				else
				{
					fragment.setValue(prefs.getString(R.string.issue_tow_block, ""));
				}
				break;
			case DIRECTIONID:
				// Only a positive direction id counts as set. Otherwise the page shows 0 when
				// skip_saved_location is set, or else the last saved direction, defaulting to -1.
				if(current_tow.Location.directionid != null && current_tow.Location.directionid > 0)
				{
					fragment.setValue(current_tow.Location.directionid);
				}
				else if(activity.skip_saved_location)
				{
					fragment.setValue(0);
				}
				else
				{
					fragment.setValue(prefs.getInt(R.string.issue_tow_direction, -1));
				}
				break;
			case LOCATION_STREET:
				// The tow's street is shown when it is non-empty, or whenever
				// DISABLE_LAST_LOCATION is enabled, even if it is empty. Only otherwise is the
				// last saved street from preferences offered.
				if(current_tow.Location.Street != null && !current_tow.Location.Street.isEmpty() ||
						Config.isFieldEnabled(DataFields.DISABLE_LAST_LOCATION))
				{
					fragment.setValue(current_tow.Location.Street);
				}else
				{
					fragment.setValue(prefs.getString(R.string.issue_tow_location, ""));
				}
				break;
			case MAKEID:
				fragment.setValue(current_tow.Vehicle.makeid);
				break;
			case MODELID:
				try
				{
					// The model list is rebuilt each time the page is shown, from active
					// ModelsByMake rows of the tow's current make sorted by description, so a make
					// change alters the choices. The value is set after the items so that the
					// saved model can be matched in the new list.
					DataFile.DataFileTable fileTable = DataFiles.ModelsByMake.Select(current_tow.Vehicle.makeid, new DataFile.WhereCriteria() {
						public boolean returnRow(DataFile.DataFileRow row) {
							return (Boolean) row.getField("ACTIVE").getValue();
						}
					});
					fileTable.SortBy("DESCRIPTION");
					PicklistItems picklist = new PicklistItems();
					for(DataFile.DataFileRow row : fileTable.rows)
						picklist.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("MODELID").getValue()));
					
					((PicklistFragment) fragment).setItems(picklist);
				}catch(DataFileException e)
				{
					
					// A read failure shows a toast and gives an empty list instead of leaving the
					// old one.
					Toast.makeText(activity, "Error reading ModelsByMake.dat file", Toast.LENGTH_LONG).show();
					((PicklistFragment) fragment).setItems(new PicklistItems());
				}
				fragment.setValue(current_tow.Vehicle.modelid);
				break;
			case COLORID:
				fragment.setValue(current_tow.Vehicle.colorid);
				break;
			case BODYTYPEID:
				fragment.setValue(current_tow.Vehicle.bodytypeid);
				break;
			case VEHICLE_YEAR:
				fragment.setValue(current_tow.Vehicle.year == null ? null : current_tow.Vehicle.year.toString());
				break;
			case TOW_REASON:
				fragment.setValue(current_tow.towreasonid);
				break;
			case TOW_COMPANY:
				fragment.setValue(current_tow.towcompanyid);
				break;
			case TOWED_TO_LOCATION: {
				// The reverse of savePage: the stored description is matched back to its
				// TOWEDTOLOCATIONID. Every matching row sets the value, so if descriptions repeat
				// the last one wins.
				if(current_tow.TowedToLocation != null) {
					try {
						DataFile.DataFileTable fileTable = DataFiles.TowedToLocations.Select();
						for(DataFile.DataFileRow row : fileTable.rows) {
							if(row.getField("DESCRIPTION").getValue().toString().equals(current_tow.TowedToLocation))
								fragment.setValue(row.getField("TOWEDTOLOCATIONID").getValue());
						}
					} catch(DataFileException e) {

					}
				}
			}
			break;
			case RELOCATION:
				fragment.setValue(current_tow.Relocation);
				break;
			case VEHICLE_CONDITION_TYPE:
				// The type is given back as its ordinal, the value the type picklist uses.
				fragment.setValue(current_tow.vehicleCondition.getType() == null ? null : current_tow.vehicleCondition.getType().ordinal());
				break;
			case VEHICLE_CONDITION_FRONT:
				fragment.setValue(current_tow.vehicleCondition.getVehicleConditionView(com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionView.Front));
				// For the front view, a photo in imageDir named with this tow's prefix and ending
				// ".FRONT.jpg" is used first as the background. Only without one does the drawing
				// for the vehicle type apply.
				File[] frontImgs = AIMSMobile.imageDir.listFiles(new FilenameFilter()
				{
					@Override
					public boolean accept(File f, String filename)
					{
						return(filename.startsWith("Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")+ "." + current_tow.Number + ".") && filename.endsWith(".FRONT.jpg"));
					}
				});
				if(frontImgs != null && frontImgs.length > 0)
					((VehicleConditionFragment) fragment).setBackground(frontImgs[0]);
				else{
					switch(current_tow.vehicleCondition.getType())
					{
						case SUV:
							((VehicleConditionFragment) fragment).setBackground(R.drawable.front_suv);
							break;
						case _2DSD:
							((VehicleConditionFragment) fragment).setBackground(R.drawable.front_2dsd);
							break;
						case _4DSD:
							((VehicleConditionFragment) fragment).setBackground(R.drawable.front_4dsd);
							break;
						case VAN:
							((VehicleConditionFragment) fragment).setBackground(R.drawable.front_van);
							break;
						case PU:
							((VehicleConditionFragment) fragment).setBackground(R.drawable.front_pu);
							break;
						case TRAILER:
							((VehicleConditionFragment) fragment).setBackground(R.drawable.front_trailer);
							break;
						default:
							break;
					}
				}
				break;
			case VEHICLE_CONDITION_SIDE:
				fragment.setValue(current_tow.vehicleCondition.getVehicleConditionView(com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionView.Side));
				// Side and rear views always use the drawing for the vehicle type, with no photo
				// search.
				switch(current_tow.vehicleCondition.getType())
				{
					case SUV:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.side_suv);
						break;
					case _2DSD:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.side_2dsd);
						break;
					case _4DSD:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.side_4dsd);
						break;
					case VAN:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.side_van);
						break;
					case PU:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.side_pu);
						break;
					case TRAILER:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.side_trailer);
						break;
					default:
						break;
				}
				break;
			case VEHICLE_CONDITION_REAR:
				fragment.setValue(current_tow.vehicleCondition.getVehicleConditionView(com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionView.Rear));
				switch(current_tow.vehicleCondition.getType())
				{
					case SUV:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.rear_suv);
						break;
					case _2DSD:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.rear_2dsd);
						break;
					case _4DSD:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.rear_4dsd);
						break;
					case VAN:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.rear_van);
						break;
					case PU:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.rear_pu);
						break;
					case TRAILER:
						((VehicleConditionFragment) fragment).setBackground(R.drawable.rear_trailer);
						break;
					default:
						break;
				}
				break;
			case VEHICLE_CONTENTS:
				fragment.setValue(current_tow.getContents());
				break;
			case TOW_COMMENTS:
				fragment.setValue(current_tow.Comments);
				break;
			case CASE_NUMBER:
				// When case numbers are enabled, a tow without one and without a configured prefix
				// gets the two-digit year and dash pre-filled, which savePage treats as empty.
				// When case numbers are disabled the page is not touched.
				if(Config.isFieldEnabled(DataFields.CASE_NUMBER)) {
					if(current_tow.CaseNumber == null && !Config.isFieldEnabled(DataFields.CASE_NUMBER_PREFIX))
						fragment.setValue(new Date().toString().substring(new Date().toString().length() - 2) + "-");
					else
						fragment.setValue(current_tow.CaseNumber);
				}
				break;
			case TOW_SERIAL_NUMBER:
				fragment.setValue(current_tow.SerialNumber);
				break;
			case TOW_DRIVER_NAME:
				fragment.setValue(current_tow.TowDriverName);
				break;
			case STOCK_NUMBER:
				fragment.setValue(current_tow.StockNumber);
				break;
			case IMAGE_REVIEW:
				// The image review page is given the "Tow.<unit id>.<tow number>" prefix. onResume
				// repeats this so that photos taken in between appear.
				fragment.setValue("Tow." + AIMSMobile.getUnitID() + "." + current_tow.Number);
				break;
			case TOW_SUMMARY_SCREEN:
				// The summary page gets the live tow object, so it shows edits made on the other
				// pages.
				fragment.setValue(current_tow);
				break;
			default:
				break;
		}
	}
	
	/**
	 * A page is skipped when IssueTicket.skipPage says so for the ticket form of the tow. Meter
	 * number and case number are never skipped by that rule. When the ticket rule does not skip,
	 * the tow rules below decide, and any field they do not list is shown.
	 */
	public static boolean skipPage(Tow current_tow, DataFields f)
	{
		Ticket ticket = Tow.toTicket(current_tow);
		boolean skip_page = f != DataFields.LOCATION_METER_NUMBER && f != DataFields.CASE_NUMBER ?
				IssueTicket.skipPage(ticket, f) : false;

		if(!skip_page) {
			switch (f) {
				case TOW_COMPANY:
					skip_page = !Config.isFieldEnabled(f);
					break;
				case RELOCATION: {
					// With a towed-to location chosen, the relocation page shows only for the
					// description "Relocation" and is skipped for any other. With none chosen, the
					// config flag decides.
					if(current_tow.TowedToLocation != null)
						return !current_tow.TowedToLocation.equals("Relocation");
					skip_page = !Config.isFieldEnabled(f);
					break;
				}
				case VEHICLE_CONDITION_FRONT:
				case VEHICLE_CONDITION_REAR:
				case VEHICLE_CONDITION_SIDE:
				case VEHICLE_CONDITION_TYPE:
					// All four condition pages follow the vehicle type flag, so the drawings are
					// never shown without the type page.
					skip_page = !Config.isFieldEnabled(DataFields.VEHICLE_CONDITION_TYPE);
					break;
				case VEHICLE_CONTENTS:
					skip_page = !Config.isFieldEnabled(f);
					break;
				case TOW_COMMENTS:
					skip_page = !Config.isFieldEnabled(f);
					break;
				case TOW_DRIVER_NAME:
					skip_page = !Config.isFieldEnabled(f);
					break;
				case TOW_SERIAL_NUMBER:
					skip_page = !Config.isFieldEnabled(f);
					break;
				case STOCK_NUMBER:
					skip_page = !Config.isFieldEnabled(f);
					break;
				default:
					skip_page = false;
					break;
			}
		}
		return skip_page;
	}
	
	/**
	 * Builds the page for field f. Shared ticket screens come from
	 * WizardPagerAdapter.getTicketFragment, except SUMMARY_SCREEN, which is never asked for there.
	 * Tow-only screens are built here, and picklist contents are put under "items" in arg. A null
	 * result, for an unlisted field or a disabled serial, driver or stock field, makes the adapter
	 * show a toast and finish.
	 */
	public static Fragment getFragment(final DataFields f, Bundle arg, Tow current_tow) throws DataFileException
	{
		Fragment fragment = null;
		
		if(f != DataFields.SUMMARY_SCREEN)
			fragment = WizardPagerAdapter.getTicketFragment(f, arg);
		
		if(fragment == null)
		{
			switch(f)
			{
				case TOW_REASON:
					fragment = new PicklistFragment();
					// Only ACTIVE rows are offered, ordered by VIEWORDER and then DESCRIPTION;
					// each item's value is the row id that savePage stores.
					DataFile.DataFileTable fileTable = DataFiles.TowReasons.Select(new DataFile.WhereCriteria() {
						public boolean returnRow(DataFile.DataFileRow row) {
							return (Boolean) row.getField("ACTIVE").getValue();
						}
					});
					fileTable.SortBy("VIEWORDER", "DESCRIPTION");
					PicklistItems picklist = new PicklistItems();
					for(DataFile.DataFileRow row : fileTable.rows)
						picklist.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("TOWREASONID").getValue()));
					arg.putSerializable("items", picklist);
					break;
				case TOW_COMPANY:
					fragment = new PicklistFragment();
					fileTable = DataFiles.TowCompanies.Select(new DataFile.WhereCriteria() {
						public boolean returnRow(DataFile.DataFileRow row) {
							return (Boolean) row.getField("ACTIVE").getValue();
						}
					});
					fileTable.SortBy("VIEWORDER", "DESCRIPTION");
					picklist = new PicklistItems();
					for(DataFile.DataFileRow row : fileTable.rows)
						picklist.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("TOWCOMPANYID").getValue()));
					arg.putSerializable("items", picklist);
					break;
				case STATUSID:
					fragment = new PicklistFragment();
					try {
						// If the filtered, sorted read throws anything, the fallback lists every
						// status row in file order, with no ACTIVE filter. A DataFileException in
						// the fallback propagates to the adapter.
						fileTable = DataFiles.TowStatus.Select(new DataFile.WhereCriteria() {
							public boolean returnRow(DataFile.DataFileRow row) {
								return (Boolean) row.getField("ACTIVE").getValue();
							}
						});
						fileTable.SortBy("VIEWORDER", "DESCRIPTION");
						picklist = new PicklistItems();
						for(DataFile.DataFileRow row : fileTable.rows)
							picklist.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("TTOWSTATUSID").getValue()));
						arg.putSerializable("items", picklist);
					} catch (Exception e) {
						fileTable = DataFiles.TowStatus.Select();
						picklist = new PicklistItems();
						for(DataFile.DataFileRow row : fileTable.rows)
							picklist.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("TTOWSTATUSID").getValue()));
						arg.putSerializable("items", picklist);
					}
					break;
				case TOWED_TO_LOCATION:
					fragment = new PicklistFragment();
					// Towed-to locations are listed in file order with no ACTIVE filter. Item
					// values are the ids that savePage turns back into descriptions.
					fileTable = DataFiles.TowedToLocations.Select();
					picklist = new PicklistItems();
					for(DataFile.DataFileRow row : fileTable.rows)
						picklist.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("TOWEDTOLOCATIONID").getValue()));
					arg.putSerializable("items", picklist);
					break;
				case RELOCATION:
					// Relocation is free text of up to 200 characters, and all_caps is removed
					// from the arguments for this page.
					fragment = new StringPicklistFragment();
					arg.putInt("max_length", 200);
					if(arg.containsKey("all_caps"))
						arg.remove("all_caps");
					break;
				case VEHICLE_CONDITION_FRONT:
				case VEHICLE_CONDITION_SIDE:
				case VEHICLE_CONDITION_REAR:
					fragment = new VehicleConditionFragment();
					break;
				case VEHICLE_CONTENTS:
					fragment = new ChecklistFragment();
					fileTable = DataFiles.TowVehContents.Select(new DataFile.WhereCriteria() {
						public boolean returnRow(DataFile.DataFileRow row) {
							return (Boolean) row.getField("ACTIVE").getValue();
						}
					});
					fileTable.SortBy("VIEWORDER", "DESCRIPTION");
					picklist = new PicklistItems();
					for(DataFile.DataFileRow row : fileTable.rows)
						picklist.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), (Integer) row.getField("TOWVEHCONTENTID").getValue()));
					arg.putSerializable("items", picklist);
					break;
				case VEHICLE_CONDITION_TYPE:
					fragment = new PicklistFragment();
					com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionType[] vcType = com.garroro.aimsmobile.data.VehicleCondition.VehicleConditionType.values();
					picklist = new PicklistItems();
					for(int itr = 0; itr < vcType.length; itr++) {
						// Every vehicle type except "Trailer" is always offered. Trailer is
						// offered only when the running Version compares greater than or equal to
						// the given version string. Item values are ordinals, so leaving Trailer
						// out does not shift the other types' values.
						if(vcType[itr].getDescription().equals("Trailer")) {
							if((new Version()).isGreaterThanOrEqual("9.0.17.4"))
								picklist.Items.add(new PicklistItems.PicklistItem(vcType[itr].getDescription(), vcType[itr].ordinal()));
						} else
							picklist.Items.add(new PicklistItems.PicklistItem(vcType[itr].getDescription(), vcType[itr].ordinal()));
					}
					arg.putSerializable("items", picklist);
					break;
				case TOW_COMMENTS:
					fragment = new StringPicklistFragment();
					// Comments are limited to 40 characters and may span several lines.
					arg.putInt("max_length", 40);
					arg.putBoolean("multi_line", true);
					break;
				case TOW_SERIAL_NUMBER:
					if(Config.isFieldEnabled(DataFields.TOW_SERIAL_NUMBER)) {
						fragment = new StringFragment();
						arg.putInt("max_length", 15);
					}
					break;
				case TOW_DRIVER_NAME:
					if(Config.isFieldEnabled(DataFields.TOW_DRIVER_NAME)) {
						fragment = new StringFragment();
						arg.putInt("max_length", 180);
					}
					break;
				case STOCK_NUMBER:
					if(Config.isFieldEnabled(DataFields.STOCK_NUMBER)) {
						fragment = new StringFragment();
						arg.putInt("max_length", 15);
					}
					break;
				case IMAGE_REVIEW:
					fragment = new ImageFragment();
					break;
				case TOW_SUMMARY_SCREEN: {
					fragment = new TowSummaryFragment();
					// The summary page also gets the tow in its arguments when it is first built.
					// onActivityResult pushes later versions with setValue.
					arg.putSerializable("tow", current_tow);
				}
				break;
				default:
					break;
			}
		}
		
		return fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is rebuilt for the page that is current when the menu is created.
		setFragmentToolbar(getDataField(viewPager.getCurrentItem()), menu);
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
			case R.id.menu_issue_tow_audio:
				// Audio is recorded to "Tow.<unit id>.<tow number>.<timestamp>.mp4", so cancelling
				// the tow in onBackPressed finds and deletes it.
				if(MicrophoneActivity.validateMicAvailability())
				{
					Intent intent = new Intent(this, MicrophoneActivity.class);
					
					String filename = "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
							current_tow.Number + "." + FileUtils.getFileNameTimeStamp() + ".mp4";
					
					intent.putExtra("filename", filename);
					startActivity(intent);
				} else
					DialogHelper.showErrorDialog(this, "Error", "Device microphone is in use");
				
				return true;
			case R.id.menu_issue_tow_camera:
				// The camera is offered only when the device has a back-facing camera and it is
				// available. The file name is passed without an extension, and editable is set to
				// true.
				if(!CameraManager.hasBackFacingCamera() || !CameraManager.backFacingCameraAvailable())
					DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera available");
				else
				{
					Intent intent = new Intent(this, PortraitCamera.class);
					
					String filename = "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
							current_tow.Number + "." + FileUtils.getFileNameTimeStamp();
					
					intent.putExtra("filename", filename);
					intent.putExtra("editable", true);
					startActivity(intent);
				}
					
				return true;
			case R.id.barcode_scanner_item:
				Intent intent = new Intent(this, BarcodeScannerUtils.getDefaultBarcodeScanner());
	        	// The scan result returns through onActivityResult and is applied to the current
	        	// page by processBarcodeScan.
	        	startActivityForResult(intent, Constants.BARCODE_SCANNER_REQUEST_CODE);
				return true;
			case R.id.voice_recognition_item:
				Intent recognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				recognitionIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
				recognitionIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
				recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Up to five results are asked for, but onActivityResult uses only the first one.
				recognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
				recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
				try
				{
					// A device with no recognizer fails silently here; setFragmentToolbar adds
					// this item only when an activity can handle the speech intent.
					startActivityForResult(recognitionIntent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
				} catch(ActivityNotFoundException e)
				{
				}
				return true;
			default:
				return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results from the field dialog activity. The returned tow replaces current_tow and
		// refreshes the summary page if it is current. After a make is chosen, and when models are
		// enabled, a second dialog for MODELID is started with the updated tow under the same
		// request code, so its result comes back through this branch too.
		if(requestCode == Constants.TOW_FRAGMENT_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				if(data.getSerializableExtra("tow") != null)
					current_tow = (Tow) data.getSerializableExtra("tow");

				IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
				if(fragment instanceof TowSummaryFragment)
					fragment.setValue(current_tow);

				if(data.hasExtra("data_field") && DataFields.valueOf(data.getStringExtra("data_field")) == DataFields.MAKEID && Config.isFieldEnabled(DataFields.MODELID)) {
					Intent activityIntent = new Intent(this, EDCFragmentDialogActivity.EDCTowFragmentDialog.class);
					Bundle bundle = new Bundle();
					bundle.putString("data_field", DataFields.MODELID.toString());
					bundle.putSerializable("tow", current_tow);
					activityIntent.putExtras(bundle);

					startActivityForResult(activityIntent, Constants.TOW_FRAGMENT_REQUEST_CODE);
				}
			}
		} else
		{
			if(requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE)
			{
				if(resultCode == RESULT_OK)
				{
					// Only the first recognized phrase is used. For permit, plate and VIN pages
					// spaces and underscores are removed, so "ABC 123" becomes "ABC123"; other
					// pages get the phrase as spoken.
					ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					String result = thingsYouSaid.get(0);

					IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
					DataFields current_screen = getDataField(viewPager.getCurrentItem());
					switch(current_screen) {
						case PERMIT_NUMBER:
						case PLATE_NUMBER:
						case VEHICLE_VIN:
							result = result.replace(" ", "").replace("_", "");
							break;
					}

					fragment.setValue(result);
				}

			}else if(requestCode == Constants.BARCODE_SCANNER_REQUEST_CODE)
			{
				// A cancelled or failed scan only brings the keyboard back; a successful one
				// without an "object" extra does nothing.
				if(resultCode == RESULT_OK)
				{
					if(data.hasExtra("object"))
						processBarcodeScan(data.getStringExtra("object"));
				}else
					KeyboardUtils.showKeyboardToggle(this, true);

			} else if(requestCode == Constants.VEHICLE_LOOKUP_REQUEST_CODE) {
				// lookup_running is cleared before the result is checked, so a further lookup can
				// start whatever the outcome.
				lookup_running = false;
				if(resultCode == Activity.RESULT_OK) {
					if(data.getSerializableExtra("ticket") != null)
					{
						current_tow = Tow.fromTicket((Ticket) data.getSerializableExtra("ticket"), current_tow);

						IWizardFragment current_fragment = getFragmentByPosition(viewPager.getCurrentItem());
						if(current_fragment instanceof StringFragment)
							KeyboardUtils.showKeyboardToggle(this, false);
					}
				} else if(resultCode == Activity.RESULT_CANCELED) {
					// After a cancelled vehicle lookup the pager returns to the page that
					// identifies the vehicle: VIN when a VIN is set, else state when a plate state
					// is set, else the plate page.
					if(!current_tow.Vehicle.hasVINSet()) {
						if(!current_tow.Vehicle.hasPlateStateSet()) {
							for(int itr = 0; itr < getNumEnabledScreens(); itr++) {
								if(getDataField(itr) == DataFields.PLATE_NUMBER) {
									viewPager.setCurrentItem(itr);
									break;
								}
							}
						} else {
							for(int itr = 0; itr < getNumEnabledScreens(); itr++) {
								if(getDataField(itr) == DataFields.STATEID) {
									viewPager.setCurrentItem(itr);
									break;
								}
							}
						}
					} else {
						for(int itr = 0; itr < getNumEnabledScreens(); itr++) {
							if(getDataField(itr) == DataFields.VEHICLE_VIN) {
								viewPager.setCurrentItem(itr);
								break;
							}
						}
					}
				}
			} else if(requestCode == Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE)
			{
				// The LPR result fills state and plate into their pages, if those pages exist,
				// because they may already have been created with the old values. The keyboard
				// toggle at the end runs for every LPR result, including a cancel.
				lookup_running = false;
				if(resultCode == RESULT_OK)
				{
					if(data.getSerializableExtra("ticket") != null) {
						current_tow = Tow.fromTicket((Ticket) data.getSerializableExtra("ticket"), current_tow);

						int plate_no_index = getDataFieldIndex(DataFields.STATEID);
						if(plate_no_index > 0) {
							IWizardFragment frag = getFragmentByPosition(plate_no_index);
							if(frag != null)
								frag.setValue(current_tow.Vehicle.stateid);
						}

						int state_index = getDataFieldIndex(DataFields.PLATE_NUMBER);
						if(state_index >= 0 && getFragmentByPosition(state_index) != null)
							getFragmentByPosition(state_index).setValue(current_tow.Vehicle.PlateNumber);
					}
				}

				IWizardFragment current_fragment = getFragmentByPosition(viewPager.getCurrentItem());
				if(current_fragment instanceof StringFragment)
					KeyboardUtils.showKeyboardToggle(this, true);
			} else if(requestCode == Constants.PERMIT_LOOKUP_REQUEST_CODE) {
				lookup_running = false;
				if(resultCode == Activity.RESULT_OK) {
					if (data.getSerializableExtra("ticket") != null) {
						current_tow = Tow.fromTicket((Ticket) data.getSerializableExtra("ticket"), current_tow);

						int plate_no_index = getDataFieldIndex(DataFields.STATEID);
						if (plate_no_index > 0) {
							IWizardFragment frag = getFragmentByPosition(plate_no_index);
							if (frag != null)
								frag.setValue(current_tow.Vehicle.stateid);
						}

						int state_index = getDataFieldIndex(DataFields.PLATE_NUMBER);
						if (state_index >= 0 && getFragmentByPosition(state_index) != null)
							getFragmentByPosition(state_index).setValue(current_tow.Vehicle.PlateNumber);
					}
					IWizardFragment current_fragment = getFragmentByPosition(viewPager.getCurrentItem());
					if(current_fragment instanceof StringFragment)
						KeyboardUtils.showKeyboardToggle(this, false);
				} else if(resultCode == Activity.RESULT_CANCELED) {
					// After a cancelled permit lookup the pager returns to the double permit page
					// when that field is enabled, otherwise to the permit page.
					if(Config.isFieldEnabled(DataFields.DOUBLE_PERMIT_NUMBER)) {
						for (int itr = 0; itr < allTowFields.length; itr++) {
							if (getDataField(itr) == DataFields.DOUBLE_PERMIT_NUMBER) {
								viewPager.setCurrentItem(itr);
								break;
							}
						}
					} else {
						for (int itr = 0; itr < allTowFields.length; itr++) {
							if(getDataField(itr) == DataFields.PERMIT_NUMBER) {
								viewPager.setCurrentItem(itr);
								break;
							}
						}
					}
				}

			} else if(requestCode == Constants.PRINTER_ACTIVITY_REQUEST_CODE)
				finish();
		}
	}
	
	@Override
	public void onResume()
	{
		// The image review page is reloaded on resume, so photos taken with PortraitCamera show
		// when the wizard comes back.
		super.onResume();
		
		IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
		
		if(fragment instanceof ImageFragment)
			fragment.setValue("Tow." + AIMSMobile.getUnitID() + "." + current_tow.Number);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		// Stored under "tow", the key onCreate checks after the intent extra.
		bundle.putSerializable("tow", current_tow);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		KeyboardUtils.hideKeyboard(this);
	}
	
	@Override
	public void onBackPressed()
	{
		// After confirmation, every file of this tow is deleted before the activity finishes: .jpg
		// files in imageDir and videoDir and .mp4 files in audioDir whose names start with
		// "Tow.<unit id>.<tow number>.". A cancelled tow leaves none of its media behind.
		DialogHelper.showConfirmDialog(this, getString(R.string.activity_issue_tow_cancel_tow_title), getString(R.string.activity_issue_tow_cancel_tow_msg), new DialogHelper.DialogButtonClick()
		{
			@Override
			public void onClick()
			{
				if(AIMSMobile.imageDir.exists())
				{
					File [] files = AIMSMobile.imageDir.listFiles(new FilenameFilter()
					{
						public boolean accept(File dir, String name)
						{
							return name.startsWith("Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + current_tow.Number + ".") && name.endsWith(".jpg");
						}
					});
					for(File f: files)
						f.delete();
				}
				if(AIMSMobile.audioDir.exists())
				{
					File [] files = AIMSMobile.audioDir.listFiles(new FilenameFilter()
					{
						public boolean accept(File dir, String name)
						{
							return name.startsWith("Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + current_tow.Number + ".") && name.endsWith(".mp4");
						}
					});
					for(File f: files)
						f.delete();
				}
				if(AIMSMobile.videoDir.exists())
				{
					File [] files = AIMSMobile.videoDir.listFiles(new FilenameFilter()
					{
						public boolean accept(File dir, String name)
						{
							return name.startsWith("Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + current_tow.Number + ".") && name.endsWith(".jpg");
						}
					});
					for(File f: files)
						f.delete();
				}
				
				KeyboardUtils.showKeyboardToggle(IssueTow.this, true);
				IssueTow.this.finish();
			}
		}, DialogHelper.AlertType.two_button);
	}
	
	@Override
	public void finish()
	{
		// Clears the busy flag that onCreate set. Every path that ends the wizard through finish()
		// passes here.
		AIMSMobile.setBusy(false);
		super.finish();
	}
	
	@Override
	public void processKeyTracking(String object)
	{
		WizardActivity.processFragmentKeypress(this, object, viewPager.getCurrentItem());
	}
	
	@Override
	public PicklistItems getItems(int position) throws DataFileException
	{
		// Returns null here; this wizard's picklist pages get their items from the "items"
		// argument set in getFragment.
		return null;
	}

	public void processBarcodeScan(String object)
	{
		// The scan is applied according to the page on screen. Pages not listed below only show
		// the raw text in a toast.
		DataFields current_screen = getDataField(viewPager.getCurrentItem());
		
		switch(current_screen)
		{
			case PERMIT_NUMBER:
				// For one fixed client GUID, hyphens are removed from scanned permit numbers;
				// every other client gets the text as scanned.
				if(ClientGUID.getClientGUID().equals("9E46CC9C-C24C-4F9E-9313-F47022A79F13"))
					object = object.replaceAll("-", "");
				getFragmentByPosition(viewPager.getCurrentItem()).setValue(object);
				break;
			case PLATE_NUMBER:
				// RegStickerScan.ProcessScan turns the scanned text into the plate number; it is
				// also given the tow.
				String plateNumber = RegStickerScan.ProcessScan(object, current_tow);
				getFragmentByPosition(viewPager.getCurrentItem()).setValue(plateNumber);
				break;
			case VEHICLE_VIN:
				// Only a scan whose trimmed length is 17 or 18 characters is put on the VIN page,
				// though the untrimmed text is what gets set. Any other scan is ignored without a
				// message.
				if(StringUtils.notNullorEmpty(object) && (object.trim().length() == 17 || object.trim().length() == 18))
					getFragmentByPosition(viewPager.getCurrentItem()).setValue(object);
				break;
			case LOCATION_METER_NUMBER:
				getFragmentByPosition(viewPager.getCurrentItem()).setValue(object);
				break;
			default:
				Toast.makeText(this, object, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	protected DataFields[] getAllScreens()
	{
		return allTowFields;
	}
	
	@Override
	public Object getValue(int index)
	{
		// Only the permit, plate and status screens report a value; every other screen returns
		// null.
		DataFields current_screen = getDataField(index);
		
		switch(current_screen)
		{
			case PERMIT_NUMBER:
				return current_tow.PermitNumber;
			case PLATE_NUMBER:
				// Like setValue, an empty plate can start the LPR camera here, but only when the
				// plate page is the first screen and no lookup is running. The plate returned is
				// the value from before the camera result arrives.
				if((current_tow.Vehicle.PlateNumber == null || current_tow.Vehicle.PlateNumber.isEmpty()) &&
						!current_tow.Vehicle.hasPlateStateSet() &&
						Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) &&
						!lookup_running && index == 0)
				{
					lookup_running = true;
					Ticket data = Tow.toTicket(current_tow);
					startActivityForResult(new Intent(this, LPRPortraitCamera.class)
							.putExtra("ticket", data)
							.putExtra("plate_search", false)
							.putExtra("filename", "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
									data.Number + "." + FileUtils.getFileNameTimeStamp() + "-lpr.jpg"), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
				}
				
				return current_tow.Vehicle.PlateNumber;
			case STATUSID:
				if(current_tow == null)
				{
					Toast.makeText(this, "Error retrieving tow. Please try again", Toast.LENGTH_LONG).show();
					finish();
				}
				return current_tow.statusid;
			default:
				return null;
		}
	}
	
	@Override
	public void processFragmentClick(DataFields f, int item_id, Object object)
	{
		switch(item_id)
		{
			case R.id.wizard_textbox_image_button: {
				// The text box image button starts the LPR camera unless a lookup is already
				// running. lookup_running is set before launch and cleared in onActivityResult.
				if(lookup_running)
					return;

				String filename = "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
						current_tow.Number + "." + FileUtils.getFileNameTimeStamp() + "-lpr.jpg";
				lookup_running = true;
				startActivityForResult(new Intent(this, LPRPortraitCamera.class)
						.putExtra("ticket", Tow.toTicket(current_tow))
						.putExtra("plate_search", false)
						.putExtra("filename", filename), Constants.LPR_PORTRAIT_CAMERA_REQUEST_CODE);
				break;
			}
			case R.id.wizard_vehicle_condition_clear:
				// The clear button wipes the drawing on the condition page for field f, found
				// through its index in the screen list.
				VehicleConditionFragment fragment = (VehicleConditionFragment) getFragmentByPosition(getDataFieldIndex(f));
				fragment.clearPath();
				break;
		}
	}
	
	@Override
	public Object getObject()
	{
		// The same tow instance the wizard edits, not a copy.
		return current_tow;
	}
	
	public void setFragmentToolbar(DataFields f, Menu menu)
	{
		// The base tow menu is inflated first, then items for the current page are added.
		getMenuInflater().inflate(R.menu.activity_issue_tow, menu);
		
		IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
		
		// Voice input is offered only on text pages, and only when some installed activity can
		// handle the speech intent.
		if(fragment instanceof StringFragment || fragment instanceof StringPicklistFragment)
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			
			if(getPackageManager().queryIntentActivities(intent, 0).size() > 0)
			{
				MenuItem item = menu.add(Menu.NONE, R.id.voice_recognition_item, 0, "Voice Recognition");
				
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.device_access_mic);
			}
		}
		
		// The barcode item is added for permit, plate and VIN pages.
		if(f == DataFields.PERMIT_NUMBER
				|| f == DataFields.PLATE_NUMBER
				|| f == DataFields.VEHICLE_VIN)
		{
			MenuItem item = menu.add(Menu.NONE, R.id.barcode_scanner_item, 0, "Barcode Scanner");
			
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.collections_view_as_list_rotated);
		}
	}
}
