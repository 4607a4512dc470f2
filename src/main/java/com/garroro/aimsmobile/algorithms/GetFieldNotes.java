/*
 * Turns the entries of the field notes XML file into FieldNote objects, either as a list of all
 * live notes or as a single note looked up by its GUID key. Both methods reload the whole file on
 * each call, map every stored column name to a DataFields constant and copy the matching value
 * into the note, leaving columns without a case untouched. A missing file gives an empty array or
 * null, and a DataFileException gives that same result instead of being passed on.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.FieldNote;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This code grabs the list of field notes from the hard disk
 */
public class GetFieldNotes {
    /**
     * Retrieve a list of all the field notes currently saved
     * on the device
     * @return Array of Field Notes
     */
    public static FieldNote[] getFieldNotes()	{
        List<FieldNote> notes = new ArrayList<>();
        // An absent file is not an error: callers get an empty array, never null, so they can
        // iterate straight away.
        if (!DataFiles.FieldNotes_xml.exists()) {
            return notes.toArray(new FieldNote[0]);
        }
        try {
            XmlDataFile table = new XmlDataFile(DataFiles.FieldNotes_xml);
            table.ReadFile();

            String[] keys = table.getKeys();

            for (String key : keys) {
                HashMap<String, Object> values = table.getValue(key);
                FieldNote note = new FieldNote();
                for (String column_name:values.keySet()) {
                    // Column names are stored as DataFields constant names, so valueOf maps them
                    // back; constants without a case here are skipped.
                    switch (DataFields.valueOf(column_name)) {
                        case BADGEID:
                            // Values come back already typed, so each cast must match what was
                            // written, e.g. BADGEID as an Integer; a mismatch throws
                            // ClassCastException, which the DataFileException handler does not
                            // catch.
                            note.badgeid = (Integer) values.get(column_name);
                            break;
                        case FIELD_NOTES_GUID:
                            note.guid = (String) values.get(column_name);
                            break;
                        case FIELD_NOTES_CREATION_DATE:
                            note.CreationDate = (Date) values.get(column_name);
                            break;
                        case FIELD_NOTE_TEXT:
                            note.FieldNote = (String) values.get(column_name);
                            break;
                        case LOCATION_METER_NUMBER:
                            note.Location.MeterNumber = (String) values.get(column_name);
                            break;
                        case LOCATION_BLOCK_NUMBER:
                            note.Location.BlockNumber = (String) values.get(column_name);
                            break;
                        case DIRECTIONID:
                            note.Location.directionid = (Integer) values.get(column_name);
                            break;
                        case LOCATION_STREET:
                            note.Location.Street = (String) values.get(column_name);
                            break;
                        case FIELD_NOTES_DELETE:
                            note.Delete = (Boolean) values.get(column_name);
                            break;
                    }
                }
                // Notes flagged for deletion are kept out of the list; this method hides them but
                // does not remove them from the file.
                if (!note.Delete) {
                    notes.add(note);
                }
            }

            return notes.toArray(new FieldNote[0]);
        }
        catch (DataFileException ex) {
            // Any notes gathered before the error are dropped, and the caller sees an empty array.
            return new FieldNote[0];
        }
    }
    /**
     * Look up a Field Note by its Guid
     * @param guid Guid of the Field Note
     * @return Field Note information.. null if it doesn't exist
     */
    public static FieldNote getFieldNoteByGuid(String guid)	{
        // A missing file returns null, the same answer as a DataFileException below.
        if (!DataFiles.FieldNotes_xml.exists()) {
            return null;
        }
        try {
            FieldNote note = new FieldNote();
            XmlDataFile table = new XmlDataFile(DataFiles.FieldNotes_xml);
            table.ReadFile();

            // Entries are keyed by note GUID, so a single lookup fetches the note's columns
            // without scanning the keys.
            HashMap<String, Object> values = table.getValue(guid);
            for (String column_name: values.keySet()) {
                switch (DataFields.valueOf(column_name)) {
                    case BADGEID:
                        note.badgeid = (Integer) values.get(column_name);
                        break;
                    case FIELD_NOTES_GUID:
                        note.guid = (String) values.get(column_name);
                        break;
                    case FIELD_NOTES_CREATION_DATE:
                        note.CreationDate = (Date) values.get(column_name);
                        break;
                    case FIELD_NOTE_TEXT:
                        note.FieldNote = (String) values.get(column_name);
                        break;
                    case LOCATION_METER_NUMBER:
                        note.Location.MeterNumber = (String) values.get(column_name);
                        break;
                    case LOCATION_BLOCK_NUMBER:
                        note.Location.BlockNumber = (String) values.get(column_name);
                        break;
                    case DIRECTIONID:
                        note.Location.directionid = (Integer) values.get(column_name);
                        break;
                    case LOCATION_STREET:
                        note.Location.Street = (String) values.get(column_name);
                        break;
                    case FIELD_NOTES_DELETE:
                        note.Delete = (Boolean) values.get(column_name);
                        break;
                }
            }

            // Unlike getFieldNotes, the Delete flag is not checked here, so a note marked for
            // deletion is still returned.
            return note;
        }
        catch (DataFileException ex) {
            return null;
        }
    }
}
