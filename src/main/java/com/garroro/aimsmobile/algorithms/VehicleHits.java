/*
 * Reads every row of the vehicle hit types data file into VehicleHitType objects, appends them to
 * the given list and returns that list as an array.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.VehicleHitType;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;

import java.util.ArrayList;
import java.util.List;

public class VehicleHits
{
    public static VehicleHitType[] GetVehicleHitTypes(List<VehicleHitType> vehicleHitTypes)
    {
        // Callers may pass null to get only the file's rows.
        if (vehicleHitTypes == null) vehicleHitTypes = new ArrayList<VehicleHitType>();

        try
        {
            for (DataFile.DataFileRow row : DataFiles.VehicleHitTypes.Select().rows)
            {
                VehicleHitType vht = new VehicleHitType();
                vht.hittypeid = (Integer)row.getField("HITTYPEID").getValue();
                vht.Code = (String)row.getField("CODE").getValue();
                vht.Description = (String)row.getField("DESCRIPTION").getValue();
                vehicleHitTypes.add(vht);
            }
        }
        catch (Exception ex)
        {
            // Any failure, such as a bad cast, empties the whole list, even entries the caller
            // passed in, so an empty array is returned.
            vehicleHitTypes.clear();
        }

        return vehicleHitTypes.toArray(new VehicleHitType[]{});
    }
}
