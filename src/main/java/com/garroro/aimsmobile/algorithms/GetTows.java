/*
 * Loads tow records from the XML data files into Tow objects and turns a Tow into labeled summary
 * rows. The new-tow file (DataFiles.Tow_xml) holds saved tows. A void file lists tow numbers to
 * hide. An active-tow file holds tows carried over from a list passed to getActiveTows that are
 * not yet in the new-tow file. Each reader opens a file and reads it, takes a HashMap of field
 * name to typed value for each tow number, and copies each recognized DataFields key onto a Tow.
 * Lookups by number try the new-tow file first, and otherwise copy the active tow into it through
 * SaveTow and read it back. GetTowSummary then resolves a Tow's ids to descriptions through the
 * lookup tables in DataFiles.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.data.VehicleCondition;
import com.garroro.aimsmobile.tow.EditTows;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.XmlDataFile;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Has only static methods and one static field, previousActiveTows, which getActiveTows keeps
 * between calls.
 */
public class GetTows {

    /**
     * Get the new tows from the tow data file, skipping voided tows
     * @return the list of new tows
     */
    public static Tow[] getNewTows() {
        // Non-voided tows are collected here and returned as an array in the order getKeys yields
        // them, with no sorting.
        List<Tow> tows = new ArrayList<>();

        // A missing new-tow file means no tows, and the result is an empty array rather than null,
        // so callers can loop over it without a null check.
        if(!DataFiles.Tow_xml.exists())
            return tows.toArray(new Tow[0]);

        try {
            XmlDataFile towsFile = new XmlDataFile(DataFiles.Tow_xml);
            // ReadFile with no column list loads every field of every record, which the full
            // mapping below needs.
            towsFile.ReadFile();

            // The void file object is created even when the file is absent, but it is read only
            // when present, and then only its TOW_NUMBER column, which is all the key check below
            // uses.
            XmlDataFile towVoidsFile = new XmlDataFile(DataFiles.TowVoids_xml);
            if(DataFiles.TowVoids_xml.exists()) {
                towVoidsFile.ReadFile(new String[]{DataFields.TOW_NUMBER.toString()});
            }

            for (String towNumber : towsFile.getKeys()) {
                // A tow number that is a key of the void file is dropped from the result entirely,
                // so voided tows never reach callers of this method.
                if(towVoidsFile.KeyExists(towNumber))
                    continue;

                // Each record is a map from a DataFields constant name to a value that XmlDataFile
                // has already typed as String, Integer, Date and so on; the casts below rely on
                // that typing.
                HashMap<String, Object> h = towsFile.getValue(towNumber);
                // The cases write straight into tow.Vehicle and tow.Location, so a freshly made
                // Tow must already carry both parts.
                Tow tow = new Tow();
                for (String key : h.keySet()) {
                    // DataFields.valueOf needs every stored key to match a constant name exactly,
                    // or it throws IllegalArgumentException, which the DataFileException handler
                    // does not catch. Keys with no case here, such as VEHICLE_CONTENTS, are read
                    // but leave the Tow unchanged.
                    switch (DataFields.valueOf(key)) {
                        case TOW_NUMBER:
                            tow.Number = (String) h.get(key);
                            break;
                        case AGENCYID:
                            tow.agencyid = (Integer) h.get(key);
                            break;
                        case BADGEID:
                            tow.badgeid = (Integer) h.get(key);
                            break;
                        case PRECINCTID:
                            tow.Location.precinctid = (Integer) h.get(key);
                            break;
                        case TOW_DATE:
                            tow.TowDate = (Date) h.get(key);
                            break;
                        case STATUSID:
                            tow.statusid = (Integer) h.get(key);
                            break;
                        case PLATE_NUMBER:
                            tow.Vehicle.PlateNumber = (String) h.get(key);
                            break;
                        // STATEID and VIN_STATEID both write stateid; if a record holds both, the
                        // one iterated last wins, and HashMap iteration order decides which that
                        // is.
                        case STATEID:
                        case VIN_STATEID:
                            tow.Vehicle.stateid = (Integer) h.get(key);
                            break;
                        // Both plate-type keys read the value stored under PTYPEID, so a record
                        // that has only PLATETYPEID leaves platetypeid null, because HashMap.get
                        // returns null for an absent key.
                        case PLATETYPEID:
                        case PTYPEID:
                            tow.Vehicle.platetypeid = (Integer) h.get(DataFields.PTYPEID.toString());
                            break;
                        case VEHICLE_YEAR:
                            tow.Vehicle.year = (Integer) h.get(key);
                            break;
                        case VEHICLE_VIN:
                            // The VIN goes through the Vehicle setter rather than a field write,
                            // and the summary later reads it back through getVIN.
                            tow.Vehicle.setVIN((String) h.get(key));
                            break;
                        case VEHICLE_VIN4:
                            tow.Vehicle.VIN4 = (String) h.get(key);
                            break;
                        case PERMIT_NUMBER:
                            tow.PermitNumber = (String) h.get(key);
                            break;
                        case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                            tow.Vehicle.RegExpDate = (Date) h.get(key);
                            break;
                        case LOCATION_METER_NUMBER:
                            tow.Location.MeterNumber = (String) h.get(key);
                            break;
                        case LOCATION_BLOCK_NUMBER:
                            tow.Location.BlockNumber = (String) h.get(key);
                            break;
                        case DIRECTIONID:
                            tow.Location.directionid = (Integer) h.get(key);
                            break;
                        case LOCATION_STREET:
                            tow.Location.Street = (String) h.get(key);
                            break;
                        case MAKEID:
                            tow.Vehicle.makeid = (Integer) h.get(key);
                            break;
                        case MODELID:
                            tow.Vehicle.modelid = (Integer) h.get(key);
                            break;
                        case COLORID:
                            tow.Vehicle.colorid = (Integer) h.get(key);
                            break;
                        case BODYTYPEID:
                            tow.Vehicle.bodytypeid = (Integer) h.get(key);
                            break;
                        case TOW_REASON:
                            tow.towreasonid = (Integer) h.get(key);
                            break;
                        case TOW_COMPANY:
                            tow.towcompanyid = (Integer) h.get(key);
                            break;
                        case TOW_COMMENTS:
                            tow.Comments = (String) h.get(key);
                            break;
                        case CASE_NUMBER:
                            tow.CaseNumber = (String) h.get(key);
                            break;
                        case TOWED_TO_LOCATION:
                            tow.TowedToLocation = (String) h.get(key);
                            break;
                        case VEHICLE_CONDITION_TYPE:
                            // The condition is stored as a string and rebuilt into a
                            // VehicleCondition object by CreateFromFile.
                            tow.vehicleCondition = VehicleCondition.CreateFromFile((String) h.get(key));
                            break;
                        case VEHICLE_REGISTERED_OWNER_NAME:
                            tow.ro_name = (String) h.get(key);
                            break;
                        case VEHICLE_REGISTERED_OWNER_ADDRESS:
                            tow.ro_address = (String) h.get(key);
                            break;
                        case DATE_LAST_MODIFIED:
                            tow.DateLastModified = (Date) h.get(key);
                            break;
                        case TOW_VEHICLE_TICKETS:
                            // A null or empty ticket string is skipped, so tow.tickets keeps the
                            // value a new Tow starts with instead of being set to empty.
                            if(h.get(key) != null && ((String)h.get(key)).length() > 0)
                                tow.tickets = (String) h.get(key);
                            break;
                        case RELOCATION:
                            tow.Relocation = (String) h.get(key);
                            break;
                        case TOW_SERIAL_NUMBER:
                            tow.SerialNumber = (String) h.get(key);
                            break;
                        case TOW_DRIVER_NAME:
                            tow.TowDriverName = (String) h.get(key);
                            break;
                        case STOCK_NUMBER:
                            tow.StockNumber = (String) h.get(key);
                            break;
                        case TICKET_NUMBER:
                            tow.TicketNumber = (String) h.get(key);
                            break;
                    }
                }
                // Every non-voided record yields a Tow, however few of its fields were present in
                // the file.
                tows.add(tow);
            }
        } catch (DataFileException e) {
            // Any read failure discards the tows gathered so far and reports none, rather than
            // returning a partial list.
            return new Tow[0];
        }

        return tows.toArray(new Tow[0]);
    }

    /**
     * The last array passed to getActiveTows while EditTows.loadedActiveTows was set. It is null
     * until the first such call, and later calls that take the unflagged branch reuse it instead
     * of their argument.
     */
    private static Tow[] previousActiveTows;
    /**
     * Get the list of active tows
     * @return the list of active tows
     */
    public static ArrayList<Tow> getActiveTows(Tow[] previousActiveTows) {
        // Keeps only the tows whose numbers are not keys of the new-tow file, and saves each kept
        // tow into the active-tow file. Example: with tows A and B and only B in the new-tow file,
        // the result is [A] and only A goes through SaveActiveTow.Save.
        ArrayList<Tow> tows = new ArrayList<>();

        // When the flag is set, the caller's array becomes the cached list and the active-tow file
        // is rebuilt from scratch.
        if(EditTows.loadedActiveTows) {
            GetTows.previousActiveTows = previousActiveTows;
            // Deleting first means the active-tow file ends up holding only the tows saved in this
            // loop, with no records from before this call.
            DataFiles.ActiveTows_xml.delete();
            // The shared DataFiles reference is replaced by a fresh File named ActiveTows.xml in
            // AIMSMobile.dataDir, and later readers such as getActiveTowByNumber pick up this
            // reference.
            DataFiles.ActiveTows_xml = new File(AIMSMobile.dataDir, "ActiveTows.xml");
            // Existence is checked once before the loop, although the file itself is reread for
            // each tow inside it.
            boolean towsFileExists = DataFiles.Tow_xml.exists();
            for (Tow T : previousActiveTows) {
                try {
                    // The tow is added before the file is read so that the remove below can undo
                    // it. If a DataFileException interrupts, the tow stays in the result even
                    // though it may not have been saved.
                    tows.add(T);
                    if(towsFileExists) {
                        XmlDataFile towsFile = new XmlDataFile(DataFiles.Tow_xml);
                        towsFile.ReadFile();
                        // A number missing from the new-tow file means the tow is still active and
                        // is saved. A number present there means it has moved to the new-tow file
                        // and is taken out of the result.
                        if (!towsFile.KeyExists(T.Number)) {
                            SaveActiveTow.Save(T);
                        } else {
                            tows.remove(T);
                        }
                    }else {
                        // With no new-tow file, no tow can have moved there yet, so every tow is
                        // kept in the result and saved.
                        SaveActiveTow.Save(T);
                    }
                } catch (DataFileException ignored) {}
            }
        }else {
            // Without the flag, work happens only when the active-tow file exists and a cached
            // list is present; otherwise the result is empty. The argument passed in is not used
            // in this branch.
            if (DataFiles.ActiveTows_xml.exists()) {
                boolean towsFileExists = DataFiles.Tow_xml.exists();
                if(GetTows.previousActiveTows != null) {
                    // Iterates the array cached by the last flagged call, not the one just passed.
                    for (Tow T : GetTows.previousActiveTows) {
                        try {
                            tows.add(T);
                            // Unlike the flagged branch, a missing new-tow file here keeps every
                            // tow in the result but saves none of them, and the active-tow file is
                            // not deleted beforehand.
                            if (towsFileExists) {
                                XmlDataFile towsFile = new XmlDataFile(DataFiles.Tow_xml);
                                towsFile.ReadFile();
                                if (!towsFile.KeyExists(T.Number)) {
                                    SaveActiveTow.Save(T);
                                } else {
                                    tows.remove(T);
                                }
                            }
                        } catch (DataFileException ignored) {
                        }
                    }
                }
            }
        }

        return tows;
    }

    /**
     * Returns the new-tow version of a tow. It looks in the new-tow file first, then in the
     * active-tow file; an active tow is saved into the new-tow file and read back. Returns null
     * when the active lookup gives null or the save throws.
     */
    public static Tow getTowByNumber(String towNumber) {
        Tow tow = new Tow();

        tow = getNewTowByNumber(towNumber);
        // A Tow whose Number is null means the record carried no TOW_NUMBER field, so the search
        // falls through to the active tows.
        if(tow != null && tow.Number != null) {
            return tow;
        }

        //getTow next from active tows list.
        tow = getActiveTowByNumber(towNumber);
        if(tow == null)
            return null;

        //If tow to write is from active tow list, write to new tow list and get from new tows to be used.
        try{
            // Saving and then rereading hands back the tow as getNewTowByNumber parses it from the
            // new-tow file, not the object built from the active file.
            SaveTow.Save(tow, true);
            return getNewTowByNumber(towNumber);
        } catch (DataFileException exception){
            // A failed save gives null instead of returning the active tow as found.
            return null;
        }
    }

    /**
     * Look for a new tow by the number.
     * @param towNumber the tow number
     * @return the tow, or null if it could not be read
     */
    public static Tow getNewTowByNumber(String towNumber) {
        // Builds one Tow from the record keyed by towNumber. It returns null when the new-tow file
        // does not exist or reading it throws DataFileException, and otherwise returns a Tow
        // filled from whatever fields that record holds.
        Tow tow = new Tow();

        if(!DataFiles.Tow_xml.exists())
            return null;

        try {
            XmlDataFile towFile = new XmlDataFile(DataFiles.Tow_xml);
            // The whole file is read for a single lookup, so the cost grows with the number of
            // stored tows.
            towFile.ReadFile();

            HashMap<String,Object> h = towFile.getValue(towNumber);

            for(String key : h.keySet()) {
                // Uses the same mapping as getNewTows with two differences: VEHICLE_CONTENTS is
                // handled here, and VIN_STATEID has no case, so it is ignored.
                switch (DataFields.valueOf(key)) {
                    case TOW_NUMBER:
                        tow.Number = (String) h.get(key);
                        break;
                    case AGENCYID:
                        tow.agencyid = (Integer)h.get(key);
                        break;
                    case BADGEID:
                        tow.badgeid = (Integer) h.get(key);
                        break;
                    case PRECINCTID:
                        tow.Location.precinctid = (Integer)h.get(key);
                        break;
                    case TOW_DATE:
                        tow.TowDate = (Date)h.get(key);
                        break;
                    case STATUSID:
                        tow.statusid = (Integer)h.get(key);
                        break;
                    case PLATE_NUMBER:
                        tow.Vehicle.PlateNumber = (String)h.get(key);
                        break;
                    case STATEID:
                        tow.Vehicle.stateid = (Integer)h.get(key);
                        break;
                    case PLATETYPEID:
                    case PTYPEID:
                        // As in getNewTows, both plate-type keys take the value stored under
                        // PTYPEID.
                        tow.Vehicle.platetypeid = (Integer)h.get(DataFields.PTYPEID.toString());
                        break;
                    case VEHICLE_YEAR:
                        tow.Vehicle.year = (Integer) h.get(key);
                        break;
                    case VEHICLE_VIN:
                        tow.Vehicle.setVIN((String)h.get(key));
                        break;
                    case VEHICLE_VIN4:
                        tow.Vehicle.VIN4 = (String)h.get(key);
                        break;
                    case PERMIT_NUMBER:
                        tow.PermitNumber = (String)h.get(key);
                        break;
                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                        tow.Vehicle.RegExpDate = (Date)h.get(key);
                        break;
                    case LOCATION_METER_NUMBER:
                        tow.Location.MeterNumber = (String)h.get(key);
                        break;
                    case LOCATION_BLOCK_NUMBER:
                        tow.Location.BlockNumber = (String)h.get(key);
                        break;
                    case DIRECTIONID:
                        tow.Location.directionid = (Integer)h.get(key);
                        break;
                    case LOCATION_STREET:
                        tow.Location.Street = (String)h.get(key);
                        break;
                    case MAKEID:
                        tow.Vehicle.makeid = (Integer) h.get(key);
                        break;
                    case MODELID:
                        tow.Vehicle.modelid = (Integer) h.get(key);
                        break;
                    case COLORID:
                        tow.Vehicle.colorid = (Integer) h.get(key);
                        break;
                    case BODYTYPEID:
                        tow.Vehicle.bodytypeid = (Integer) h.get(key);
                        break;
                    case TOW_REASON:
                        tow.towreasonid = (Integer) h.get(key);
                        break;
                    case TOW_COMPANY:
                        tow.towcompanyid = (Integer) h.get(key);
                        break;
                    case TOW_COMMENTS:
                        tow.Comments = (String) h.get(key);
                        break;
                    case CASE_NUMBER:
                        tow.CaseNumber = (String) h.get(key);
                        break;
                    case TOWED_TO_LOCATION:
                        tow.TowedToLocation = (String) h.get(key);
                        break;
                    case VEHICLE_CONDITION_TYPE:
                        tow.vehicleCondition = VehicleCondition.CreateFromFile((String) h.get(key));
                        break;
                    case VEHICLE_REGISTERED_OWNER_NAME:
                        tow.ro_name = (String) h.get(key);
                        break;
                    case VEHICLE_REGISTERED_OWNER_ADDRESS:
                        tow.ro_address = (String) h.get(key);
                        break;
                    case VEHICLE_CONTENTS:
                        // Contents are stored as an Integer array and passed to Tow.SetContents
                        // rather than assigned to a field.
                        Integer[] contentsArray = (Integer[]) h.get(key);
                        tow.SetContents(contentsArray);
                        break;
                    case DATE_LAST_MODIFIED:
                        tow.DateLastModified = (Date) h.get(key);
                        break;
                    case TOW_VEHICLE_TICKETS:
                        if(h.get(key) != null && ((String)h.get(key)).length() > 0)
                            tow.tickets = (String) h.get(key);
                        break;
                    case RELOCATION:
                        tow.Relocation = (String) h.get(key);
                        break;
                    case TOW_SERIAL_NUMBER:
                        tow.SerialNumber = (String) h.get(key);
                        break;
                    case TOW_DRIVER_NAME:
                        tow.TowDriverName = (String) h.get(key);
                        break;
                    case STOCK_NUMBER:
                        tow.StockNumber = (String) h.get(key);
                        break;
                    case TICKET_NUMBER:
                        tow.TicketNumber = (String) h.get(key);
                        break;
                }
            }
        } catch (DataFileException e) {
            // A read failure returns null, not an empty Tow, so callers can tell failure apart
            // from a record with few fields.
            return null;
        }

        return tow;
    }

    /**
     * Mirrors getNewTowByNumber but reads the active-tow file. There is no existence check up
     * front, and null comes back only when reading throws DataFileException.
     */
    private static Tow getActiveTowByNumber(String towNumber) {
        Tow tow = new Tow();

        try {
            // DataFiles.ActiveTows_xml is read when the call runs, so it follows the File that
            // getActiveTows may have swapped in.
            XmlDataFile towFile = new XmlDataFile(DataFiles.ActiveTows_xml);
            towFile.ReadFile();

            HashMap<String,Object> h = towFile.getValue(towNumber);
            for(String key : h.keySet()) {
                // The field mapping matches getNewTowByNumber case for case, VEHICLE_CONTENTS
                // included; the two must change together when fields are added.
                switch (DataFields.valueOf(key)) {
                    case TOW_NUMBER:
                        tow.Number = (String) h.get(key);
                        break;
                    case AGENCYID:
                        tow.agencyid = (Integer)h.get(key);
                        break;
                    case BADGEID:
                        tow.badgeid = (Integer) h.get(key);
                        break;
                    case PRECINCTID:
                        tow.Location.precinctid = (Integer)h.get(key);
                        break;
                    case TOW_DATE:
                        tow.TowDate = (Date)h.get(key);
                        break;
                    case STATUSID:
                        tow.statusid = (Integer)h.get(key);
                        break;
                    case PLATE_NUMBER:
                        tow.Vehicle.PlateNumber = (String)h.get(key);
                        break;
                    case STATEID:
                        tow.Vehicle.stateid = (Integer)h.get(key);
                        break;
                    case PLATETYPEID:
                    case PTYPEID:
                        tow.Vehicle.platetypeid = (Integer)h.get(DataFields.PTYPEID.toString());
                        break;
                    case VEHICLE_YEAR:
                        tow.Vehicle.year = (Integer) h.get(key);
                        break;
                    case VEHICLE_VIN:
                        tow.Vehicle.setVIN((String)h.get(key));
                        break;
                    case VEHICLE_VIN4:
                        tow.Vehicle.VIN4 = (String)h.get(key);
                        break;
                    case PERMIT_NUMBER:
                        tow.PermitNumber = (String)h.get(key);
                        break;
                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                        tow.Vehicle.RegExpDate = (Date)h.get(key);
                        break;
                    case LOCATION_METER_NUMBER:
                        tow.Location.MeterNumber = (String)h.get(key);
                        break;
                    case LOCATION_BLOCK_NUMBER:
                        tow.Location.BlockNumber = (String)h.get(key);
                        break;
                    case DIRECTIONID:
                        tow.Location.directionid = (Integer)h.get(key);
                        break;
                    case LOCATION_STREET:
                        tow.Location.Street = (String)h.get(key);
                        break;
                    case MAKEID:
                        tow.Vehicle.makeid = (Integer) h.get(key);
                        break;
                    case MODELID:
                        tow.Vehicle.modelid = (Integer) h.get(key);
                        break;
                    case COLORID:
                        tow.Vehicle.colorid = (Integer) h.get(key);
                        break;
                    case BODYTYPEID:
                        tow.Vehicle.bodytypeid = (Integer) h.get(key);
                        break;
                    case TOW_REASON:
                        tow.towreasonid = (Integer) h.get(key);
                        break;
                    case TOW_COMPANY:
                        tow.towcompanyid = (Integer) h.get(key);
                        break;
                    case TOW_COMMENTS:
                        tow.Comments = (String) h.get(key);
                        break;
                    case CASE_NUMBER:
                        tow.CaseNumber = (String) h.get(key);
                        break;
                    case TOWED_TO_LOCATION:
                        tow.TowedToLocation = (String) h.get(key);
                        break;
                    case VEHICLE_CONDITION_TYPE:
                        tow.vehicleCondition = VehicleCondition.CreateFromFile((String) h.get(key));
                        break;
                    case VEHICLE_REGISTERED_OWNER_NAME:
                        tow.ro_name = (String) h.get(key);
                        break;
                    case VEHICLE_REGISTERED_OWNER_ADDRESS:
                        tow.ro_address = (String) h.get(key);
                        break;
                    case VEHICLE_CONTENTS:
                        Integer[] contentsArray = (Integer[]) h.get(key);
                        tow.SetContents(contentsArray);
                        break;
                    case DATE_LAST_MODIFIED:
                        tow.DateLastModified = (Date) h.get(key);
                        break;
                    case TOW_VEHICLE_TICKETS:
                        if(h.get(key) != null && ((String)h.get(key)).length() > 0)
                            tow.tickets = (String) h.get(key);
                        break;
                    case RELOCATION:
                        tow.Relocation = (String) h.get(key);
                        break;
                    case TOW_SERIAL_NUMBER:
                        tow.SerialNumber = (String) h.get(key);
                        break;
                    case TOW_DRIVER_NAME:
                        tow.TowDriverName = (String) h.get(key);
                        break;
                    case STOCK_NUMBER:
                        tow.StockNumber = (String) h.get(key);
                        break;
                    case TICKET_NUMBER:
                        tow.TicketNumber = (String) h.get(key);
                        break;
                }
            }
        } catch (DataFileException e) {
            return null;
        }
        return tow;
    }

    /**
     * Returns the numbers of new-file tows whose vehicle equals the given one by Vehicle.equals.
     * It returns an empty array when the file is missing or anything fails.
     */
    public static String[] getTowsOnVehicle(Vehicle v) {
        if(DataFiles.Tow_xml.exists()) {
            try {
                // Works on a copy, so the caller's vehicle keeps its vehicleid. The copy's id is
                // cleared because the check vehicles built below never set one.
                Vehicle search = new Vehicle(v);
                search.vehicleid = null;
                XmlDataFile towFile = new XmlDataFile(DataFiles.Tow_xml);
                // Only four columns are loaded. VEHICLE_VIN is read but not copied onto the check
                // vehicle, so each check vehicle carries only plate and state.
                towFile.ReadFile(new String[]{DataFields.TOW_NUMBER.toString(),DataFields.PLATE_NUMBER.toString(),DataFields.STATEID.toString(),DataFields.VEHICLE_VIN.toString()});

                List<String> list = new ArrayList<>();

                for(String towNumber : towFile.getKeys()) {
                    HashMap<String, Object> h = towFile.getValue(towNumber);

                    Vehicle check = new Vehicle();
                    if(h.containsKey(DataFields.PLATE_NUMBER.toString())) {
                        // The plate is taken with toString rather than a cast, so a non-String
                        // stored value still compares as text.
                        check.PlateNumber = h.get(DataFields.PLATE_NUMBER.toString()).toString();
                    }
                    if(h.containsKey(DataFields.STATEID.toString())) {
                        check.stateid = (Integer)h.get(DataFields.STATEID.toString());
                    }

                    // Compares in the direction search.equals(check), so the search copy's equals
                    // decides which fields matter.
                    if(search.equals(check)) {
                        // The tow number is taken from the TOW_NUMBER column, not from the map key
                        // used to fetch the record.
                        list.add((String)h.get(DataFields.TOW_NUMBER.toString()));
                    }
                }

                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                return new String[0];
            }
        }

        return new String[0];
    }

    /**
     * Get a list of picklist items containing the summary information of a tow
     * @param tow a Tow
     * @return a list of picklist items containing the summary information
     */
    public static PicklistItems.PicklistItem[] GetTowSummary(Tow tow, DataFields[] fields, boolean showIssueDate, Integer maxCount) {
        // Uses the first maxCount entries of fields, or all of them when maxCount is null, so
        // maxCount must not exceed fields.length. Example: ten fields with maxCount 3 summarizes
        // fields[0], fields[1] and fields[2]. Rows follow the order of fields, and each field adds
        // at most one row.
        int len = maxCount != null ? maxCount : fields.length;
        // Capacity is sized to the most rows possible; fields that are skipped leave it partly
        // unused.
        List<PicklistItems.PicklistItem> summaryList = new ArrayList<>(len);

        for(int i = 0; i < len; i++) {
            // s is reset for each field, so text from one case never carries into the next.
            String s = "";
            // The try sits inside the loop, so a DataFileException from one lookup drops only that
            // field's row and the loop goes on.
            try{
                // A field with no case here, such as TICKET_NUMBER, adds no row.
                switch(fields[i]) {
                    case TOW_NUMBER:
                        s = "Boot/Tow #: " + tow.Number;
                        // The second PicklistItem argument is 0 for the tow-number and issue-date
                        // rows and the field's index i for every other row.
                        summaryList.add(new PicklistItems.PicklistItem(s, 0));
                        break;
                    case TOW_DATE:
                        // showIssueDate lets the caller leave the date row out; when it is set,
                        // the date uses Config's date-time format in the default locale.
                        if (showIssueDate) {
                            s = "Issue Date: " +
                                    new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault())
                                            .format(tow.TowDate);
                            summaryList.add(new PicklistItems.PicklistItem(s, 0));
                        }
                        break;
                    // Status has no null check on statusid. The row text is the first value Select
                    // returns for the DESCRIPTION column.
                    case STATUSID:
                        // get status
                        s = "Status: " +
                        (String)DataFiles.TowStatus.Select(tow.statusid, "DESCRIPTION")[0];
                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case BADGEID:
                        // A tow without a badge id has no badge row.
                        if (tow.badgeid == null)
                            break;
                        // Selects from BadgeNumbers with the current agency id from AIMSMobile and
                        // the tow's badge id as keys, taking only BADGENUMBER; the first returned
                        // row supplies the text.
                        DataFile.DataFileTable badges = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", AIMSMobile.getAgencyID(), "BADGEID", tow.badgeid), new String[]{"AGENCYID", "BADGEID"}, new String[]{"BADGENUMBER"}, DataFile.NO_ROW_FILTER, -1);
                        s = "Badge #: " + badges.rows[0].getField("BADGENUMBER").getValue();
                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case PLATE_NUMBER:
                        // An empty plate has two outcomes. If a VIN is present, continue jumps to
                        // the next field and no plate row is added. If neither plate nor VIN is
                        // set, the row reads "Plate #: MISSING".
                        if(StringUtils.isNullOrEmpty(tow.Vehicle.PlateNumber)) {
                            if(!StringUtils.isNullOrEmpty(tow.Vehicle.getVIN())){
                                continue;
                            }
                            s = "Plate #: MISSING";
                        }
                        else
                            s = "Plate #: " + tow.Vehicle.PlateNumber;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case PLATETYPEID:
                        // The plate-type row, like the state row below, appears only when a plate
                        // exists; with no plate both are left out even if their ids are set.
                        if(!Config.isFieldEnabled(DataFields.PLATE_TYPE) || StringUtils.isNullOrEmpty(tow.Vehicle.PlateNumber) || tow.Vehicle.platetypeid == null)
                            break;

                        s = "Plate Type: " +
                                (String)DataFiles.PlateTypes.Select(tow.Vehicle.platetypeid, "DESCRIPTION")[0];

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case STATEID:
                        if(StringUtils.isNullOrEmpty(tow.Vehicle.PlateNumber) || tow.Vehicle.stateid == null)
                            break;

                        s = "Plate State/Prov.: " +
                                (String)DataFiles.States.Select(tow.Vehicle.stateid, "DESCRIPTION")[0];

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case VEHICLE_VIN:
                        // The VIN row has no config gate and shows whenever getVIN returns a
                        // non-empty value.
                        if(StringUtils.isNullOrEmpty(tow.Vehicle.getVIN()))
                            break;

                        s = "VIN: " + tow.Vehicle.getVIN();

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case VEHICLE_VIN4:
                        // VIN4 shows only when its field is enabled in Config and a value is
                        // present.
                        if(!Config.isFieldEnabled(DataFields.VEHICLE_VIN4) || StringUtils.isNullOrEmpty(tow.Vehicle.VIN4))
                            break;

                        s = "VIN4: " + tow.Vehicle.VIN4;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                        if(!Config.isFieldEnabled(DataFields.VEHICLE_REGISTRATION_EXPIRATION_DATE) || tow.Vehicle.RegExpDate == null)
                            break;

                        // The registration date uses Config's separate registration-date format,
                        // not the issue-date format.
                        s = "Reg. Exp: " +
                                new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault())
                                        .format(tow.Vehicle.RegExpDate);

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case LOCATION_METER_NUMBER:
                        if(!Config.isFieldEnabled(DataFields.LOCATION_METER_NUMBER) || StringUtils.isNullOrEmpty(tow.Location.MeterNumber))
                            break;

                        s = "Meter #: " + tow.Location.MeterNumber;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case LOCATION_BLOCK_NUMBER:
                        if(!Config.isFieldEnabled(DataFields.LOCATION_BLOCK_NUMBER) || StringUtils.isNullOrEmpty(tow.Location.BlockNumber))
                            break;

                        s = "Block #: " + tow.Location.BlockNumber;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case DIRECTIONID:
                        // The direction row is gated by the LOCATION_DIRECTION config flag, not by
                        // DIRECTIONID itself.
                        if(!Config.isFieldEnabled(DataFields.LOCATION_DIRECTION) || tow.Location.directionid == null)
                            break;

                        s = "Direction: " +
                                (String)DataFiles.Directions.Select(tow.Location.directionid, "DESCRIPTION")[0];

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case LOCATION_STREET:
                        if(StringUtils.isNullOrEmpty(tow.Location.Street))
                            break;

                        s = "Street: " + tow.Location.Street;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case MAKEID:
                        // Make has no config gate, only a null check, unlike model, color and body
                        // type below.
                        if(tow.Vehicle.makeid == null)
                            break;

                        s = "Make: " +
                                (String)DataFiles.Makes.Select(tow.Vehicle.makeid, "DESCRIPTION")[0];

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case MODELID:
                        if(!Config.isFieldEnabled(DataFields.VEHICLE_MODEL) || tow.Vehicle.modelid == null)
                            break;

                        s = "Model: " +
                                (String)DataFiles.Models.Select(tow.Vehicle.modelid, "DESCRIPTION")[0];

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case COLORID:
                        if(!Config.isFieldEnabled(DataFields.VEHICLE_COLOR) || tow.Vehicle.colorid == null)
                            break;

                        s = "Color: " +
                        (String)DataFiles.Colors.Select(tow.Vehicle.colorid, "DESCRIPTION")[0];

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case BODYTYPEID:
                        if(!Config.isFieldEnabled(DataFields.VEHICLE_BODY_TYPE) || tow.Vehicle.bodytypeid == null)
                            break;

                        s = "Body Type: " +
                                (String)DataFiles.BodyTypes.Select(tow.Vehicle.bodytypeid, "DESCRIPTION")[0];

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case VEHICLE_YEAR:
                        if(!Config.isFieldEnabled(DataFields.VEHICLE_YEAR) || tow.Vehicle.year == null)
                            break;

                        s = "Year: " + tow.Vehicle.year.toString();

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case TOW_REASON:
                        // The reason row is always added. A null, zero or negative id gives the
                        // label with empty text, as in "Boot/Tow Reason: ".
                        if(tow.towreasonid == null || tow.towreasonid <= 0) {
                            s = "";
                        }else {
                            s = (String)DataFiles.TowReasons.Select(tow.towreasonid, "DESCRIPTION")[0];
                        }
                        summaryList.add(new PicklistItems.PicklistItem("Boot/Tow Reason: " + s, i));
                        break;
                    case TOW_COMPANY:
                        // The company row is gated by config and then works like the reason row,
                        // showing an empty value for ids of zero or below.
                        if(!Config.isFieldEnabled(DataFields.TOW_COMPANY))
                            break;
                        if(tow.towcompanyid == null || tow.towcompanyid <= 0) {
                            s = "";
                        }else {
                            s = (String)DataFiles.TowCompanies.Select(tow.towcompanyid, "DESCRIPTION")[0];
                        }

                        summaryList.add(new PicklistItems.PicklistItem("Boot/Tow Company: " + s, i));
                        break;
                    case TOW_COMMENTS:
                        // Comments are gated by the TICKET_PRIVATE_COMMENTS config flag.
                        if(!Config.isFieldEnabled(DataFields.TICKET_PRIVATE_COMMENTS) || StringUtils.isNullOrEmpty(tow.Comments))
                            break;

                        s = "Comments: " + tow.Comments;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case CASE_NUMBER:
                        if(!Config.isFieldEnabled(DataFields.CASE_NUMBER) || StringUtils.isNullOrEmpty(tow.CaseNumber))
                            break;

                        s = "Case Number: " + tow.CaseNumber;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case TOW_SERIAL_NUMBER:
                        if(!Config.isFieldEnabled(DataFields.TOW_SERIAL_NUMBER) || StringUtils.isNullOrEmpty(tow.SerialNumber))
                            break;

                        s = "Serial Number: " + tow.SerialNumber;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case TOW_DRIVER_NAME:
                        if(!Config.isFieldEnabled(DataFields.TOW_DRIVER_NAME) || StringUtils.isNullOrEmpty(tow.TowDriverName))
                            break;

                        s = "Tow Driver Name: " + tow.TowDriverName;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                    case STOCK_NUMBER:
                        if(!Config.isFieldEnabled(DataFields.STOCK_NUMBER) || StringUtils.isNullOrEmpty(tow.StockNumber))
                            break;

                        s = "Boot/Tow Stock Number: " + tow.StockNumber;

                        summaryList.add(new PicklistItems.PicklistItem(s, i));
                        break;
                }
            } catch (DataFileException ignored) {}
        }
        // The result can be shorter than len, since skipped or failed fields add nothing.
        return summaryList.toArray(new PicklistItems.PicklistItem[summaryList.size()]);
    }
}
