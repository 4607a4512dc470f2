/*
 * Runs a wizard that collects a parking permit number, plate, state and VIN for a vehicle, then
 * hands the result to a lookup and on to ticket or tow issuance. Pages come from
 * PlateSearchPagerAdapter, while PageChangeListener copies each page's value into current_ticket,
 * validates it before the user moves on, skips pages that no longer apply and starts the vehicle
 * or permit lookup activity. Lookup, barcode and voice results return through onActivityResult,
 * which fills fragments, moves the pager back on cancel, or asks whether to open IssueTicket or
 * IssueTow with the built ticket. current_ticket is the shared state: it survives recreation
 * through the saved instance bundle and is replaced by a fresh Ticket when the user declines to
 * issue. The lookup_running flag keeps only one lookup outstanding at a time.
 */
package com.garroro.aimsmobile.issue_ticket;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.LPRPortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.BarcodeScannerUtils;
import com.garroro.aimsmobile.realtime_lookups.PermitLookup;
import com.garroro.aimsmobile.realtime_lookups.VehicleLookup;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.tow.IssueTow;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class PlateSearch extends WizardActivity
{
	/**
	 * Screens in wizard order; getAllScreens hands this array to the base class, and pager
	 * positions map back to these fields through getDataField.
	 */
	private static DataFields[] dataFields = new DataFields[] { DataFields.PERMIT_NUMBER, DataFields.PLATE_NUMBER, DataFields.STATEID, DataFields.VEHICLE_VIN };

	/**
	 * Set while the pager is sent back to page 0 after the user declines to issue, so savePage
	 * ignores that page change and the fresh Ticket is not refilled with the old page's value.
	 */
	boolean resetting = false;
	
	protected FragmentPagerAdapter pagerAdapter;
	protected ViewPager viewPager;
	/**
	 * Ticket built up page by page; saved in onSaveInstanceState, restored in onCreate, passed to
	 * the lookup activities and finally to IssueTicket or, converted to a Tow, to IssueTow.
	 */
	protected Ticket current_ticket = new Ticket();

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FirebaseCrashlytics.getInstance().log("PlateSearch.onCreate() called");

		setContentView(R.layout.activity_plate_search);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// When cleared() reports true the activity stops before any view wiring, so viewPager
		// stays null; onCreateOptionsMenu checks for that.
		if (cleared())
		{
			stop();
		}
		else
		{
			// The ticket is restored before the adapter and listener are built, so they work with
			// the values entered before recreation.
			if (savedInstanceState != null)
			{
				if (savedInstanceState.containsKey("ticket"))
				{
					current_ticket = (Ticket) savedInstanceState.getSerializable("ticket");
				}
			}

            viewPager = (ViewPager) findViewById(R.id.activity_plate_search_viewpager);
			pagerAdapter = new PlateSearchPagerAdapter();

			viewPager.setAdapter(pagerAdapter);
			// The listener is the bridge between pages and current_ticket; it handles saving,
			// validation, skipping and lookup launching.
			viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));

			ImageButton keyboardButton = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);

			// Toggles the soft keyboard for the window the button sits in, showing it when hidden
			// and hiding it when shown.
			keyboardButton.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//get the current fragment and add any toolbar requirements for the specific data item being asked to them
		if(viewPager != null)
		{
			// The menu is built for the field on the current page, so the items differ from page
			// to page.
			DataFields field = getDataField(viewPager.getCurrentItem());
			setFragmentToolbar(field, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_issue_ticket_lpr:
			{
				// Closes this activity and opens the LPR camera; with no break, control continues
				// into the home case, which calls onBackPressed again and reports the item
				// handled.
				onBackPressed();
				startActivity(new Intent(this, LPRPortraitCamera.class));
			}
			// falls through to the home handling
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.barcode_scanner_item:
				// The scan comes back in onActivityResult under the barcode request code and is
				// routed by processBarcodeScan to the current page.
				startActivityForResult(new Intent(this, BarcodeScannerUtils.getDefaultBarcodeScanner()), Constants.BARCODE_SCANNER_REQUEST_CODE);
				return true;
			case R.id.voice_recognition_item:
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Up to five candidates are asked for, but only the first one returned is used in
				// onActivityResult.
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

				try
				{
					this.startActivityForResult(intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
				}
				catch (ActivityNotFoundException a)
				{
				}
				// When no speech recognizer is installed the exception is swallowed and the item
				// is still reported as handled.
				return true;
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The first entry of the results list is taken as the spoken value.
				String value = thingsYouSaid.get(0);
				IWizardFragment frag = getFragmentByPosition(viewPager.getCurrentItem());
				DataFields field = getDataField(viewPager.getCurrentItem());

				// For permit, plate and VIN pages, spoken text such as "ABC 123" becomes "ABC123";
				// all other fields receive the text unchanged.
				switch (field)
                {
                    case PERMIT_NUMBER:
					case PLATE_NUMBER:
                    case VEHICLE_VIN:
                    	//strip out any incorrect spaces or underscores so that we get a valid Plate/VIN
                    	value = value.replace(" ", "");
                    	value = value.replace("_", "");
                    default:
                    	break;
                }

				frag.setValue(value);
			}
		}
		else if (requestCode == Constants.BARCODE_SCANNER_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				if (data.hasExtra("object"))
				{
					String scan_data = data.getStringExtra("object");
					processBarcodeScan(scan_data);
				}
			}
			else
			{
				// A cancelled or failed scan returns the user to typing by bringing the keyboard
				// back.
				KeyboardUtils.showKeyboardToggle(this, true);
			}
		}
		else if (requestCode == Constants.VEHICLE_LOOKUP_REQUEST_CODE)
		{
			// Clearing this lets the next page change start another lookup.
			this.lookup_running = false;

			if (resultCode == RESULT_OK)
			{
				// Tow mode needs the tow module enabled, a valid tow license, a non-empty next tow
				// number and both add and edit tow rights on the badge; if any is missing only the
				// ticket choice is offered.
				String nextTicket = new SeqNumberAlgorithm.TowNumberAlgorithm(this).getNextNumber();
				boolean IsTowMode = Config.isFieldEnabled(DataFields.TOW_MODULE) && Licensing.ValidTowLicense() && nextTicket != null && !nextTicket.isEmpty() && AIMSMobile.getBadge().getAddTow() && AIMSMobile.getBadge().getEditTow();
				// True when the lookup put a no_results_found extra in its result, whatever its
				// value.
				boolean no_plate_data = data.getSerializableExtra("no_results_found") == null ? false : true;

				String title = "";
				String message = no_plate_data ? "No information found." : "";

				if (!IsTowMode)
				{
					message += "Would you like to issue a ticket to this vehicle?";
					title = "Issue Ticket?";
				}
				else
				{
					message += "Would you like to issue a ticket/tow to this vehicle?";
					title = "Issue Ticket/Tow?";
				}

				// The ticket passed back by the lookup replaces current_ticket only in the
				// no-results case; otherwise current_ticket stays as this activity built it.
				if (no_plate_data && data.hasExtra("ticket"))
				{
					current_ticket = (Ticket) data.getSerializableExtra("ticket");
				}

				if (!IsTowMode)
				{
					DialogHelper.showConfirmDialog
					(
						this, title, message, new DialogHelper.DialogButtonClick()
						{
							@Override
							public void onClick()
							{
								// Finishing first removes this search from the back stack; the
								// startActivity call below still goes through after finish.
								finish();

								// set the precinctid and badgeid in the current_ticket object
								// this is where that data would enter the application
								current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
								current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

								// redirect to the next activity which will be the
								// IssueTicket activity passing it the current_ticket object
								Intent intent = new Intent(PlateSearch.this, IssueTicket.class);
								intent.putExtra("ticket", current_ticket);
								startActivity(intent);
							}
						},
						new DialogHelper.DialogButtonClick()
						{
							@Override
							public void onClick()
							{
								// Declining starts over: a blank ticket, the VIN warning cleared
								// so the next VIN is checked again, and the pager sent back to the
								// first page.
								current_ticket = new Ticket();
								vin_warning = false;

								resetting = true;
								viewPager.setCurrentItem(0);
								resetting = false;
							}
						}
					);
				}
				else
				{
					// This overload shows named Ticket and Boot/Tow buttons leading to IssueTicket
					// and IssueTow, and its third callback resets the search as in the ticket-only
					// dialog.
					DialogHelper.showConfirmDialog
					(
						this, title, message, "Ticket", "Boot/Tow", new DialogHelper.DialogButtonClick()
						{
							@Override
							public void onClick()
							{
								finish();

								// set the precinctid and badgeid in the current_ticket object
								// this is where that data would enter the application
								current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
								current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

								// redirect to the next activity which will be the
								// IssueTicket activity passing it the current_ticket object
								Intent intent = new Intent(PlateSearch.this, IssueTicket.class);
								intent.putExtra("ticket", current_ticket);
								startActivity(intent);
							}
						},
						new DialogHelper.DialogButtonClick()
						{
							@Override
							public void onClick()
							{
								finish();

								// set the precinctid and badgeid in the current_ticket object
								// this is where that data would enter the application
								current_ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
								current_ticket.Location.precinctid = AIMSMobile.getPrecinctID();

								// redirect to the next activity which will be the
								// IssueTow activity passing it a tow built from the current_ticket object
								Intent intent = new Intent(PlateSearch.this, IssueTow.class);
								// IssueTow receives a Tow converted from the ticket under the
								// extra name tow, not the ticket itself.
								intent.putExtra("tow", Tow.fromTicket(current_ticket));
								startActivity(intent);
							}
						},
						new DialogHelper.DialogButtonClick()
						{
							@Override
							public void onClick()
							{
								current_ticket = new Ticket();
								vin_warning = false;

								resetting = true;
								viewPager.setCurrentItem(0);
								resetting = false;
							}
						}
					);
				}
			}
			else if (resultCode == RESULT_CANCELED)
			{
				// highlight the plate or VIN screen
				// reject the user's attempt to change screens
				DataFields field_to_restore = current_ticket.Vehicle.hasPlateStateSet() ? DataFields.STATEID : DataFields.VEHICLE_VIN;

				// Linear search for the position of that field among the enabled screens; if it is
				// not among them the page does not change.
				for (int i = 0; i < getNumEnabledScreens(); i++)
				{
					if (getDataField(i) == field_to_restore)
					{
						viewPager.setCurrentItem(i);
						break;
					}
				}
			}
		}
		else if (requestCode == Constants.PERMIT_LOOKUP_REQUEST_CODE)
		{
			// indicate that we are done running the lookup
			this.lookup_running = false;

			// if it was successful, then take over the ticket object that was passed back
			if (resultCode == RESULT_OK)
			{
				// The permit lookup may return without a ticket; then the entered values stay as
				// they are.
				if(data.getSerializableExtra("ticket") != null)
				{
					current_ticket = (Ticket) data.getSerializableExtra("ticket");

					// then set the plate number and state to the page that follows the permit page
					int state_index = this.getDataFieldIndex(DataFields.STATEID);

					// Only indexes above zero are used, so a field not found and a field on the
					// first page are both left untouched.
					if (state_index > 0)
					{
						IWizardFragment state_frag = getFragmentByPosition(state_index);

						if (state_frag != null)
						{
							state_frag.setValue(current_ticket.Vehicle.stateid);
						}
					}

					int plate_index = this.getDataFieldIndex(DataFields.PLATE_NUMBER);

					if(plate_index > 0)
					{
						if(getFragmentByPosition(plate_index) != null)
						{
							getFragmentByPosition(plate_index).setValue(current_ticket.Vehicle.PlateNumber);
						}
					}
				}

				//if this is a text fragment, toggle the keyboard
				if (getFragmentByPosition(viewPager.getCurrentItem()) instanceof StringFragment)
				{
					// After a successful permit lookup the keyboard is toggled back when the
					// current page takes typed text.
					KeyboardUtils.showKeyboardToggle(this, false);
				}
			}
			else if (resultCode == RESULT_CANCELED)
			{
				// reject the user's attempt to change screens
				for (int i = 0; i < getNumEnabledScreens(); i++)
				{
					// Cancelling sends the pager back to the permit page.
					if (getDataField(i) == DataFields.PERMIT_NUMBER)
					{
						viewPager.setCurrentItem(i);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Hides the soft keyboard so it does not stay open over whatever comes to the front.
		KeyboardUtils.hideKeyboard(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate under the same ticket key.
		outState.putSerializable("ticket", current_ticket);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the search outright instead of stepping to a previous wizard page; the menu
		// handlers call this to close the activity.
		finish();
	}

	@Override
	protected DataFields[] getAllScreens()
	{
		return dataFields;
	}

	public void setFragmentToolbar(DataFields field, Menu menu)
	{
		// frag is looked up from the pager, not from field, so both describe the page that is
		// current when the menu is built.
		IWizardFragment frag = getFragmentByPosition(viewPager.getCurrentItem());
		MenuItem searchItem;
		MenuItem scannerItem;

		// The LPR item is added on every page when the LPR plate search setting is on.
		if(Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED))
		{
			searchItem = menu.add(Menu.NONE, R.id.menu_issue_ticket_lpr, Menu.NONE, "LPR Entry");
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			searchItem.setIcon(R.drawable.device_access_switch_camera);
		}

		// Voice entry is offered only for text-type pages and only when some activity handles the
		// speech recognition intent.
		if ((frag instanceof StringFragment || frag instanceof StringPicklistFragment) && getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0)
		{
			searchItem = menu.add(Menu.NONE, R.id.voice_recognition_item, Menu.NONE, "Voice Recognition");
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			searchItem.setIcon(R.drawable.device_access_mic);
		}

		// now add menu items based on the type of field we're viewing
		switch (field)
		{
			// Barcode scanning is offered for permit, plate and VIN pages; the state page gets
			// none.
			case PERMIT_NUMBER:
			case PLATE_NUMBER:
			case VEHICLE_VIN:
				scannerItem = menu.add(Menu.NONE, R.id.barcode_scanner_item, Menu.NONE, "Barcode Scanner");
				scannerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				scannerItem.setIcon(R.drawable.collections_view_as_list_rotated);
				break;
		}
	}

    @Override
    public Object getObject()
    {
        return current_ticket;
    }

    @Override
    public void processFragmentClick(DataFields field, int position, Object value)
    {
		throw new RuntimeException("Function not implemented");
    }

    @Override
	public PicklistItems getItems(int position) throws DataFileException
    {
    	return null;
    }

	@Override
	public Object getValue(int position)
	{
		return null;
	}

	public class PageChangeListener extends WizardPageChangeListener
	{
		public PageChangeListener(WizardActivity activity, ViewPager viewPager)
		{
			super(activity, viewPager);
		}

		/**
		 * Copies a page's value into current_ticket as the user leaves it, unless a reset is under
		 * way.
		 */
		protected void savePage(DataFields field, Object value)
		{
			if (resetting)
			{
				return;
			}

			switch (field)
			{
				case PERMIT_NUMBER:
					current_ticket.PermitNumber = (String)value;
					break;

				case PLATE_NUMBER:
					current_ticket.Vehicle.PlateNumber = (String)value;
					break;

				case VEHICLE_VIN:
					// A VIN failing the check digit is stored only once vin_warning is set; a null
					// value is passed through to setVIN as well.
					if (value == null || Vehicle.CheckVINCheckDigit((String)value) == true || vin_warning == true)
					{
						current_ticket.Vehicle.setVIN((String)value);
					}
					break;

				case STATEID:
					// State values arrive as Integer ids from the picklist.
					current_ticket.Vehicle.stateid = (Integer)value;
					break;
			}
		}

		/**
		 * Decides whether the user may leave a page; on success it may also launch a lookup whose
		 * result later arrives in onActivityResult.
		 */
		protected boolean canMove(DataFields field, Object value)
		{
			boolean valid = true;

			switch (field)
			{
				case STATEID:
					// Anything other than an Integer, including null, counts as no state chosen.
					if (value instanceof Integer && value != null)
					{
						valid = true;
					}
					else
					{
						DialogHelper.showErrorDialog(this.activity, "Required Field", "You must select a state");
						valid = false;
					}

					break;

				case VEHICLE_VIN:
					if (value == null || Vehicle.CheckVINCheckDigit((String) value) == true || vin_warning == true)
					{
						valid = true;
					}
					else
					{
						// The first failed check digit sets vin_warning and blocks the move;
						// pressing next again with the same value passes, because vin_warning is
						// now true.
						vin_warning = true;

						DialogHelper.showErrorDialog(this.activity, "Required Field", "Potentially invalid VIN detected. Please verify that you entered it correctly.");
						return false;
					}

					// Reads current_ticket rather than value, so a plate with state entered
					// earlier lets the VIN page be left empty; with neither set the move is
					// refused.
					if (!current_ticket.Vehicle.hasPlateStateSet() && !current_ticket.Vehicle.hasVINSet())
					{
						DialogHelper.showErrorDialog(this.activity, "Required Field", "You must enter a plate or VIN");
						return false;
					}

					break;
			}

			// after we've made sure everything is cool with this page, check for special cases
			// where we want to go run a specific lookup
			if (valid)
			{
				// run the plate lookup if this field is either the state or vin screen
				if (field == DataFields.STATEID || field == DataFields.VEHICLE_VIN)
				{
					// if we are already running a lookup, do not run another one
					if (!lookup_running)
					{
						// Leaving the state or VIN page starts the vehicle lookup with the current
						// ticket; lookup_running stays true until onActivityResult handles the
						// vehicle lookup code.
						lookup_running = true;
						startActivityForResult
						(
							new Intent(PlateSearch.this, VehicleLookup.class).putExtra("ticket", current_ticket),
							Constants.VEHICLE_LOOKUP_REQUEST_CODE
						);
					}
				}

				// run the permit lookup if this field is the parking permit
				if (field == DataFields.PERMIT_NUMBER && !StringUtils.isNullOrEmpty(current_ticket.PermitNumber))
				{
					// if we are already running a lookup, do not run another one
					if (!lookup_running)
					{
						// A permit lookup runs only when a permit number has been saved, and not
						// while another lookup is outstanding.
						lookup_running = true;
						startActivityForResult
						(
							new Intent(PlateSearch.this, PermitLookup.class).putExtra("ticket", current_ticket),
							Constants.PERMIT_LOOKUP_REQUEST_CODE
						);
					}
				}
			}

			// processing_click is cleared on every path that reaches this line.
			activity.processing_click = false;
			
			return valid;
		}

		protected boolean skipPage(DataFields field)
		{
			// With all screens enabled the flow is permit, then plate, then state only if a plate
			// was entered, then VIN only if plate and state are not both set.
			switch (field)
			{
				// if we have a plate + state, then skip the VIN
				case VEHICLE_VIN:
					return current_ticket.Vehicle.hasPlateStateSet();

				// if we don't have a plate, then skip choosing the state
				case STATEID:
					return !current_ticket.Vehicle.hasPlateSet();

				default:
					return false;
			}
		}

		protected void setFragmentValue(DataFields field, IWizardFragment frag)
		{
			switch (field)
			{
				case PERMIT_NUMBER:
					frag.setValue(current_ticket.PermitNumber);
					break;

				case PLATE_NUMBER:
					frag.setValue(current_ticket.Vehicle.PlateNumber);
					break;

				case VEHICLE_VIN:
					frag.setValue(current_ticket.Vehicle.getVIN());
					break;

				case STATEID:
					if (current_ticket.Vehicle.stateid != null)
					{
						frag.setValue(current_ticket.Vehicle.stateid);
					}
					else
					{
						// -1 is given to the picklist when the ticket has no state yet, since
						// stateid may be null.
						frag.setValue(-1);
					}

					break;
			}
		}
	}

	public class PlateSearchPagerAdapter extends FragmentPagerAdapter
	{
		public PlateSearchPagerAdapter()
		{
			super(getSupportFragmentManager());
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return DataFields.getLabel(getDataField(position));
		}

		@Override
		public int getCount()
		{
			// Page count follows the enabled screens, so a field that is not enabled never gets a
			// page.
			return getNumEnabledScreens();
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment frag;
			Bundle args = new Bundle();

			try
			{
				switch (getDataField(position))
				{
					case PERMIT_NUMBER:
						frag = new StringFragment();
						// Length limits per field are 17 for permit, 12 for plate and 18 for VIN;
						// plate and VIN also get an allowed-character filter.
						args.putInt("max_length", 17);
						break;

					case PLATE_NUMBER:
						frag = new StringFragment();
						args.putInt("max_length", 12);
						args.putCharArray("char_filter", InputFilters.PLATE_ALLOWED_CHARS);
						break;

					case STATEID:
						frag = new PicklistFragment();
						// Only rows whose ACTIVE field is true are listed, sorted by VIEWORDER and
						// then DESCRIPTION; each becomes a picklist item labelled with DESCRIPTION
						// and carrying STATEID as its value.
						DataFile.DataFileTable states = DataFiles.States.Select(new DataFile.WhereCriteria()
						{
							@Override
							public boolean returnRow(DataFile.DataFileRow row)
							{
								return (boolean)row.getField("ACTIVE").getValue();
							}
						});
						states.SortBy("VIEWORDER","DESCRIPTION");
						
						PicklistItems items = new PicklistItems();
						for(DataFile.DataFileRow row : states.rows)
						{
							items.Items.add(new PicklistItems.PicklistItem((String)row.getField("DESCRIPTION").getValue(),(int)row.getField("STATEID").getValue()));
						}
						
						args.putSerializable("items", items);
						break;

					case VEHICLE_VIN:
						frag = new StringFragment();
						args.putInt("max_length", 18);
						args.putCharArray("char_filter", InputFilters.VIN_ALLOWED_CHARS);
						break;

					default:
						frag = null;
						break;
				}

				// A field without a rendering still yields a placeholder StringFragment so the
				// adapter returns a fragment, while the toast explains the problem and the
				// activity closes.
				if (frag == null)
				{
					Toast.makeText(PlateSearch.this, "Screen \"" + getDataField(position).toString() + "\" has no rendering defined", Toast.LENGTH_LONG).show();
					frag = new StringFragment();
					PlateSearch.this.finish();
				}
				else
				{
					if (frag instanceof StringFragment)
					{
						// Text pages are set to uppercase input.
						args.putBoolean("all_caps", true);
					}

					// The prompt is the page title followed by a colon, and position lets the
					// fragment identify its page.
					args.putString("prompt", getPageTitle(position) + ":");
					args.putInt("position", position);

					frag.setArguments(args);
				}
			}
			catch (Exception ex)
			{
				// Any failure while building a page, such as reading the states data, is handled
				// the same way as an undefined screen.
				Toast.makeText(PlateSearch.this, "Error loading control for screen: " + getDataField(position).toString(), Toast.LENGTH_LONG).show();
				frag = new StringFragment();
				PlateSearch.this.finish();
			}

			return frag;
		}
	}
	
    public void processBarcodeScan(String scan_data)
	{
		// Based on the DataField for the page the user has selected, do something different with the scan
		// Some fields may have to validate scan data before setting the value.  These checks should be
		// done as appropriate on a case by case basis
		DataFields field = getDataField(viewPager.getCurrentItem());

		switch(field)
		{
			case PLATE_NUMBER:
				// The scan is parsed together with current_ticket, and what it returns becomes the
				// plate page's value.
				String next_field = RegStickerScan.ProcessScan(scan_data, current_ticket);
				
				getFragmentByPosition(viewPager.getCurrentItem()).setValue(next_field);
				
				break;

			case PERMIT_NUMBER:
				// one client's permit barcodes carry dashes that are not part of the permit number
				if (ClientGUID.getClientGUID().equals("9E46CC9C-C24C-4F9E-9313-F47022A79F13"))
				{
					// replaceAll treats the dash as a regular expression that matches itself, so
					// every dash is removed.
					scan_data = scan_data.replaceAll("-", "");
				}
				
				getFragmentByPosition(viewPager.getCurrentItem()).setValue(scan_data);
				
				break;

			case VEHICLE_VIN:
				// Only scans whose trimmed length is 17 or 18 are accepted; anything else, such as
				// a 16-character code, is dropped without a message, and an accepted scan is set
				// untrimmed.
				if (StringUtils.notNullorEmpty(scan_data) && (scan_data.trim().length() == 17 || scan_data.trim().length() == 18))
				{
					getFragmentByPosition(viewPager.getCurrentItem()).setValue(scan_data);
				}

				break;
				
			case LOCATION_METER_NUMBER:
				getFragmentByPosition(viewPager.getCurrentItem()).setValue(scan_data);
				break;
				
			default:
				// For any other field the raw scan is only shown in a toast.
				Toast.makeText(this, scan_data, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	public void processKeyTracking(String key)
	{

	}
}
