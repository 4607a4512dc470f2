/*
 * Gathers values from a tow record into a map keyed by field name and writes it as one entry keyed
 * by the tow number to the tow data file and then to the tow log, after which it may copy a
 * temporary signature image. Both shorter overloads hand off to the array version, passing either
 * allTowFields or a single field. Unlike ticket saving, there is no per-field Config check,
 * unknown fields are skipped quietly, no lock is taken, and a null tow writes nothing. keepDates
 * decides whether the entry is stamped with the current time and the current badge.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class SaveTow 
{

	/**
	 * Saves every field in allTowFields.
	 */
	public static void Save(Tow data, Boolean keepDates) throws DataFileException
	{
		Save(data,DataFields.allTowFields, keepDates);
	}
	
	/**
	 * Saves one field. The length-1 array always skips the signature copy. When keepDates is
	 * false, the edit date and badge are still stamped.
	 */
	public static void Save(Tow data, DataFields singleField, Boolean keepDates) throws DataFileException
	{
		Save(data, new DataFields[]{singleField}, keepDates);
	}

	/**
	 * this method will save the DataFields passed in from the data tow object. 
	 * @param tow
	 * @param listFields
	 * @param keepDates Indicates whether the stored dates should persist; when false, the last modified date and editor are set to now and the current badge
	 * @throws DataFileException
	 */
	public static void Save(Tow tow, DataFields[] listFields, Boolean keepDates) throws DataFileException
	{

		// Capacity is only a starting size; the two stamps added after the loop may grow the map.
		HashMap<String, Object> Modify_Fields = new HashMap<String, Object>(listFields.length);
		// A null tow returns without writing anything.
		if(tow != null){
			for(DataFields fields : listFields)
			{
				switch(fields)
				{
				case AGENCYID: Modify_Fields.put(fields.toString(), tow.agencyid); break;
				case TOW_NUMBER: Modify_Fields.put(fields.toString(), tow.Number); break;
				case TOW_DATE: Modify_Fields.put(fields.toString(), tow.TowDate); break;
				case STATUSID: Modify_Fields.put(fields.toString(), tow.statusid); break;
				case BADGEID: Modify_Fields.put(fields.toString(), tow.badgeid); break;
				// Always the badge currently signed in, not the tow's own badgeid.
				case BADGEID_LAST_EDITED: Modify_Fields.put(fields.toString(),AIMSMobile.getBadge().getBadgeID()); break;
				case PRECINCTID: Modify_Fields.put(fields.toString(), tow.Location.precinctid); break;
				case PERMIT_NUMBER: Modify_Fields.put(fields.toString(), tow.PermitNumber); break;
				case PLATE_NUMBER: Modify_Fields.put(fields.toString(), tow.Vehicle.PlateNumber); break;
				// Both names read the same vehicle state id.
				case STATEID: case VIN_STATEID: Modify_Fields.put(fields.toString(), tow.Vehicle.stateid); break;
				case PTYPEID: Modify_Fields.put(fields.toString(), tow.Vehicle.platetypeid); break;
				case VEHICLE_VIN: Modify_Fields.put(fields.toString(), tow.Vehicle.getVIN()); break;
				case VEHICLE_VIN4: Modify_Fields.put(fields.toString(), tow.Vehicle.VIN4); break;
				case VEHICLE_REGISTRATION_EXPIRATION_DATE: Modify_Fields.put(fields.toString(), tow.Vehicle.RegExpDate); break;
				case LOCATION_METER_NUMBER: Modify_Fields.put(fields.toString(), tow.Location.MeterNumber); break;
				case LOCATION_BLOCK_NUMBER: Modify_Fields.put(fields.toString(), tow.Location.BlockNumber); break;
				case DIRECTIONID: Modify_Fields.put(fields.toString(), tow.Location.directionid); break;
				case LOCATION_STREET: Modify_Fields.put(fields.toString(), tow.Location.Street); break;
				case MAKEID: Modify_Fields.put(fields.toString(), tow.Vehicle.makeid); break;
				case MODELID: Modify_Fields.put(fields.toString(), tow.Vehicle.modelid); break;
				case COLORID: Modify_Fields.put(fields.toString(), tow.Vehicle.colorid); break;
				case BODYTYPEID: Modify_Fields.put(fields.toString(), tow.Vehicle.bodytypeid); break;
				case VEHICLE_YEAR: Modify_Fields.put(fields.toString(), tow.Vehicle.year); break;
				case TOW_REASON: Modify_Fields.put(fields.toString(), tow.towreasonid); break;
				case TOW_COMPANY: Modify_Fields.put(fields.toString(), tow.towcompanyid); break;
				case VEHICLE_CONDITION_TYPE: Modify_Fields.put(fields.toString(), tow.vehicleCondition); break;
				case VEHICLE_CONTENTS: Modify_Fields.put(fields.toString(), tow.getContents()); break;
				case TOW_COMMENTS: Modify_Fields.put(fields.toString(), tow.Comments); break;
				case CASE_NUMBER: Modify_Fields.put(fields.toString(), tow.CaseNumber); break;
				case TOWED_TO_LOCATION: Modify_Fields.put(fields.toString(), tow.TowedToLocation); break;
				case RELOCATION: 
					// Relocation is saved only when TowedToLocation is exactly "Relocation";
					// otherwise the key is left out.
					if(tow.TowedToLocation != null && tow.TowedToLocation.equals("Relocation")){
						Modify_Fields.put(fields.toString(), tow.Relocation); 
					}
					break;
				case TOW_SERIAL_NUMBER: Modify_Fields.put(fields.toString(), tow.SerialNumber); break;
				case TICKET_NUMBER: Modify_Fields.put(fields.toString(), tow.TicketNumber); break;
				case TOW_DRIVER_NAME: Modify_Fields.put(fields.toString(), tow.TowDriverName); break;
				case STOCK_NUMBER: Modify_Fields.put(fields.toString(), tow.StockNumber); break;
				case VEHICLE_REGISTERED_OWNER_NAME: Modify_Fields.put(fields.toString(), tow.ro_name); break;
				case VEHICLE_REGISTERED_OWNER_ADDRESS: Modify_Fields.put(fields.toString(), tow.ro_address); break;
				// When keepDates is false the current time is used, otherwise the date stored on
				// the tow.
				case DATE_LAST_MODIFIED: 
					if(!keepDates)
						Modify_Fields.put(fields.toString(), new Date()); 
					else 
						Modify_Fields.put(fields.toString(), tow.DateLastModified);
					break;
				case TOW_VEHICLE_TICKETS: Modify_Fields.put(fields.toString(), tow.tickets); break;
				// GPS values are skipped when gpsCoordinates is null or the value is exactly 0.
				case GPS_ACCURACY: if(tow.gpsCoordinates != null && tow.gpsCoordinates.Accuracy != 0) Modify_Fields.put(fields.toString(), tow.gpsCoordinates.Accuracy); break;
				case GPS_LATITUDE: if(tow.gpsCoordinates != null && tow.gpsCoordinates.Latitude != 0) Modify_Fields.put(fields.toString(), tow.gpsCoordinates.Latitude); break;
				case GPS_LONGITUDE: if(tow.gpsCoordinates != null && tow.gpsCoordinates.Longitude != 0) Modify_Fields.put(fields.toString(), tow.gpsCoordinates.Longitude); break;
				// Fields without a case add nothing.
				default: break;
				}
			}
			// keepDates is unboxed here, so it must not be null. The stamps are added by literal
			// key even when those fields were not requested, so a single-field save still records
			// who edited the tow and when.
			if(!keepDates){
				Modify_Fields.put("DATE_LAST_MODIFIED", new Date());
				Modify_Fields.put("BADGEID_LAST_EDITED",AIMSMobile.getBadge().getBadgeID());
			}

			//Now send the fields to write out to our data files.
			XmlDataFile.WriteEntry(DataFiles.Tow_xml, tow.Number, Modify_Fields);
			// The log gets the same map as the tow file. If the first write throws, the log is not
			// written.
			XmlDataFile.WriteEntry(DataFiles.TowLog_xml, tow.Number, Modify_Fields);

	        //Copy over the created signature, if any. It will be temporarily stored by the issuer's badgeid.sgn file.
	        try
	        {
	            // Besides the Config check and the multi-field rule, the copy also requires the
	            // app version check to pass. The target name is prefixed with "Tow." so a tow and
	            // a ticket with the same number do not share a signature file.
	            if (Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE) && new Version().isGreaterThanOrEqual("9.0.15.62") && listFields.length > 1)
	            {
	                File tempSignature = new File(AIMSMobile.tempDir, Integer.toString(tow.badgeid) + ".sgn");
	                File signatureFile = new File(AIMSMobile.signaturesDir, "Tow." + tow.Number + ".png");
	                if (tempSignature.exists() && !signatureFile.exists())
	                    FileUtils.copy(tempSignature, signatureFile);
	            }
	        }
	        catch (Exception ex)
	        {
	            // Any failure in the copy becomes this DataFileException with a fixed message, and
	            // the original exception is dropped.
	            throw new DataFileException("Error saving signature");
	        }
		}
	}
}
