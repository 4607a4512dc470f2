/*
 * Gathers values from a ticket into a map keyed by data field name, then writes that map as one
 * entry keyed by the ticket number, first to the tickets data file and then to the tickets log.
 * After the writes it may copy a temporary signature image into the signatures folder. Both public
 * overloads hand off to the private save, passing either the default field list or a single field.
 * Only fields that Config enables are written. A requested field with no case in the switch throws
 * UnsupportedOperationException before anything is written. Only the tickets file write holds the
 * shared ticketXMLLock.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.io.File;
import java.util.HashMap;

/**
 * Class for saving data for an open ticket.
 */
public class SaveTicket
{
	/**
	 * The field list used by the one-argument save, built once when the class loads from
	 * allTicketFields and the four fields named here.
	 */
	private static final DataFields[] savedFields = DataFields.getSubList(DataFields.allTicketFields,
        DataFields.DOUBLE_PERMIT_NUMBER,
        DataFields.DOUBLE_PLATE_NUMBER,
		DataFields.SUMMARY_SCREEN,
        DataFields.DELIVERY_SCREEN);


	/**
	 * Saves every field in savedFields that Config enables.
	 */
	public static void save(Ticket ticket) throws DataFileException
	{
		save(ticket, savedFields);
	}
	/**
	 * Saves one field. Because the array then has length 1, the signature copy at the end of the
	 * private save is always skipped.
	 */
	public static void save(Ticket ticket, DataFields field) throws DataFileException
	{
		save(ticket, new DataFields[] { field });
	}
	/**
	 * Most fields are stored under their own name. PLATETYPEID is stored under the PTYPEID name
	 * instead, and VIOLCODEID_0 writes codes and amounts for up to three violations.
	 */
	private static void save(Ticket ticket, DataFields[] fields) throws DataFileException
	{
	    //Verify that required fields that aren't stored in arrays have values. For example,
	    //we need to know the ticket number we are saving to.
		
		if(ticket.Number == null || ticket.Number.trim().isEmpty())
			throw new DataFileException("Cannot save ticket without a number!");
		
		// The capacity is only a starting size. VIOLCODEID_0 alone can add six keys, so the map
		// may grow beyond it.
		HashMap<String, Object> fieldsToUpdate = new HashMap<String, Object>(fields.length);
		
		for(DataFields field : fields)
		{
	        // Disabled fields get no key in the map at all.
	        if(!Config.isFieldEnabled(field))
	            continue;

	        // Stays null. It is the fallback for the time-check and pass cases, so those keys are
	        // written with null rather than left out when the info object is missing.
	        Object value = null;//default value used when the optional info is missing
			switch(field)
			{
				// Nested members such as ticket.Vehicle and ticket.Location are read without null
				// checks, so a ticket passed here must have them set for any requested field that
				// uses them.
				case AGENCYID: fieldsToUpdate.put(field.toString(), ticket.agencyid); break;
				case TICKET_NUMBER: fieldsToUpdate.put(field.toString(), ticket.Number); break;
				case TICKET_ISSUE_DATE_TIME: fieldsToUpdate.put(field.toString(), ticket.IssueDate); break;
				case TICKET_AMOUNT: fieldsToUpdate.put(field.toString(), ticket.getAmount()); break;
				case TICKET_DISCOUNT_DATE: fieldsToUpdate.put(field.toString(), ticket.getDiscountDate()); break;
				case TICKET_DISCOUNT_AMOUNT: fieldsToUpdate.put(field.toString(), ticket.getDiscountAmount()); break;
				case TICKET_UPLIFT_DATE: fieldsToUpdate.put(field.toString(), ticket.getUpliftDate()); break;
				case TICKET_UPLIFT_AMOUNT: fieldsToUpdate.put(field.toString(), ticket.getUpliftAmount()); break;
				case VEHICLE_STEM_1: fieldsToUpdate.put(field.toString(), ticket.Vehicle.StemPosition1); break;
				case VEHICLE_STEM_2: fieldsToUpdate.put(field.toString(), ticket.Vehicle.StemPosition2); break;
				// These cases test whether timeCheckInfo or passInfo is null before reading it.
				case TIME_CHECK_VEHICLE_CHALK_TIME: fieldsToUpdate.put(field.toString(), ticket.timeCheckInfo != null ? ticket.timeCheckInfo.chalkTime : value); break;
				case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS: fieldsToUpdate.put(field.toString(), ticket.timeCheckInfo != null ? ticket.timeCheckInfo.getElapsedTime() : value); break;
				case PASS_EXPIRATION_TIME: fieldsToUpdate.put(field.toString(), ticket.passInfo != null ? ticket.passInfo.chalkTime : value); break;
				case PASS_ELAPSED_TIME_TICKS: fieldsToUpdate.put(field.toString(), ticket.passInfo != null ? ticket.passInfo.getElapsedTime() : value); break;
				case BADGEID: fieldsToUpdate.put(field.toString(), ticket.badgeid); break;
				case PRECINCTID: fieldsToUpdate.put(field.toString(), ticket.Location.precinctid); break;
				case PERMIT_NUMBER: fieldsToUpdate.put(field.toString(), ticket.PermitNumber); break;
				case PLATE_NUMBER: fieldsToUpdate.put(field.toString(), ticket.Vehicle.PlateNumber); break;
				// Both field names read the same vehicle state id, and each is stored under its
				// own key.
				case STATEID: case VIN_STATEID: fieldsToUpdate.put(field.toString(), ticket.Vehicle.stateid); break;
				// The key is the PTYPEID name, the same name SaveTow uses for the plate type.
				case PLATETYPEID: fieldsToUpdate.put(DataFields.PTYPEID.toString(), ticket.Vehicle.platetypeid); break;
				case VEHICLE_VIN: fieldsToUpdate.put(field.toString(), ticket.Vehicle.getVIN()); break;
				case VEHICLE_VIN4: fieldsToUpdate.put(field.toString(), ticket.Vehicle.VIN4); break;
				case VEHICLE_REGISTRATION_EXPIRATION_DATE: fieldsToUpdate.put(field.toString(), ticket.Vehicle.RegExpDate); break;
				case BYLAWID: fieldsToUpdate.put(field.toString(), ticket.Location.bylawid); break;
				// This one field fills every violation slot. For example, with two violations the
				// keys VIOLCODEID_0, VIOLAMOUNT_0, VIOLCODEID_1 and VIOLAMOUNT_1 are written and
				// slot 2 is left out. A slot whose violation is null gets no key.
				case VIOLCODEID_0:
                    if (ticket.getViolation(0) != null)
                    {
                        fieldsToUpdate.put(field.toString(), ticket.getViolation(0).getViolCodeID());
                        fieldsToUpdate.put(DataFields.VIOLAMOUNT_0.toString(), ticket.getViolation(0).getAmount());
                    }

                    // The count check comes first so getViolation(1) is only asked for when a
                    // second violation exists. The same pattern guards slot 2.
                    if (ticket.getViolationsCount() > 1 && ticket.getViolation(1) != null)
                    {
                        fieldsToUpdate.put(DataFields.VIOLCODEID_1.toString(), ticket.getViolation(1).getViolCodeID());
                        fieldsToUpdate.put(DataFields.VIOLAMOUNT_1.toString(), ticket.getViolation(1).getAmount());
                    }

                    if (ticket.getViolationsCount() > 2 && ticket.getViolation(2) != null)
                    {
                        fieldsToUpdate.put(DataFields.VIOLCODEID_2.toString(), ticket.getViolation(2).getViolCodeID());
                        fieldsToUpdate.put(DataFields.VIOLAMOUNT_2.toString(), ticket.getViolation(2).getAmount());
                    }
                    break;
				case LOCATION_METER_NUMBER: fieldsToUpdate.put(field.toString(), ticket.Location.MeterNumber); break;
				case LOCATION_BLOCK_NUMBER: fieldsToUpdate.put(field.toString(), ticket.Location.BlockNumber); break;
				case DIRECTIONID: fieldsToUpdate.put(field.toString(), ticket.Location.directionid); break;
				case LOCATION_STREET: fieldsToUpdate.put(field.toString(), ticket.Location.Street); break;
				case LOCATION_CROSS_STREET_1: fieldsToUpdate.put(field.toString(), ticket.Location.crossStreet1); break;
				case LOCATION_CROSS_STREET_2: fieldsToUpdate.put(field.toString(), ticket.Location.crossStreet2); break;
				case MAKEID: fieldsToUpdate.put(field.toString(), ticket.Vehicle.makeid); break;
				case MODELID: fieldsToUpdate.put(field.toString(), ticket.Vehicle.modelid); break;
				case COLORID: fieldsToUpdate.put(field.toString(), ticket.Vehicle.colorid); break;
				case BODYTYPEID: fieldsToUpdate.put(field.toString(), ticket.Vehicle.bodytypeid); break;
				case VEHICLE_YEAR: fieldsToUpdate.put(field.toString(), ticket.Vehicle.year); break;
				case TICKET_PUBLIC_COMMENTS: fieldsToUpdate.put(field.toString(), ticket.PublicComments); break;
				// CPI is stored as its string form, and an explicit null is stored when it is
				// absent.
				case TICKET_CPI_OPTION:
                    if(ticket.CPI != null)
                        fieldsToUpdate.put(field.toString(), ticket.CPI.toString());
                    else
                        fieldsToUpdate.put(field.toString(), null);
					break;
				case TICKET_PRIVATE_COMMENTS: fieldsToUpdate.put(field.toString(), ticket.PrivateComments); break;
				case CASE_NUMBER: fieldsToUpdate.put(field.toString(), ticket.CaseNumber); break;
	            // A GPS value of exactly 0 counts as no reading and its key is left out. For
	            // example, latitude 0.0 is not saved.
	            case GPS_ACCURACY: if(ticket.gpsCoordinate.Accuracy != 0) fieldsToUpdate.put(field.toString(), ticket.gpsCoordinate.Accuracy); break;
                case GPS_LATITUDE: if(ticket.gpsCoordinate.Latitude != 0) fieldsToUpdate.put(field.toString(), ticket.gpsCoordinate.Latitude); break;
                case GPS_LONGITUDE: if(ticket.gpsCoordinate.Longitude != 0) fieldsToUpdate.put(field.toString(), ticket.gpsCoordinate.Longitude); break;
                // A vhitid that is null or 0 is left out.
                case VHITID: if(ticket.vhitid != null && ticket.vhitid != 0) fieldsToUpdate.put(field.toString(), ticket.vhitid); break;
                // The delivery option and email are left out when unset; the email also when
                // empty.
                case TICKET_DELIVERY_OPTION: if(ticket.delivery_option != null) fieldsToUpdate.put(field.toString(), ticket.delivery_option.toString()); break;
                case TICKET_DELIVERY_EMAIL: if(!StringUtils.isNullOrEmpty(ticket.delivery_email)) fieldsToUpdate.put(field.toString(), ticket.delivery_email); break;
				
				//Currently not supported
				default: throw new UnsupportedOperationException("Saving of \"" + field.toString() + "\" currently not supported");
			}
		}
		
		//Now send the fields to write out to our data files.
		AIMSMobile.ticketXMLLock.lock();
		// The finally block releases the lock even when WriteEntry throws.
		try
		{
			XmlDataFile.WriteEntry(DataFiles.Tickets_xml, ticket.Number, fieldsToUpdate);
		}
		finally
		{
			AIMSMobile.ticketXMLLock.unlock();
		}
		// The log entry gets the same map after the lock is released. If the tickets file write
		// throws, the log is not written.
		XmlDataFile.WriteEntry(DataFiles.TicketsLog_xml, ticket.Number, fieldsToUpdate);

        //Copy over the created signature, if any. It will be temporarily stored by the issuer's badgeid.sgn file.
        try
        {
            // The copy runs only when ISSUER_SIGNATURE is enabled and more than one field was
            // requested. An existing signature file is never overwritten. For example, badge 1234
            // copies "1234.sgn" to "<ticket number>.png".
            if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE) && fields.length > 1)
            {
                File tempSignature = new File(AIMSMobile.tempDir, Integer.toString(ticket.badgeid) + ".sgn");
                File signatureFile = new File(AIMSMobile.signaturesDir, ticket.Number + ".png");
                if (tempSignature.exists() && !signatureFile.exists())
                    FileUtils.copy(tempSignature, signatureFile);
            }
        }
        catch (Exception ex)
        {
            // Any failure in the copy becomes this DataFileException with a fixed message. The
            // original exception is not attached.
            throw new DataFileException("Error saving signature");
        }
	}
}
