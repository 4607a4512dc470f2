/*
 * Collects selected Tow values into a map keyed by each DataFields constant's string form. It
 * writes the map as one entry, keyed by the tow number, into the active tows XML file. The
 * one-argument and single-field Save calls both funnel into the array version, the first with
 * DataFields.allTowFields. Fields without a case in the switch are skipped, so only listed ones
 * are written.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.HashMap;

public class SaveActiveTow {

	/**
	 * 
	 * @param data
	 *            Tow object containing the data
	 */
	public static void Save(Tow data) throws DataFileException {
		// Saves every field in DataFields.allTowFields; any of them without a case in the switch
		// is skipped.
		Save(data, DataFields.allTowFields);
	}

	/**
	 * 
	 * @param data
	 *            Tow object containing the data
	 * @param field
	 *            DataFields enum explainin which value to save
	 */
	public static void Save(Tow data, DataFields field) throws DataFileException {
		// Wraps the single field in an array so a one-field update takes the same path and lands
		// under the same tow number key.
		Save(data, new DataFields[] { field });
	}

	/**
	 * 
	 * @param data
	 *            Tow object containing the data
	 * @param fields
	 *            DataFields array containing a list of fields/values to save.
	 */
	public static void Save(Tow data, DataFields[] fields)
			throws DataFileException {
		// Capacity is sized to the requested count. Duplicates in fields just overwrite the same
		// key with the same value. An empty array still writes an entry with an empty map.
		HashMap<String, Object> values = new HashMap<String, Object>(
				fields.length);

		for (DataFields field : fields) {
			switch (field) {
			case AGENCYID:
				values.put(field.toString(), data.agencyid);
				break;
			case TOW_NUMBER:
				values.put(field.toString(), data.Number);
				break;
			case TOW_DATE:
				values.put(field.toString(), data.TowDate);
				break;
			case STATUSID:
				values.put(field.toString(), data.statusid);
				break;
			case BADGEID:
				values.put(field.toString(), data.badgeid);
				break;
			case PRECINCTID:
				// Location and Vehicle are dereferenced whenever one of their fields is requested,
				// so they must be non-null for those fields.
				values.put(field.toString(), data.Location.precinctid);
				break;
			case PERMIT_NUMBER:
				values.put(field.toString(), data.PermitNumber);
				break;
			case PLATE_NUMBER:
				values.put(field.toString(), data.Vehicle.PlateNumber);
				break;
			case STATEID:
				values.put(field.toString(), data.Vehicle.stateid);
				break;
			case PTYPEID:
				values.put(field.toString(), data.Vehicle.platetypeid);
				break;
			case VEHICLE_VIN:
				// VIN and contents come from getters rather than direct fields.
				values.put(field.toString(), data.Vehicle.getVIN());
				break;
			case VEHICLE_VIN4:
				values.put(field.toString(), data.Vehicle.VIN4);
				break;
			case VEHICLE_REGISTRATION_EXPIRATION_DATE:
				values.put(field.toString(), data.Vehicle.RegExpDate);
				break;
			case LOCATION_METER_NUMBER:
				values.put(field.toString(), data.Location.MeterNumber);
				break;
			case LOCATION_BLOCK_NUMBER:
				values.put(field.toString(), data.Location.BlockNumber);
				break;
			case DIRECTIONID:
				values.put(field.toString(), data.Location.directionid);
				break;
			case LOCATION_STREET:
				values.put(field.toString(), data.Location.Street);
				break;
			case MAKEID:
				values.put(field.toString(), data.Vehicle.makeid);
				break;
			case MODELID:
				values.put(field.toString(), data.Vehicle.modelid);
				break;
			case COLORID:
				values.put(field.toString(), data.Vehicle.colorid);
				break;
			case BODYTYPEID:
				values.put(field.toString(), data.Vehicle.bodytypeid);
				break;
			case VEHICLE_YEAR:
				values.put(field.toString(), data.Vehicle.year);
				break;
			case TOW_REASON:
				values.put(field.toString(), data.towreasonid);
				break;
			case TOW_COMPANY:
				values.put(field.toString(), data.towcompanyid);
				break;
			case VEHICLE_CONDITION_TYPE:
				values.put(field.toString(), data.vehicleCondition);
				break;
			case VEHICLE_CONTENTS:
				values.put(field.toString(), data.getContents());
				break;
			case TOW_COMMENTS:
				values.put(field.toString(), data.Comments);
				break;
			case CASE_NUMBER:
				values.put(field.toString(), data.CaseNumber);
				break;
			case TOWED_TO_LOCATION:
				values.put(field.toString(), data.TowedToLocation);
				break;
			case RELOCATION:
				// Only save the relocation when we actually selected
				// "Relocation" as the tow'd to location.
				if (data.TowedToLocation != null
						&& data.TowedToLocation.equals("Relocation")) {
					values.put(field.toString(), data.Relocation);
				}
				break;
			case TOW_SERIAL_NUMBER:
				values.put(field.toString(), data.SerialNumber);
				break;
			case TICKET_NUMBER:
				values.put(field.toString(), data.TicketNumber);
				break;
			case TOW_DRIVER_NAME:
				values.put(field.toString(), data.TowDriverName);
				break;
			case STOCK_NUMBER:
				values.put(field.toString(), data.StockNumber);
				break;
			case DATE_LAST_MODIFIED:
				values.put(field.toString(), data.DateLastModified);
				break;
			default:
				// continue and break act the same here, since nothing follows the switch inside
				// the loop.
				continue;
			}
		}

		// data.Number is the entry key, so it must identify the tow; any DataFileException from
		// the write propagates to the caller.
		XmlDataFile.WriteEntry(DataFiles.ActiveTows_xml, data.Number, values);
	}
}
