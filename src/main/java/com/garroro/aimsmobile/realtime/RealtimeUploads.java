/*
 * Pushes newly recorded data from the device's growing XML logs, media directories and timing
 * database to the server in small increments. Each log method compares the file's length with a
 * stored byte offset and copies only the bytes past that offset into a temp file. It zips that
 * file with the device serial number and the license key file under a name from getTickupName,
 * then passes the zip to SyncService.SendTickupFile. Media methods use a last-modified timestamp
 * as their mark instead, and the delete methods read file names from a log and ask the API to
 * delete attachments that are no longer present locally. Every mark is kept in a static field that
 * caches it, loaded lazily from realtime preferences when the field is null and written back after
 * each advance. ResetValues zeroes the stored offsets and nulls the cached ones, and an
 * IOException while building a zip is rethrown as a connect exception, leaving that mark where it
 * was.
 */
package com.garroro.aimsmobile.realtime;

import android.content.Context;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.sync.SyncService;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.Version;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.garroro.aimsmobile.util.DataFiles.*;

/**
 * A class to host functions for real time data uploads.
 */
@SuppressWarnings("unused")
public class RealtimeUploads {

	/**
	 * Monitor held by ResetValues while it clears the offsets. None of the CheckAndSend methods in
	 * this class synchronize on it themselves.
	 */
	public final static Object realtime_lock = new Object();

	/**
	 * Failure limit used only by the complied-observation and observation-void uploads. After this
	 * many failed sends in a row, the pending chunk is passed over by moving the offset past it,
	 * so one rejected chunk does not hold back later data on every call.
	 */
	public final static int MAX_SYNC_ATTEMPTS = 5;

	// **************************************************************************************************************
	// VARIABLES
	// **************************************************************************************************************

	// LAST BYTE SENT
	private static Long tickets_xml_last_byte_sent;
	/**
	 * Cached byte offsets into each XML log. Null means not loaded yet, and the matching method
	 * fills the field from its preference key (default 0) on first use. After that the field, not
	 * the preference, sets the read position until ResetValues nulls it again.
	 */
	private static Long ticket_observations_xml_last_byte_sent;
	private static Long ticket_voids_xml_last_byte_sent;
	/**
	 * The deleted-media offsets count bytes just like the XML offsets, though the delete methods
	 * read the pending part line by line.
	 */
	private static Long ticket_deleted_images_last_byte_sent;
	private static Long ticket_deleted_videos_last_byte_sent;
	private static Long ticket_deleted_audio_notes_last_byte_sent;
	private static Long tows_xml_last_byte_sent;
	private static Long tow_voids_xml_last_byte_sent;
	private static Long permit_xml_last_byte_sent;
	private static Long permit_voids_xml_last_byte_sent;
	private static Long permit_validations_xml_last_byte_sent;
	/**
	 * Plays the same role as the offsets above for the lot-count log, despite the shorter name.
	 */
	private static Long lot_count_xml_sent;
	private static Long field_notes_xml_last_byte_sent;
	private static Long issued_obs_tickets_xml_last_byte_sent;
	private static Long complied_observations_xml_last_byte_sent;
	private static Long observation_voids_xml_last_byte_sent;

	/**
	 * Suffix appended to each zip name and incremented on every call to getTickupName, so two zips
	 * built with the same timestamp still get different names. It returns to 0 only through
	 * resetTickupIncrement.
	 */
	private static int tickup_increment = 0;

	// LAST DATE IMAGE SENT
	private static Long ticket_added_images_last_date_sent;

	// LAST DATE VIDEO SENT
	private static Long ticket_added_videos_last_date_sent;

	// LAST DATE SIGNATURE SENT
	private static Long ticket_signatures_last_date_sent;

	// LAST DATE AUDIO NOTE SENT
	private static Long ticket_added_audio_notes_last_date_sent;

	/**
	 * Zeroes the stored byte offsets and the two sync attempt counters. It then nulls the cached
	 * offsets, so each affected CheckAndSend method reloads the now-zero preference on its next
	 * call and resends its log from the first byte. The media date marks, the deleted-video and
	 * deleted-audio offsets and the zip name counter are left as they are.
	 */
	public static void ResetValues( Context context )
	{
		// Holding realtime_lock makes the preference writes and the clearing of the caches a
		// single step for any other code that synchronizes on the same lock.
		synchronized( realtime_lock )
		{
			// Each accessor instance is built from the context, so the values written here are the
			// ones the upload methods read through their own accessors.
			SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );

			settings.putInt( R.string.realtime_complied_observations_num_sync_attempts, 0 );
			settings.putInt( R.string.realtime_observation_voids_num_sync_attempts, 0 );

			settings.putLong( R.string.realtime_ticket_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_ticket_observations_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_ticket_voids_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_ticket_images_deleted_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_tow_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_tow_voids_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_permit_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_permit_voids_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_permit_validations_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_lot_counts_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_field_note_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_issued_obs_ticket_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_complied_observations_last_byte_sent, 0 );
			settings.putLong( R.string.realtime_observation_voids_last_byte_sent, 0 );

			// The caches are nulled rather than zeroed so the next call reads the preference
			// again. Zeroing only the preferences would leave the old cached offsets in charge,
			// because the upload methods read the preference only while their field is null.
			tickets_xml_last_byte_sent = null;
			ticket_observations_xml_last_byte_sent = null;
			ticket_voids_xml_last_byte_sent = null;
			tows_xml_last_byte_sent = null;
			tow_voids_xml_last_byte_sent = null;
			permit_xml_last_byte_sent = null;
			permit_voids_xml_last_byte_sent = null;
			permit_validations_xml_last_byte_sent = null;
			ticket_deleted_images_last_byte_sent = null;
			lot_count_xml_sent = null;
			field_notes_xml_last_byte_sent = null;
			issued_obs_tickets_xml_last_byte_sent = null;
			complied_observations_xml_last_byte_sent = null;
			observation_voids_xml_last_byte_sent = null;
		}
	}

	/**
	 * Restarts the zip name suffix at 0. Names stay distinct afterwards only as long as the
	 * timestamp part differs from that of zips built before the reset.
	 */
	public static void resetTickupIncrement() { tickup_increment = 0; }

	/**
	 * Builds the name from the device unit id setting ("0" when unset), the file-name timestamp
	 * and the counter, incremented after it is used. Example: unit id 12 and counter 3 give
	 * "Tickup.12.<timestamp>-3.zip" and leave the counter at 4.
	 */
	private static String getTickupName( SharedPreferencesAccessor.SettingPreferencesAccessor settings )
	{
		return "Tickup." + settings.getString( R.string.setting_device_unitid, "0" ) + "." + FileUtils.getFileNameTimeStamp() + "-" + (tickup_increment++) + ".zip";
	}

	// **************************************************************************************************************
	// UTILITY FUNCTIONS
	// **************************************************************************************************************

	public static void VerifyLicense( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Throws the invalid-license connect exception only when both checks fail: the API is not
		// available and the license key does not validate. While the API is available the key is
		// not checked at all. The context argument is not read.
		if( !aimsAPI.isAvailable() && !Licensing.ValidateLicenseKey( false ) )
			throw new AIMSAPIConnectException( AIMSAPIConnectException.Reasons.INVALID_LICENSE );
	}

	// **************************************************************************************************************
	// TICKETS
	// **************************************************************************************************************

	// TICKET ISSUE
	public static void CheckAndSendTickets( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// If the log file is missing, nothing was ever recorded, so the method returns before
		// touching preferences or the API.
		if( !Tickets_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( tickets_xml_last_byte_sent == null ) tickets_xml_last_byte_sent = settings.getLong( R.string.realtime_ticket_last_byte_sent, 0 );

		// The ticket log lock is held only while the length is read, so the size used below is one
		// consistent snapshot. Bytes appended after the unlock wait for the next call.
		AIMSMobile.ticketXMLLock.lock();
		// difference is the number of unsent bytes. Example: log length 1500 and offset 1200 give
		// 300. A log that is not longer than the offset gives zero or less, and then nothing is
		// sent or stored.
		int difference = (int) (Tickets_xml.length() - tickets_xml_last_byte_sent);
		AIMSMobile.ticketXMLLock.unlock();

		// When the API is unavailable the method does nothing and the offset stays put, so the
		// same bytes are picked up on a later call.
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				// Skipping to the offset puts the read position at the first unsent byte. If skip
				// stops short, the method returns with the offset unchanged.
				FileInputStream fis = new FileInputStream( Tickets_xml );

				int bytes_skipped = (int)fis.skip( tickets_xml_last_byte_sent );
				if( bytes_skipped != tickets_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				// A single read call fills the buffer with the difference bytes counted above.
				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			// This version check picks the transport. At or above the given version string the
			// chunk goes as a zipped file; below it, the bytes go to IssueTickets as a string.
			if( new Version().isGreaterThanOrEqual( "9.0.27.8" ) )
			{
				try {
					// The chunk is written to a temp file named Tickets.xml so the zip entry
					// carries that name. The temp file is deleted once the zip is closed.
					File tickets_file = new File( AIMSMobile.tempDir, "Tickets.xml" );
					tickets_file.createNewFile();
					FileOutputStream tickets_fos = new FileOutputStream ( tickets_file );
					tickets_fos.write( bytes );
					tickets_fos.close();

					File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

					ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

					ZipEntry ze;
					FileInputStream fis;
					byte[] buffer;
					int count;

					// This zip layout is shared by every upload in this class: an entry named
					// SerialNumber.txt holding the device serial, then the license key file under
					// its own name, then the data.
					ze = new ZipEntry( "SerialNumber.txt" );
					tickup_zos.putNextEntry( ze );
					tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
					tickup_zos.closeEntry();

					ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
					tickup_zos.putNextEntry( ze );

					fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
					// Copies in 16 KB blocks until read returns -1 at the end of the file.
					buffer = new byte[16384];
					while( (count = fis.read( buffer )) != -1 )
						tickup_zos.write( buffer, 0, count );
					fis.close();
					tickup_zos.closeEntry();

					ze = new ZipEntry( tickets_file.getName() );
					tickup_zos.putNextEntry( ze );

					fis = new FileInputStream( tickets_file.toString() );
					buffer = new byte[16384];
					while( (count = fis.read( buffer )) != -1 )
						tickup_zos.write( buffer, 0, count );
					fis.close();
					tickup_zos.closeEntry();

					// Closing the zip writes its central directory, so this must happen before the
					// file is sent.
					tickup_zos.close();
					tickets_file.delete();

					// The boolean result of SendTickupFile is not read in this method. The offset
					// below advances whenever this block finishes without an IOException.
					SyncService.SendTickupFile( tickup_file, aimsAPI );
					tickup_file.delete();
				}
				catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
			}
			else
			{
				// Turns the chunk back into text using the platform default charset before passing
				// it to the API.
				aimsAPI.IssueTickets( new String( bytes ) );
			}
			// Reached only when the chosen send path ran without throwing. An IOException above
			// becomes a connect exception and leaves both the cached and the stored offset
			// unchanged. Example: 1200 + 300 = 1500, which matches the length snapshot.
			tickets_xml_last_byte_sent += difference;

			settings.putLong( R.string.realtime_ticket_last_byte_sent, tickets_xml_last_byte_sent );
		}
	}

	// TICKET ISSUE OBSERVATONS
	public static void CheckAndSendTicketObservations( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Uses the same incremental scheme as the ticket upload, but the data is always zipped:
		// there is no version check and no file lock around the length read.
		if( !TicketObservations_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( ticket_observations_xml_last_byte_sent == null )
			ticket_observations_xml_last_byte_sent = settings.getLong( R.string.realtime_ticket_observations_last_byte_sent, 0 );

		// Example: with an offset of 0 on a 2048-byte log, the whole file is the pending chunk.
		int difference = (int) (TicketObservations_xml.length() - ticket_observations_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() ) {
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( TicketObservations_xml );

				// A short skip means the file no longer reaches the offset. Returning keeps the
				// mark, so nothing is counted as sent.
				int bytes_skipped = (int)fis.skip( ticket_observations_xml_last_byte_sent );
				if( bytes_skipped != ticket_observations_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try {
				// The temp file name TicketObservations.xml becomes the name of the zip entry the
				// server receives.
				File tickets_file = new File( AIMSMobile.tempDir, "TicketObservations.xml" );
				tickets_file.createNewFile();
				FileOutputStream tickets_fos = new FileOutputStream ( tickets_file );
				tickets_fos.write( bytes );
				tickets_fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( tickets_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( tickets_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				tickets_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
			// The offset advances once the zip is built and the send call has returned, whatever
			// that call reported.
			ticket_observations_xml_last_byte_sent += difference;

			settings.putLong( R.string.realtime_ticket_observations_last_byte_sent, ticket_observations_xml_last_byte_sent );
		}
	}

	// TICKET COMPLIED OBSERVATONS
	public static void CheckAndSendCompliedObservations( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Unlike most log uploads here, this one counts consecutive failed sends in preferences.
		// The offset moves only after a successful send or after MAX_SYNC_ATTEMPTS failures.
		if( !CompliedObservations_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( complied_observations_xml_last_byte_sent == null )
			complied_observations_xml_last_byte_sent = settings.getLong( R.string.realtime_complied_observations_last_byte_sent, 0 );

		// Holds the result of SendTickupFile, which decides which branch updates the preferences
		// below.
		boolean successful = false;
		// Each retry recomputes difference from the current length, so a retried chunk also
		// includes anything appended to the log since the failed attempt.
		int difference = (int) (CompliedObservations_xml.length() - complied_observations_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[ difference ];

			try
			{
				FileInputStream fis = new FileInputStream( CompliedObservations_xml );

				// If the skip falls short, the method returns before any zip is built and before
				// the attempt counter changes.
				int bytes_skipped = (int)fis.skip( complied_observations_xml_last_byte_sent );
				if( bytes_skipped != complied_observations_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) {}

			try
			{
				// Create the zip file
				File complied_observations_file = new File( AIMSMobile.tempDir, "CompliedObservations.xml" );
				// The temp file is named CompliedObservations.xml, and that name becomes the data
				// entry name in the zip.
				complied_observations_file.createNewFile();

				FileOutputStream complied_observations_fos = new FileOutputStream ( complied_observations_file );
				complied_observations_fos.write( bytes );
				complied_observations_fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );
				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				// Add the serial number
				ze = new ZipEntry("SerialNumber.txt");
				tickup_zos.putNextEntry(ze);
				tickup_zos.write(Misc.getSerialNumber(context).getBytes());
				tickup_zos.closeEntry();

				// Add the license file
				ze = new ZipEntry(Licensing.GetLicenseKeyFile().getName());
				tickup_zos.putNextEntry(ze);

				fis = new FileInputStream(Licensing.GetLicenseKeyFile().toString());
				buffer = new byte[16384];
				while ((count = fis.read(buffer)) != -1)
					tickup_zos.write(buffer, 0, count);
				fis.close();
				tickup_zos.closeEntry();

				// Add the complied observations file
				ze = new ZipEntry(complied_observations_file.getName());
				tickup_zos.putNextEntry(ze);

				fis = new FileInputStream(complied_observations_file.toString());
				buffer = new byte[16384];
				while ((count = fis.read(buffer)) != -1)
					tickup_zos.write(buffer, 0, count);
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				complied_observations_file.delete();

				// Send the file
				successful = SyncService.SendTickupFile( tickup_file, aimsAPI );
				// The zip is deleted whether or not the send worked. A retry rebuilds it from the
				// log, starting at the unchanged offset.
				tickup_file.delete();

				// A success resets the attempt counter, so the limit applies only to failures that
				// follow one another.
				if( successful )
				{
					complied_observations_xml_last_byte_sent += difference;
					settings.putLong( R.string.realtime_complied_observations_last_byte_sent, complied_observations_xml_last_byte_sent );
					settings.putInt( R.string.realtime_complied_observations_num_sync_attempts, 0 );
				}
				else
				{
					// Counting example with MAX_SYNC_ATTEMPTS at 5: failures one to four store 1
					// to 4 and keep the offset. The fifth failure reaches 5, moves the offset past
					// the chunk as if it had been sent, and resets the counter to 0.
					int attempts = settings.getInt( R.string.realtime_complied_observations_num_sync_attempts, 0 ) + 1;
					if( attempts >= MAX_SYNC_ATTEMPTS )
					{
						// The chunk is abandoned here: the server never confirmed it, but the
						// offset moves on so newer data can be sent.
						complied_observations_xml_last_byte_sent += difference;
						settings.putLong( R.string.realtime_complied_observations_last_byte_sent, complied_observations_xml_last_byte_sent );
						settings.putInt( R.string.realtime_complied_observations_num_sync_attempts, 0 );
					}
					else settings.putInt( R.string.realtime_complied_observations_num_sync_attempts, attempts );
				}
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
		}
	}

	// TICKET COMPLIED OBSERVATONS VOID
	public static void CheckAndSendObservationVoids( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Mirrors the complied-observation upload for the observation void log, with its own
		// offset key and its own attempt counter key.
		if( !ObservationVoids_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( observation_voids_xml_last_byte_sent == null )
			observation_voids_xml_last_byte_sent = settings.getLong( R.string.realtime_observation_voids_last_byte_sent, 0 );

		boolean successful = false;
		// The difference is taken from the unchanged offset, so after a failure the next call
		// resends the same starting bytes plus any new ones.
		int difference = (int) (ObservationVoids_xml.length() - observation_voids_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[ difference ];

			try
			{
				FileInputStream fis = new FileInputStream( ObservationVoids_xml );

				int bytes_skipped = (int)fis.skip( observation_voids_xml_last_byte_sent );
				if( bytes_skipped != observation_voids_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) {}

			try
			{
				// Create the zip file
				File observation_voids_file = new File( AIMSMobile.tempDir, "ObservationVoids.xml" );
				observation_voids_file.createNewFile();

				// The stream variable reuses the complied-observations name but writes the
				// observation voids temp file.
				FileOutputStream complied_observations_fos = new FileOutputStream ( observation_voids_file );
				complied_observations_fos.write( bytes );
				complied_observations_fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );
				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				// Add the serial number
				ze = new ZipEntry("SerialNumber.txt");
				tickup_zos.putNextEntry(ze);
				tickup_zos.write(Misc.getSerialNumber(context).getBytes());
				tickup_zos.closeEntry();

				// Add the license file
				ze = new ZipEntry(Licensing.GetLicenseKeyFile().getName());
				tickup_zos.putNextEntry(ze);

				fis = new FileInputStream(Licensing.GetLicenseKeyFile().toString());
				buffer = new byte[16384];
				while ((count = fis.read(buffer)) != -1)
					tickup_zos.write(buffer, 0, count);
				fis.close();
				tickup_zos.closeEntry();

				// Add the observation voids file
				ze = new ZipEntry(observation_voids_file.getName());
				tickup_zos.putNextEntry(ze);

				fis = new FileInputStream(observation_voids_file.toString());
				buffer = new byte[16384];
				while ((count = fis.read(buffer)) != -1)
					tickup_zos.write(buffer, 0, count);
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				observation_voids_file.delete();

				// Send the file
				successful = SyncService.SendTickupFile( tickup_file, aimsAPI );
				// As in the complied-observation upload, the zip is removed before the result is
				// acted on, because a retry always rebuilds it.
				tickup_file.delete();

				if( successful )
				{
					observation_voids_xml_last_byte_sent += difference;
					settings.putLong( R.string.realtime_observation_voids_last_byte_sent, observation_voids_xml_last_byte_sent );
					settings.putInt( R.string.realtime_observation_voids_num_sync_attempts, 0 );
				}
				else
				{
					// Reads the stored count and adds this failure. Because the counter lives in
					// preferences, it survives app restarts, and only ResetValues or a success
					// clears it early.
					int attempts = settings.getInt( R.string.realtime_observation_voids_num_sync_attempts, 0 ) + 1;
					if( attempts >= MAX_SYNC_ATTEMPTS )
					{
						observation_voids_xml_last_byte_sent += difference;
						settings.putLong( R.string.realtime_observation_voids_last_byte_sent, observation_voids_xml_last_byte_sent );
						settings.putInt( R.string.realtime_observation_voids_num_sync_attempts, 0 );
					}
					else settings.putInt( R.string.realtime_observation_voids_num_sync_attempts, attempts );
				}
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
		}
	}

	// TICKET ISSUE VOID
	public static void CheckAndSendTicketVoids( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the ticket void log through the shared zip path. The temp file
		// and the zip entry are named TicketVoidLog.xml.
		if( !DataFiles.TicketVoidLog_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( ticket_voids_xml_last_byte_sent == null )
			ticket_voids_xml_last_byte_sent = settings.getLong( R.string.realtime_ticket_voids_last_byte_sent, 0 );

		// The length is read without any lock. Bytes appended after this point fall outside
		// difference and go with the next call.
		int difference = (int) (TicketVoidLog_xml.length() - ticket_voids_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( TicketVoidLog_xml );

				int bytes_skipped = (int)fis.skip( ticket_voids_xml_last_byte_sent );
				if( bytes_skipped != ticket_voids_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{
				File void_tickets_file = new File( AIMSMobile.tempDir, "TicketVoidLog.xml" );
				void_tickets_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( void_tickets_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( void_tickets_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( void_tickets_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				void_tickets_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
			// The void offset moves to the length snapshot once the zip has been built and handed
			// to SendTickupFile without an IOException.
			ticket_voids_xml_last_byte_sent += difference;

			settings.putLong( R.string.realtime_ticket_voids_last_byte_sent, ticket_voids_xml_last_byte_sent );
		}
	}

	// PERMITS
	// PERMITS ISSUE
	public static void CheckAndSendPermits( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the permit log, using the same offset, temp file and zip steps
		// as the other XML logs.
		if( !Permits_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( permit_xml_last_byte_sent == null ) permit_xml_last_byte_sent = settings.getLong( R.string.realtime_permit_last_byte_sent, 0 );

		// Example: a stored offset of 4096 and a log length of 5120 give a 1024-byte chunk.
		int difference = (int) (Permits_xml.length() - permit_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( Permits_xml );

				int bytes_skipped = (int)fis.skip( permit_xml_last_byte_sent );
				if( bytes_skipped != permit_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{

				// The temp copy is named Permits.xml, so the zip entry uses that name.
				File permits_file = new File( AIMSMobile.tempDir, "Permits.xml" );
				permits_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( permits_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( permits_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( permits_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				permits_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			// Both the cache and the preference are advanced together, so a process restart
			// resumes at the same byte.
			permit_xml_last_byte_sent += difference;
			settings.putLong( R.string.realtime_permit_last_byte_sent, permit_xml_last_byte_sent );
		}
	}

	// PERMITS ISSUE VOIDS
	public static void CheckAndSendPermitVoids( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the permit void log.
		if( !PermitVoidLog_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( permit_voids_xml_last_byte_sent == null )
			permit_voids_xml_last_byte_sent = settings.getLong( R.string.realtime_permit_voids_last_byte_sent, 0 );

		int difference = (int) (PermitVoidLog_xml.length() - permit_voids_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( PermitVoidLog_xml );

				int bytes_skipped = (int)fis.skip( permit_voids_xml_last_byte_sent );
				if( bytes_skipped != permit_voids_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{
				// The temp copy is named PermitVoidsLog.xml, so that is the entry name inside the
				// zip.
				File void_permits_file = new File( AIMSMobile.tempDir, "PermitVoidsLog.xml" );
				void_permits_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( void_permits_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );
				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( void_permits_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( void_permits_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				void_permits_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			permit_voids_xml_last_byte_sent += difference;
			settings.putLong( R.string.realtime_permit_voids_last_byte_sent, permit_voids_xml_last_byte_sent );
		}
	}

	// PERMITS VALIDATIONS
	public static void CheckAndSendPermitValidations( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the permit validations log, under the PermitValidations.xml
		// entry name.
		if( !PermitValidations_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( permit_validations_xml_last_byte_sent == null )
			permit_validations_xml_last_byte_sent = settings.getLong( R.string.realtime_permit_validations_last_byte_sent, 0 );

		int difference = (int) (PermitValidations_xml.length() - permit_validations_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( PermitValidations_xml );

				// If the skip reaches fewer bytes than the offset, the method returns without
				// sending, and the stored offset stays ahead of the readable data.
				int bytes_skipped = (int)fis.skip( permit_validations_xml_last_byte_sent );
				if( bytes_skipped != permit_validations_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{
				File validation_permits_file = new File( AIMSMobile.tempDir, "PermitValidations.xml" );
				validation_permits_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( validation_permits_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );
				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( validation_permits_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( validation_permits_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				validation_permits_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			// Advancing by difference rather than setting the offset to the current length keeps
			// bytes appended after the snapshot for the next call.
			permit_validations_xml_last_byte_sent += difference;
			settings.putLong( R.string.realtime_permit_validations_last_byte_sent, permit_validations_xml_last_byte_sent );
		}
	}

	// TOW
	// TOW ADD
	public static void CheckAndSendTows( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the tow log, under the Tow.xml entry name.
		if( !Tow_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( tows_xml_last_byte_sent == null ) tows_xml_last_byte_sent = settings.getLong( R.string.realtime_tow_last_byte_sent, 0 );

		// Narrowed to int because it also sizes the byte array and is passed to read.
		int difference = (int) (Tow_xml.length() - tows_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( Tow_xml );

				int bytes_skipped = (int)fis.skip( tows_xml_last_byte_sent );
				if( bytes_skipped != tows_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{
				File tows_file = new File( AIMSMobile.tempDir, "Tow.xml" );
				tows_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( tows_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( tows_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( tows_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				tows_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			} 
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
			// Reached only when the zip and send block did not throw, so an IOException leaves the
			// tow offset for a full retry.
			tows_xml_last_byte_sent += difference;

			settings.putLong( R.string.realtime_tow_last_byte_sent, tows_xml_last_byte_sent );
		}
	}

	// TOW VOID
	public static void CheckAndSendTowVoids( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the tow void log.
		if( !DataFiles.TowVoidLog_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( tow_voids_xml_last_byte_sent == null ) 
			tow_voids_xml_last_byte_sent = settings.getLong( R.string.realtime_tow_voids_last_byte_sent, 0 );

		int difference = (int) (TowVoidLog_xml.length() - tow_voids_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try 
			{
				FileInputStream fis = new FileInputStream( TowVoidLog_xml );

				int bytes_skipped = (int)fis.skip( tow_voids_xml_last_byte_sent );
				if( bytes_skipped != tow_voids_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			} 
			catch( IOException ignored ) { }

			try
			{
				// The temp copy, and therefore the zip entry, is named VoidTowLog.xml, with the
				// words in a different order from the source log's name.
				File void_tows_file = new File( AIMSMobile.tempDir, "VoidTowLog.xml" );
				void_tows_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( void_tows_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( void_tows_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( void_tows_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				void_tows_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			} 
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			// Cache and preference are updated one after the other with the same value, keeping
			// them equal after every successful pass.
			tow_voids_xml_last_byte_sent += difference;
			settings.putLong( R.string.realtime_tow_voids_last_byte_sent, tow_voids_xml_last_byte_sent );
		}
	}

	// **************************************************************************************************************
	// TIMINGS
	// **************************************************************************************************************

	public static void CheckAndSendModifiedTimingEntries( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Reads the entries returned by getAllEntries(true) and sends them as one XML string
		// through ImportTimingData. When that call returns true, each sent entry is passed to
		// updateTimingEntryLocal(entry, false).
		TimingSQLiteHelper timingDBA = new TimingSQLiteHelper( context );

		List<TimingEntry> timing_entries_to_send;
		// The database is opened and read under the helper's shared lock. The lock is released
		// before the network call, so it is not held while waiting on the server.
		synchronized( TimingSQLiteHelper.getLockingObject() )
		{
			try
			{
				timingDBA.open();
				timing_entries_to_send = timingDBA.getAllEntries( true );
			}
			finally
			{
				// Closing in finally releases the database even if the query throws.
				timingDBA.close();
			}
		}

		// Connect exceptions from ImportTimingData are caught and ignored here. The entries then
		// stay unmarked, the method returns normally, and the same entries are read again on the
		// next call.
		try
		{
			// With no pending entries, no request is made.
			if( !timing_entries_to_send.isEmpty() )
			{
				if( aimsAPI.ImportTimingData( TimingEntry.TimingEntryArrayToXML( timing_entries_to_send.toArray( new TimingEntry[0] ) ) ) )
				{
					// The lock is taken again only for the update, and every entry from the
					// snapshot read above is marked.
					synchronized( TimingSQLiteHelper.getLockingObject() )
					{
						timingDBA.open();
						for( TimingEntry timing : timing_entries_to_send )
							timingDBA.updateTimingEntryLocal( timing, false );
						timingDBA.close();
					}
				}
			}
		}
		catch( AIMSAPIConnectException ignored ) {}
	}

	/**
	 * Selects and marks entries the same way as the method above, but the entries travel as
	 * TimingEntries.xml inside a zip. When the version check passes, the zip also carries any
	 * files from the timing directory whose names contain an entry's GUID.
	 */
	public static void CheckAndSendModifiedTimingEntriesAsZip( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		TimingSQLiteHelper timingDBA = new TimingSQLiteHelper( context );

		List<TimingEntry> timing_entries_to_send;
		synchronized( TimingSQLiteHelper.getLockingObject() )
		{
			try
			{
				timingDBA.open();
				timing_entries_to_send = timingDBA.getAllEntries( true );
			}
			finally
			{
				timingDBA.close();
			}
		}

		// A null or empty list means nothing is pending, so no zip is built and nothing is marked.
		if( timing_entries_to_send != null && !timing_entries_to_send.isEmpty() )
		{
			SharedPreferencesAccessor.SettingPreferencesAccessor settings = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

			// The XML is encoded with the platform default charset before it is written to the
			// temp file.
			byte[] bytes = TimingEntry.TimingEntryArrayToXML( timing_entries_to_send.toArray( new TimingEntry[0] ) ).getBytes();
			boolean sent = false;

			try
			{
				File timings_file = new File( AIMSMobile.tempDir, "TimingEntries.xml" );
				timings_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( timings_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( timings_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( timings_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();

				// The timing XML entry is still open here. ZipOutputStream closes it automatically
				// on the next putNextEntry or on close.
				if( new Version().isGreaterThanOrEqual( "9.0.31.3" ) )
				{
					// Each non-directory file in timingDir is matched against each entry's GUID
					// string by substring. Example: an entry whose GUID is g adds a file named
					// "g-sig.png" if one exists.
					File[] timing_files = AIMSMobile.timingDir.listFiles();
					List<File> files_to_add = new ArrayList<File>();

					// listFiles returns null when the directory cannot be listed, so this check
					// avoids iterating a null array.
					if( timing_files != null && timing_files.length > 0 )
					{
						for( TimingEntry timing_entry : timing_entries_to_send )
						{
							for( File file : timing_files )
							{
								if( file.isDirectory() ) continue;

								if( file.getName().contains( timing_entry.guid.toString() ) )
									files_to_add.add( file );
							}
						}
					}

					if( !files_to_add.isEmpty() )
					{
						for( File file : files_to_add )
						{
							fis = new FileInputStream( file.toString() );
							ze = new ZipEntry( file.getName() );
							tickup_zos.putNextEntry( ze );
							buffer = new byte[16384];
							while( (count = fis.read( buffer )) != -1 )
								tickup_zos.write( buffer, 0, count );
							fis.close();
							tickup_zos.closeEntry();
						}
					}
				}
				fis.close();

				// Closing finishes the last open entry and the central directory before the temp
				// XML is removed.
				tickup_zos.close();
				timings_file.delete();

				// Send the file
				sent = SyncService.SendTickupFile( tickup_file, aimsAPI );
				// Once the zip step returns without an IOException and SendTickupFile returns
				// true, every collected entry is marked as no longer modified.
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			// UPDATE MODIFIED TIMING ENTRIES
			if( sent )
			synchronized( TimingSQLiteHelper.getLockingObject() )
			{
				timingDBA.open();
				for( TimingEntry timing_entry : timing_entries_to_send )
					timingDBA.updateTimingEntryLocal( timing_entry, false );
				timingDBA.close();
			}
		}
	}

	// **************************************************************************************************************
	// ATTACHMENTS
	// **************************************************************************************************************

	// TICKET IMAGES SEND
	public static void CheckAndSendImages( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Nothing is done when the image directory is missing. That early return also skips the
		// unsent timing files gathered further down.
		if( !AIMSMobile.imageDir.isDirectory() ) return;

		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// GET ALL IMAGES MODIFIED SINCE LAST SEND
		if( ticket_added_images_last_date_sent == null )
			ticket_added_images_last_date_sent = settings.getLong( R.string.realtime_ticket_images_last_date_sent, 0 );

		// files collects everything to zip. newest_date tracks the latest lastModified among the
		// image files only, and becomes the new mark after a successful send.
		List<File> files = new ArrayList<File>();
		Long newest_date = null;

		File[] image_files = AIMSMobile.imageDir.listFiles();

		if( image_files != null )
		{
			for( File file : image_files )
			{
				if( !file.isDirectory() )
				{
					// Files must be strictly newer than the mark, so a file whose timestamp equals
					// the stored mark counts as already sent. Example: with a mark of 1000 and
					// files at 900, 1000 and 1500, only the 1500 file is sent, and newest_date
					// becomes 1500.
					if( file.lastModified() > ticket_added_images_last_date_sent )
					{
						files.add( file );
						if( newest_date == null || newest_date < file.lastModified() )
							newest_date = file.lastModified();
					}
				}
			}
		}

		List<File> timing_signature_files = new ArrayList<File>();
		// At or above the given version, every file waiting in unsentTimingDir goes into the same
		// zip regardless of its date. timing_signature_files remembers them so they can be moved
		// after the send.
		if( new Version().isGreaterThanOrEqual( "9.0.31.3" ) )
		{
			File[] unsent_timing_files = AIMSMobile.unsentTimingDir.listFiles();
			if( unsent_timing_files != null )
			{
				for( File file : unsent_timing_files )
				{
					if( !file.isDirectory() )
					{
						files.add( file );
						timing_signature_files.add( file );
					}
				}
			}
		}

		try
		{
			// The zip is built even when no file was selected. It then holds only the serial and
			// license entries and is deleted without being sent.
			File zip_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

			ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( zip_file ) ) );

			ZipEntry ze;
			FileInputStream fis;
			byte[] buffer;
			int count;

			// Add the serial number
			ze = new ZipEntry( "SerialNumber.txt" );
			tickup_zos.putNextEntry( ze );
			tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
			tickup_zos.closeEntry();

			// Add the license file
			ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
			tickup_zos.putNextEntry( ze );

			fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
			buffer = new byte[16384];
			while( (count = fis.read( buffer )) != -1 )
				tickup_zos.write( buffer, 0, count );
			fis.close();
			tickup_zos.closeEntry();

			// Add the files
			for( File file : files )
			{
				ze = new ZipEntry( file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();
			}

			tickup_zos.close();

			// IF SUCCESSFUL SEND, STORE THE NEW LAST DATE
			if( files.size() > 0 && SyncService.SendTickupFile( zip_file, aimsAPI ) )
			{
				// Reached only when at least one file was collected and SendTickupFile returned
				// true. The cached mark and the stored preference get the same value in one
				// expression. When every collected file came from unsentTimingDir, newest_date is
				// still null and the stored mark keeps its current value.
				settings.putLong( R.string.realtime_ticket_images_last_date_sent, ticket_added_images_last_date_sent = (newest_date != null ? newest_date : ticket_added_images_last_date_sent) );

				// MOVE ALL SENT TIMING SIGNATURES TO TIMINGS DIRECTORY
				if( new Version().isGreaterThanOrEqual( "9.0.31.3" ) && !timing_signature_files.isEmpty() )
				{
					// Each sent timing file is copied into timingDir and then deleted from
					// unsentTimingDir, so the next call does not pick it up again. In timingDir,
					// the timing-entry zip upload can find it by GUID.
					for( File file : timing_signature_files )
					{
						FileUtils.copy( file, new File( AIMSMobile.timingDir, file.getName() ) );
						file.delete();
					}
				}
			}

			// The zip is deleted on every path that does not throw, whether or not it was sent.
			zip_file.delete();
		}
		catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
	}

	// TICKET IMAGES DELETE
	public static void CheckAndDeleteImages( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Reads the image names appended to the deleted-images log since the stored byte offset.
		// It asks the API to delete each one that is not present in the image directory.
		if( !DataFiles.TicketDeletedImages_xml.exists() ) return;

		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );

		// GET ALL DELETED IMAGES SINCE LAST SYNC
		if( ticket_deleted_images_last_byte_sent == null )
			ticket_deleted_images_last_byte_sent = settings.getLong( R.string.realtime_ticket_images_deleted_last_byte_sent, 0 );

		List<String> lines = new ArrayList<String>();

		// Kept as a long here, unlike the int differences in the XML uploads.
		long difference = DataFiles.TicketDeletedImages_xml.length() - ticket_deleted_images_last_byte_sent;
		if( difference > 0 && aimsAPI.isAvailable() ) 
		{
			try 
			{
				RandomAccessFile rand_access_file = new RandomAccessFile( DataFiles.TicketDeletedImages_xml, "r" );
				// skipBytes moves to the stored offset. readLine then returns each remaining line
				// with bytes mapped one-to-one to characters, and trim drops the surrounding
				// whitespace.
				rand_access_file.skipBytes( ticket_deleted_images_last_byte_sent.intValue() );
				String line;
				while( (line = rand_access_file.readLine()) != null ) 
					lines.add( line.trim() );
				rand_access_file.close();
			} 
			catch( Exception ignored ) { }

			// DELETE EACH ATTACHMENT FROM SERVER
			for( String line : lines )
			{
				File file = new File( AIMSMobile.imageDir, line );
				// A name that exists locally again is not deleted on the server.
				if( !file.exists() ) 
					aimsAPI.DeleteAttachment( line );
			}

			// difference was fixed before reading, so the offset lands on the length seen at the
			// start. A connect exception from DeleteAttachment stops before this line, so the
			// whole batch is read again next time.
			ticket_deleted_images_last_byte_sent += difference;
			settings.putLong( R.string.realtime_ticket_images_deleted_last_byte_sent, ticket_deleted_images_last_byte_sent );
		}
	}

	// TICKET VIDEOS SEND
	public static void CheckAndSendVideos( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Uses the same date-mark scheme as the image upload, applied to the video directory and
		// without the unsent timing files.
		if( !AIMSMobile.videoDir.isDirectory() ) return;

		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// GET ALL VIDEOS MODIFIED SINCE LAST SEND
		if( ticket_added_videos_last_date_sent == null ) 
			ticket_added_videos_last_date_sent = settings.getLong( R.string.realtime_ticket_videos_last_date_sent, 0 );

		List<File> files = new ArrayList<File>();
		Long newest_date = null;

		File[] video_files = AIMSMobile.videoDir.listFiles();

		if( video_files != null )
		{
			for( File file : video_files ) 
			{
				if( !file.isDirectory() )
				{
					// Only files modified strictly after the stored mark are selected, and
					// newest_date is raised to the latest of them.
					if( file.lastModified() > ticket_added_videos_last_date_sent )
					{
						files.add( file );
						if( newest_date == null || newest_date < file.lastModified() )
							newest_date = file.lastModified();
					}
				}
			}
		}

		try
		{
			// Each call takes a new name from getTickupName, even when the zip will end up holding
			// no video entries.
			File zip_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

			ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( zip_file ) ) );

			ZipEntry ze;
			FileInputStream fis;
			byte[] buffer;
			int count;

			// Add the serial number
			ze = new ZipEntry( "SerialNumber.txt" );
			tickup_zos.putNextEntry( ze );
			tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
			tickup_zos.closeEntry();

			// Add the license file
			ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
			tickup_zos.putNextEntry( ze );

			fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
			buffer = new byte[16384];
			while( (count = fis.read( buffer )) != -1 )
				tickup_zos.write( buffer, 0, count );
			fis.close();
			tickup_zos.closeEntry();

			// Add the files
			for( File file : files )
			{
				ze = new ZipEntry( file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();
			}

			tickup_zos.close();

			// IF SUCCESSFUL SEND, STORE THE NEW LAST DATE
			if( files.size() > 0 && SyncService.SendTickupFile( zip_file, aimsAPI ) )
				settings.putLong( R.string.realtime_ticket_videos_last_date_sent, ticket_added_videos_last_date_sent = (newest_date != null ? newest_date : 0) );

			// Removing the zip after the conditional send keeps the temp directory clear, whether
			// or not the mark moved.
			zip_file.delete();
		}
		catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
	}

	// TICKET VIDEOS DELETE
	public static void CheckAndDeleteVideos( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Reads the video names appended to the deleted-videos log since the stored offset, and
		// asks the API to delete those no longer present in the video directory.
		if( !DataFiles.TicketDeletedVideos_xml.exists() ) return;

		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );

		// GET ALL DELETED VIDEOS SINCE LAST SYNC
		if( ticket_deleted_videos_last_byte_sent == null )
			ticket_deleted_videos_last_byte_sent = settings.getLong( R.string.realtime_ticket_videos_deleted_last_byte_sent, 0 );

		List<String> lines = new ArrayList<String>();

		long difference = DataFiles.TicketDeletedVideos_xml.length() - ticket_deleted_videos_last_byte_sent;
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			try
			{
				RandomAccessFile rand_access_file = new RandomAccessFile( DataFiles.TicketDeletedVideos_xml, "r" );
				// The offset is narrowed to int for skipBytes. Lines past that point are read to
				// the end of the file, so names appended after the length snapshot are also
				// handled in this pass.
				rand_access_file.skipBytes( ticket_deleted_videos_last_byte_sent.intValue() );
				String line;
				while( (line = rand_access_file.readLine()) != null )
					lines.add( line.trim() );
				rand_access_file.close();
			}
			catch( Exception e ) { e.printStackTrace(); }

			// DELETE EACH VIDEO FROM SERVER
			for( String line : lines )
			{
				File file = new File( AIMSMobile.videoDir, line );
				if( !file.exists() )
					aimsAPI.DeleteAttachment( line );
			}

			// Stores and caches the advanced offset in one expression. The value is the old offset
			// plus the pending byte count, which equals the log length seen before reading.
			settings.putLong( R.string.realtime_ticket_videos_deleted_last_byte_sent, ticket_deleted_videos_last_byte_sent = (ticket_deleted_videos_last_byte_sent + difference ) );
		}
	}

	// TICKET SIGNATURES SEND
	public static void CheckAndSendSignatures( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Uses the same date-mark scheme as the media uploads, applied to the signatures
		// directory.
		if( !AIMSMobile.signaturesDir.isDirectory() ) return;

		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// GET ALL SIGNATURES MODIFIED SINCE LAST SEND
		if( ticket_signatures_last_date_sent == null )
			ticket_signatures_last_date_sent = settings.getLong( R.string.realtime_ticket_signatures_last_date_sent, 0 );

		List<File> files = new ArrayList<File>();
		Long newest_date = null;

		File[] signatures_files = AIMSMobile.signaturesDir.listFiles();

		if( signatures_files != null )
		{
			for( File file : signatures_files )
			{
				if( !file.isDirectory() )
				{
					// Example: with a stored mark of 0, every signature file counts as new, and
					// the mark becomes the latest lastModified among them after a successful send.
					if( file.lastModified() > ticket_signatures_last_date_sent )
					{
						files.add( file );
						if( newest_date == null || newest_date < file.lastModified() )
							newest_date = file.lastModified();
					}
				}
			}
		}

		try
		{
			// Signatures travel in their own zip with the serial and license entries, separate
			// from image and video uploads.
			File zip_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

			ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( zip_file ) ) );

			ZipEntry ze;
			FileInputStream fis;
			byte[] buffer;
			int count;

			// Add the serial number
			ze = new ZipEntry( "SerialNumber.txt" );
			tickup_zos.putNextEntry( ze );
			tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
			tickup_zos.closeEntry();

			// Add the license file
			ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
			tickup_zos.putNextEntry( ze );

			fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
			buffer = new byte[16384];
			while( (count = fis.read( buffer )) != -1 )
				tickup_zos.write( buffer, 0, count );
			fis.close();
			tickup_zos.closeEntry();

			// Add the files
			for( File file : files )
			{
				ze = new ZipEntry( file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();
			}

			tickup_zos.close();

			// IF SUCCESSFUL SEND, STORE THE NEW LAST DATE
			if( files.size() > 0 && SyncService.SendTickupFile( zip_file, aimsAPI ) )
				settings.putLong( R.string.realtime_ticket_signatures_last_date_sent, ticket_signatures_last_date_sent = (newest_date != null ? newest_date : 0) );

			// The zip is deleted after the send attempt. A failed send leaves the mark unchanged,
			// so the same files are selected and zipped again next call.
			zip_file.delete();
		}
		catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
	}

	// TICKET AUDIO NOTES SEND
	public static void CheckAndSendAudioNotes( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Uses the same date-mark scheme as the media uploads, applied to the audio directory.
		if( !AIMSMobile.audioDir.isDirectory() ) return;

		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// GET ALL AUDIO NOTES MODIFIED SINCE LAST SEND
		if( ticket_added_audio_notes_last_date_sent == null )
			ticket_added_audio_notes_last_date_sent = settings.getLong( R.string.realtime_ticket_audio_notes_last_date_sent, 0 );

		List<File> files = new ArrayList<File>();
		Long newest_date = null;

		File[] audio_files = AIMSMobile.audioDir.listFiles();

		if( audio_files != null )
		{
			for( File file : audio_files )
			{
				if( !file.isDirectory() )
				{
					if( file.lastModified() > ticket_added_audio_notes_last_date_sent )
					{
						files.add( file );
						if( newest_date == null || newest_date < file.lastModified() )
							newest_date = file.lastModified();
					}
				}
			}
		}

		try
		{
			File zip_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

			ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( zip_file ) ) );

			ZipEntry ze;
			FileInputStream fis;
			byte[] buffer;
			int count;

			// Add the serial number
			ze = new ZipEntry( "SerialNumber.txt" );
			tickup_zos.putNextEntry( ze );
			tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
			tickup_zos.closeEntry();

			// Add the license file
			ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
			tickup_zos.putNextEntry( ze );

			// getAbsolutePath is used for the path here, where the other methods pass toString.
			// Both name the same file.
			fis = new FileInputStream( Licensing.GetLicenseKeyFile().getAbsolutePath() );
			buffer = new byte[16384];
			while( (count = fis.read( buffer )) != -1 )
				tickup_zos.write( buffer, 0, count );
			fis.close();
			tickup_zos.closeEntry();

			// Add the files
			for( File file : files )
			{
				ze = new ZipEntry( file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( file.getAbsolutePath() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();
			}

			tickup_zos.close();

			// IF SUCCESSFUL SEND, STORE THE NEW LAST DATE
			if( files.size() > 0 && SyncService.SendTickupFile( zip_file, aimsAPI ) )
				settings.putLong( R.string.realtime_ticket_audio_notes_last_date_sent, ticket_added_audio_notes_last_date_sent = (newest_date != null ? newest_date : 0) );

			// The temp zip is removed here too. Only the timestamp mark records what has been
			// sent.
			zip_file.delete();
		}
		catch( IOException e ) { throw new AIMSAPIConnectException( e ); }
	}

	// TICKET AUDIO NOTES DELETE
	public static void CheckAndDeleteAudioNotes( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Reads the audio note names appended to the deleted-audio log since the stored offset,
		// and asks the API to delete those no longer present in the audio directory.
		if( !DataFiles.TicketDeletedAudioNotes_xml.exists() ) return;

		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );

		// GET ALL DELETED AUDIO NOTES SINCE LAST SYNC
		if( ticket_deleted_audio_notes_last_byte_sent == null )
			ticket_deleted_audio_notes_last_byte_sent = settings.getLong( R.string.realtime_ticket_audio_notes_deleted_last_byte_sent, 0 );

		List<String> lines = new ArrayList<String>();

		long difference = DataFiles.TicketDeletedAudioNotes_xml.length() - ticket_deleted_audio_notes_last_byte_sent;
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			try
			{
				RandomAccessFile rand_access_file = new RandomAccessFile( DataFiles.TicketDeletedAudioNotes_xml, "r" );
				rand_access_file.skipBytes( ticket_deleted_audio_notes_last_byte_sent.intValue() );
				String line;
				while( (line = rand_access_file.readLine()) != null )
					lines.add( line.trim() );
				rand_access_file.close();
			}
			catch( Exception e ) { e.printStackTrace(); }

			// DELETE EACH ATTACHMENT FROM SERVER
			for( String line : lines )
			{
				// Each name is resolved against the audio directory, so only a file of that exact
				// trimmed name there prevents the server deletion.
				File file = new File( AIMSMobile.audioDir, line );
				if( !file.exists() )
					aimsAPI.DeleteAttachment( line );
			}

			// The offset advances by the byte count taken before reading, after every listed name
			// has been handled without a connect exception.
			ticket_deleted_audio_notes_last_byte_sent += difference;
			settings.putLong( R.string.realtime_ticket_audio_notes_deleted_last_byte_sent, ticket_deleted_audio_notes_last_byte_sent );
		}
	}

	// **************************************************************************************************************
	// LOTS
	// **************************************************************************************************************

	// LOT COUNT
	public static void CheckAndSendLotCounts( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the lot count log under the LotCounts.xml entry name, using the
		// lot_count_xml_sent offset.
		if( !DataFiles.LotCounts_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( lot_count_xml_sent == null ) lot_count_xml_sent = settings.getLong( R.string.realtime_lot_counts_last_byte_sent, 0 );

		// Example: an offset of 0 and a 600-byte log give a 600-byte chunk. A second call with no
		// new data computes 0 and does nothing.
		int difference = (int) (LotCounts_xml.length() - lot_count_xml_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( LotCounts_xml );

				int bytes_skipped = (int)fis.skip( lot_count_xml_sent );
				if( bytes_skipped != lot_count_xml_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{
				File lot_counts_file = new File( AIMSMobile.tempDir, "LotCounts.xml" );
				lot_counts_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( lot_counts_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( lot_counts_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( lot_counts_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				lot_counts_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			} 
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			// The offset moves only after the zip block completed, so an IOException leaves the
			// chunk for the next call.
			lot_count_xml_sent += difference;
			settings.putLong( R.string.realtime_lot_counts_last_byte_sent, lot_count_xml_sent );
		}
	}

	// **************************************************************************************************************
	// FIELD NOTES
	// **************************************************************************************************************

	// FIELD NOTES
	public static void CheckAndSendFieldNotes( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Sends the unsent tail of the field notes log under the FieldNotes.xml entry name.
		if( !FieldNotes_xml.exists() ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		// CREATE BYTE ARRAY FROM UNSENT XML DATA
		if( field_notes_xml_last_byte_sent == null ) field_notes_xml_last_byte_sent = settings.getLong( R.string.realtime_field_note_last_byte_sent, 0 );

		// The cached offset is compared against the current length, so several notes appended
		// between calls go out together in one chunk.
		int difference = (int) (FieldNotes_xml.length() - field_notes_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( FieldNotes_xml );

				int bytes_skipped = (int)fis.skip( field_notes_xml_last_byte_sent );
				if( bytes_skipped != field_notes_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{

				File field_notes_file = new File( AIMSMobile.tempDir, "FieldNotes.xml" );
				field_notes_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( field_notes_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( field_notes_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( field_notes_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				field_notes_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			// Cache and preference are advanced together to the length snapshot.
			field_notes_xml_last_byte_sent += difference;
			settings.putLong( R.string.realtime_field_note_last_byte_sent, field_notes_xml_last_byte_sent );
		}
	}

	/**
	 * Sends the unsent tail of the issued observation tickets log through the shared zip path, but
	 * only when the version check passes.
	 */
	public static void CheckAndSendIssuedObsTickets( Context context, AIMSAPI aimsAPI ) throws AIMSAPIConnectException {
		// Returns early both when the log is missing and when the version is below the given
		// string. On older versions the log is left unread and its offset untouched.
		if( !DataFiles.TicketIssueObs_xml.exists() || !new Version().isGreaterThanOrEqual( "9.0.27.1" ) ) return;
		SharedPreferencesAccessor.RealtimePreferencesAccessor settings = new SharedPreferencesAccessor.RealtimePreferencesAccessor( context );
		SharedPreferencesAccessor.SettingPreferencesAccessor settings_general = new SharedPreferencesAccessor.SettingPreferencesAccessor( context );

		if( issued_obs_tickets_xml_last_byte_sent == null )
			issued_obs_tickets_xml_last_byte_sent = settings.getLong( R.string.realtime_issued_obs_ticket_last_byte_sent, 0 );

		// Example: an offset of 800 and a log length of 1000 give a 200-byte chunk starting at
		// byte 800.
		int difference = (int) (DataFiles.TicketIssueObs_xml.length() - issued_obs_tickets_xml_last_byte_sent);
		if( difference > 0 && aimsAPI.isAvailable() )
		{
			byte[] bytes = new byte[difference];

			try
			{
				FileInputStream fis = new FileInputStream( DataFiles.TicketIssueObs_xml );

				int bytes_skipped = (int)fis.skip( issued_obs_tickets_xml_last_byte_sent );
				if( bytes_skipped != issued_obs_tickets_xml_last_byte_sent )
				{
					fis.close();
					return;
				}

				fis.read( bytes, 0, difference );
				fis.close();
			}
			catch( IOException ignored ) { }

			try
			{
				// The temp copy is named TicketIssueObs.xml, which becomes the data entry name in
				// the zip.
				File tickets_file = new File( AIMSMobile.tempDir, "TicketIssueObs.xml" );
				tickets_file.createNewFile();
				FileOutputStream fos = new FileOutputStream ( tickets_file );
				fos.write( bytes );
				fos.close();

				File tickup_file = new File( AIMSMobile.tempDir, getTickupName( settings_general ) );

				ZipOutputStream tickup_zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( tickup_file ) ) );

				ZipEntry ze;
				FileInputStream fis;
				byte[] buffer;
				int count;

				ze = new ZipEntry( "SerialNumber.txt" );
				tickup_zos.putNextEntry( ze );
				tickup_zos.write( Misc.getSerialNumber( context ).getBytes() );
				tickup_zos.closeEntry();

				ze = new ZipEntry( Licensing.GetLicenseKeyFile().getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( Licensing.GetLicenseKeyFile().toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				ze = new ZipEntry( tickets_file.getName() );
				tickup_zos.putNextEntry( ze );

				fis = new FileInputStream( tickets_file.toString() );
				buffer = new byte[16384];
				while( (count = fis.read( buffer )) != -1 )
					tickup_zos.write( buffer, 0, count );
				fis.close();
				tickup_zos.closeEntry();

				tickup_zos.close();
				tickets_file.delete();

				SyncService.SendTickupFile( tickup_file, aimsAPI );
				tickup_file.delete();
			}
			catch( IOException e ) { throw new AIMSAPIConnectException( e ); }

			// Reached only when building and sending the zip raised no IOException. The offset
			// then equals the log length read at the start of this call.
			issued_obs_tickets_xml_last_byte_sent += difference;

			settings.putLong( R.string.realtime_issued_obs_ticket_last_byte_sent, issued_obs_tickets_xml_last_byte_sent );
		}
	}
}
