/*
 * Writes FieldNote values, chosen by DataFields constants, as one entry keyed by the note's guid
 * in the field notes XML file, and removes that entry by the same guid. The short Save overloads
 * forward to the array version, the first with DataFields.allFieldNoteFields.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.FieldNote;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.HashMap;

public class SaveFieldNote {

	/**
	 * 
	 * @param data
	 *            FieldNote object containing the data
	 */
	public static void Save(FieldNote data) throws DataFileException {
		Save(data, DataFields.allFieldNoteFields);
	}

	/**
	 * 
	 * @param data
	 *            FieldNote object containing the data
	 * @param field
	 *            DataFields enum explainin which value to save
	 */
	public static void Save(FieldNote data, DataFields field)
			throws DataFileException {
		// A single field goes through the same array path, so the entry is still keyed by guid.
		Save(data, new DataFields[] { field });
	}

	public static void Delete(FieldNote data) throws DataFileException {
		// Delete and Save share data.guid as the key, so a note is removed only by the guid it was
		// saved under.
		XmlDataFile.WriteRemoveEntry(DataFiles.FieldNotes_xml, data.guid);
	}

	/**
	 * 
	 * @param data
	 *            FieldNote object containing the data
	 * @param fields
	 *            DataFields array containing a list of fields/values to save.
	 */
	public static void Save(FieldNote data, DataFields[] fields)
			throws DataFileException {
		HashMap<String, Object> values = new HashMap<String, Object>(
				fields.length);

		// Requested fields without a case are skipped; Location must be non-null when any location
		// field is requested.
		for (DataFields field : fields) {
			switch (field) {
			case BADGEID:
				values.put(field.toString(), data.badgeid);
				break;
			case FIELD_NOTES_GUID:
				values.put(field.toString(), data.guid);
				break;
			case FIELD_NOTES_CREATION_DATE:
				values.put(field.toString(), data.CreationDate);
				break;
			case LOCATION_BLOCK_NUMBER:
				values.put(field.toString(), data.Location.BlockNumber);
				break;
			case LOCATION_METER_NUMBER:
				values.put(field.toString(), data.Location.MeterNumber);
				break;
			case DIRECTIONID:
				values.put(field.toString(), data.Location.directionid);
				break;
			case LOCATION_STREET:
				values.put(field.toString(), data.Location.Street);
				break;
			case FIELD_NOTE_TEXT:
				values.put(field.toString(), data.FieldNote);
				break;
			case FIELD_NOTES_DELETE:
				// The Delete value is stored like any other field; it is the Delete method, not
				// this value, that removes the entry.
				values.put(field.toString(), data.Delete);
				break;
			default:
				continue;
			}
		}

		XmlDataFile.WriteEntry(DataFiles.FieldNotes_xml, data.guid, values);
	}
}
