/*
 * Turns a non-vehicle ticket into a map of field-name keys to values and writes it as one entry,
 * keyed by ticket number, to the tickets data file and then to the tickets log file. Callers
 * either save the preset field list or a single field. Both routes go through one private method.
 * It checks the number, maps each enabled field through a switch, writes the tickets file under
 * the shared ticket XML lock, and finally copies the issuer's pending signature image into the
 * signatures folder.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.io.File;
import java.util.HashMap;

public class SaveNonVehicleTicket
{
	/**
	 * Field list used by the full save. None of the six fields named in the initializer has a case
	 * in the switch, so any of them reaching the private save would throw
	 * UnsupportedOperationException.
	 */
	private final static DataFields[] savedFields;
	static
	{
		savedFields = DataFields.getSubList(DataFields.allNonVehicleTicketFields,
			new DataFields[] {DataFields.TICKET_CONTACT_NAME, DataFields.TICKET_CONTACT_CITY_ZIP, DataFields.TICKET_CONTACT_ADDRESS, DataFields.TICKET_CONTACT_ADDRESS_SEARCH,
			DataFields.NVT_SUMMARY_SCREEN, DataFields.NVT_SAVE_SCREEN});
	}


	public static void save(Ticket ticket) throws DataFileException
	{
		save(ticket, savedFields);
	}

	/**
	 * Wraps the field in a one-element array. The signature copy at the end needs more than one
	 * field, so this overload never copies a signature.
	 */
	public static void save(Ticket ticket, DataFields field) throws DataFileException
	{
		save(ticket, new DataFields[] {field});
	}

	private static void save(Ticket ticket, DataFields[] fieldList) throws DataFileException
	{
		// A missing or blank number is rejected before any map is built, because the number is the
		// entry key in both data files.
		if (ticket.Number == null || ticket.Number.trim().isEmpty())
			throw new DataFileException("Cannot save ticket without a number!");

		//hash fields
		HashMap<String, Object> entries = new HashMap<>(fieldList.length);
		for (DataFields field : fieldList)
		{
			// Disabled fields are skipped, except the account number, which is always processed.
			// Its case below still writes nothing unless the account id is positive.
			if (!Config.isFieldEnabled(field) && field != DataFields.TICKET_CONTACT_ACCOUNT_NUMBER)
				continue;

			switch (field)
			{
				case AGENCYID:
				{
					entries.put(field.toString(), ticket.agencyid);
					break;
				}

				case TICKET_NUMBER:
				{
					entries.put(field.toString(), ticket.Number);
					break;
				}

				case TICKET_ISSUE_DATE_TIME:
				{
					entries.put(field.toString(), ticket.IssueDate);
					break;
				}

				case TICKET_OBSERVED_DATE_TIME:
				{
					entries.put(field.toString(), ticket.ObservedDate);
					break;
				}

				case TICKET_AMOUNT:
				{
					entries.put(field.toString(), ticket.getAmount());
					break;
				}

				case TICKET_DISCOUNT_DATE:
				{
					entries.put(field.toString(), ticket.getDiscountDate());
					break;
				}

				case TICKET_DISCOUNT_AMOUNT:
				{
					entries.put(field.toString(), ticket.getDiscountAmount());
					break;
				}

				case TICKET_UPLIFT_DATE:
				{
					entries.put(field.toString(), ticket.getUpliftDate());
					break;
				}

				case TICKET_UPLIFT_AMOUNT:
				{
					entries.put(field.toString(), ticket.getUpliftAmount());
					break;
				}

				//issuer badge id
				case BADGEID:
				{
					entries.put(field.toString(), ticket.badgeid);
					break;
				}

				case OBSERVER_BADGEID:
				{
					entries.put(field.toString(), ticket.ObservedBadgeid);
					break;
				}

				case PRECINCTID:
				{
					entries.put(field.toString(), ticket.Location.precinctid);
					break;
				}
				// The NVT_ cases store their value under the general key, not their own name. For
				// example, NVT_BYLAW is written as BYLAWID.
				case NVT_BYLAW:
				{
					entries.put(DataFields.BYLAWID.toString(), ticket.Location.bylawid);
					break;
				}
				// This one field writes up to three violations. Slot 0 is written when present.
				// Slots 1 and 2 are written only when the count exceeds their index and the slot
				// is non-null. With two violations, code and amount keys 0 and 1 are written and
				// slot 2 is skipped.
				case VIOLCODEID_0:
				{
					if (ticket.getViolation(0) != null)
					{
						entries.put(field.toString(), ticket.getViolation(0).getViolCodeID());
						entries.put(DataFields.VIOLAMOUNT_0.toString(), ticket.getViolation(0).getAmount());
					}
					if (ticket.getViolationsCount() > 1 && ticket.getViolation(1) != null)
					{
						entries.put(DataFields.VIOLCODEID_1.toString(), ticket.getViolation(1).getViolCodeID());
						entries.put(DataFields.VIOLAMOUNT_1.toString(), ticket.getViolation(1).getAmount());
					}
					if (ticket.getViolationsCount() > 2 && ticket.getViolation(2) != null)
					{
						entries.put(DataFields.VIOLCODEID_2.toString(), ticket.getViolation(2).getViolCodeID());
						entries.put(DataFields.VIOLAMOUNT_2.toString(), ticket.getViolation(2).getAmount());
					}
					break;
				}
				case NVT_LOCATION_BLOCK_NUM:
				{
					entries.put(DataFields.LOCATION_BLOCK_NUMBER.toString(), ticket.Location.BlockNumber);
					break;
				}
				case NVT_LOCATION_DIRECTION:
				{
					entries.put(DataFields.DIRECTIONID.toString(), ticket.Location.directionid);
					break;
				}
				case NVT_LOCATION_STREET:
				{
					entries.put(DataFields.LOCATION_STREET.toString(), ticket.Location.Street);
					break;
				}
				case NVT_LOCATION_CROSS_STREET_1:
				{
					entries.put(DataFields.LOCATION_CROSS_STREET_1.toString(), ticket.Location.crossStreet1);
					break;
				}
				case NVT_LOCATION_CROSS_STREET_2:
				{
					entries.put(DataFields.LOCATION_CROSS_STREET_2.toString(), ticket.Location.crossStreet2);
					break;
				}

				case TICKET_CONTACT_ACCOUNT_NUMBER:
				{
					// Account number and id are written together and only for a positive id. A
					// null or zero id leaves both keys out.
					if (ticket.AccountContact.accountid != null && ticket.AccountContact.accountid > 0)
					{
						entries.put(field.toString(), ticket.AccountContact.AccountNumber);
						entries.put(DataFields.TICKET_CONTACT_ACCOUNT_ID.toString(), ticket.AccountContact.accountid);
					}
					break;
				}
				case TICKET_CONTACT_ID_NUMBER:
				{
					entries.put(field.toString(), ticket.AccountContact.IDNumber);
					break;
				}
				case TICKET_CONTACT_FIRST_NAME:
				{
					entries.put(field.toString(), ticket.AccountContact.FirstName);
					break;
				}
				case TICKET_CONTACT_LAST_NAME:
				{
					entries.put(field.toString(), ticket.AccountContact.LastName);
					break;
				}
				case TICKET_CONTACT_STREET1:
				{
					entries.put(field.toString(), ticket.AccountContact.Street1);
					break;
				}
				case TICKET_CONTACT_STREET2:
				{
					entries.put(field.toString(), ticket.AccountContact.Street2);
					break;
				}
				case TICKET_CONTACT_STREET3:
				{
					entries.put(field.toString(), ticket.AccountContact.Street3);
					break;
				}
				case TICKET_CONTACT_ZIP:
				{
					entries.put(field.toString(), ticket.AccountContact.Zip);
					break;
				}
				case TICKET_CONTACT_CITY:
				{
					entries.put(field.toString(), ticket.AccountContact.City);
					break;
				}
				case TICKET_CONTACT_STATE:
				{
					entries.put(field.toString(), ticket.AccountContact.stateid);
					break;
				}
				case TICKET_CONTACT_DOB:
				{
					entries.put(field.toString(), ticket.AccountContact.DateOfBirth);
					break;
				}

				// A GPS value of zero is omitted, so a reading of exactly 0 is not stored.
				case GPS_ACCURACY:
					if (ticket.gpsCoordinate.Accuracy != 0)
						entries.put(field.toString(), ticket.gpsCoordinate.Accuracy);
					break;

				case GPS_LATITUDE:
					if (ticket.gpsCoordinate.Latitude != 0)
						entries.put(field.toString(), ticket.gpsCoordinate.Latitude);
					break;

				case GPS_LONGITUDE:
					if (ticket.gpsCoordinate.Longitude != 0)
						entries.put(field.toString(), ticket.gpsCoordinate.Longitude);
					break;

				case NVT_PUBLIC_COMMENTS:
				{
					entries.put(DataFields.TICKET_PUBLIC_COMMENTS.toString(), ticket.PublicComments);
					break;
				}
				case NVT_PRIVATE_COMMENTS:
				{
					entries.put(DataFields.TICKET_PRIVATE_COMMENTS.toString(), ticket.PrivateComments);
					break;
				}
				case NVT_CASE_NUMBER:
				{
					entries.put(DataFields.CASE_NUMBER.toString(), ticket.CaseNumber);
					break;
				}

				case TICKET_DELIVERY_OPTION:
					if (ticket.delivery_option != null)
						entries.put(field.toString(), ticket.delivery_option.toString());
					break;

				// Any field without a case aborts the whole save before anything is written, since
				// the map is written only after the loop.
				default:
					throw new UnsupportedOperationException("Saving of \"" + field.toString() + "\" currently not supported");
			}
		}

		//write entry
		AIMSMobile.ticketXMLLock.lock();
		try
		{
			// The tickets file is written while holding AIMSMobile.ticketXMLLock, and the finally
			// block releases it even if WriteEntry throws. The log write that follows runs outside
			// the lock.
			XmlDataFile.WriteEntry(DataFiles.Tickets_xml, ticket.Number, entries);
		}
		finally
		{
			AIMSMobile.ticketXMLLock.unlock();
		}
		XmlDataFile.WriteEntry(DataFiles.TicketsLog_xml, ticket.Number, entries);

		//copy signature to signatures folder
		try
		{
			// This runs after both writes, so a failed copy reports DataFileException although the
			// entry is already saved. The temp signature is named by badge id. It is copied to the
			// ticket-number PNG only when that target does not exist yet, so an existing image is
			// never overwritten.
			if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE) && fieldList.length > 1)
			{
				File tmp_sgn = new File(AIMSMobile.tempDir, Integer.toString(ticket.badgeid) + ".sgn");
				File ticket_sgn = new File(AIMSMobile.signaturesDir, ticket.Number + ".png");
				if (tmp_sgn.exists() && !ticket_sgn.exists())
				{
					//copy file to new location
					FileUtils.copy(tmp_sgn, ticket_sgn);
				}
			}
		}
		catch (Exception e)
		{
			throw new DataFileException("Error saving signature");
		}
	}
}
