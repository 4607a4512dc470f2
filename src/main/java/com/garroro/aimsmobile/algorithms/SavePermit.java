/*
 * Saves a permit as one entry keyed by permit number, built from the caller's field list. The
 * entry goes to the permits data file and then the permits log file, after which the number is
 * passed to PermitCheckins.issueNewPermitNumber. Each requested field is mapped to a value through
 * a switch, with vehicle and card fields read through nested objects that may be null. The issuing
 * badge id is added to every entry. Progress is logged through CardReader's log.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.hardware.card_readers.CardReader;
import com.garroro.aimsmobile.special_events.PermitCheckins;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.HashMap;

public class SavePermit
{
	/**
	 * Unlike the ticket save, fields are not filtered by Config, so every listed field must have a
	 * case below.
	 */
	public static void save(Permit permit, DataFields[] fieldList) throws DataFileException
	{
		//hash fields
		HashMap<String, Object> entries = new HashMap<>(fieldList.length);
		CardReader.writeLog(CardReader.LogLevels.DEBUG, "Attempting to save permit #" + permit.Number);
		for (DataFields field : fieldList)
		{
			CardReader.writeLog(CardReader.LogLevels.DEBUG, "Adding datafield: " + field + " for permit #" + permit.Number);
			// The value is reset to null for every field. A missing vehicle or card result
			// therefore stores the key with a null value rather than carrying over the previous
			// field's value or leaving the key out.
			Object value = null;

			switch (field)
			{
				case AGENCYID:
					entries.put(field.toString(), permit.agencyid);
					break;

				case EVENTID:
					entries.put(field.toString(), permit.eventid);
					break;

				case PTYPEID:
					entries.put(field.toString(), permit.ptypeid);
					break;

				case PERMIT_NUMBER:
					entries.put(field.toString(), permit.Number);
					break;

				case PERMIT_BASE_AMOUNT:
					entries.put(field.toString(), permit.Amount);
					break;

				case PERMIT_EXPIRATION_DATE:
					entries.put(field.toString(), permit.ExpirationDate);
					break;

				case PERMIT_CREATION_DATE:
					entries.put(field.toString(), permit.CreationDate);
					break;

				case PLOCSECID:
					entries.put(field.toString(), permit.plocsecid);
					break;

				case PAYMENT_TYPE:
					if (permit.PaymentType != null)
						value = permit.PaymentType.toString();
					entries.put(field.toString(), value);
					break;

				// All vehicle fields read from Vehicle_2. When it is null, each of them is stored
				// as null.
				case PLATE_NUMBER:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.PlateNumber;
					entries.put(field.toString(), value);
					break;

				case STATEID:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.stateid;
					entries.put(field.toString(), value);
					break;

				case VEHICLE_VIN:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.getVIN();
					entries.put(field.toString(), value);
					break;

				case VEHICLE_REGISTRATION_EXPIRATION_DATE:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.RegExpDate;
					entries.put(field.toString(), value);
					break;

				case VEHICLE_VIN4:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.VIN4;
					entries.put(field.toString(), value);
					break;

				case MAKEID:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.makeid;
					entries.put(field.toString(), value);
					break;

				case MODELID:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.modelid;
					entries.put(field.toString(), value);
					break;

				case COLORID:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.colorid;
					entries.put(field.toString(), value);
					break;

				case BODYTYPEID:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.bodytypeid;
					entries.put(field.toString(), value);
					break;

				case VEHICLE_YEAR:
					if (permit.Vehicle_2 != null)
						value = permit.Vehicle_2.year;
					entries.put(field.toString(), value);
					break;

				case CRCD_TYPE:
					if (permit.CreditCardResult != null && permit.CreditCardResult.CreditCard != null)
						value = permit.CreditCardResult.CreditCard.getCardType();
					entries.put(field.toString(), value);
					break;

				// Only the masked card number is stored. Type, number and expiry need both
				// CreditCardResult and its CreditCard, while transaction id and auth code need
				// only CreditCardResult.
				case CRCD_NUMBER:
					if (permit.CreditCardResult != null && permit.CreditCardResult.CreditCard != null)
						value = permit.CreditCardResult.CreditCard.getMaskedCardNumber();
					entries.put(field.toString(), value);
					break;

				case CRCD_EXP_DATE:
					if (permit.CreditCardResult != null && permit.CreditCardResult.CreditCard != null)
						value = permit.CreditCardResult.CreditCard.CardExpDate;
					entries.put(field.toString(), value);
					break;

				case CRCD_TRANS_ID:
					if (permit.CreditCardResult != null)
						value = permit.CreditCardResult.TransactionID;
					entries.put(field.toString(), value);
					break;

				case CRCD_AUTH_CODE:
					if (permit.CreditCardResult != null)
						value = permit.CreditCardResult.AuthCode;
					entries.put(field.toString(), value);
					break;

				default:
					// An unsupported field aborts before any file write. BADGEID has no case here,
					// since it is always added after the loop.
					throw new UnsupportedOperationException("Saving of \"" + field.toString() + "\" currently not supported");
			}
		}

		//add additional fields
		entries.put(DataFields.BADGEID.toString(), (AIMSMobile.getBadge() != null ? AIMSMobile.getBadge().getBadgeID() : 0));

		//write entry
		XmlDataFile.WriteEntry(DataFiles.Permits_xml, permit.Number, entries);
		// The entry includes BADGEID from AIMSMobile.getBadge(), or 0 when that returns null. The
		// same map is written to the permits file and then to the log.
		XmlDataFile.WriteEntry(DataFiles.PermitsLog_xml, permit.Number, entries);

		// This is reached only after both writes return normally. If a write throws, the number is
		// never passed to PermitCheckins.
		PermitCheckins.issueNewPermitNumber(permit.Number);
		CardReader.writeLog(CardReader.LogLevels.NOTICE, "Saved Permit #" +  permit.Number);
	}
}
