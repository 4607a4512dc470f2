/*
 * Receives vehicle hit data shared into the app as an XML file, uploads it to the AIMS server and
 * opens the ticket screen prefilled from the hit the server returns. onCreate checks feature
 * flags, licences, offline mode, the received clip and the version, then reads the file into the
 * xml field. It then prompts login, picks a precinct, or goes straight to uploadAndTicket. Login
 * and signature screens answer through onActivityResult, which re-enters the same chain until
 * uploadAndTicket runs on a background thread. There uploadAndClaim zips the XML, SendHitFile
 * sends it in retried chunks and finalizes it, and the returned VehicleHit is mapped onto a
 * Ticket.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TimeCheckInfo;
import com.garroro.aimsmobile.data.VehicleHit;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.login.SignatureCapture;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HitsDeepLink extends AIMSMobileActivity {

	/**
	 * Request code for the login dialog used to choose a precinct; its result is routed by the
	 * data_field extra in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 2;

	/**
	 * Request code for signature capture; OK continues to upload, cancel falls back to precinct
	 * handling.
	 */
	private static final int REQUEST_TICKET_ISSUER_SIGNATURE = 10;

	/**
	 * Text of the received hit file, set once in onCreate and read later by uploadAndClaim on the
	 * background thread; empty means nothing usable arrived.
	 */
	private String xml = "";

	private String filepath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseCrashlytics.getInstance().log("HitsDeepLink.onCreate() called");

		setContentView(R.layout.activity_hits_deeplink);

		Intent intent = getIntent();
		// The hit file arrives as the URI of the first clip item, not as the intent's data URI.
		ClipData clip = intent.getClipData();

		// Hits need the HITS_ENABLED field plus at least one of the two licences; each failed
		// check here shows a toast and finishes.
		if (!Config.isFieldEnabled(DataFields.HITS_ENABLED) || (!Licensing.ValidEnforcementAPILicense() && !Licensing.ValidLPRLicense())) {
			Toast.makeText(HitsDeepLink.this, "Vehicle Hits not enabled",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else if (AIMSMobile.isOfflineMode()) {
			Toast.makeText(HitsDeepLink.this, "Vehicle Hits not available in Offline Mode",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else if (clip == null || clip.getItemCount() < 1) {
			Toast.makeText(HitsDeepLink.this, "Vehicle Hit Data not received",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			Version minversion = new Version();
			if (!minversion.isGreaterThanOrEqual("9.0.31.1")) {
				Toast.makeText(HitsDeepLink.this, "AIMS Server version inadequate for Mobile Hits",
						Toast.LENGTH_SHORT).show();
				this.finish();
			} else {
				Uri uri = clip.getItemAt(0).getUri();

				// try reading the file
				try {
					// readFromFile returns an empty string when opening or reading fails, so the
					// empty check below also covers that case.
					xml = readFromFile(uri);
				} catch (Exception ex) {
					Toast.makeText(HitsDeepLink.this, "Error opening hit file",
							Toast.LENGTH_SHORT).show();
					this.finish();
				}

				// ensure xml data is available
				if (xml == null || xml.isEmpty()) {
					Toast.makeText(HitsDeepLink.this, "No Hit Data received",
							Toast.LENGTH_SHORT).show();
					this.finish();
				} else {
					// handle navigation, login, etc
					if (cleared() || AIMSMobile.getAgencyID() == null) {
						// With no agency known, or when cleared() is true, login comes first; its
						// callback moves on to precinct selection only if no precinct is set yet.
						promptLogin(new DialogHelper.DialogButtonClick() {

							@Override
							public void onClick() {
								if (AIMSMobile.getPrecinctID() == null)
									setPrecinct();
							}

						});
					} else if (AIMSMobile.getPrecinctID() == null)
						setPrecinct();
					else {
						// upload hit data and process - will start Ticket activity
						uploadAndTicket();
					}
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			// The data_field extra tells which login dialog answered; a missing extra or no data
			// is treated like a cancel and ends in logout.
			if (data != null && data.hasExtra("data_field")) {
				switch (Enum.valueOf(DataFields.class, data.getStringExtra("data_field"))) {
					case PRECINCTID:
						// Cancelling the precinct choice abandons the hit; accepting it leads to
						// signature capture when ISSUER_SIGNATURE is enabled, otherwise straight
						// to upload.
						if (resultCode == RESULT_CANCELED) {
							logout();
						} else if (resultCode == RESULT_OK) {
							if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE)) {
								startActivityForResult(new Intent(HitsDeepLink.this, SignatureCapture.class),
										REQUEST_TICKET_ISSUER_SIGNATURE);
							} else {
								// process login
								uploadAndTicket();
							}
						}
						break;
					case CHANGE_PRECINCTID:
						// A precinct change continues only on OK; any other result does nothing
						// here.
						if (resultCode == RESULT_OK) {
							// process login
							uploadAndTicket();
						}
						break;
					default:
						break;
				}
			} else
				logout();
		} else if (requestCode == REQUEST_TICKET_ISSUER_SIGNATURE) {
			if (resultCode == RESULT_OK) {
				// process login
				uploadAndTicket();
			} else if (resultCode == RESULT_CANCELED) {
				// Declining the signature reopens precinct selection when the agency has other
				// than exactly one active precinct and PRECINCTID is enabled; otherwise the first
				// precinct is stored and the activity closes. With no rows and PRECINCTID
				// disabled, rows[0] throws and the catch shows the error dialog.
				try {
					DataFile.DataFileTable precincts = DataFiles.Precincts.Select(new DataFile.WhereCriteria() {
						@SuppressWarnings("unchecked")
						@Override
						public boolean returnRow(DataFile.DataFileRow row) {
							// Keeps rows that are ACTIVE and belong to the current agency; the
							// casts rely on those fields holding Boolean and int values.
							return ((Boolean)row.getField("ACTIVE").getValue() == true
									&& (int) row.getField("AGENCYID").getValue() == AIMSMobile.getAgencyID());
						}
					});
					if (precincts.rows.length != 1 && Config.isFieldEnabled(DataFields.PRECINCTID)) {
						final Intent intent = new Intent(HitsDeepLink.this,
								EDCFragmentDialogActivity.EDCLoginFragmentDialog.class);
						Bundle bndlAnimation = new Bundle();
						bndlAnimation.putString("data_field", DataFields.PRECINCTID.toString());
						intent.putExtras(bndlAnimation);
						startActivityForResult(intent, REQUEST_LOGIN);
					} else {
						AIMSMobile.setPrecinctID((Integer) precincts.rows[0].getField("PRECINCTID").getValue());
						logout();
					}
				} catch (Exception ex) {
					DialogHelper.showErrorDialog(HitsDeepLink.this, "Error", "Error loading precinct...");
					logout();
				}
			}
		}
	}

	/**
	 * Resets the default_to_keyboard setting to false and finishes the activity; the cancel and
	 * precinct-error paths end here.
	 */
	private void logout() {
		// Change the default_to_keyboard value here!
		SharedPreferencesAccessor.SettingPreferencesAccessor settings = new SharedPreferencesAccessor.SettingPreferencesAccessor(
				AIMSMobile.context);
		settings.putBoolean("default_to_keyboard", false);
		this.finish();
	}

	/**
	 * Chooses the precinct for the hit: with exactly one active precinct for the agency, or with
	 * PRECINCTID disabled, the first row is taken; otherwise the login dialog lets the user choose
	 * and onActivityResult continues. For example, three active precincts with PRECINCTID enabled
	 * opens the dialog, while one is set directly.
	 */
	private void setPrecinct() {
		try {
			DataFile.DataFileTable precincts = DataFiles.Precincts.Select(new DataFile.WhereCriteria() {
				@SuppressWarnings("unchecked")
				@Override
				public boolean returnRow(DataFile.DataFileRow row) {
					return ((Boolean)row.getField("ACTIVE").getValue() == true
							&& (int) row.getField("AGENCYID").getValue() == AIMSMobile.getAgencyID());
				}
			});
			if (precincts.rows.length == 0 && Config.isFieldEnabled(DataFields.PRECINCTID)) {
				DialogHelper.showErrorDialog(HitsDeepLink.this, "Error",
						"No active precincts available");
			}
			// With zero precincts the error above is shown and this dialog still opens, because
			// zero also differs from one.
			if (precincts.rows.length != 1 && Config.isFieldEnabled(DataFields.PRECINCTID)) {
				final Intent intent = new Intent(HitsDeepLink.this,
						EDCFragmentDialogActivity.EDCLoginFragmentDialog.class);
				Bundle bndlAnimation = new Bundle();
				bndlAnimation.putString("data_field", DataFields.PRECINCTID.toString());
				intent.putExtras(bndlAnimation);
				startActivityForResult(intent, REQUEST_LOGIN);
			} else {
				AIMSMobile.setPrecinctID((Integer) precincts.rows[0].getField("PRECINCTID").getValue());
				// Signature capture, when enabled, comes before upload, and its result returns
				// through onActivityResult.
				if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE)) {
					startActivityForResult(new Intent(HitsDeepLink.this, SignatureCapture.class),
							REQUEST_TICKET_ISSUER_SIGNATURE);
				} else {
					uploadAndTicket();
				}
			}
		} catch (Exception ex) {
			DialogHelper.showErrorDialog(HitsDeepLink.this, "Error", "Error loading precinct...");
			logout();
		}
	}

	private void uploadAndTicket() {
		// run API calls on a background thread
		Thread thread = new Thread(new Runnable() {
			public void run() {
				VehicleHit hit;

				try {
					hit = uploadAndClaim();

					// setup ticket activity intent
					final Intent intent = new Intent(HitsDeepLink.this,
							IssueTicket.class);

					if (hit != null) {
						final Ticket ticket = new Ticket();

						// Plate and state come from the first read only; with no reads they stay
						// unset.
						if (hit.reads.length > 0) {
							ticket.Vehicle.PlateNumber = hit.reads[0].PlateNumber;
							ticket.Vehicle.stateid = hit.reads[0].stateid;
						}
						ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
						ticket.Location.precinctid = AIMSMobile.getPrecinctID();

						// check if we need to do time checks
						try {
							// A hit type with CODE equal to O, ignoring case, marks hits needing a
							// time check; if this hit has that type, the first read's date becomes
							// the chalk time. Any failure here is swallowed so the ticket still
							// opens.
							DataFile.DataFileTable hitTypes = DataFiles.VehicleHitTypes.Select(new String[]{"HITTYPEID", "CODE"}, new DataFile.WhereCriteria() {
								public boolean returnRow(DataFile.DataFileRow row) {
									if (((String)row.getField("CODE").getValue()).equalsIgnoreCase("O"))
										return true;
									else
										return false;
								}
							});
							if (hitTypes.rows.length > 0) {
								int hittypeid = (int)hitTypes.rows[0].getField("HITTYPEID").getValue();
								if (hit.hittypeid == hittypeid) {
									TimeCheckInfo timecheck = new TimeCheckInfo();
									timecheck.chalkTime = hit.reads[0].readDate;
									ticket.timeCheckInfo = timecheck;
								}
							}
						} catch (Exception ex) {}

						try {
							// see if we can pull out a valid beat
							if (hit.geofenceid != null) {
								// A geofence found by id fills block and direction; the street
								// comes from the linked location's description, or, when no
								// location is linked and HITS_GEOFENCE_AS_STREET is off, from the
								// geofence's own description.
								DataFile.DataFileTable geofences =  DataFiles.GeoFences.Select(hit.geofenceid);
								if (geofences.rows.length == 1) {
									ticket.Location.BlockNumber = (String)geofences.rows[0].getField("BLOCK").getValue();
									ticket.Location.directionid = (Integer)geofences.rows[0].getField("DIRECTIONID").getValue();

									Integer locationid = (Integer)geofences.rows[0].getField("LOCATIONID").getValue();
									try {
										if (locationid != null) {
											DataFile.DataFileTable locations = DataFiles.Locations.Select(new String[]{"LOCATIONID", "DESCRIPTION"}, new DataFile.WhereCriteria() {
												public boolean returnRow(DataFile.DataFileRow row) {
													// locationid is captured by the anonymous class and
													// unboxed for the comparison.
													return (int)row.getField("LOCATIONID").getValue() == locationid;
												}
											});
											if (locations.rows.length == 1)
												ticket.Location.Street = (String)locations.rows[0].getField("DESCRIPTION").getValue();
										} else {
											// optional geofence to location conversion
											if (!Config.isFieldEnabled(DataFields.HITS_GEOFENCE_AS_STREET))
												ticket.Location.Street = (String)geofences.rows[0].getField("DESCRIPTION").getValue();
										}
									} catch (Exception ex) {}
								}
							}
						} catch (Exception ex) {}

						// see if we can set the violation
						try {
							// The hit type's own VIOLCODEID fills violation slot 0 first; a
							// matched suggested code below overwrites the same slot, so if the
							// type gives 12 and the suggestion matches id 40, the ticket ends with
							// 40.
							DataFile.DataFileRow hittype = DataFiles.VehicleHitTypes.Select(hit.hittypeid).rows[0];
							if (hittype.getField("VIOLCODEID").getValue() != null)
								ticket.setViolation(0, new ViolationInfo((Integer)hittype.getField("VIOLCODEID").getValue()), false);
						} catch (DataFileException | ArrayIndexOutOfBoundsException dfex) {}
						try {
							if (hit.SuggestedViolationCode != null) {
								DataFile.DataFileTable codes = DataFiles.Violations.Select(new DataFile.WhereCriteria() {
									@Override
									public boolean returnRow(DataFile.DataFileRow row) {
										// Suggested codes match the CODE column ignoring case; the
										// first matching row is used.
										return ((String)row.getField("CODE").getValue()).compareToIgnoreCase(hit.SuggestedViolationCode) == 0;
									}
								});
								if (codes.rows.length > 0)
									ticket.setViolation(0, new ViolationInfo((Integer)codes.rows[0].getField("VIOLCODEID").getValue()), false);
							}
						} catch (DataFileException dfex) {}

						// set vhitid for use after submission
						ticket.vhitid = hit.vhitid;

						intent.putExtra("ticket", ticket);
					}
					// Opens IssueTicket and finishes so this activity is not left behind it.
					startActivity(intent);
					finish();
				} catch (AIMSAPIConnectException apiex) {
					// Connection errors and any other failure show different toasts; both end the
					// activity without a ticket.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(HitsDeepLink.this, "Error importing hit data", Toast.LENGTH_LONG).show();
						}
					});
					finish();
				} catch (Exception ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(HitsDeepLink.this, "Error loading hit data", Toast.LENGTH_LONG).show();
						}
					});
					finish();
				}
			}
		});

		// Start the thread
		thread.start();
	}

	private VehicleHit uploadAndClaim() throws AIMSAPIConnectException {
		// getBytes uses the platform default charset for the temp XML file.
		byte[] buffer = xml.getBytes();

		File xmlfile = null;
		try {
			// Create the text message
			xmlfile = new File(AIMSMobile.tempDir, "SenSenHit.xml");
			xmlfile.createNewFile();
			FileOutputStream fos = new FileOutputStream(xmlfile);
			fos.write(buffer);
			fos.close();

			// zip the data file
			File zippedFile = new File(AIMSMobile.tempDir, getUploadName());
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zippedFile)));

			// Add serial number to zip file
			out.putNextEntry(new ZipEntry("SerialNumber.txt"));
			out.write(Misc.getSerialNumber(HitsDeepLink.this).getBytes());
			out.closeEntry();

			// Add license file for server-side identification
			out.putNextEntry(new ZipEntry(Licensing.GetLicenseKeyFile().getName()));
			InputStream in = new FileInputStream(Licensing.GetLicenseKeyFile()
					.toString());
			buffer = new byte[16384];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.closeEntry();

			// Add data file to zip file
			String filename = xmlfile.getName(); // becomes the server file name
			out.putNextEntry(new ZipEntry(filename));
			in = new FileInputStream(xmlfile.toString());
			buffer = new byte[16384];
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.closeEntry();

			out.close();

			// delete the text message
			xmlfile.delete();

			VehicleHit hit;
			try {
				// The finally deletes the zip whether sending succeeds or throws.
				hit = SendHitFile(zippedFile);
			} finally {
				// delete the uploaded zip file
				zippedFile.delete();
			}

			return hit;
		} catch (IOException e) {
			throw new AIMSAPIConnectException(e);
		}
	}

	private String getUploadName() {
		SharedPreferencesAccessor.SettingPreferencesAccessor settings = new SharedPreferencesAccessor.SettingPreferencesAccessor(
				HitsDeepLink.this);
		// The name joins a fixed prefix, the device unit id setting (default 0) and a timestamp,
		// so unit 7 yields prefix.7.timestamp.zip.
		return "SenSenHit." + settings.getString(R.string.setting_device_unitid, "0") + "." + FileUtils.getFileNameTimeStamp() + ".zip";
	}

	private VehicleHit SendHitFile(File file) throws AIMSAPIConnectException {
		// get instance of AIMS API
		AIMSAPI API = new AIMSAPI(this);
		// Sends only when the API reports itself available; otherwise fails at once with the
		// OFFLINE reason.
		if (!API.isAvailable())
			throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.OFFLINE);

		try {
			// generate MD5 hash
			String hash = Misc.calculateMD5(file);

			VehicleHit hit = null;

			byte[] buffer = new byte[45056];
			BufferedInputStream bufIn = new BufferedInputStream(
					new FileInputStream(file));
			int read;
			while ((read = bufIn.read(buffer, 0, buffer.length)) > 0) {
				// adjust buffer so we are sending the correct amount of data
				// this
				// is important for the last set of data read from the file
				// which
				// is not likely to be the entire buffer.length we set
				if (read != buffer.length) {
					// Trims the last chunk to its real length: a 100000-byte zip goes out as
					// 45056, 45056, then 9888 bytes.
					byte[] newbuf = new byte[read];
					System.arraycopy(buffer, 0, newbuf, 0, read);
					buffer = newbuf;
				}

				// attempt to upload - retry up to 5 times
				for (int i = 0; i < 5; i++) {
					try {
						// A false return is turned into an exception so it counts as a failed
						// attempt; the fifth failure closes the stream and rethrows.
						if (!API.SendPartialSenSenHit(file.getName(), buffer))
							throw new AIMSAPIConnectException(
									AIMSAPIConnectException.Reasons.Exception);
						break;
					} catch (AIMSAPIConnectException apiex) {
						// only continue on fail for the first 4 attempts
						if (i == 4) {
							bufIn.close();
							// rethrow the exception
							throw new AIMSAPIConnectException(apiex);
						}
					}
				}
			}

			// File is done being uploaded, close it
			try {
				bufIn.close();
			} catch (IOException e) {
			}

			// finalize the file
			try {
				// try upload with hash to force file verification
				hit = API.FinalizeSenSenHit(file.getName(), hash);
				// A null hit throws a plain Exception that the catch below does not take, so it
				// goes to the outer handler without the no-hash attempt.
				if (hit == null)
					throw new Exception();
			} catch (AIMSAPIConnectException apiex) {
				// try file finalizing without hash - may be older server
				hit = API.FinalizeSenSenHit(file.getName());
				if (hit == null)
					throw new Exception();
			}

			return hit;
		} catch (Exception ex) {
			throw new AIMSAPIConnectException(ex);
		}
	}

	// reads the passed file and returns the text within it
	private String readFromFile(Uri uri) throws Exception {

		// On a read failure the toast and finish happen here and an empty string is returned; the
		// URI is then deleted through the content resolver either way, with delete failures
		// ignored.
		String ret = "";
		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(uri);
			ret = convertStreamtoString(inputStream);
			inputStream.close();
		} catch (Exception ex) {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
			Toast.makeText(HitsDeepLink.this, "Error reading Hit file",
					Toast.LENGTH_SHORT).show();
			this.finish();
		}
		// try to delete the file
		try {
			getContentResolver().delete(uri, null, null);
		} catch (Exception ex) {
			// couldn't delete the file
		}

		return ret;
	}

	private String convertStreamtoString(InputStream stream) throws Exception {
		BufferedReader r = new BufferedReader(
				(new InputStreamReader(stream)));
		StringBuilder total = new StringBuilder();
		String line;
		// readLine drops line breaks, so lines are joined with no separator: lines a and b become
		// ab.
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		r.close();
		return total.toString();
	}

}
