package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Save the cancellation of a ticket 
 */
public class CancelTicket {
	/**
	 * Add an entry to the cancellation table
	 * @param badgeid Badge Id of the PO
	 * @param History Reason for cancellation
	 * @param Cancellation Date and Time of cancellation
	 * @throws DataFileException Problem writing to file
	 */
	public static void saveCancellation(int badgeid, String History, Date Cancellation) throws DataFileException {
		// Capacity 3 matches the three columns stored for each cancellation.
		HashMap<String, Object> values = new HashMap<String, Object>(3);
		values.put(DataFields.TICKET_CANCELLATION_DATE.toString(), Cancellation);
		values.put(DataFields.TICKET_CANCELLATION_BADGEID.toString(), badgeid);
		values.put(DataFields.TICKET_CANCELLATION_REASON.toString(), History);
		
		// The entry key is the cancellation time to the second, so two cancellations in the same
		// second produce the same key.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		XmlDataFile.WriteEntry(DataFiles.TicketCancellations_xml, formatter.format(Cancellation), values);
	}
}
