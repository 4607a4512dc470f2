/*
 * Runs a point-of-sale and gate screen for one event, permit type and location: it scans or
 * accepts typed permit numbers, checks them in or out, and sells permits for cash or card at the
 * permit type's amount. Barcode results reach handleDecode and typed numbers come from the menu;
 * both run validatePermit on a new thread, and it passes a ValidationResult to setStatus, which
 * updates the label, overlay and beep on the UI thread. A polling thread started in onCreate
 * refreshes the capacity label and clears the status text, sharing last_validation through a lock.
 * onResume registers this activity with PermitCapacities and onPause unregisters it.
 */
package com.garroro.aimsmobile.special_events;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.EventLookup;
import com.garroro.aimsmobile.algorithms.SavePermit;
import com.garroro.aimsmobile.algorithms.credit_cards.PaymentGateway;
import com.garroro.aimsmobile.api.data.RealtimeCapacity;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.CreditCard;
import com.garroro.aimsmobile.data.CreditCardResult;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.PermitLookupData;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.MLKitBarcodeScanner;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.EDCCameraPreview;
import com.garroro.aimsmobile.hardware.card_readers.CardReader;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.PhoneUtils;
import com.garroro.aimsmobile.util.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Extends the ML Kit barcode scanner base, which calls back into handleDecode, reDrawOverlay and
 * flashOnClick.
 */
public class ValidatePermit extends MLKitBarcodeScanner
{
	/**
	 * The view fields below are bound in setGUI; event, permit and location also act as buttons
	 * that send the user back to the wizard to change a selection.
	 */
	TextView event;
	TextView permit;
	TextView location;
	TextView capacity_label;
	TextView status_label;
	TextView cost;
	Button cash;
	Button credit;
	/**
	 * Assigned in onResume, so it is null until the first resume; stopCameraOnStart waits for it
	 * rather than reading it directly.
	 */
	EDCCameraPreview preview;
	/**
	 * Kept from onCreateOptionsMenu so onResume can refresh the print icon; it stays null if
	 * onResume runs before the menu exists.
	 */
	private Menu menu;
	/**
	 * Both overlay views are looked up again on each resume and redrawn through reDrawOverlay and
	 * reDrawStatusOverlay.
	 */
	OverlayView overlayView;
	StatusOverlayView statusOverlayView;
	private Dialog card_reader_dialog; //the dialog that tells the user to swipe their card
	
	//guards last_validation, which is shared between the updater thread and the UI thread
	private static final Object validation = new Object();
	/**
	 * Time the current status text was shown, or null when none is pending; only setStatus sets it
	 * and only the updater thread clears it.
	 */
	private Date last_validation;
	private void setLastValidation(Date d)
	{
		synchronized(validation)
		{
			last_validation = d;
		}
	}
	private Date getLastValidation()
	{
		synchronized(validation)
		{
			return last_validation;
		}
	}
	
	/**
	 * This thread routinely updates the current status of the capacity
	 * it will post a run() on the main UI thread whenever it needs to update
	 */
	Thread _update_gui = new Thread(new Runnable()
	{
		public void run()
		{
			// This loop polls about once a second until the thread is interrupted when the
			// activity is destroyed.
			while(true)
			{
				try
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) { return; }
				
				// Builds "sold/capacity", for example 12 sold of 50 gives "12/50"; a null capacity
				// shows the infinity string instead, such as 12 sold with no limit.
				final RealtimeCapacity capacity = PermitCapacities.getLastCapacity();
				if(capacity != null)
				{
					final StringBuilder label = new StringBuilder();
					label.append(capacity.CurrentNumberSold);
					label.append("/");
					label.append(capacity.CurrentCapacity != null ? capacity.CurrentCapacity.toString() : getString(R.string.infinity));
					// The text is built on this worker thread and only the view calls are posted,
					// since views may be touched only on the UI thread.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							capacity_label.setVisibility(View.VISIBLE);
							capacity_label.setText(label.toString());
						}
					});
				}
				else
				{
					// With no capacity data the label is hidden instead of showing stale numbers.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							capacity_label.setVisibility(View.INVISIBLE);
							capacity_label.setText("");
						}
					});
				}
				
				//clear the status text after X seconds
				if(getLastValidation() != null && (new Date()).compareTo(DateUtils.addSeconds(getLastValidation(), 5)) > 0)
				{
					// Cleared before posting so the next tick does not post again; a status shown
					// at second 0 is cleared on the first tick after second 5, so it lingers about
					// 5 to 6 seconds.
					setLastValidation(null);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							status_label.setVisibility(View.INVISIBLE);
							status_label.setText("");
						}
					});
				}
			}
		}
	});

	/**
	 * Torch state flipped by flashOnClick; the menu picks the flash icon from it after toggling.
	 */
	boolean flash = false;
	/**
	 * True while a cash confirmation or card dialog is open, so a second tap cannot start a
	 * parallel sale; reset by the dialog buttons, the card dialog's dismiss listener or onPause.
	 */
	boolean processing = false;
	
	/*
	 * Below is the lifecycle of validate permit
	 * On create - get the intent params, create the gui and start the updater thread
	 * On resume - gets the live capacity and bind to the new quick lookup permit options
	 * On pause - unbind the new quick lookup permit options from the capacities thread
	 * */
	
	int eventid = -1;
	/**
	 * Like eventid, these hold -1 when no selection was made, and every use checks for -1 first.
	 */
	int ptypeid = -1;
	int plocsecid = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		FirebaseCrashlytics.getInstance().log("ValidatePermit.onCreate() called");
		// The screen stays on for continuous scanning at the gate.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_validate_main);
		
		if(getWindow() != null)
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Intent extras win over saved state; Bundle.getInt returns 0 for a missing key, so
			// extras without a key give 0 rather than -1.
			eventid = extras.getInt("eventid");
			ptypeid = extras.getInt("ptypeid");
			plocsecid = extras.getInt("plocsecid");
		}
		else if (savedInstanceState != null)
		{
			// Read back from the keys written in onSaveInstanceState.
			eventid = (Integer) savedInstanceState.get("eventid");
			ptypeid = (Integer) savedInstanceState.get("ptypeid");
			plocsecid = (Integer) savedInstanceState.get("plocsecid");
		}
		
		// setGUI needs the ids above to fill the labels and choose the button mode, so it runs
		// after they are read.
		setGUI();	
		// Started after setGUI because the thread writes capacity_label and status_label.
		_update_gui.start();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// A card dialog left open while paused is dismissed and processing cleared, so the next
		// resume can start a sale.
		if (card_reader_dialog != null && card_reader_dialog.isShowing()) {
			processing = false;
			card_reader_dialog.dismiss();
		}
		
		//pos
		PermitCapacities.setNewPOSPermitOptions(null, eventid, ptypeid, plocsecid);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(AIMSMobile.getAgencyID() == null)
			finish();
			
		// Preview and overlays are looked up on every resume because the fragment is only
		// available after creation.
		preview = (EDCCameraPreview)getSupportFragmentManager().findFragmentById(R.id.activity_validate_main_preview_view);
		overlayView = (OverlayView) findViewById(R.id.activity_validate_main_overlay_view);
		statusOverlayView = (StatusOverlayView) findViewById(R.id.activity_validate_main_status_overlay_view);
		if(_update_gui != null && !_update_gui.isAlive())
			_update_gui.run();
		// Refreshes the icon because the printReceipts preference may have changed while paused.
		if(menu != null && menu.findItem(R.id.menu_validate_main_toggle_print) != null)
			refreshPrinterIcon(menu.findItem(R.id.menu_validate_main_toggle_print));

		//pos
		PermitCapacities.setNewPOSPermitOptions(this, eventid, ptypeid, plocsecid);
	}
	
	@Override
	public void onDestroy()
	{
		// Interrupting ends the updater's sleep, and its catch returns, which stops the loop.
		_update_gui.interrupt();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate.
		outState.putInt("eventid", eventid);
		outState.putInt("plocsecid", plocsecid);
		outState.putInt("ptypeid", ptypeid);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.menu = menu;
		// After inflating, the LPR item is removed when plate search is disabled, the event LPR
		// camera is hidden, or the Version range test matches.
		getMenuInflater().inflate(R.menu.activity_validate_main, menu);
		
		//now hide the buttons we dont need to care about
		//remove the LPR if requested
		if(!Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED) || Config.isFieldEnabled(DataFields.HIDE_EVENT_LPR_CAMERA) || (!(new Version().isGreaterThanOrEqual("9.0.26.101")) || new Version().isGreaterThanOrEqual("9.0.27.1")) && !(new Version().isGreaterThanOrEqual("9.0.27.24")))
			menu.removeItem(R.id.menu_validate_main_lpr_validate);
		
		// printReceipts defaults to true, so the crossed-out icon appears only when printing was
		// turned off.
		if(!PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("printReceipts", true))
			menu.findItem(R.id.menu_validate_main_toggle_print).setIcon(R.drawable.crossed_out_printer);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_validate_main_camera:
				cameraOnClick();
				return true;
			case R.id.menu_validate_main_flash:
				flashOnClick();
				// The flag is toggled first, so the icon shows the new torch state.
				if(flash)
					item.setIcon(R.drawable.device_access_flash_on);
				else
					item.setIcon(R.drawable.device_access_flash_off);
				return true;
			case R.id.menu_validate_main_manual_validation:
				DialogHelper.showInputDialog(this, "Manual Permit Entry", new DialogHelper.DialogButtonInputClick() {
					@Override
					public void onClick(final String input) {
						// Validation runs off the UI thread, as in handleDecode; validatePermit
						// posts its own UI work back. Input is upper-cased and limited to letters
						// and digits.
						new Thread(new Runnable()
						{
							public void run()
							{
								validatePermit(input);
							}
						}).start();
					}
				}, new InputFilter[]{new InputFilter.AllCaps(), new InputFilters.AlphaNumericFilter()});
				return true;
			case R.id.menu_validate_main_lpr_validate:
				lprOnCLick();
				return true;
			case R.id.menu_validate_main_toggle_print:
				togglePrintOnClick(item);
				return true;
			case R.id.menu_validate_main_reprint:
				// last_permit is set only after sellPermit saves a permit in this activity
				// instance.
				if(last_permit == null)
					DialogHelper.showErrorDialog(this, "No Permit Issued", "You must first issue a permit before using the reprint function");
				else
					reprintOnClick();
				return true;
			case R.id.menu_validate_main_vip_list:
				{
					Intent intent = new Intent(this, VIPListing.class);
					intent.putExtra("eventid", eventid);
					startActivity(intent);
				}
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation; the activity finishes only on the confirming button.
		DialogHelper.showConfirmDialog(this, "Exit", "Are you sure you want to exit?", 
				new DialogHelper.DialogButtonClick()
				{
					@Override
					public void onClick()
					{
						//now exit the activity
						finish();
					}
				}, DialogHelper.AlertType.two_button);
	}
	
	/**
	 * The three wizard listeners reopen SpecialEventsWizard with more of the selection kept: none
	 * for the event, the event for the permit, and event plus type for the location; CLEAR_TOP and
	 * finish leave a single screen.
	 */
	private class EventOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
	        //show the wizard
	        Intent intent = new Intent(ValidatePermit.this, SpecialEventsWizard.class);
	        intent.putExtra("use_barcode", true);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish(); //only need the top of the stack
		}
	}
	private class PermitOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
	        //show the wizard
	        Intent intent = new Intent(ValidatePermit.this, SpecialEventsWizard.class);
	        intent.putExtra("eventid", eventid);
	        intent.putExtra("use_barcode", true);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish(); //only need the top of the stack
		}
	}
	private class LocationOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
	        //show the wizard
	        Intent intent = new Intent(ValidatePermit.this, SpecialEventsWizard.class);
	        intent.putExtra("eventid", eventid);
	        intent.putExtra("ptypeid", ptypeid);
	        intent.putExtra("use_barcode", true);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish(); //only need the top of the stack
		}
	}
	
	/**
	 * Fills the labels from EventLookup; cost uses the default locale's currency format, so an
	 * amount of 5 shows as "$5.00" in a US locale.
	 */
	private void setGUI()
	{
		cash = (Button)findViewById(R.id.activity_validate_main_btnCash);
		credit = (Button)findViewById(R.id.activity_validate_main_btnCredit);
		
		event = (TextView)findViewById(R.id.activity_validate_main_event_text_view);
		event.setOnClickListener(new EventOnClickListener());
		
		permit = (TextView)findViewById(R.id.activity_validate_main_permit_text_view);
		permit.setOnClickListener(new PermitOnClickListener());		
		
		location = (TextView)findViewById(R.id.activity_validate_main_location_text_view);
		location.setOnClickListener(new LocationOnClickListener());
		
		capacity_label = (TextView)findViewById(R.id.activity_validate_main_first_column_capacity);
		cost = (TextView)findViewById(R.id.activity_validate_main_fourth_column_cost);
		status_label = (TextView)findViewById(R.id.activity_validate_main_text);
		
		if(eventid != -1)
			event.setText("Event:\n" + EventLookup.getEventName(eventid));
		if(ptypeid != -1)
		{
			permit.setText("Permit:\n" + EventLookup.getPermitTypeName(ptypeid));
			cost.setText("Cost:\n " + NumberFormat.getCurrencyInstance().format(EventLookup.getPermitAmount(ptypeid)));
		}
		if(plocsecid != -1)
			location.setText("Location:\n" + EventLookup.getLocationDescription(plocsecid));

		//the permit type is missing, or a required location is missing:
		//permits can then only be issued through the sell permit screen
		if(ptypeid == -1 || (plocsecid == -1 && EventLookup.getPermitRequrieLocation(ptypeid)))
		{
			// In this mode the sale cannot be priced here, so cost and credit are hidden and the
			// listener set here takes over the cash button to open SellPermit with the current
			// ids, which may still be -1.
			cost.setVisibility(View.INVISIBLE);
			credit.setVisibility(View.GONE);
			//set the new click listeners and hide the credit button
			cash.setText("Issue Permit");
			cash.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
			        //show the sell permit screen
			        Intent intent = new Intent(ValidatePermit.this, SellPermit.class);
			        intent.putExtra("eventid", eventid);
			        intent.putExtra("ptypeid", ptypeid);
			        intent.putExtra("plocsecid", plocsecid);
			        startActivity(intent);
				}
			});
		}
		//hide the credit card button if needed
		if(!Config.isFieldEnabled(DataFields.POS_CRCD_ENABLED))
			credit.setVisibility(View.GONE);
		//just hide the camera
		if(!PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("eventBarcodeCameraVisible", true))
		{
		    ((LinearLayout)findViewById(R.id.activity_validate_main_curtain)).setVisibility(View.VISIBLE);
		    // With the camera preference off the curtain covers the preview and the preview is
		    // stopped once it exists.
		    stopCameraOnStart();
		}
	}
	
	/**
	 * Builds the card dialog only when no sale is in progress and marks one as started.
	 */
	private void setCardReaderDialog() {
		
		if (!processing) {
			processing = true;
			card_reader_dialog = DialogHelper.getCreditCardDialog(this, new DialogHelper.DialogButtonCardReaderClick()
				{
					@Override
					public void onClick(final CreditCard card)
					{
						// For readers other than WisePad3 the card is charged through
						// PaymentGateway with the next permit number and the type's amount;
						// approval sells the permit with the result, and a decline shows the
						// gateway message on the UI thread.
						if (!AIMSMobile.preferences.getString(R.string.setting_card_reader_type, "").equalsIgnoreCase("WisePad3")) {
							final CreditCardResult credit_card_result = PaymentGateway.RunCreditCard(card, (new SeqNumberAlgorithm.PermitNumberAlgorithm(ValidatePermit.this)).getNextNumber(), EventLookup.getPermitAmount(ptypeid));
							if(credit_card_result.Approved)
							{
								//mark it as sold
								sellPermit(PaymentTypes.CRCD, credit_card_result);
							}
							else
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										DialogHelper.showErrorDialog(ValidatePermit.this, "Error", "Error Running Card: " + credit_card_result.Message);
									}
								});
							}
						} else
							sellPermit(PaymentTypes.CRCD, null);
					}
				}, true, EventLookup.getPermitAmount(ptypeid));
				// Dismissal from any cause ends the sale-in-progress state, so cancelling the
				// dialog allows a new sale.
				card_reader_dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog){
						processing = false;
						
					}
				});
		}
		
	}
	
	/**
	 * this toggles between the torch on the camera
	 */
	@Override
	public void flashOnClick()
	{
		flash = !flash;
		preview.setTorch(flash);
	}
	
	/**
	 * This simply shows/hides the barcode scanner
	 */
	public void cameraOnClick()
	{
		// The choice is stored in preferences, so setGUI restores the curtain on the next start.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		LinearLayout curtain = (LinearLayout)this.findViewById(R.id.activity_validate_main_curtain);
		
		if (pref.getBoolean("eventBarcodeCameraVisible", true))
		{
			preview.stopPreview();
			curtain.setVisibility(View.VISIBLE);
			pref.edit().putBoolean("eventBarcodeCameraVisible", false).apply();
		}
		else
		{
			preview.startPreview();
			curtain.setVisibility(View.INVISIBLE);
			pref.edit().putBoolean("eventBarcodeCameraVisible", true).apply();
		}
	}
	
	/**
	 * The preview fragment is only assigned in onResume, so this background thread checks every
	 * second until it exists and is visible, then stops it.
	 */
	private void stopCameraOnStart() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (preview == null || !preview.isVisible()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				preview.stopPreview();
			}
		});
		t.start();
	}
	
    public void lprOnCLick()
    {
    	// Hands the current selection to the plate-reader screen and finishes, so only one of the
    	// two screens stays open.
    	Intent lprActivity = new Intent(this, ValidatePermitLPR.class);
        lprActivity.putExtra("eventid", eventid);
        lprActivity.putExtra("ptypeid", ptypeid);
        lprActivity.putExtra("plocsecid", plocsecid);
        lprActivity.putExtra("open_camera", true);
        startActivity(lprActivity);
        finish();
    }
	
	public void togglePrintOnClick(MenuItem item)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		// Flips printReceipts, treating a missing value as true, then syncs the icon.
		preferences.edit().putBoolean("printReceipts", !preferences.getBoolean("printReceipts", true)).apply();
		refreshPrinterIcon(item);
	}
	
	public void refreshPrinterIcon(MenuItem item)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		if(!preferences.getBoolean("printReceipts", true))
			item.setIcon(R.drawable.crossed_out_printer);
		else
			item.setIcon(R.drawable.printer);
	}
	
	private Permit last_permit;
	public void reprintOnClick()
	{
		//reprints the last permit issued from this screen
		PrinterActivity.PrintNoReturn(this, last_permit);
	}

	/**
	 * This does the cash validation.
	 * @param view
	 */
	public void cashOnClick(View view)
	{
		// processing is set before the dialog and cleared by both buttons, so only one cash
		// confirmation can be open; the sale runs on the UI thread from the button.
		if(!processing)
		{
			processing = true;
			DialogHelper.showConfirmDialog(this, "Confirm payment", "Process permit payment as cash?", 
					//ok button
					new DialogHelper.DialogButtonClick()
					{
						@Override
						public void onClick() 
						{
							sellPermit(PaymentTypes.CASH, null);
							processing = false;
						}
					},
					
					//cancel button
					new DialogHelper.DialogButtonClick()
					{
						@Override
						public void onClick()
						{
							processing = false;
						}
					});
		}
	}

	/**
	 * This is the method that does the credit card processing
	 * @param view
	 */
	public void creditOnClick(View view)
	{
		// validate the card reader type selection
		String card_reader_type = AIMSMobile.preferences.getString(R.string.setting_card_reader_type, "");
		// Only the WisePad3 type, in any letter case, may start a card sale; any other setting
		// shows an error and logs a warning.
		if (!card_reader_type.equalsIgnoreCase("WISEPAD3")) {
			DialogHelper.showErrorDialog(ValidatePermit.this, "Error", "Invalid card reader type selected! Please select a valid card reader type in the settings menu.");
			CardReader.writeLog(CardReader.LogLevels.WARNING, "Credit selected with invalid card reader type");
		} else {
			setCardReaderDialog();
			if (card_reader_dialog != null)
				card_reader_dialog.show();
		}
	}

	
	/**
	 * Requires an event and a permit type; location is optional. It is called on the UI thread for
	 * cash and from the card dialog callback for card, so all dialogs are posted with
	 * runOnUiThread.
	 */
	private void sellPermit(PaymentTypes paymentType, final CreditCardResult credit_card_result)
	{
		if(eventid != -1 && ptypeid != -1)
		{
			//create a permit class here
			final Permit permit = new Permit();
			
			permit.agencyid = AIMSMobile.getAgencyID();			
			//get the permit number
			permit.Number = new SeqNumberAlgorithm.PermitNumberAlgorithm(this).getNextNumber();
			permit.eventid = eventid;
			permit.ptypeid = ptypeid;
			permit.Amount = EventLookup.getPermitAmount(ptypeid);
			
			//without an agency context, use the only active agency if there is exactly one
			if(permit.agencyid == null)
			{
				try
				{
					// Without an agency context the only active agency is used; with zero or
					// several active agencies, or a data error, agencyid stays null.
					DataFile.WhereCriteria wc = DataFile.WhereCriteria.get("ACTIVE", true);
					DataFile.DataFileTable dft = DataFiles.Agencies.Select(new String[] { "AGENCYID", "ACTIVE", "DESCRIPTION" }, wc);
					
					if(dft.rows.length == 1)
					{
						permit.agencyid = (Integer) dft.rows[0].getField("AGENCYID").getValue();
					}
				}
				catch (DataFileException e) { }
				
			}
			
			if(plocsecid != -1)
				permit.plocsecid = plocsecid;
			
			permit.PaymentType = paymentType;
			permit.CreditCardResult = credit_card_result;
			permit.CreationDate = new Date();
			
			try 
			{
				// Saves with every special-event field except plate, state and VIN, since no
				// vehicle is captured on this screen.
				SavePermit.save(permit, DataFields.getSubList(DataFields.allSpecialEventsFields, new DataFields[] { DataFields.PLATE_NUMBER, DataFields.STATEID, DataFields.VEHICLE_VIN }));
				last_permit = permit;
				
	    		//remember the used number for the sequential numbering
	    		new SeqNumberAlgorithm.PermitNumberAlgorithm(this).saveLastNumber(permit.Number);
				
				// Updates local sold counts so the capacity label reflects the sale before the
				// server reports it.
				PermitCapacities.MarkLocalPermitSold(eventid, ptypeid, plocsecid);
				if(PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("printReceipts", true))
					PrinterActivity.PrintNoReturn(this, permit);
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							DialogHelper.showErrorDialog(ValidatePermit.this, "Permit Created", "Permit has been created");
						}
					});
				}
			}
			catch (final DataFileException e)
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						DialogHelper.showErrorDialog(ValidatePermit.this, "Error", "Error saving permit");
						CardReader.writeLog(CardReader.LogLevels.ERROR, "Error saving permit in ValidatePermit: " + e.getMessage());
						CardReader.writeLog(CardReader.LogLevels.ERROR, "Dumping error stack trace: " + Arrays.toString(e.getStackTrace()));
					}
				});
			}
			
			//it needs a Context
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Upload runs after both a saved and a failed sale.
					RealtimeAlarm.UploadRealtimeData(ValidatePermit.this);
				}
			}).start();
			
		}
		else
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					DialogHelper.showErrorDialog(ValidatePermit.this, "Error", "Error selling permit! Required field is missing.");
				}
			});
		}
	}
	
	/**
	 * Runs on a worker thread. No permits and no connection gives NoResultNoConnection, no permits
	 * gives NotFound, one permit not checked in is checked in, one checked in asks to check out,
	 * and several open a picker.
	 */
	public void validatePermit(String permit)
	{
		PermitLookupData perms = com.garroro.aimsmobile.algorithms.ValidatePermit.LookupPermitNumber(permit, eventid, ptypeid, plocsecid);

		final Permit[] permissions = perms.permits;
		boolean webConnected = perms.webConnected;

		//no web connection so display based on that
		if (permissions.length == 0 && !webConnected) {
			setStatus(ValidatePermit.ValidationResult.NoResultNoConnection);
			
		} else if (permissions.length == 0)
			setStatus(ValidatePermit.ValidationResult.NotFound);
		else if (permissions.length == 1 && permissions[0].CheckedIn != null && !permissions[0].CheckedIn)
		{
			// The status is shown before saving, so a failed save shows an error while the label
			// still reads Checked In.
			setStatus(ValidatePermit.ValidationResult.CheckedIn);
			try {
				com.garroro.aimsmobile.algorithms.ValidatePermit.SaveValidation(permissions[0], PermitCheckins.ValidationType.CHECK_IN);
			} catch (DataFileException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						DialogHelper.showErrorDialog(ValidatePermit.this, "Error", "Error saving permit validation");
					}
				});
			}
			
		}
		else if (permissions.length == 1 && permissions[0].CheckedIn != null && permissions[0].CheckedIn)
		{
			runOnUiThread(new Runnable()
			{				
				public void run()
				{					

					// Check-out happens only on confirmation; declining sets NoResult, which
					// clears the label and restarts the preview.
					DialogHelper.showConfirmDialog(ValidatePermit.this, "Proceed?", "This permit is currently checked in. Would you like to proceed with check out?", new DialogHelper.DialogButtonClick() {				
								@Override
								public void onClick() {
									setStatus(ValidatePermit.ValidationResult.CheckedOut);
									
									try {
										com.garroro.aimsmobile.algorithms.ValidatePermit.SaveValidation(permissions[0], PermitCheckins.ValidationType.CHECK_OUT);
									} catch (DataFileException e) {
										DialogHelper.showErrorDialog(ValidatePermit.this, "Error", "Error saving permit validation");
									}									
								}
							},
							new DialogHelper.DialogButtonClick() {				
								@Override
								public void onClick() {
									setStatus(ValidatePermit.ValidationResult.NoResult);
								}
							});
				}
			});		
		}
		else if (permissions.length > 1) {		
			//this is a multiple permit
			//show a dialog to the user so they can pick which they want
			//the validation is inside the dialog
			runOnUiThread(new Runnable()
			{				
				public void run()
				{					
					// The picker saves the chosen validation itself and reports the result back
					// through setStatus.
					ValidatePermitDialog dialog = new ValidatePermitDialog(ValidatePermit.this, permissions, new ValidatePermitDialog.MultipleValidationEvent()
					{	
						@Override
						public void run(ValidationResult result)
						{
							setStatus(result);
						}
					});
					
					//restart the scanner if they exit the dialog without selecting
				    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				    {
				        @Override
				        public void onDismiss(DialogInterface dialog)
				        {
				        	//restart the scanner - a little delay so it doesnt pick up the dialog screen
				        	restartPreviewAfterDelay(preview.getHandler(), 2000); 
				        }
				    });
					
					dialog.show();
				}
			});			
		}
		else
		{
			// Reached when a single permit has a null CheckedIn, so its state cannot be decided;
			// NoResult restarts scanning.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					DialogHelper.showErrorDialog(ValidatePermit.this, "Error", "Error processing permit. Please sync your device.");
				}
			});
			setStatus(ValidatePermit.ValidationResult.NoResult);
		}
		
		//it needs a Context
		new Thread(new Runnable() {
			@Override
			public void run() {
				RealtimeAlarm.UploadRealtimeData(ValidatePermit.this);
			}
		}).start();
	}
	
	@Override
	public void handleDecode(final String f_result)
	{
		//vibrate as feedback for the scan
		PhoneUtils.vibrate(this);
		// Every decode vibrates, but empty or null text is not looked up.
		if(f_result != null && !f_result.isEmpty()) 
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					validatePermit(f_result);
				}
			}).start();
		}
	}

	@Override
	public void reDrawOverlay() {
		// The camera manager is set on each redraw because the preview is only known after
		// onResume.
		overlayView.setCameraManager(preview.getCameraManager());
		overlayView.drawViewfinder();
	}

	public void reDrawStatusOverlay(StatusOverlayView.StatusResult r) {
		statusOverlayView.setCameraManager(preview.getCameraManager());
		statusOverlayView.drawViewfinder(r);
	}

	//NoResult clears the status, any other result shows it and records the time
	public void setStatus(final ValidationResult result)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				
				// NoResult clears the text without setting last_validation, so the updater has
				// nothing to time out.
				if(result.compareTo(ValidationResult.NoResult) == 0)
				{
					status_label.setText("");
					status_label.setVisibility(View.INVISIBLE);
				}
				else
				{
					setLastValidation(new Date());
					// Each remaining result maps to text, overlay and beep; a connection failure
					// reuses the NotFound overlay and negative beep.
					if(result.compareTo(ValidationResult.NoResultNoConnection) == 0)
					{
						status_label.setText("Unable To Connect to AIMS Server");
						status_label.setVisibility(View.VISIBLE);
						reDrawStatusOverlay(StatusOverlayView.StatusResult.NotFound);
						PhoneUtils.negative_beep(500);
					}
					else if(result.compareTo(ValidationResult.NotFound) == 0)
					{
						status_label.setText("Not Found");
						status_label.setVisibility(View.VISIBLE);
						reDrawStatusOverlay(StatusOverlayView.StatusResult.NotFound);
						PhoneUtils.negative_beep(500);
					}
					else if(result.compareTo(ValidationResult.CheckedIn) == 0)
					{
						status_label.setText("Checked In");
						status_label.setVisibility(View.VISIBLE);
						reDrawStatusOverlay(StatusOverlayView.StatusResult.CheckedIn);
						PhoneUtils.positive_beep(500);
					}
					else if(result.compareTo(ValidationResult.CheckedOut) == 0)
					{
						status_label.setText("Checked Out");
						status_label.setVisibility(View.VISIBLE);
						reDrawStatusOverlay(StatusOverlayView.StatusResult.CheckedOut);
						PhoneUtils.positive_beep(500);
					}
				}
				
				// The preview is restarted two seconds after every result, including NoResult, so
				// the same barcode is not read again at once.
				restartPreviewAfterDelay(preview.getHandler(), 2000); //2 seconds
			}
		});
	}
	
	/**
	 * setStatus tests equality with compareTo, so the order of these constants does not change its
	 * behaviour.
	 */
	public enum ValidationResult
	{
		NoResultNoConnection,
		NoResult,
		NotFound,
		CheckedIn,
		CheckedOut
	}
}
