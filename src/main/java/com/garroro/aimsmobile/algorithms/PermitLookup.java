/*
 * Reads permit data from the DataFiles tables and turns it into permit or vehicle id arrays,
 * one-line or multi-line picklist text, or a populated Permit object. Most methods catch
 * DataFileException and return an empty array, null or a blank Permit instead of throwing.
 * getPermitIdsOnVehicle uses GetPermitInfo as a filter, so what GetPermitInfo counts as real
 * information decides which permits a vehicle shows. GetPermitInfo and getPermitObject also call
 * VehicleLookup for plate data and read the location and space tables for each permit.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PermitLookup {
    /**
     * Collects the PERMITID field of each row PermitNumbers.Select returns for the number, in row
     * order; a DataFileException gives an empty array, but a non-numeric PERMITID throws
     * NumberFormatException, which is not caught here.
     */
    public static int[] getPermitIdsOnPermitNumber(String permitnumber) {
        try {
            DataFile.DataFileTable table = DataFiles.PermitNumbers.Select(permitnumber);

            int[] permits = new int[table.rows.length];
            for (int i = 0; i < table.rows.length; i++) {
                permits[i] = Integer.parseInt(table.rows[i].getField("PERMITID").getValue().toString());
            }

            return permits;
        } catch (DataFileException e) {
            return new int[0];
        }
    }

    public static int[] getPermitIdsOnVehicle(int vehicleID) {
        try {
            DataFile.DataFileTable table = DataFiles.VehicleToPermitXRef.Select(vehicleID);
            List<Integer> permitids = new ArrayList<Integer>();

            for (int i = 0; i < table.rows.length; i++) {
                int permitid = Integer.parseInt(table.rows[i].getField("PERMITID").getValue().toString());
                // A permit is kept only when GetPermitInfo returns items; a permit whose info row
                // has just a number and warning flag yields none, so it is dropped.
                if (GetPermitInfo(permitid).length > 0) {
                    permitids.add(permitid);
                }
            }

            return ArrayUtils.convertIntegerListToIntArray(permitids);
        } catch (DataFileException e) {
            return new int[0];
        }
    }

    /**
     * Builds one comma-separated summary per permit, each carrying its permitid as the item value;
     * permits with no info row or whose lookup throws are skipped, so the result can be shorter
     * than permitids and its positions need not match.
     */
    public static PicklistItems.PicklistItem[] GetSimplePermitInfos(int[] permitids) {
        List<PicklistItems.PicklistItem> simples = new ArrayList<PicklistItems.PicklistItem>(permitids.length);
        for (int permitid : permitids) {
            try {
                DataFile.DataFileTable table = DataFiles.PermitInfo.Select(permitid, 1);
                if (table.rows.length > 0) {
                    DataFile.DataFileRow row = table.rows[0];
                    StringBuilder builder = new StringBuilder();

                    String PermitNumber = (String) row.getField("NUMBER").getValue();
                    if (StringUtils.notNullorEmpty(PermitNumber)) builder.append(PermitNumber);

                    String PermitType = (String) row.getField("TYPEDESC").getValue();
                    if (StringUtils.notNullorEmpty(PermitType)) {
                        // The separator is added only once text exists; a permit with number
                        // "A12", no type and an expiration date becomes "A12, " followed by the
                        // formatted date.
                        if (builder.length() > 0) builder.append(", ");

                        builder.append(PermitType);
                    }

                    Date ExpDate = (Date) row.getField("EXPIRATIONDATE").getValue();
                    if (ExpDate != null) {
                        if (builder.length() > 0) builder.append(", ");

                        builder.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(ExpDate));
                    }

                    // The WARNING field may be absent from the row, so getField is checked for
                    // null before its value is unboxed.
                    if (row.getField("WARNING") != null) {
                        if ((boolean) row.getField("WARNING").getValue()) {
                            if (builder.length() > 0) builder.append(", ");

                            builder.append("Warning");
                        }
                    }

                    simples.add(new PicklistItems.PicklistItem(builder.toString(), permitid));
                }
            } catch (DataFileException e) {

            }
        }
        return simples.toArray(new PicklistItems.PicklistItem[simples.size()]);
    }

    /**
     * Produces one display line per known detail of the first info row, each item with value 0; a
     * permit with no info row, or with nothing but number and warning lines, gives an empty array.
     */
    public static PicklistItems.PicklistItem[] GetPermitInfo(int permitid) {
        List<PicklistItems.PicklistItem> items = new ArrayList<PicklistItems.PicklistItem>();

        try {
            DataFile.DataFileTable table = DataFiles.PermitInfo.Select(permitid, 1);
            if (table.rows.length > 0) {
                DataFile.DataFileRow row = table.rows[0];
                // Only type, dates, status, account, plate, state, location and space lines set
                // this; the number and warning lines alone do not count as information.
                boolean hasInfo = false;

                String PermitNumber = (String) row.getField("NUMBER").getValue();
                if (StringUtils.notNullorEmpty(PermitNumber)) {
                    items.add(new PicklistItems.PicklistItem("Permit #: " + PermitNumber, 0));
                }

                String PermitType = (String) row.getField("TYPEDESC").getValue();
                if (StringUtils.notNullorEmpty(PermitType)) {
                    items.add(new PicklistItems.PicklistItem("Permit Type: " + PermitType, 0));
                    hasInfo = true;
                }

                // ACTIVEDATE is optional in the row, unlike EXPIRATIONDATE below, which is read
                // without a presence check.
                if (row.getField("ACTIVEDATE") != null) {
                    Date ExpDate = (Date) row.getField("ACTIVEDATE").getValue();
                    if (ExpDate != null) {
                        items.add(new PicklistItems.PicklistItem("Active: " + new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault()).format(ExpDate), 0));
                        hasInfo = true;
                    }
                }

                Date ExpDate = (Date) row.getField("EXPIRATIONDATE").getValue();
                if (ExpDate != null) {
                    items.add(new PicklistItems.PicklistItem("Exp: " + new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault()).format(ExpDate), 0));
                    hasInfo = true;
                }

                String PermitStatus = (String) row.getField("STATUSDESC").getValue();
                if (StringUtils.notNullorEmpty(PermitStatus)) {
                    items.add(new PicklistItems.PicklistItem("Permit Status: " + PermitStatus, 0));
                    hasInfo = true;
                }

                if (row.getField("WARNING") != null) {
                    if ((boolean) row.getField("WARNING").getValue()) {
                        items.add(new PicklistItems.PicklistItem("Permit status warning!", 0));
                    }
                }

                if(row.fields.containsKey("ACCOUNTNUMBER")) {
                    String accountNumber = (String) row.getField("ACCOUNTNUMBER").getValue();
                    if(StringUtils.notNullorEmpty(accountNumber)) {
                        items.add(new PicklistItems.PicklistItem("Account #: " + accountNumber, 0));
                        hasInfo = true;
                    }
                }

                // The plate and state lines come from VehicleLookup filling a temporary Vehicle
                // from P_VEHICLEID; the state line uses the first DESCRIPTION value States returns
                // for that stateid.
                if(row.fields.containsKey("P_VEHICLEID")) {
                    Integer vehicleid = (Integer)row.getField("P_VEHICLEID").getValue();
                    if(vehicleid != null) {
                        Vehicle vehicle = new Vehicle();
                        vehicle.vehicleid = vehicleid;
                        VehicleLookup.PopulateVehiclePlateInfo(vehicle);

                        if(StringUtils.notNullorEmpty(vehicle.PlateNumber)) {
                            items.add(new PicklistItems.PicklistItem("Plate #: " + vehicle.PlateNumber, 0));
                            hasInfo = true;
                        }

                        if(vehicle.stateid != null) {
                            String StateDesc = (String)DataFiles.States.Select(vehicle.stateid, "DESCRIPTION", 1)[0];
                            items.add(new PicklistItems.PicklistItem("State: " + StateDesc, 0));
                            hasInfo = true;
                        }
                    }
                }

                // Each location and space row adds its own line, so a permit with two locations
                // gets two "Location:" items.
                DataFile.DataFileRow[] LocationRows = DataFiles.PermitLocations.Select(permitid).rows;
                for (DataFile.DataFileRow locRow : LocationRows) {
                    String LocText = (String) locRow.getField("DISPLAYTEXT").getValue();
                    items.add(new PicklistItems.PicklistItem("Location: " + LocText, 0));
                    hasInfo = true;
                }

                DataFile.DataFileRow[] SpaceRows = DataFiles.PermitSpaces.Select(permitid).rows;
                for (DataFile.DataFileRow spaceRow : SpaceRows) {
                    String SpaceNum = (String) spaceRow.getField("NUMBER").getValue();
                    items.add(new PicklistItems.PicklistItem("Space: " + SpaceNum, 0));
                    hasInfo = true;
                }

                // Example: a row with only NUMBER "A12" and WARNING true adds two items but leaves
                // hasInfo false, so both are cleared and an empty array is returned.
                if (!hasInfo) items.clear();
            }
        } catch (DataFileException e) {

        }

        // A DataFileException part way through leaves the items gathered before it in place, so a
        // partial list can be returned.
        return items.toArray(new PicklistItems.PicklistItem[items.size()]);
    }

    /**
     * permitid is set before any lookup, so a permit without an info row still gets its locations
     * and spaces; only a DataFileException returns a fresh Permit without the id.
     */
    public static Permit getPermitObject(int permitid) {
        try {
            Permit permit = new Permit();
            permit.permitid = permitid;

            DataFile.DataFileTable table = DataFiles.PermitInfo.Select(permitid, 1);
            if (table.rows.length > 0) {
                DataFile.DataFileRow row = table.rows[0];
                permit.Number = (String) row.getField("NUMBER").getValue();
                if(row.fields.containsKey("PTYPEID")) permit.ptypeid = (Integer)row.getField("PTYPEID").getValue();
                permit.Type = (String) row.getField("TYPEDESC").getValue();

                permit.ActiveDate = row.getField("ACTIVEDATE") != null ? (Date) row.getField("ACTIVEDATE").getValue() : null;
                permit.ExpirationDate = row.getField("EXPIRATIONDATE") != null ? (Date) row.getField("EXPIRATIONDATE").getValue() : null;
                permit.Status = row.getField("STATUSDESC") != null ? (String) row.getField("STATUSDESC").getValue() : null;
                // DEACTIVATED and WARNING default to false when the row lacks those fields.
                permit.Deactivated = row.fields.containsKey("DEACTIVATED") ? (boolean)row.getField("DEACTIVATED").getValue() : false;
                permit.Warning = row.fields.containsKey("WARNING") ? (boolean)row.getField("WARNING").getValue() : false;

                // P_VEHICLEID is read only when ACCOUNTNUMBER is present, and its plate data goes
                // into Vehicle_2.
                if(row.fields.containsKey("ACCOUNTNUMBER")) {
                    permit.AccountNumber = (String)row.getField("ACCOUNTNUMBER").getValue();
                    Integer vehicleid = (Integer) row.getField("P_VEHICLEID").getValue();
                    if(vehicleid != null) {
                        permit.Vehicle_2 = new Vehicle();
                        permit.Vehicle_2.vehicleid = vehicleid;
                        VehicleLookup.PopulateVehiclePlateInfo(permit.Vehicle_2);
                    }
                }

                if(row.fields.containsKey("EVENTID")) permit.eventid = (Integer)row.getField("EVENTID").getValue();
            }

            // plocsecids and Locations are appended together per row, so the same index refers to
            // the same location in both lists.
            DataFile.DataFileRow[] rows = DataFiles.PermitLocations.Select(permitid).rows;
            for (DataFile.DataFileRow location : rows) {
                permit.plocsecids.add((Integer)location.getField("PLOCSECID").getValue());
                permit.Locations.add((String) location.getField("DISPLAYTEXT").getValue());
            }

            rows = DataFiles.PermitSpaces.Select(permitid).rows;
            for (DataFile.DataFileRow space : rows) {
                permit.Spaces.add((String) space.getField("NUMBER").getValue());
            }

            return permit;
        } catch (DataFileException e) {
            return new Permit();
        }
    }

    /**
     * A number is returned only when exactly one NUMBER value comes back; zero or several values,
     * or a DataFileException, give null.
     */
    public static String GetPermitNumber(int permitid) {
        String number = null;
        try {
            Object[] numbers = DataFiles.PermitInfo.Select(permitid, "NUMBER");
            if (numbers.length == 1) {

                number = ((String) numbers[0]);
            }
        } catch (DataFileException e) {

        }
        return number;
    }

    /**
     * Follows the same rule as GetPermitNumber: exactly one ACCOUNTNUMBER value or null.
     */
    public static String GetPermitAccountNumber(int permitid) {
        try {
            Object[] accountNumbers = DataFiles.PermitInfo.Select(permitid, "ACCOUNTNUMBER");
            return accountNumbers.length == 1 ? ((String)accountNumbers[0]) : null;
        }catch (DataFileException e) {

        }
        return null;
    }

    /**
     * Returns the VEHICLEID of each cross-reference row in row order, or an empty array on
     * DataFileException.
     */
    public static int[] GetVehiclesOnPermit(int permitid) {
        try {
            DataFile.DataFileTable table = DataFiles.PermitToVehicleXref.Select(permitid);
            int[] vehicles = new int[table.rows.length];
            for (int i = 0; i < table.rows.length; i++)
                vehicles[i] = (Integer) table.rows[i].getField("VEHICLEID").getValue();

            return vehicles;
        } catch (DataFileException e) {
            return new int[0];
        }
    }
}
