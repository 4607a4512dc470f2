package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;

/**
 * Description lookups by id against the TowReasons and TowCompanies data files.
 */
public class TowLookup {

	/**
	 * This method will search for the tow reason description from the 
	 * TowReasons lookup data file.
	 *  
	 * @param towReasonID
	 * @return the description, or null if none was found
	 */
	public static String getTowReason(int towReasonID){
		DataFile.DataFileTable selected = null;
		String towReasonDescription = null;
		
		try {
			// Only DataFileException is caught and turned into null. A non-String value makes the
			// cast throw ClassCastException, and that exception propagates.
			selected = DataFiles.TowReasons.Select(towReasonID);
			
			// Only the first row is used. No rows gives null.
			if(selected.rows.length > 0){
				towReasonDescription = (String)selected.rows[0].getField("DESCRIPTION").getValue();
			}
		} catch (DataFileException e) {
			// lookup failed; return null
		}
		return towReasonDescription;
	}

	/**
	 * This method will search for the tow company description from the 
	 * TowCompanies lookup data file.
	 *  
	 * @param towCompanyID
	 * @return the description, or null if none was found
	 */
	public static String getTowCompany(int towCompanyID){
		DataFile.DataFileTable selected = null;
		String towCompanyDescription = null;
		
		try {
			// Each TowCompanies getter runs its own Select, so reading the description, contact
			// info and phone number costs three lookups.
			selected = DataFiles.TowCompanies.Select(towCompanyID);
			
			if(selected.rows.length > 0){
				towCompanyDescription = (String)selected.rows[0].getField("DESCRIPTION").getValue();
			}
		} catch (DataFileException e) {
			// lookup failed; return null
		}
		return towCompanyDescription;
	}

	/**
	 * This method will search for the tow company contact info from the 
	 * TowCompanies lookup data file.
	 *  
	 * @param towCompanyID
	 * @return the contact info, or null if none was found
	 */
	public static String getTowCompanyContactInfo(int towCompanyID){
		DataFile.DataFileTable selected = null;
		String towCompanyContactInfo = null;
		
		try {
			selected = DataFiles.TowCompanies.Select(towCompanyID);
			
			if(selected.rows.length > 0){
				towCompanyContactInfo = (String)selected.rows[0].getField("CONTACTINFO").getValue();
			}
		} catch (DataFileException e) {
			// lookup failed; return null
		}
		return towCompanyContactInfo;
	}

	/**
	 * This method will search for the tow company phone number from the 
	 * TowCompanies lookup data file.
	 *  
	 * @param towCompanyID
	 * @return the phone number, or null if none was found
	 */
	public static String getTowCompanyPhoneNumber(int towCompanyID){
		DataFile.DataFileTable selected = null;
		String towCompanyPhoneNumber = null;
		
		try {
			selected = DataFiles.TowCompanies.Select(towCompanyID);
			
			if(selected.rows.length > 0){
				// A stored null comes back as null, the same result as a missing row.
				towCompanyPhoneNumber = (String)selected.rows[0].getField("PHONENUMBER").getValue();
			}
		} catch (DataFileException e) {
			// lookup failed; return null
		}
		return towCompanyPhoneNumber;
	}

}
