/*
 * Builds and drives the home screen of the enforcement app after sign-in. onCreate shows or hides
 * each feature button by checking, in turn, the configuration flags, the unit's licenses, a client
 * ID list and the signed-in badge's rights. It then resolves the officer's precinct, which may
 * take a picker dialog and a signature capture whose results come back through onActivityResult.
 * onResume re-checks the badge and agency, refreshes the badge panel, and starts background checks
 * for the license file and the ticket number. Those background threads show dialogs only while the
 * shared activityVisible flag is true. The button and menu handlers re-run their own checks before
 * opening the next screen, and logout finishes this activity.
 */
package com.garroro.aimsmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.algorithms.ClientGUID;
import com.garroro.aimsmobile.algorithms.GetPermits;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.reports.IssuedTicketsReport;
import com.garroro.aimsmobile.data.reports.Report;
import com.garroro.aimsmobile.data.webservices.parkeon.stalls.ParkeonZoneSelection;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.WhooshZoneSelection;
import com.garroro.aimsmobile.field_note.EditFieldNotes;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.hardware.DeviceTypes;
import com.garroro.aimsmobile.hardware.cameras.LPRPortraitCamera;
import com.garroro.aimsmobile.hardware.printers.Printer;
import com.garroro.aimsmobile.hardware.printers.ReportPrinterActivity;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.EditNonVehicleTickets;
import com.garroro.aimsmobile.issue_ticket.EditTickets;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.issue_ticket.PlateSearch;
import com.garroro.aimsmobile.login.SignatureCapture;
import com.garroro.aimsmobile.lot_utilization.EditUtilizations;
import com.garroro.aimsmobile.messages.MessageInfo;
import com.garroro.aimsmobile.messages.ViewMessages;
import com.garroro.aimsmobile.passes_stalls_hits.GeoFenceSelection;
import com.garroro.aimsmobile.passes_stalls_hits.Passes;
import com.garroro.aimsmobile.passes_stalls_hits.PermitPassLocationSelection;
import com.garroro.aimsmobile.passes_stalls_hits.PermitPasses;
import com.garroro.aimsmobile.passes_stalls_hits.Stalls;
import com.garroro.aimsmobile.passes_stalls_hits.ZonesSelection;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.Settings;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.special_events.EditPermits;
import com.garroro.aimsmobile.special_events.SpecialEventsWizard;
import com.garroro.aimsmobile.sync.Sync;
import com.garroro.aimsmobile.sync.SyncService;
import com.garroro.aimsmobile.timing.BlockSelection;
import com.garroro.aimsmobile.timing.DirectionSelection;
import com.garroro.aimsmobile.timing.LocationSelection;
import com.garroro.aimsmobile.tow.EditTows;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Version;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;

/**
 * Extends the app's base activity, which supplies the cleared() and stop() calls that onCreate
 * consults before any button setup.
 */
public class Main extends AIMSMobileActivity {

	/**
	 * Menu from onCreateOptionsMenu, kept so refreshMessagesIcon can later change the messages
	 * icon; it stays null until the system builds the options menu, and until then the refresh
	 * does nothing.
	 */
	Menu topMenu;

	/**
	 * Set true in onResume and false in onPause; the worker threads in verifyLicenseValidity and
	 * verifyTicketNumber read it so they do not raise dialogs over a screen the user has left.
	 */
	boolean activityVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One settings accessor serves both the log line below and the later write of
		// canViewMobileMessages.
		SharedPreferencesAccessor.SettingPreferencesAccessor settingsAccessor = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
		// Any exception here, such as a missing badge, is swallowed, so a logging failure never
		// stops the screen from loading.
		try {
			FirebaseCrashlytics.getInstance().log("Main.onCreate() called. Hostname: " + settingsAccessor.getString(R.string.setting_aims_server_hostname, ""));
			FirebaseCrashlytics.getInstance().log("Badge Number: " + AIMSMobile.getBadge().getBadgeNumber());
		} catch (Exception ex) { }
		setContentView(R.layout.activity_main);

		// When cleared() reports true, stop() runs instead of any button, precinct or license
		// setup.
		if (cleared()) {
			stop();
		} else {
			// Disable features if the unit is not licensed to use them
			if (!AIMSMobile.demoModeEnabled() && !Licensing.ValidTicketLicense()) {
				findViewById(R.id.btnIssueTicket).setVisibility(View.GONE);
				findViewById(R.id.btnEditTickets).setVisibility(View.GONE);
				findViewById(R.id.btnTiming).setVisibility(View.GONE);
			}

			// Each feature button is hidden when either its configuration flag is off or the
			// matching license fails; both must pass for it to stay.
			if (!Config.isFieldEnabled(DataFields.NON_VEHICLE_TICKETS) || !Licensing.ValidNonVehicleTicketLicense()) {
				findViewById(R.id.btnIssueNonVehicleTicket).setVisibility(View.GONE);
			}

			if (!Config.isFieldEnabled(DataFields.POS_PERMITS) || !Licensing.ValidPOSPermitsLicense()) {
				findViewById(R.id.btnSpecialEvents).setVisibility(View.GONE);
				findViewById(R.id.btnEditPermits).setVisibility(View.GONE);
			}

			if (!Config.isFieldEnabled(DataFields.TOW_MODULE) || !Licensing.ValidTowLicense())
				findViewById(R.id.btnEditTows).setVisibility(View.GONE);

			// The tow button is also hidden when the tow reasons file is missing or reading it
			// fails; the throw just routes the missing case into the same catch.
			try { // If there are no tow reasons
				if (!DataFiles.TowReasons.Exists()) {
					throw new DataFileException("Tow Reasons do not exist");
				}
			} catch (Exception ex) {
				findViewById(R.id.btnEditTows).setVisibility(View.GONE);
			}

			if (!Config.isFieldEnabled(DataFields.STALLS_ENABLED) || !Licensing.ValidEnforcementAPILicense()) {
				findViewById(R.id.btnStalls).setVisibility(View.GONE);
			}

			if (!Config.isFieldEnabled(DataFields.PARKEON_STALLS_ENABLED) || !Licensing.ValidEnforcementAPILicense()) {
				findViewById(R.id.btnParkeonStalls).setVisibility(View.GONE);
			}

			if (!Config.isFieldEnabled(DataFields.PASSES_ENABLED) || !Licensing.ValidEnforcementAPILicense()) {
				findViewById(R.id.btnPasses).setVisibility(View.GONE);
			}

			// Hits need the configuration flag plus at least one of two licenses, so a unit with
			// only the LPR license still keeps the button.
			if (!Config.isFieldEnabled(DataFields.HITS_ENABLED)
					|| (!Licensing.ValidEnforcementAPILicense() && !Licensing.ValidLPRLicense())) {
				findViewById(R.id.btnHits).setVisibility(View.GONE);
			}

			// This pass button also needs a non-empty URL and requester in the configuration; the
			// null checks run first so isEmpty is never called on null.
			if (!Config.isFieldEnabled(DataFields.WHOOSH_ENABLED)
					|| !Licensing.ValidEnforcementAPILicense()
					|| Config.getWhooshURL() == null || Config.getWhooshURL().isEmpty()
					|| Config.getWhooshRequester() == null || Config.getWhooshRequester().isEmpty()) {
				findViewById(R.id.btnWhooshPasses).setVisibility(View.GONE);
			}

			// This flag is inverted: enabling the field is what hides plate search.
			if (Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED))
				findViewById(R.id.btnPlateSearch).setVisibility(View.GONE);

			if (!Config.isFieldEnabled(DataFields.FIELD_NOTES))
				findViewById(R.id.btnEditFieldNotes).setVisibility(View.GONE);

			try {
				// Pass locations are only shown for these clients
				List<String> clientGUIDsList = Arrays.asList("C04F0F50-0155-40C3-A441-5E25741CFECE",
						"20E07852-207A-453B-B949-59D3FC288C9F");
				// The pass locations button is made visible only for the listed client IDs and
				// only when the pass locations file has records; a DataFileException leaves the
				// layout's default visibility.
				if (clientGUIDsList.contains(ClientGUID.getClientGUID()) && DataFiles.PassLocations.getNumRecords() > 0) {
					findViewById(R.id.btnPassLocations).setVisibility(View.VISIBLE);
				}
			} catch (DataFileException dfEx) {
				// Do not show pass locations button
			}

			// Verify badge-based permissions
			if (!AIMSMobile.getBadge().getIssueTicket()) {
				// Badge checks run after the license checks and only ever hide buttons, so a
				// button survives only if configuration, license and badge all allow it. A badge
				// without issue rights also loses editing and every lookup screen. The else branch
				// hides only editing for issuers who lack edit rights.
				findViewById(R.id.btnIssueTicket).setVisibility(View.GONE);
				findViewById(R.id.btnPlateSearch).setVisibility(View.GONE);
				findViewById(R.id.btnEditTickets).setVisibility(View.GONE);
				findViewById(R.id.btnPasses).setVisibility(View.GONE);
				findViewById(R.id.btnStalls).setVisibility(View.GONE);
				findViewById(R.id.btnHits).setVisibility(View.GONE);
				findViewById(R.id.btnWhooshPasses).setVisibility(View.GONE);
				findViewById(R.id.btnParkeonStalls).setVisibility(View.GONE);
			} else if (!AIMSMobile.getBadge().getEditTicket()) {
				findViewById(R.id.btnEditTickets).setVisibility(View.GONE);
			}

			// The non-vehicle button needs both the badge right and a Version at or above the
			// given number.
			if (!AIMSMobile.getBadge().getIssueNonVehicleTicket()
					|| !new Version().isGreaterThanOrEqual("9.0.27.1")) {
				findViewById(R.id.btnIssueNonVehicleTicket).setVisibility(View.GONE);
			}

			if (!AIMSMobile.getBadge().getIssuePermit()) {
				findViewById(R.id.btnSpecialEvents).setVisibility(View.GONE);
				findViewById(R.id.btnEditPermits).setVisibility(View.GONE);
			} else if (!AIMSMobile.getBadge().getEditPermit()) {
				findViewById(R.id.btnEditPermits).setVisibility(View.GONE);
			}

			// Timing stays when the badge may time by plate or by location, but demo mode hides it
			// regardless.
			if ((!AIMSMobile.getBadge().getTimeByPlate() && !AIMSMobile.getBadge().getTimeByLocation())
					|| AIMSMobile.demoModeEnabled()) {
				findViewById(R.id.btnTiming).setVisibility(View.GONE);
			}

			if (!AIMSMobile.getBadge().getAddLotCount()
					|| !Config.isFieldEnabled(DataFields.LOT_UTILIZATION)
					|| !new Version().isGreaterThanOrEqual("8.0.81.8")
					|| AIMSMobile.demoModeEnabled()) {
				findViewById(R.id.btnLotUtilization).setVisibility(View.GONE);
			}

			// The tow button is hidden only when the badge can neither add nor edit tows.
			if (!AIMSMobile.getBadge().getAddTow() && !AIMSMobile.getBadge().getEditTow()) {
				findViewById(R.id.btnEditTows).setVisibility(View.GONE);
			}

			// In demo mode syncing is hidden, so nothing is sent to the server.
			if (AIMSMobile.demoModeEnabled())
				findViewById(R.id.btnSyncWithPC).setVisibility(View.GONE);

			// If we don't have a precinct, get it from the user
			if (AIMSMobile.getPrecinctID() == null) {
				// Precinct resolution: zero or several active precincts for this agency open the
				// picker when the precinct field is on. Exactly one is set without asking. After
				// that, signature capture or the badge panel refresh follows. Any failure in the
				// lookup ends in an error dialog and logout.
				try {
					// Get all the active precincts for this agency
					DataFile.DataFileTable precincts = DataFiles.Precincts.Select(
							new DataFile.WhereCriteria() {
								@Override
								public boolean returnRow(DataFile.DataFileRow row) {
									// Rows pass only when ACTIVE is true and AGENCYID equals the
									// current agency; a null agency ID or a field of another type
									// throws, which lands in the catch below.
									return (Boolean) row.getField("ACTIVE").getValue()
											&& ((Integer) row.getField("AGENCYID").getValue()).intValue() == AIMSMobile.getAgencyID().intValue();
								}
							});

					// If there are no active precincts, give them an error
					if (precincts.rows.length == 0 && Config.isFieldEnabled(DataFields.PRECINCTID))
						DialogHelper.showErrorDialog(this, "Error", "No active precincts available");

					// Example: with the precinct field on, zero rows first show the error dialog
					// and then still open the picker, because 0 != 1; two rows open the picker
					// without the error.
					if (precincts.rows.length != 1 && Config.isFieldEnabled(DataFields.PRECINCTID)) {
						// Either we have multiple active precincts or none
						Intent i = new Intent(this, EDCFragmentDialogActivity.EDCLoginFragmentDialog.class);
						Bundle extras = new Bundle();
						extras.putString("data_field", DataFields.PRECINCTID.toString());
						i.putExtras(extras);
						// The picker's answer arrives in onActivityResult under
						// LOGIN_FRAGMENT_REQUEST_CODE with the PRECINCTID field name.
						startActivityForResult(i, Constants.LOGIN_FRAGMENT_REQUEST_CODE);
					} else {
						// If we only have one, just silently set it. With the precinct field off there
						// may be none, and then none is set.
						if (precincts.rows.length == 1)
							AIMSMobile.setPrecinctID((Integer) precincts.rows[0].getField("PRECINCTID").getValue());

						// Signature capture reports back under SIGNATURE_ACTIVITY_REQUEST_CODE;
						// onActivityResult then refreshes the badge panel or handles the cancel.
						if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE))
							startActivityForResult(new Intent(this, SignatureCapture.class), Constants.SIGNATURE_ACTIVITY_REQUEST_CODE);
						else
							updateBadgeInfo();
					}
				} catch (Exception ex) {
					// A failed precinct lookup ends the session rather than leaving the officer
					// without a precinct.
					DialogHelper.showErrorDialog(this, "Error", "Error loading precinct...");
					logout();
				}
			}

			// Saves the badge's message permission in settings, where it can be read outside this
			// activity.
			settingsAccessor.putBoolean("canViewMobileMessages", AIMSMobile.getBadge().getViewMobileMessages());

			Bundle extras = getIntent().getExtras();
			// When launched with a message ID and title, the message screen opens at once and the
			// license check is skipped on this launch.
			if (extras != null && extras.containsKey("messageid") && extras.containsKey("message_title")) {
				Intent newIntent = new Intent(this, MessageInfo.class);
				// The cast unboxes the extra to int, so the extra must be an Integer.
				newIntent.putExtra("messageid", (int) extras.get("messageid"));
				newIntent.putExtra("message_title", (String) extras.get("message_title"));
				startActivity(newIntent);
			} else {
				verifyLicenseValidity();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each top-menu item is added only when its check passes at the moment the menu is built.
		if (ChangePrecinctCheck()) {
			MenuItem item = menu.add(Menu.NONE, R.id.change_precinct_item, Menu.NONE, "Change Precinct");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.location_map);
		}

		if (ViewEventEnforcementNotesCheck()) {
			MenuItem item = menu.add(Menu.NONE, R.id.event_enforcement_note, Menu.NONE, "Event Enforcement Notes");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.event_note);
		}

		// Print Report button
		Printer printer = Printer.GetPrinter(this, null);
		if (printer != null) {
			// The default report format file is created first, so the print item appears only if
			// that file exists after this call.
			Printer.createDefaultFile(printer.getDefaultReportPrintFormat(), null, false);

			if (printer.getDefaultReportPrintFormat().exists()) {
				MenuItem item = menu.add(Menu.NONE, R.id.print_report_item, Menu.NONE, "Print Issued Tickets Report");
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_local_printshop_white_36dp);
			}
		}

		if (ViewMobileMessagesCheck()) {
			MenuItem item = menu.add(Menu.NONE, R.id.view_messages, Menu.NONE, "View Messages");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
			// newMessage picks the active or idle bell icon; refreshMessagesIcon applies the same
			// rule on later resumes.
			boolean newMessage = prefs.getBoolean("newMessage", false);
			if (newMessage)
				item.setIcon(R.drawable.baseline_notifications_active_white_48dp);
			else
				item.setIcon(R.drawable.baseline_notifications_none_white_48dp);
		}

		// Stored only after all items are added, so refreshMessagesIcon always finds the final
		// menu.
		topMenu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.change_precinct_item:
				onChangePrecinctClicked();
				return true;
			case R.id.event_enforcement_note:
				onViewEventEnforcementNotesClicked();
				return true;
			case R.id.print_report_item:
				PrintTicketsReport();
				return true;
			case R.id.view_messages:
				onViewMessagesClicked();
				return true;
			// The action bar's home arrow follows the same confirm-then-logout path as the back
			// button.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set before the checks below, so worker threads started here see the activity as visible.
		activityVisible = true;

		// Clears the timing thread flag each time the home screen comes back.
		resetPreferences();

		// The badge and agency are validated before updateBadgeInfo reads them; either check can
		// call logout, and the remaining calls below still run.
		validateBadgeNumber();
		validateAgencyID();
		updateBadgeInfo();

		checkForGooglePlayServicesAPK();

		refreshMessagesIcon();

		// Starts the ticket number check, which runs at most until it completes once while this
		// screen is visible.
		verifyTicketNumber();

		KeyboardUtils.hideKeyboard(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
	}

	/**
	 * Resets shared preferences
	 */
	public void resetPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		// apply() writes the change asynchronously; the in-memory value updates at once.
		sharedPreferences.edit().putBoolean("timingThreadRunning", false).apply();
	}

	public void validateBadgeNumber() {
		// A null badge shows a toast and finishes the activity.
		if (AIMSMobile.getBadge() == null) {
			Toast.makeText(this, "Error validating badge number. Please try again", Toast.LENGTH_LONG).show();
			logout();
		}
	}

	public void validateAgencyID() {
		if (AIMSMobile.getAgencyID() == null) {
			try {
                // Only active agencies are read, with just the three named columns.
                DataFile.WhereCriteria agenciesWhereCriteria = DataFile.WhereCriteria.get("ACTIVE", true);
                DataFile.DataFileTable agencies = DataFiles.Agencies.Select(new String[]{"AGENCYID", "ACTIVE", "DESCRIPTION"},
                        agenciesWhereCriteria);

			    // Exactly one active agency is required: zero or two rows both give the toast and
			    // logout, while one row sets the agency ID.
			    if (agencies.rows.length != 1) {
                    Toast.makeText(this, "Error validating agency ID. Please try again", Toast.LENGTH_LONG).show();
                    logout();
                } else {
			        AIMSMobile.setAgencyID((Integer)agencies.rows[0].getField("AGENCYID").getValue());
                }
			} catch (DataFileException ex) {
				Toast.makeText(this, "Error validating agency ID. Please try again", Toast.LENGTH_LONG).show();
				logout();
			}
		}
	}

	public void updateBadgeInfo() {
		if (AIMSMobile.getBadge() == null)
			return;

		TextView num = (TextView) findViewById(R.id.panel_badge_info_badge_number);
		// The badge number text is set only when it is non-empty; otherwise the layout's text
		// stays.
		if (num != null && !AIMSMobile.getBadge().getBadgeNumber().isEmpty()) {
			num.setText("Badge: " + AIMSMobile.getBadge().getBadgeNumber());
		}

		// The server status row is always hidden.
		findViewById(R.id.panel_badge_info_server_status_layout).setVisibility(View.GONE);

		TextView name = (TextView) findViewById(R.id.panel_badge_info_name);
		if (name != null) {
			// Example: first "Sam", middle "Quinn", last "Reyes" gives "Sam Q Reyes"; only the
			// middle name's first character is used.
			String name_str = "";
			if (!AIMSMobile.getBadge().getFirstName().isEmpty())
				name_str += AIMSMobile.getBadge().getFirstName() + " ";
			if (!AIMSMobile.getBadge().getMiddleName().isEmpty())
				name_str += AIMSMobile.getBadge().getMiddleName().charAt(0) + " ";
			if (!AIMSMobile.getBadge().getLastName().isEmpty())
				name_str += AIMSMobile.getBadge().getLastName();

			// trim() is needed because a first name alone leaves a trailing space; an all-empty
			// name hides the view.
			if (!name_str.trim().isEmpty())
				name.setText(name_str);
			else
				name.setVisibility(View.GONE);
		}

		TextView precinct = (TextView) findViewById(R.id.panel_badge_info_precinct);
		View precinctDiv = findViewById(R.id.panel_badge_info_precinct_div);
		// Only show this field if precincts are enabled
		if (precinct != null && Config.isFieldEnabled(DataFields.PRECINCTID) && AIMSMobile.getPrecinctID() != null) {
			try {
                // Selects the DESCRIPTION column for this precinct ID; only a one-element result
                // fills the row, and any other length leaves the views as they were.
                Object[] precinctDescription = DataFiles.Precincts.Select(AIMSMobile.getPrecinctID(), "DESCRIPTION");

				if (precinctDescription.length == 1) {
					precinct.setVisibility(View.VISIBLE);
					precinctDiv.setVisibility(View.VISIBLE);
					precinct.setText("Precinct: " + (String) precinctDescription[0]);
				}
			} catch (Exception ex) {
				precinct.setVisibility(View.GONE);
				precinctDiv.setVisibility(View.GONE);
			}
		} else {
			precinct.setVisibility(View.GONE);
			precinctDiv.setVisibility(View.GONE);
		}

		TextView squadRank = (TextView) findViewById(R.id.panel_badge_info_squad_rank);
		if (squadRank != null) {
			squadRank.setVisibility(View.GONE);
		}

		TextView numTickets = (TextView) findViewById(R.id.panel_badge_info_num_tickets);
		if (numTickets != null) {
			// Counts come from the local data for this badge's ID and are re-read on every resume.
			numTickets.setText("Tickets Issued: " + GetTickets.getNumberOfTickets(AIMSMobile.getBadge().getBadgeID()));
		}

		TextView numPermits = (TextView) findViewById(R.id.panel_badge_info_num_permits);
		if (numPermits != null) {
			numPermits.setText("Permits Issued: " + GetPermits.getNumberOfPermits(AIMSMobile.getBadge().getBadgeID()));
		}

		Switch conn = (Switch) findViewById(R.id.panel_badge_info_offline_mode);
		if (conn != null) {
			// The offline mode switch is always hidden
			conn.setVisibility(View.GONE);
		}
	}

	public void checkForGooglePlayServicesAPK() {
		// Checks the Google Play services status for this device.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
		}
	}

	/**
	 * Sets the new messages icon if there is a message
	 */
	public void refreshMessagesIcon() {
		// Before the menu exists this does nothing. If the messages item was not added, findItem
		// returns null, setIcon throws, and the catch ignores it.
		if (topMenu != null) {
			try {
				MenuItem item = topMenu.findItem(R.id.view_messages);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
				boolean newMessage = prefs.getBoolean("newMessage", false);
				if (newMessage)
					item.setIcon(R.drawable.baseline_notifications_active_white_48dp);
				else
					item.setIcon(R.drawable.baseline_notifications_none_white_48dp);
			} catch (Exception ex) {
				// Do nothing
			}
		}
	}

	public void verifyLicenseValidity() {
		new AIMSAPI(this);

		(new Thread(new Runnable() {
			public void run() {
				// Prepares a Looper for this worker thread before the dialog helper is called from
				// it; Looper.loop at the end keeps the thread serving its message queue.
				Looper.prepare();

				boolean validFile = Licensing.ValidateLicenseKey(true, false);

				// If the license file isn't valid
				if (!validFile && !isDestroyed() && !isFinishing() && activityVisible) {
					DialogHelper.showConfirmDialog(Main.this,
							"Invalid License File", "The current AIMS license file is invalid. " +
									"An invalid license file may result in issued tickets not properly syncing to AIMS. " +
									"Would you like to sync to AIMS to update your license file?",
							new DialogHelper.DialogButtonClick() {
								@Override
								public void onClick() {
									// Confirming starts the sync flow with the root view, as if
									// the sync button had been pressed.
									onSyncWithPCClicked(findViewById(android.R.id.content).getRootView());
								}
							},
							DialogHelper.AlertType.two_button);
				}

				Looper.loop();
			}
		})).start();
	}

	public void verifyTicketNumber() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		// Defaults to true, so the check runs until a completed check clears the flag.
		boolean verifyTicketNum = prefs.getBoolean("verifyTicketNum", true);
		// Runs only when the flag is set and Version is at or above the given number; the server
		// call happens on a new thread.
		if (verifyTicketNum && new com.garroro.aimsmobile.util.Version().isGreaterThanOrEqual("9.0.34.6")) {
			final AIMSAPI aimsapi = new AIMSAPI(this);
			(new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();

					final boolean ticketNumExists;
					// -1 means no usable last ticket number is set, so the thread returns at once,
					// before Looper.loop.
					int lastNumber = new SeqNumberAlgorithm.TicketNumberAlgorithm(Main.this).getLastNumberAsInt();
					int lastTicketNumber;
					if (lastNumber == -1)
						return;

					try {
						// Example: local last number 1000. A server value of 1001 makes 1001 >=
						// 1001, so the number is taken. A server value of 1000 is not, so no
						// dialog appears.
						lastTicketNumber = aimsapi.getLastTicketNumber();
						if (lastTicketNumber >= lastNumber + 1)
							ticketNumExists = true;
						else
							ticketNumExists = false;
					} catch (AIMSAPIConnectException ex) {
						// On a connection failure the thread returns without clearing the flag, so
						// the next resume tries again.
						return;
					}

					if (!isDestroyed() && !isFinishing() && activityVisible) {
						// The flag is cleared whenever the check completes while visible, whatever
						// the outcome, so later resumes skip the server call.
						prefs.edit().putBoolean("verifyTicketNum", false).apply();

						if (ticketNumExists) {
							DialogHelper.showConfirmDialog(Main.this,
									"Invalid Ticket Number", "The 'Previous Ticket Number' setting is set to " +
											new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context).getLastNumber() +
											", but a ticket with a higher number currently exists. " +
											"Tickets with numbers that already exist in AIMS may not sync properly. " +
											"Would you like to open the Settings menu to adjust the current ticket number?",
									new DialogHelper.DialogButtonClick() {
										@Override
										public void onClick() {
											Intent i = new Intent(Main.this, Settings.class);
											startActivity(i);
										}
									},
									DialogHelper.AlertType.two_button);
						}
					}

					Looper.loop();
				}
			})).start();
		}
	}


	/**
	 * Offers the notes item only when the lookup field is on and the notes file has rows; any read
	 * error yields false.
	 */
	public boolean ViewEventEnforcementNotesCheck(){
		try {
			if (Config.isFieldEnabled(DataFields.EVENT_ENFORCEMENT_NOTE_LOOKUP_ENABLED)
					&& DataFiles.EventEnforcementNotes.Select().rows.length > 0)
				return true;
		}catch (Exception ex){

		}
		return false;
	}

	public boolean ViewMobileMessagesCheck() {
		try {
			// Messages are shown unless this flag disables them; they also need the Version gate,
			// the badge right and demo mode off.
			if (!Config.isFieldEnabled(DataFields.MOBILE_ALERTS_DISABLED)) {
				if (new com.garroro.aimsmobile.util.Version().isGreaterThanOrEqual("9.0.31.19")
						&& AIMSMobile.getBadge().getViewMobileMessages() && !AIMSMobile.demoModeEnabled()) {
					return true;
				}
			}
		} catch (Exception ex) {
			// Do nothing
		}

		return false;
	}

	/**
	 * Change Precinct is offered only when the precinct field is on and this agency has more than
	 * one active precinct; any error yields false.
	 */
	public boolean ChangePrecinctCheck() {
		try {
			if (Config.isFieldEnabled(DataFields.PRECINCTID)) {
				// Get all the active precincts for this agency
				DataFile.DataFileTable precincts = DataFiles.Precincts.Select(
						new DataFile.WhereCriteria() {
							@Override
							public boolean returnRow(DataFile.DataFileRow row) {
								return (Boolean) row.getField("ACTIVE").getValue()
										&& ((Integer) row.getField("AGENCYID").getValue()).intValue() == AIMSMobile.getAgencyID().intValue();
							}
						});

				if (precincts.rows.length > 1)
					return true;
			}
		} catch (Exception ex) {
			// Do nothing
		}

		return false;
	}

	public void onViewMessagesClicked() {
		// Each menu handler re-runs its check, since conditions may have changed after the menu
		// was built.
		if(ViewMobileMessagesCheck()){
			Intent intent = new Intent(this, ViewMessages.class);
			startActivity(intent);
		}
	}

	public void onChangePrecinctClicked() {
		if (ChangePrecinctCheck()) {
			Intent i = new Intent(this, EDCFragmentDialogActivity.EDCLoginFragmentDialog.class);
			Bundle extras = new Bundle();
			// CHANGE_PRECINCTID, unlike PRECINCTID, lets a cancel leave the officer signed in;
			// onActivityResult refreshes the panel only on OK.
			extras.putString("data_field", DataFields.CHANGE_PRECINCTID.toString());
			i.putExtras(extras);
			startActivityForResult(i, Constants.LOGIN_FRAGMENT_REQUEST_CODE);
		}
	}

	public void onViewEventEnforcementNotesClicked(){
		if(ViewEventEnforcementNotesCheck()) {
			Intent intent = new Intent(this, EDCFragmentDialogActivity.EDCEventEnforcementNotesDialog.class);
			startActivityForResult(intent, Constants.EVENT_ENFORCEMENT_NOTE_REQUEST_CODE);
		}
	}

	/**
	 * Runs three checks in order, and the first failure shows its dialog and returns false. The
	 * checks are the license (skipped in demo mode), then a next ticket number, then a printer
	 * choice.
	 */
	public boolean IssueTicketCheck() {
		// Check the license
		if (!AIMSMobile.demoModeEnabled() && !Licensing.ValidTicketLicense()) {
			DialogHelper.showErrorDialog(this, "Error", "Unit currently not licensed to use this feature");
			return false;
		}

		// Make sure we have a ticket number
		SeqNumberAlgorithm.TicketNumberAlgorithm tkt = new SeqNumberAlgorithm.TicketNumberAlgorithm(this);
		// An empty or null next number means the last ticket number was never set up in settings.
		String ticketNum = tkt.getNextNumber();
		if (ticketNum == null || ticketNum.isEmpty()) {
			DialogHelper.showErrorDialog(this, "Error", "Please set up Last Ticket Number in Settings before using Issue Ticket");
			return false;
		}

		// Make sure we have a default printer (or disabled)
		SharedPreferencesAccessor.SettingPreferencesAccessor prefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);
		String printerAddr = prefs.getString(R.string.setting_printer_mac_address, "");
		String printerType = prefs.getString(R.string.setting_printer_type, "");
		// Example: an empty address with an empty type fails; an empty address with a type equal,
		// ignoring case, to the disabled printer name passes; any saved address passes.
		if (printerAddr.isEmpty() &&
				(printerType.isEmpty() || printerType.compareToIgnoreCase(DeviceTypes.Printers.PrinterDisabled.toString()) != 0))
		{
			DialogHelper.showErrorDialog(this, "Error", "Please set a Default Printer in Settings before using Issue Ticket");
			return false;
		}

		return true;
	}

	public void onIssueTicketClicked(View v) {
		if (IssueTicketCheck()) {
			Intent i = new Intent(this, IssueTicket.class);
			startActivity(i);
		}
	}

	/**
	 * Same checks as IssueTicketCheck, except that demo mode does not skip the license check here.
	 */
	public boolean IssueNonVehicleTicketCheck() {
		// Check the license
		if (!Licensing.ValidNonVehicleTicketLicense()) {
			DialogHelper.showErrorDialog(this, "Error", "Unit currently not licensed to use this feature");
			return false;
		}

		// Make sure we have a ticket number
		SeqNumberAlgorithm.TicketNumberAlgorithm tkt = new SeqNumberAlgorithm.TicketNumberAlgorithm(this);
		String ticketNum = tkt.getNextNumber();
		if (ticketNum == null || ticketNum.isEmpty()) {
			DialogHelper.showErrorDialog(this, "Error", "Please set up Last Ticket Number in Settings before using Issue Code Enforcement");
			return false;
		}

		// Make sure we have a default printer (or disabled)
		SharedPreferencesAccessor.SettingPreferencesAccessor prefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(this);
		String printerAddr = prefs.getString(R.string.setting_printer_mac_address, "");
		String printerType = prefs.getString(R.string.setting_printer_type, "");
		if (printerAddr.isEmpty() &&
				(printerType.isEmpty() || printerType.compareToIgnoreCase(DeviceTypes.Printers.PrinterDisabled.toString()) != 0))
		{
			DialogHelper.showErrorDialog(this, "Error", "Please set a Default Printer in Settings before using Issue Code Enforcement");
			return false;
		}

		return true;
	}

	public void onIssueNonVehicleTicketClicked(View v) {
		if (IssueNonVehicleTicketCheck()) {
			Intent i = new Intent(this, EditNonVehicleTickets.class);
			startActivity(i);
		}
	}

	/**
	 * No check here; access relies on the button visibility set in onCreate.
	 */
	public void onEditTicketsClicked(View v) {
		Intent i = new Intent(this, EditTickets.class);
		startActivity(i);
	}

	/**
	 * Needs the tow license and a next tow number from settings.
	 */
	public boolean IssueTowCheck() {
		// Check the license
		if (!Licensing.ValidTowLicense()) {
			DialogHelper.showErrorDialog(this, "Error", "Unit currently not licensed to use this feature");
			return false;
		}

		// Make sure we have a tow number
		SeqNumberAlgorithm.TowNumberAlgorithm tkt = new SeqNumberAlgorithm.TowNumberAlgorithm(this);
		String towNum = tkt.getNextNumber();
		if (towNum == null || towNum.isEmpty()) {
			DialogHelper.showErrorDialog(this, "Error", "Please set up Last Tow Number in Settings before using the Tow Module");
			return false;
		}

		return true;
	}

	public void onEditTowsClicked(View v) {
		if (IssueTowCheck()) {
			Intent i = new Intent(this, EditTows.class);
			startActivity(i);
		}
	}

	public void onSyncWithPCClicked(final View v) {
		// Syncing is offered only when the sync service reports it has not started. Confirming
		// opens the sync screen and then finishes this one through logout.
		if (SyncService.isNotStarted())
			DialogHelper.showConfirmDialog(this, "Sync with AIMS", "Are you sure you want to sync with AIMS?",
					new DialogHelper.DialogButtonClick() {
						@Override
						public void onClick() {
							Intent i = new Intent(Main.this, Sync.class);
							startActivity(i);
							logout();
						}
					}, DialogHelper.AlertType.two_button);
		else
			DialogHelper.showErrorDialog(this, "Not Ready", "AIMS Sync is not ready to run again. Please try again in 10 seconds.");
	}

	/**
	 * Only the permits license is checked here; badge rights were applied to the button in
	 * onCreate.
	 */
	public boolean SpecialEventsCheck() {
		// Check the license
		if (!Licensing.ValidPOSPermitsLicense()) {
			DialogHelper.showErrorDialog(this, "Error", "Unit currently not licensed to use this feature");
			return false;
		}

		return true;
	}

	public void onSpecialEventsClicked(View v) {
		if (SpecialEventsCheck()) {
			Intent i = new Intent(this, SpecialEventsWizard.class);
			startActivity(i);
		}
	}

	public void onEditPermitsClicked(View v) {
		Intent i = new Intent(this, EditPermits.class);
		startActivity(i);
	}

	public void onStallsClicked(View v) {
		// The offline mode check runs before any screen opens; the lookup screens below are
		// blocked the same way.
		if (AIMSMobile.isOfflineMode()) {
			Toast.makeText(Main.this, "Parking Stalls not available in Offline Mode", Toast.LENGTH_SHORT).show();
		} else {
			// Send the intent to the zones selection screen
			Intent i = new Intent(this, ZonesSelection.class);
			Intent intent = new Intent(this, Stalls.class);
			// The zone selection screen receives the next screen as the INTENT extra, so one
			// selection screen serves several lookups.
			i.putExtra("INTENT", intent);
			startActivity(i);
		}
	}

	public void onParkeonStallsClicked(View v){
		if (AIMSMobile.isOfflineMode()) {
			Toast.makeText(Main.this, "Parking Stalls not available in Offline Mode", Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent(this, ParkeonZoneSelection.class);
			startActivity(i);
		}
	}

	public void onPassesClicked(View v) {
		if (AIMSMobile.isOfflineMode()) {
			Toast.makeText(Main.this, "Vehicle Passes not available in Offline Mode", Toast.LENGTH_SHORT).show();
		} else {
			// Send the intent to the zones selection screen
			Intent i = new Intent(this, ZonesSelection.class);
			Intent intent = new Intent(this, Passes.class);
			i.putExtra("INTENT", intent);
			startActivity(i);
		}
	}

	public void onWhooshPassesClicked(View v) {
		if (AIMSMobile.isOfflineMode()) {
			Toast.makeText(Main.this, "Vehicle Passes not available in Offline Mode", Toast.LENGTH_SHORT).show();
		} else {
			// Send the intent to the zones selection screen
			Intent i = new Intent(this, WhooshZoneSelection.class);
			startActivity(i);
		}
	}

	public void onHitsClicked(View v) {
		if (AIMSMobile.isOfflineMode()) {
			Toast.makeText(Main.this, "Vehicle Hits not available in Offline Mode", Toast.LENGTH_SHORT).show();
		} else {
			try {
				Intent i = new Intent(this, GeoFenceSelection.class);
				startActivity(i);
			} catch (SecurityException ex) {
				Toast.makeText(Main.this, "Error opening the Vehicle Hits screen. Please try again", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onTimingClicked(View v) {
		// Check the location block number
		if (Config.isFieldEnabled(DataFields.LOCATION_BLOCK_NUMBER)) {
			Intent i = new Intent(this, BlockSelection.class);
			startActivity(i);
		} else {
			if (Config.isFieldEnabled(DataFields.LOCATION_DIRECTION)) {
				Intent i = new Intent(this, DirectionSelection.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this, LocationSelection.class);
				startActivity(i);
			}
		}
	}

	public void onPlateSearchClicked(View v) {
		// Plate search needs the same checks as issuing a ticket; the LPR field then chooses the
		// camera over the manual search.
		if (!IssueTicketCheck())
			return;

		if (Config.isFieldEnabled(DataFields.LPR_PLATE_SEARCH_ENABLED)) {
			Intent i = new Intent(Main.this, LPRPortraitCamera.class);
			startActivity(i);
		} else {
			Intent i = new Intent(this, PlateSearch.class);
			startActivity(i);
		}
	}

	public void onLPRPlateSearchClicked(View v) {
		if (!IssueTicketCheck())
			return;

		Intent i = new Intent(Main.this, LPRPortraitCamera.class);
		startActivity(i);
	}

	public void onPassLocationsClicked(View v) {
		Intent intent = new Intent(this, PermitPassLocationSelection.class);
		Intent i = new Intent(this, PermitPasses.class);
		// The pass locations screen is told, through the INTENT extra, to continue to the permit
		// passes list.
		intent.putExtra("INTENT", i);

		startActivity(intent);
	}

	public void onLotUtilizationClicked(View v){
		Intent i = new Intent(this, EditUtilizations.class);
		startActivity(i);
	}

	public void onEditFieldNotesClicked(View v)
	{
		Intent intent = new Intent(this, EditFieldNotes.class);
		startActivity(intent);
	}

	public void onAdminClicked(View v) {
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		// Back never just closes this screen; it asks for confirmation and then logs out.
		DialogHelper.showConfirmDialog(this, getString(R.string.activity_main_logout_title),
				getString(R.string.activity_main_logout_msg),
				new DialogHelper.DialogButtonClick() {
					@Override
					public void onClick() {
						logout();
					}
				},
				DialogHelper.AlertType.two_button
		);
	}

	public void PrintTicketsReport() {
		// Create the issued tickets report
		Report report = new IssuedTicketsReport(this);

		// Make sure we have tickets
		if (report.getPages().length == 0) {
			DialogHelper.showErrorDialog(this, "No tickets on Unit",
					"This unit currently has no unvoided tickets on it");
			return;
		}

		Intent i = new Intent(this, ReportPrinterActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("object", report);
		// The boolean "return" extra is passed along with the report to the printer screen.
		extras.putSerializable("return", true);
		i.putExtras(extras);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (requestCode == Constants.LOGIN_FRAGMENT_REQUEST_CODE) {
			// A result without the data_field extra, including a picker closed with no data, ends
			// the session.
			if (data == null || !data.hasExtra("data_field")) {
				logout();
			} else {
				// The field name comes back from the picker as the same enum name this activity
				// put into the request.
				DataFields field = Enum.valueOf(DataFields.class, data.getStringExtra("data_field"));

				switch (field) {
					case PRECINCTID:
						// Cancelling the first precinct choice logs out. OK continues to signature
						// capture or the panel refresh. Any other result code does nothing.
						if (resultCode == RESULT_CANCELED) {
							logout();
						} else if (resultCode == RESULT_OK) {
							if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE))
								startActivityForResult(new Intent(this, SignatureCapture.class), Constants.SIGNATURE_ACTIVITY_REQUEST_CODE);
							else
								updateBadgeInfo();
						}
						break;
					case CHANGE_PRECINCTID:
						if (resultCode == RESULT_OK) {
							updateBadgeInfo();
						}
						break;
					default:
						break;
				}
			}
		} else if (requestCode == Constants.SIGNATURE_ACTIVITY_REQUEST_CODE) {
			// A captured signature refreshes the badge panel.
			if (resultCode == RESULT_OK) {
				updateBadgeInfo();
			} else if (resultCode == RESULT_CANCELED) {
				try {
					// Get all the active precincts for this agency
					DataFile.DataFileTable precincts = DataFiles.Precincts.Select(
							new DataFile.WhereCriteria() {
								@Override
								public boolean returnRow(DataFile.DataFileRow row) {
									return (Boolean) row.getField("ACTIVE").getValue()
											&& ((Integer) row.getField("AGENCYID").getValue()).intValue() == AIMSMobile.getAgencyID().intValue();
								}
							});

					// After a cancelled signature, precincts are looked up again. Zero or several
					// active ones reopen the picker when the precinct field is on. Otherwise the
					// single precinct is set and the session ends.
					if (precincts.rows.length != 1 && Config.isFieldEnabled(DataFields.PRECINCTID)) {
						// Either we have multiple active precincts or none
						Intent i = new Intent(this, EDCFragmentDialogActivity.EDCLoginFragmentDialog.class);
						Bundle extras = new Bundle();
						extras.putString("data_field", DataFields.PRECINCTID.toString());
						i.putExtras(extras);
						startActivityForResult(i, Constants.LOGIN_FRAGMENT_REQUEST_CODE);
					} else {
						// If we only have one, just silently set it. With the precinct field off there
						// may be none, and then none is set.
						if (precincts.rows.length == 1)
							AIMSMobile.setPrecinctID((Integer) precincts.rows[0].getField("PRECINCTID").getValue());
						logout();
					}
				} catch (Exception ex) {
					DialogHelper.showErrorDialog(this, "Error", "Error loading precinct...");
					logout();
				}
			}
		}
	}

	public void logout() {
		// Logout resets the default_to_keyboard setting and then finishes this activity.
		SharedPreferencesAccessor.SettingPreferencesAccessor prefs = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
		prefs.putBoolean("default_to_keyboard", false);

		finish();
	}
}
