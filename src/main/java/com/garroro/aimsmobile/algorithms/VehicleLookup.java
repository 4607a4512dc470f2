package com.garroro.aimsmobile.algorithms;

import android.content.Context;

import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.XmlDataFile;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VehicleLookup
{
    /**
     * Returns a simple array of plates. text = plate number, value = vehicle id
     * @param vehicleids IDs of vehicles to retrieve plate numbers on
     * @return a simple array of plates. text = plate number, value = vehicle id
     */
    public static PicklistItems.PicklistItem[] getSimpleVehicleInfo(int[] vehicleids)
    {
        // vehicleids must not be null. A vehicle is left out when it has no row, no state, an
        // empty plate, or a failed read. The text is the plate, a space, then the state
        // description.
        List<PicklistItems.PicklistItem> result = new ArrayList<PicklistItems.PicklistItem>(vehicleids.length);
        for (int vehicleid : vehicleids)
        {
            try
            {
                DataFile.DataFileTable table = DataFiles.VehicleInfo.Select(vehicleid, new String[]{"PLATENUMBER", "STATEID"}, 1);
                if (table.rows.length >= 1)
                {
                    DataFile.DataFileRow row = table.rows[0];
                    String PlateNumber = (String) row.getField("PLATENUMBER").getValue();
                    Integer state = (Integer) row.getField("STATEID").getValue();
                    if (state != null && PlateNumber != null && !PlateNumber.isEmpty())
                    {
                        String statedesc = (String) DataFiles.States.Select(state, "DESCRIPTION", 1)[0];
                        result.add(new PicklistItems.PicklistItem(PlateNumber + " " + statedesc, vehicleid));
                    }
                }
            }
            catch (DataFileException exception)
            {

            }
        }

        return result.toArray(new PicklistItems.PicklistItem[result.size()]);
    }

    /**
     * Populates the vehicle with the plate information.
     * @param vehicle the vehicle to populate
     */
    public static void PopulateVehiclePlateInfo(Vehicle vehicle)
    {
        // Leaves the vehicle unchanged when no row exists or the read fails. Otherwise both fields
        // are overwritten, nulls included.
        try
        {
            DataFile.DataFileTable table = DataFiles.VehicleInfo.Select(vehicle.vehicleid, new String[] { "PLATENUMBER", "STATEID" }, 1);
            if (table.rows.length > 0)
            {
                DataFile.DataFileRow row = table.rows[0];
                vehicle.PlateNumber = (String) row.getField("PLATENUMBER").getValue();
                vehicle.stateid = (Integer) row.getField("STATEID").getValue();
            }
        }
        catch (DataFileException exception)
        {

        }
    }

    /**
     * Specifies a vehicle id on the given vehicle, based on the plate or VIN.
     * @param vehicle the vehicle to populate
     * @param createSearchLog if true, will create a record in the search log. This will enable tracking of how oft the plate
     *                        was searched for in the vehicle database.
     */
    public static void populateVehicleID(Vehicle vehicle, boolean createSearchLog)
    {
        // The plate takes precedence. The VIN is used only when the plate is null or empty.
        if (vehicle.PlateNumber != null && !vehicle.PlateNumber.isEmpty())
        {
            String platenumber = vehicle.PlateNumber;
            // stateid must be set whenever a plate is, since it is unboxed here.
            int stateid = vehicle.stateid;

            // The search is logged before the lookup, so plates that match nothing are counted
            // too.
            if (createSearchLog) IncrementSearchCount(platenumber, false);

            try
            {
                DataFile.DataFileTable table = DataFiles.PlateToVehicleXref.Select(
                        DataFile.BinarySearchComparison.get("PLATENUMBER", platenumber, "STATEID", stateid),
                        new String[]{"PLATENUMBER", "STATEID"},
                        new String[]{"VEHICLEID"},
                        DataFile.NO_ROW_FILTER
                        , -1);
                // No match sets vehicleid to null, replacing any earlier id. A failed read leaves
                // it unchanged.
                vehicle.vehicleid = (Integer) (table.rows.length > 0 ? table.rows[0].getField("VEHICLEID").getValue() : null);
            }
            catch (Exception ex)
            {
            }
        }
        else if (vehicle.getVIN() != null && !vehicle.getVIN().isEmpty())
        {
            if (createSearchLog) IncrementSearchCount(vehicle.getVIN(), false);
            try
            {
                Object[] values = DataFiles.VinToVehicleXRef.Select(vehicle.getVIN(), "VEHICLEID", 1);
                vehicle.vehicleid = values.length > 0 ? (Integer) values[0] : null;
            }
            catch (DataFileException e)
            {
            }
        }
    }

    /**
     * Retrieves and populates the vehicle with the information. If the Vehicle already has information, it takes precedence.
     * Information from VehicleInfo
     * @param vehicle the vehicle to populate
     */
    public static void populateVehicleInfo(Vehicle vehicle)
    {
        // Only null fields are filled, so values already on the vehicle win over the stored ones.
        if (vehicle.vehicleid == null) return;

        try
        {
            DataFile.DataFileTable table = DataFiles.VehicleInfo.Select(vehicle.vehicleid, 1);
            if (table.rows.length > 0)
            {
                DataFile.DataFileRow row = table.rows[0];

                if (vehicle.platetypeid == null) vehicle.platetypeid = (Integer)row.getField("PLATETYPEID").getValue();

                if (vehicle.RegExpDate == null) vehicle.RegExpDate = (Date) row.getField("REGEXPDATE").getValue();
                if (vehicle.year == null) vehicle.year = (Integer) row.getField("YEAR").getValue();
                if (vehicle.makeid == null) vehicle.makeid = (Integer) row.getField("MAKEID").getValue();
                if (vehicle.modelid == null) vehicle.modelid = (Integer) row.getField("MODELID").getValue();
                if (vehicle.colorid == null) vehicle.colorid = (Integer) row.getField("COLORID").getValue();
                if (vehicle.bodytypeid == null) vehicle.bodytypeid = (Integer) row.getField("BODYTYPEID").getValue();
            }
        }
        catch (DataFileException exception)
        {

        }
    }

    /**
     * Retrieves a collection of vehicle warnings for the given vehicle. If no warnings exist, an empty array is returned.
     * @param vehicle the vehicle to retrieve warnings on
     * @return a collection of vehicle warnings for the given vehicle. If no warnings exist, an empty array is returned.
     */
    public static PicklistItems.PicklistItem[] getVehicleWarnings(Vehicle vehicle)
    {
        if (vehicle == null || vehicle.vehicleid == null) return new PicklistItems.PicklistItem[] {};

        try
        {
            DataFile.DataFileTable table = DataFiles.VehicleWarnings.Select(vehicle.vehicleid);
            List<PicklistItems.PicklistItem> results = new ArrayList<PicklistItems.PicklistItem>(table.rows.length);
            for (DataFile.DataFileRow row : table.rows)
            {
                // Each warning yields its description, followed by a "Comment: " item when TEXT is
                // present and non-empty. All items carry value 0.
                results.add(new PicklistItems.PicklistItem((String)row.getField("WARNINGDESC").getValue(), 0));
                if (row.fields.containsKey("TEXT"))
                {
                    String text = (String)row.getField("TEXT").getValue();
                    if (text != null && !text.isEmpty())
                        results.add(new PicklistItems.PicklistItem("Comment: " + (String)row.getField("TEXT").getValue(), 0));
                }
            }
            // A hit is logged only when at least one item was found and the vehicle has a plate. A
            // failed read returns an empty array and logs nothing.
            if (results.size() > 0 && vehicle.PlateNumber != null && !vehicle.PlateNumber.isEmpty())
                IncrementSearchCount(vehicle.PlateNumber, true);
            return results.toArray(new PicklistItems.PicklistItem[results.size()]);
        }
        catch (DataFileException exception)
        {

        }

        return new PicklistItems.PicklistItem[] {};
    }

    /**
     * Retrieves a collection of vehicle alert comments for the given vehicle. If none exist, an empty array is returned.
     * @param vehicle the vehicle to retrieve vehicle alert comments on
     * @return a collection of vehicle alert comments for the given vehicle. If none exist, an empty array is returned.
     */
    public static PicklistItems.PicklistItem[] getVehicleAlertComments(Vehicle vehicle)
    {
        if (vehicle == null || vehicle.vehicleid == null) return new PicklistItems.PicklistItem[] {};

        try
        {
            DataFile.DataFileTable table = DataFiles.VehicleAlertComments.Select(vehicle.vehicleid);
            List<PicklistItems.PicklistItem> results = new ArrayList<PicklistItems.PicklistItem>(table.rows.length);
            for (DataFile.DataFileRow row : table.rows)
                results.add(new PicklistItems.PicklistItem((String)row.getField("TEXT").getValue(), 0));
            // Same hit rule as for warnings: at least one comment and a non-empty plate.
            if (results.size() > 0 && vehicle.PlateNumber != null && !vehicle.PlateNumber.isEmpty())
                IncrementSearchCount(vehicle.PlateNumber, true);
            return results.toArray(new PicklistItems.PicklistItem[results.size()]);
        }
        catch (DataFileException exception)
        {

        }

        return new PicklistItems.PicklistItem[] {};
    }

    /**
     * Retrieves timing entries for the given vehicle. The results are stored in the vehicle object.
     * @param context the system context
     * @param vehicle the vehicle to retrieve the timing entries for
     */
    public static void getPossibleTimingLocationsOnVehicle(Context context, Vehicle vehicle)
    {
        TimingSQLiteHelper timingDBA = new TimingSQLiteHelper(context);
        // The shared lock spans open, query and close so other users of the timing database cannot
        // interleave with this one. Entries are matched on plate, state and VIN only.
        synchronized (TimingSQLiteHelper.getLockingObject())
        {
            timingDBA.open();
            vehicle.Entries = timingDBA.getAllEntries(null, null, null, null, vehicle.PlateNumber, vehicle.stateid, vehicle.getVIN(), false, null).toArray(new TimingEntry[] {});
            timingDBA.close();
        }
    }

    /**
     * Increments the search count and records whether the search is a hit, on the plate.
     * @param plate he plate to record the search for
     * @param hit true to indicate the search is a hit;
     *            false otherwise
     */
    public static void IncrementSearchCount(String plate, boolean hit)
    {
        HashMap<String, Object> values = new HashMap<String, Object>();
        // HIT is added only for hits, so a miss writes an entry keyed by the plate with no values.
        // Write failures are ignored so that logging never stops a lookup.
        if (hit) values.put("HIT", true);
        try
        {
            XmlDataFile.WriteEntry(DataFiles.SearchLog_xml, plate, values);
        }
        catch (DataFileException exception)
        {
            // nothing
        }
    }

    /**
     * Logs a non-hit search on every call with a plate. Returns null for an empty plate, no match,
     * or any failure, and the first matching row wins.
     */
    public static Integer getVehicleid(String plate, int state)
    {
        if (!StringUtils.isNullOrEmpty(plate))
        {
            IncrementSearchCount(plate, false);
            try
            {
                DataFile.DataFileTable table = DataFiles.PlateToVehicleXref.Select(
                        DataFile.BinarySearchComparison.get("PLATENUMBER", plate, "STATEID", state),
                        new String[]{"PLATENUMBER", "STATEID"},
                        new String[]{"VEHICLEID"},
                        DataFile.NO_ROW_FILTER
                        , -1);
                return (Integer) (table.rows.length > 0 ? table.rows[0].getField("VEHICLEID").getValue() : null);
            }
            catch (Exception ex)
            {

            }
        }

        return null;
    }


}
