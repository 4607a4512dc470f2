/*
 * Loads one officer badge and its permission flags from the BadgeNumbers data file when
 * constructed. The constructor finds the row by agency and badge id, copies the names, rank and
 * squad, then reads each permission column. A permission column missing from the row counts as
 * true. Any lookup failure or empty result throws a RuntimeException, so a constructed Badge has
 * been filled from a found row. Afterwards the fields are only read through getters.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;

public class Badge {

    /**
     * Taken from the constructor argument rather than read from the row.
     */
    private int badgeid;
    private String BadgeNumber;
    private String FirstName;
    private String MiddleName;
    private String LastName;
    private String Rank;
    private String Squad;
    /**
     * Permission flags from here down. Each is true unless the row has the matching column holding
     * false.
     */
    private boolean IssueTicket;
    private boolean EditTicket;
    private boolean VoidTicket;
    private boolean IssuePermit;
    private boolean EditPermit;
    private boolean VoidPermit;
    private boolean TimeByPlate;
    private boolean TimeByLocation;
    private boolean PlateSearch;
    private boolean AddTow;
    private boolean EditTow;
    private boolean VoidTow;
    private boolean AddFieldNotes;
    private boolean EditFieldNotes;
    private boolean DeleteFieldNotes;
    private boolean AddLotCount;
    private boolean EditLotCount;
    private boolean DeleteLotCount;
    private boolean IssueNonVehicleTicket;
    private boolean MarkNonVehicleTicketComplied;
    private boolean VoidObservation;
    private boolean ViewMobileMessages;
    private boolean SendMobileMessages;

    /**
     * agencyID serves only the lookup and is not stored on the badge.
     */
    public Badge(int agencyID, int badgeID) {
        badgeid = badgeID;
        DataFile.DataFileTable t = null;
        try {
            // Searches by AGENCYID then BADGEID, naming the same two columns in the same order as
            // the key values. It asks for all fields with no row filter.
            t = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyID, "BADGEID", badgeID),
                    new String[]{"AGENCYID", "BADGEID"}, DataFile.ALL_FIELDS, DataFile.NO_ROW_FILTER, -1);
        } catch (Exception ex) {
            // Any Exception from the lookup is replaced by one fixed message, and the original
            // cause is not kept.
            throw new RuntimeException("Unable to verify badge number");
        } catch (Throwable e) {
            // Also catches Errors, so failures that are not Exceptions end in the same
            // RuntimeException.
            throw new RuntimeException("Unable to verify badge number");
        }

        // A null table, null rows and zero rows are all treated like a failed lookup.
        if (t == null || t.rows == null || t.rows.length <= 0) {
            throw new RuntimeException("Unable to verify badge number");
        }

        // If several rows match, only the first is used.
        DataFile.DataFileRow r = t.rows[0];
        // Unlike the permission columns below, these six are read without a containsKey check. The
        // casts expect each to hold a String.
        BadgeNumber = (String) r.getField("BADGENUMBER").getValue();
        FirstName = (String) r.getField("FIRSTNAME").getValue();
        MiddleName = (String) r.getField("MIDDLENAME").getValue();
        LastName = (String) r.getField("LASTNAME").getValue();
        Rank = (String) r.getField("RANK").getValue();
        Squad = (String) r.getField("SQUAD").getValue();
        // A data file without an ISSUETICKET column grants the permission, so IssueTicket is true.
        // A file whose column holds false gives false. Every line below follows the same rule for
        // its own column.
        IssueTicket = r.fields.containsKey("ISSUETICKET") ? (Boolean) r.getField("ISSUETICKET").getValue() : true;
        EditTicket = r.fields.containsKey("EDITTICKET") ? (Boolean) r.getField("EDITTICKET").getValue() : true;
        VoidTicket = r.fields.containsKey("VOIDTICKET") ? (Boolean) r.getField("VOIDTICKET").getValue() : true;
        IssuePermit = r.fields.containsKey("ISSUEPERMIT") ? (Boolean) r.getField("ISSUEPERMIT").getValue() : true;
        EditPermit = r.fields.containsKey("EDITPERMIT") ? (Boolean) r.getField("EDITPERMIT").getValue() : true;
        VoidPermit = r.fields.containsKey("VOIDPERMIT") ? (Boolean) r.getField("VOIDPERMIT").getValue() : true;
        TimeByPlate = r.fields.containsKey("TIMEBYPLATE") ? (Boolean) r.getField("TIMEBYPLATE").getValue() : true;
        TimeByLocation = r.fields.containsKey("TIMEBYLOCATION") ? (Boolean) r.getField("TIMEBYLOCATION").getValue() : true;
        PlateSearch = r.fields.containsKey("PLATESEARCH") ? (Boolean) r.getField("PLATESEARCH").getValue() : true;
        AddTow = r.fields.containsKey("ADDTOW") ? (Boolean) r.getField("ADDTOW").getValue() : true;
        EditTow = r.fields.containsKey("EDITTOW") ? (Boolean) r.getField("EDITTOW").getValue() : true;
        VoidTow = r.fields.containsKey("VOIDTOW") ? (Boolean) r.getField("VOIDTOW").getValue() : true;

        // Field note rights follow the same missing-means-allowed rule.
        AddFieldNotes = r.fields.containsKey("ADDFIELDNOTES") ? (Boolean) r.getField("ADDFIELDNOTES").getValue() : true;
        EditFieldNotes = r.fields.containsKey("EDITFIELDNOTES") ? (Boolean) r.getField("EDITFIELDNOTES").getValue() : true;
        DeleteFieldNotes = r.fields.containsKey("DELETEFIELDNOTES") ? (Boolean) r.getField("DELETEFIELDNOTES").getValue() : true;

        // Lot count rights, defaulting to true in the same way.
        AddLotCount = r.fields.containsKey("ADDLOTCOUNT") ? (Boolean) r.getField("ADDLOTCOUNT").getValue() : true;
        EditLotCount = r.fields.containsKey("EDITLOTCOUNT") ? (Boolean) r.getField("EDITLOTCOUNT").getValue() : true;
        DeleteLotCount = r.fields.containsKey("DELETELOTCOUNT") ? (Boolean) r.getField("DELETELOTCOUNT").getValue() : true;

        // Non-vehicle ticket, observation and mobile message rights, each true when its column is
        // absent.
        IssueNonVehicleTicket = r.fields.containsKey("ISSUENONVEHICLETICKET") ? (Boolean) r.getField("ISSUENONVEHICLETICKET").getValue() : true;
        MarkNonVehicleTicketComplied = r.fields.containsKey("MARKNONVEHICLETICKETCOMPLIED") ? (Boolean) r.getField("MARKNONVEHICLETICKETCOMPLIED").getValue() : true;
        VoidObservation = r.fields.containsKey("VOIDOBSERVATION") ? (Boolean) r.getField("VOIDOBSERVATION").getValue() : true;
        ViewMobileMessages = r.fields.containsKey("VIEWMOBILEMESSAGES") ? (Boolean) r.getField("VIEWMOBILEMESSAGES").getValue() : true;
        SendMobileMessages = r.fields.containsKey("SENDMOBILEMESSAGES") ? (Boolean) r.getField("SENDMOBILEMESSAGES").getValue() : true;
    }

    /**
     * Returns the id given to the constructor, not a value read from the data file.
     */
    public int getBadgeID() {
        return badgeid;
    }

    public String getBadgeNumber() {
        return BadgeNumber;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getMiddleName() {
        return MiddleName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getRank() {
        return Rank;
    }

    public String getSquad() {
        return Squad;
    }

    public boolean getIssueTicket() {
        return IssueTicket;
    }

    public boolean getEditTicket() {
        return EditTicket;
    }

    public boolean getVoidTicket() {
        return VoidTicket;
    }

    public boolean getIssuePermit() {
        return IssuePermit;
    }

    public boolean getEditPermit() {
        return EditPermit;
    }

    public boolean getVoidPermit() {
        return VoidPermit;
    }

    public boolean getTimeByPlate() {
        return TimeByPlate;
    }

    public boolean getTimeByLocation() {
        return TimeByLocation;
    }

    public boolean getPlateSearch() {
        return PlateSearch;
    }

    public boolean getAddTow() {
        return AddTow;
    }

    public boolean getEditTow() {
        return EditTow;
    }

    public boolean getVoidTow() {
        return VoidTow;
    }

    public boolean getAddFieldNotes() {
        return AddFieldNotes;
    }

    public boolean getEditFieldNotes() {
        return EditFieldNotes;
    }

    public boolean getDeleteFieldNotes() {
        return DeleteFieldNotes;
    }

    public boolean getAddLotCount() {
        return AddLotCount;
    }

    public boolean getEditLotCount() {
        return EditLotCount;
    }

    public boolean getDeleteLotCount() {
        return DeleteLotCount;
    }

    public boolean getIssueNonVehicleTicket() {
        return IssueNonVehicleTicket;
    }

    public boolean getMarkNonVehicleTicketComplied() {
        return MarkNonVehicleTicketComplied;
    }

    public boolean getVoidObservation() {
        return VoidObservation;
    }

    public boolean getViewMobileMessages() {
        return ViewMobileMessages;
    }

    public boolean getSendMobileMessages() {
        return SendMobileMessages;
    }
}
