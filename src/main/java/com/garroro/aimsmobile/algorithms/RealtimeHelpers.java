/*
 * Turns realtime lookup records (event enforcement notes, permits, vehicles, tickets, tows and
 * account contacts) into arrays of PicklistItems.PicklistItem rows for display, and merges
 * realtime vehicle and contact fields into local Vehicle and AccountContact objects. Ids such as
 * stateid, makeid, modelid, plocsecid and location ids are turned into readable text through
 * DataFiles table lookups, and a lookup that fails usually drops just that row. Summary methods
 * build one row per record, while the detail methods build one row per field. getVehicleWarnings
 * and getVehicleAlertComments also report a hit to VehicleLookup, and getVehicleTickets writes
 * stem values onto the tickets it lists, which the ticket detail view later shows.
 */
package com.garroro.aimsmobile.algorithms;

import android.graphics.Color;
import android.text.Spanned;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.api.data.RealtimeAccountContact;
import com.garroro.aimsmobile.api.data.RealtimeEventEnforcementNote;
import com.garroro.aimsmobile.api.data.RealtimePermit;
import com.garroro.aimsmobile.api.data.RealtimeTicket;
import com.garroro.aimsmobile.api.data.RealtimeTow;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.api.data.RealtimeViolation;
import com.garroro.aimsmobile.api.data.RealtimeWarning;
import com.garroro.aimsmobile.data.AccountContact;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Vehicle;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stateless holder of static methods; each builder returns a new array and keeps nothing between
 * calls.
 */
public class RealtimeHelpers {

    /**
     * Populates information about each RealtimeEventEnforcementNote.
     * If the given location is empty, the location description is looked up from the note's location id.
     * @param event The set of enforcement notes to generate info for
     * @param location Location text to show for each note, or empty to look it up
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getEventEnforcementNoteInfos(RealtimeEventEnforcementNote[] event, String location){

        // One item per note, each keyed by the note's eventid so a selection maps back to its
        // event.
        List<PicklistItems.PicklistItem> i = new ArrayList<>(event.length);
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // calls or threads.
        SimpleDateFormat timeFromat = new SimpleDateFormat("hh:mm a");
        // Medium date plus short time in the device locale, used only for spans of one day or
        // more.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        // Each item's text is newline-separated: optional event name, then location, then the time
        // range, then the note text.
        for(RealtimeEventEnforcementNote e : event){
            StringBuilder sb = new StringBuilder();
            if(e.EventName != null && !e.EventName.isEmpty())
                sb.append(e.EventName + "\n");
            // Passing an empty location asks for a per-note lookup by tlocationid; any non-empty
            // value is used as-is for every note.
            if(location.isEmpty()) {
                try {
                    // Queries the Locations table for the current agency and precinct from
                    // AIMSMobile, filtered to rows whose LOCATIONID equals this note's
                    // tlocationid.
                    DataFile.DataFileTable dft =
                            DataFiles.Locations.Select(
                                    DataFile.BinarySearchComparison.get(
                                            "AGENCYID",
                                            AIMSMobile.getAgencyID(),
                                            "PRECINCTID",
                                            AIMSMobile.getPrecinctID()),
                                    new String[]{
                                            "AGENCYID",
                                            "PRECINCTID",
                                            "DESCRIPTION"
                                    },
                                    new String[]{
                                            "VIEWORDER",
                                            "DESCRIPTION",
                                            "LOCATIONID",
                                            "ACTIVE"
                                    },
                                    DataFile.WhereCriteria.get(
                                            "LOCATIONID",
                                            e.tlocationid),
                                    -1);
                    // Sorting first makes rows[0] the row with the lowest VIEWORDER, with
                    // DESCRIPTION breaking ties, when several rows match.
                    dft.SortBy("VIEWORDER", "DESCRIPTION");
                    // If the query yields no row or throws, the catch below drops only the
                    // location line; the rest of the item is still built.
                    sb.append(dft.rows[0].getField("DESCRIPTION").getValue() + "\n");
                } catch (Exception ex){}
            }else {
                sb.append(location+"\n");
            }
            if(e.StartDate != null && e.EndDate != null){
                // Whole days between start and end: the millisecond difference is divided by
                // 86,400,000 and truncated. For example, 8:00 AM to 10:00 PM on the same day is
                // 50,400,000 ms, which gives 0, while a 30-hour span gives 1.
                long days = (e.EndDate.getTime() - e.StartDate.getTime()) / (1000 * 60 * 60 * 24);
                // Zero covers any span under 24 hours, including one that crosses midnight and one
                // where the end comes before the start, so only clock times such as "08:00 AM -
                // 10:00 PM" are shown.
                if(days <= 0) {
                    sb.append(timeFromat.format(e.StartDate) + " - " + timeFromat.format(e.EndDate)+"\n");
                }else{
                    sb.append(df.format(e.StartDate) + " - " + df.format(e.EndDate)+"\n");
                }
            }
            // The note text is the last line and has no trailing newline.
            sb.append(e.Text);
            i.add(new PicklistItems.PicklistItem(sb.toString(), e.eventid));
        }

        // The list is converted to an array of exactly its size.
        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }


    /**
     * getSimplePermitInfos populates brief information about each permit in the given list of permits.
     * @param permits The permits to generate information on.
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getSimplePermitInfos(RealtimePermit[] permits){

        // One item per permit, in input order, keyed by permitid.
        List<PicklistItems.PicklistItem> i = new ArrayList<>(permits.length);

        // Joins the number, type, expiration date and a "Warning" flag with ", ", adding the
        // separator only when text already exists, so there is never a leading comma. For example,
        // with no number, a type of "Residential" and Warning set, the text is "Residential,
        // Warning".
        for(RealtimePermit p : permits){
            StringBuilder sb = new StringBuilder();

            if(p.Number != null && !p.Number.isEmpty())
                sb.append(p.Number);

            if(p.PermitType != null && !p.PermitType.isEmpty()){
                if(sb.length() > 0)
                    sb.append(", ");

                sb.append(p.PermitType);
            }
            if(p.ExpirationDate != null){
                if(sb.length() > 0)
                    sb.append(", ");

                // The summary uses the date-only Config.getDateFormat, whereas getPermitInfo uses
                // the date-time format.
                sb.append(new SimpleDateFormat(
                        Config.getDateFormat(),
                        Locale.getDefault()).format(p.ExpirationDate));
            }
            if(p.Warning){
                if(sb.length() > 0)
                    sb.append(", ");

                sb.append("Warning");
            }

            // Items are added even when every field is missing, giving an empty text that keeps
            // positions aligned with the input.
            i.add(new PicklistItems.PicklistItem(sb.toString(), p.permitid));
        }

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getPermitInfo populates information about the given permit. If nothing beyond the
     * permit number and warning is found, an empty array is returned.
     * @param permit The permit to populate information about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getPermitInfo(RealtimePermit permit){

        // Rows are added in a fixed order: number, type, dates, status, warning, account, plates,
        // locations, spaces and check-in state.
        List<PicklistItems.PicklistItem> i = new ArrayList<>();

        // foundInfo records whether any row other than the number and warning rows was added;
        // foundLocationSections decides whether the plain Locations list is used.
        boolean foundInfo = false,
                foundLocationSections = false;

        if(permit.Number != null && !permit.Number.isEmpty()){

            // The number row does not set foundInfo, so a number alone is not enough to keep the
            // result.
            i.add(new PicklistItems.PicklistItem("Permit #: " + permit.Number, permit.permitid));
        }

        if(permit.PermitType != null && !permit.PermitType.isEmpty()){

            i.add(new PicklistItems.PicklistItem(
                    "Permit Type: " + permit.PermitType, permit.permitid));

            foundInfo = true;
        }

        // Helpful info if it exists
        if(permit.CreationDate != null){

            // Every date row is formatted with Config.getDateTimeFormat in the device locale.
            i.add(new PicklistItems.PicklistItem(
                    "Purchased: " + new SimpleDateFormat(
                            Config.getDateTimeFormat(),
                            Locale.getDefault()).format(permit.CreationDate), permit.permitid));

            foundInfo = true;
        }
        if(permit.ActiveDate != null){

            i.add(new PicklistItems.PicklistItem(
                    "Active: " + new SimpleDateFormat(
                            Config.getDateTimeFormat(),
                            Locale.getDefault()).format(permit.ActiveDate), permit.permitid));

            foundInfo = true;
        }
        if(permit.ExpirationDate != null){

            i.add(new PicklistItems.PicklistItem(
                    "Exp: " + new SimpleDateFormat(
                            Config.getDateTimeFormat(),
                            Locale.getDefault()).format(permit.ExpirationDate), permit.permitid));

            foundInfo = true;
        }
        if(permit.Status != null && !permit.Status.isEmpty()){

            i.add(new PicklistItems.PicklistItem(
                    "Permit Status: " + permit.Status, permit.permitid));

            foundInfo = true;
        }
        if(permit.Warning){

            // Like the number row, the warning row leaves foundInfo unchanged.
            i.add(new PicklistItems.PicklistItem("Permit status warning!", permit.permitid));
        }
        if(permit.AccountNumber != null && !permit.AccountNumber.isEmpty()){

            i.add(new PicklistItems.PicklistItem(
                    "Account #: " + permit.AccountNumber, permit.permitid));

            foundInfo = true;
        }
        // PermitVehicles, Locations and Spaces are iterated without null checks, so each must be a
        // non-null array, possibly empty; a null one throws NullPointerException.
        for(RealtimeVehicle v : permit.PermitVehicles){

            if(v.stateid != null){

                try{
                    // Takes the first DESCRIPTION value from the States table for this stateid.
                    String state = (String) (DataFiles.States.Select(
                            v.stateid,
                            "DESCRIPTION", 1))[0];
                    // The "plate/state" text is built before the plate is checked, but it is only
                    // added when the plate is non-empty; a DataFileException skips just this
                    // vehicle.
                    String plateState = v.PlateNumber + "/" + state;

                    if(v.PlateNumber != null && !v.PlateNumber.isEmpty()) {

                        i.add(new PicklistItems.PicklistItem(
                                "Plate: " + plateState, permit.permitid));

                        foundInfo = true;
                    }
                } catch (DataFileException ex){}
            }
        }
        // Each location-section id is resolved through PermitLocationTypes, giving one "Location:"
        // row per description found.
        if(permit.plocsecids != null){

            for (int plocsecid : permit.plocsecids) {

                try {

                    Object[] desc = DataFiles.PermitLocationTypes.Select(
                            Integer.valueOf(plocsecid), "DESCRIPTION", 1);

                    if(desc != null && desc.length > 0){

                        i.add(new PicklistItems.PicklistItem(
                                "Location: " + (String) desc[0], permit.permitid));

                        foundLocationSections = true;
                    }

                    // foundInfo is set whenever Select returns without throwing, even when it
                    // returns no description, so such a permit keeps its other rows.
                    foundInfo = true;
                } catch (Exception ex){}
            }
        }

        // The permit's own Locations strings are a fallback, used only when no section id produced
        // a description. For example, if plocsecids resolves one entry, Locations is ignored, but
        // if every lookup throws or is empty, each Locations string becomes a row.
        if(!foundLocationSections){

            for(String location : permit.Locations){

                i.add(new PicklistItems.PicklistItem("Location: " + location, permit.permitid));

                foundInfo = true;
            }
        }
        // Every space adds its own row and counts as information.
        for(String space : permit.Spaces){

            i.add(new PicklistItems.PicklistItem("Space: " + space, permit.permitid));

            foundInfo = true;
        }
        if(permit.CurrentlyCheckedIn){

            i.add(new PicklistItems.PicklistItem("Currently Checked In", permit.permitid));
            // Check-in state counts as information on its own.
            foundInfo = true;
        }

        // A permit with only a number and/or warning yields an empty array rather than those two
        // rows.
        if(foundInfo == false) {

            i.clear();
        }

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getSimpleVehicleInfos populates vehicle infos for each vehicle in the given list.
     * Vehicle month, model, color etc. information is left unpopulated.
     * @param vehicles Vehicles to generate information about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getSimpleVehicleInfos(RealtimeVehicle[] vehicles){

        // Capacity is sized to the input, but vehicles without a usable plate are skipped, so the
        // output can be shorter and positions need not match the input.
        List<PicklistItems.PicklistItem> i = new ArrayList<>(vehicles.length);

        for(RealtimeVehicle v : vehicles){

            try {

                // A vehicle is listed only when it has a non-empty plate and a stateid; a failed
                // state lookup drops it through the catch below.
                if(v.PlateNumber != null && !v.PlateNumber.isEmpty() && v.stateid != null){

                    String state = (String) (DataFiles.States.Select(
                            v.stateid,
                            "DESCRIPTION", 1))[0];

                    // Text is the plate and state description separated by a space, keyed by
                    // vehicleid.
                    i.add(new PicklistItems.PicklistItem(
                            v.PlateNumber + " " + state,
                            v.vehicleid));
                }

            } catch (DataFileException ex){}
        }

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * populateVehiclePlateInfo copies the plate and state information from the given RealtimeVehicle
     * into the given AIMSMobile Vehicle, overwriting any existing plate/state.
     * @param avehicle Vehicle to add info to
     * @param rvehicle Vehicle to get info from
     */
    public static void populateVehiclePlateInfo(Vehicle avehicle, RealtimeVehicle rvehicle){

        // Unlike populateVehicleInfo, this overwrites unconditionally, so a null plate or stateid
        // in rvehicle clears the target's value.
        avehicle.PlateNumber = rvehicle.PlateNumber;
        avehicle.stateid = rvehicle.stateid;
    }

    /**
     * populateVehicleInfo adds information from the given RealtimeVehicle into the given
     * AIMSMobile Vehicle. If a field already exists in the AIMSMobile Vehicle, no action is
     * taken for it.
     * @param avehicle Vehicle to add info to
     * @param rvehicle Vehicle to get info from
     */
    public static void populateVehicleInfo(Vehicle avehicle, RealtimeVehicle rvehicle){

        // Fields already set on avehicle always win; only null fields are filled. platetypeid is
        // copied whenever the target's is null, which is a no-op when the source's is also null.
        if(avehicle.platetypeid == null)
            avehicle.platetypeid = rvehicle.platetypeid;

        if(rvehicle.RegExpDate != null && avehicle.RegExpDate == null)
            avehicle.RegExpDate = rvehicle.RegExpDate;

        if(rvehicle.year != null && avehicle.year == null)
            avehicle.year = rvehicle.year;

        if(rvehicle.makeid != null && avehicle.makeid == null)
            avehicle.makeid = rvehicle.makeid;

        if(rvehicle.modelid != null && avehicle.modelid == null)
            avehicle.modelid = rvehicle.modelid;

        if(rvehicle.colorid != null && avehicle.colorid == null)
            avehicle.colorid = rvehicle.colorid;

        if(rvehicle.bodytypeid != null && avehicle.bodytypeid == null)
            avehicle.bodytypeid = rvehicle.bodytypeid;

        // The realtime Stem1 and Stem2 values map to the local StemPosition1 and StemPosition2
        // fields.
        if(rvehicle.Stem1 != null && avehicle.StemPosition1 == null)
            avehicle.StemPosition1 = rvehicle.Stem1;

        if(rvehicle.Stem2 != null && avehicle.StemPosition2 == null)
            avehicle.StemPosition2 = rvehicle.Stem2;
    }

    /**
     * getVehicleContact populates information about the contact stored in the
     * Contact field of the given RealtimeVehicle.
     * @param vehicle Vehicle to generate contact information about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleContact(RealtimeVehicle vehicle){

        // A null vehicle gives an empty array, but a non-null vehicle must have a non-null
        // Contact, because fullName is read without a check.
        if(vehicle == null)
            return new PicklistItems.PicklistItem[0];

        // Every row uses id 0, so these rows are for display and carry no key back to a record.
        List<PicklistItems.PicklistItem> i = new ArrayList<>();

        // Name
        i.add(new PicklistItems.PicklistItem(vehicle.Contact.fullName, 0));

        // Identifications
        if(vehicle.Contact.ids != null) {

            // Each identification string becomes its own row.
            for (String s : vehicle.Contact.ids) {
                i.add(new PicklistItems.PicklistItem(s, 0));
            }
        }

        // Discs
        if(vehicle.Contact.discs != null) {

            for (String s : vehicle.Contact.discs) {
                // Each disc string becomes its own row.
                i.add(new PicklistItems.PicklistItem(s, 0));
            }
        }

        // Primary Phone
        if(vehicle.Contact.primaryPhoneNumber != null)
            i.add(new PicklistItems.PicklistItem(vehicle.Contact.primaryPhoneNumber, 0));

        // Primary Email
        if(vehicle.Contact.primaryEmail != null)
            i.add(new PicklistItems.PicklistItem(vehicle.Contact.primaryEmail, 0));

        // Plate
        if(vehicle.PlateNumber != null){

            // With a plate, the row is "plate state"; if the state lookup throws, no plate row is
            // added at all, and the VIN is not used in its place.
            try {
                String state = (String) (DataFiles.States.Select(
                        vehicle.stateid,
                        "DESCRIPTION", 1))[0];

                i.add(new PicklistItems.PicklistItem(
                        vehicle.PlateNumber + " " + state,
                        0));

            } catch (DataFileException ex){}

        }else {

            // The VIN is shown only when there is no plate.
            i.add(new PicklistItems.PicklistItem(vehicle.VIN, 0));
        }

        // Make/Model
        try {
            // makeid is not null-checked; a DataFileException or an empty result
            // (ArrayIndexOutOfBoundsException on index 0) just omits the make row.
            String make = (String) (DataFiles.Makes.Select(
                    vehicle.makeid,
                    "DESCRIPTION",
                    1))[0];

            i.add(new PicklistItems.PicklistItem(make, 0));
        } catch (DataFileException | ArrayIndexOutOfBoundsException ex) {}

        // The model lookup runs only for a non-null modelid, and its failures are handled like the
        // make lookup.
        if(vehicle.modelid != null) {

            try {
                String model = (String) (DataFiles.Models.Select(
                        vehicle.modelid, "DESCRIPTION", 1))[0];
                i.add(new PicklistItems.PicklistItem(model, 0));
            } catch (DataFileException | ArrayIndexOutOfBoundsException ex) {}
        }

        // Row order: name, ids, discs, phone, email, plate or VIN, make, model.
        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getVehicleRO populates registered owner information from the
     * Contact field of the given RealtimeVehicle.
     * @param vehicle The vehicle to generate RO information about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleRO(RealtimeVehicle vehicle){

        // A null vehicle gives an empty array; otherwise Contact must be non-null.
        if(vehicle == null) return new PicklistItems.PicklistItem[0];

        // At most two rows: the owner name, and the primary address when present.
        List<PicklistItems.PicklistItem> i = new ArrayList<>();

        // RO name
        i.add(new PicklistItems.PicklistItem(vehicle.Contact.fullName, 0));

        // RO address
        if(vehicle.Contact.primaryAddress != null)
            i.add(new PicklistItems.PicklistItem(vehicle.Contact.primaryAddress, 0));

        // The name row is always present, even when fullName is null.
        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getVehicleWarnings populates the warnings in the given vehicle. This function also notifies
     * the lookup that it has a positive hit IF it returns any warnings.
     * @param vehicle vehicle to find warnings on
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleWarnings(RealtimeVehicle vehicle){

        // Returns early before any lookup hit can be reported.
        if(vehicle == null) return new PicklistItems.PicklistItem[0];

        List<PicklistItems.PicklistItem> i;

        // Add warnings
        if(vehicle.WarningsWithComments != null && vehicle.WarningsWithComments.length != 0){

            // WarningsWithComments is preferred when it has entries; each warning gets a row,
            // followed by a "Comment:" row when a comment exists, so the list can outgrow its
            // initial capacity.
            i = new ArrayList<>(vehicle.WarningsWithComments.length);

            for(RealtimeWarning w : vehicle.WarningsWithComments){

                i.add(new PicklistItems.PicklistItem(w.warning, 0));

                if(w.comment != null)
                    i.add(new PicklistItems.PicklistItem("Comment: " + w.comment, 0));
            }

        }else{

            // Used when WarningsWithComments is null or empty; Warnings must then be non-null,
            // since its length is read directly.
            i = new ArrayList<>(vehicle.Warnings.length);

            for(String width : vehicle.Warnings)
                i.add(new PicklistItems.PicklistItem(width, 0));
        }

        // The hit is reported on every call that yields rows and has a non-empty plate, not once
        // per vehicle, so repeated calls report again.
        if(i.size() > 0 &&
                vehicle.PlateNumber != null &&
                !vehicle.PlateNumber.isEmpty())
            VehicleLookup.IncrementSearchCount(vehicle.PlateNumber, true);

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getVehicleAlertComments returns information on the alert comments in the
     * given RealtimeVehicle's AlertComments field.
     * @param vehicle The vehicle to generate alert comment info about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleAlertComments(RealtimeVehicle vehicle){

        // A missing vehicle or a null AlertComments array gives an empty array and reports
        // nothing.
        if(vehicle == null ||
                vehicle.AlertComments == null)
            return new PicklistItems.PicklistItem[0];

        // One row per alert comment, each with id 0.
        List<PicklistItems.PicklistItem> i = new ArrayList<>(vehicle.AlertComments.length);

        for(String s : vehicle.AlertComments)
            i.add(new PicklistItems.PicklistItem(s, 0));

        // Same reporting rule as getVehicleWarnings, so both methods can report a hit for the same
        // plate.
        if(i.size() > 0 &&
                vehicle.PlateNumber != null &&
                !vehicle.PlateNumber.isEmpty())
            VehicleLookup.IncrementSearchCount(vehicle.PlateNumber, true);

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getVehicleTickets returns information about all RealtimeTicket's in the
     * given vehicle's Tickets field.
     * @param vehicle The vehicle to polulate ticket info about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleTickets(RealtimeVehicle vehicle){

        if(vehicle == null) return new PicklistItems.PicklistItem[0];

        StringBuilder sb;
        // BigDecimal keeps the sum of balances exact, with no floating-point rounding.
        BigDecimal totalBalance = new BigDecimal(0);
        // Tickets must be non-null; an empty array still produces the total row.
        List<PicklistItems.PicklistItem> i = new ArrayList<>(vehicle.Tickets.length);

        for(RealtimeTicket t : vehicle.Tickets){

            sb = new StringBuilder();
            // Summary text is "number, issue date-time, balance" followed by each violation
            // description; the balance here is the raw BigDecimal text, not currency-formatted.
            sb.append(t.Number);
            sb.append(", ");
            sb.append(new SimpleDateFormat(
                    Config.getDateTimeFormat(),
                    Locale.getDefault()).format(t.IssueDate));
            sb.append(", ");
            sb.append(t.balance);

            for(RealtimeViolation v : t.violations){

                sb.append(", ");
                sb.append(v.violdesc);
            }

            // Copy stem info from the first timing entry onto the ticket
            if(vehicle.TimingEntries != null &&
                    vehicle.TimingEntries.length > 0){

                // This mutates each listed ticket by copying non-null stems from the first timing
                // entry, so a later getVehicleTicketInfo on the same ticket shows those stems, and
                // any existing ticket stem is overwritten.
                if(vehicle.TimingEntries[0].Stem1 != null){

                    t.Stem1 = vehicle.TimingEntries[0].Stem1;
                }
                if(vehicle.TimingEntries[0].Stem2 != null){

                    t.Stem2 = vehicle.TimingEntries[0].Stem2;
                }
            }

            // For example, balances of 25.00 and 40.50 give a total of 65.50.
            totalBalance = totalBalance.add(t.balance);
            i.add(new PicklistItems.PicklistItem(sb.toString(), 0));
        }

        // The total row is always last and is formatted as currency in the default locale; with no
        // tickets it shows a zero amount.
        i.add(new PicklistItems.PicklistItem("Total balance: " +
                NumberFormat.getCurrencyInstance().format(totalBalance), 0));

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getVehicleTicketInfo populates information about the given RealtimeTicket
     * @param ticket The ticket to populate info about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleTicketInfo(RealtimeTicket ticket){

        // ticket must be non-null; unlike the vehicle methods there is no null guard.
        List<PicklistItems.PicklistItem> i = new ArrayList<>();

        // Number, issue date, badge, status and balance rows are always added; the other rows
        // appear only when their field has a value.
        i.add(new PicklistItems.PicklistItem("Ticket #: " + ticket.Number, 0));
        i.add(new PicklistItems.PicklistItem("Issue Date: " +
                new SimpleDateFormat(Config.getDateTimeFormat(),
                        Locale.getDefault()).format(ticket.IssueDate), 0));
        i.add(new PicklistItems.PicklistItem("Badge #: " + ticket.BadgeNumber, 0));

        // Violations are numbered from 1, giving "Violation 1: ...", then "Violation 2: ...".
        int vnum = 0;
        for(RealtimeViolation v : ticket.violations){

            vnum++;
            i.add(new PicklistItems.PicklistItem("Violation " + vnum + ": " + v.violdesc, 0));
        }

        if(ticket.location != null && !ticket.location.isEmpty())
            i.add(new PicklistItems.PicklistItem("Location: " + ticket.location, 0));

        i.add(new PicklistItems.PicklistItem("Status: " + ticket.Status, 0));

        if(ticket.publicComment != null && !ticket.publicComment.isEmpty())
            i.add(new PicklistItems.PicklistItem("Pub. Comm.: " + ticket.publicComment, 0));

        if(ticket.privateComment != null && !ticket.privateComment.isEmpty())
            i.add(new PicklistItems.PicklistItem("Priv. Comm.: " + ticket.privateComment, 0));

        // Stem rows may show values that getVehicleTickets copied from the vehicle's first timing
        // entry.
        if(ticket.Stem1 != null)
            i.add(new PicklistItems.PicklistItem("Stem 1: " + ticket.Stem1, 0));

        if(ticket.Stem2 != null)
            i.add(new PicklistItems.PicklistItem("Stem 2: " + ticket.Stem2, 0));

        // The balance uses the default-locale currency format, unlike the raw balance in the list
        // summary.
        i.add(new PicklistItems.PicklistItem("Balance: " +
                NumberFormat.getCurrencyInstance().format(ticket.balance), 0));

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getVehicleTows returns information about each tow in the given RealtimeVehicle's Tows field
     * @param vehicle The vehicle to get tow info about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleTows(RealtimeVehicle vehicle){

        // Tows must be non-null for a non-null vehicle.
        if(vehicle == null) return new PicklistItems.PicklistItem[0];

        List<PicklistItems.PicklistItem> i = new ArrayList<>(vehicle.Tows.length);

        for(RealtimeTow t : vehicle.Tows){

            // The title is "#number, tow date-time, status, location"; the location is appended
            // even when it is empty.
            String title = "#" + t.Number + ", " +
                    new SimpleDateFormat(Config.getDateTimeFormat(),
                            Locale.getDefault()).format(t.TowDate) + ", " +
                    t.Status;

            title += ", " + t.location;

            i.add(new PicklistItems.PicklistItem(title, 0));
        }

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getVehicleTowInfo populates information about the given RealtimeTow
     * @param tow The tow to populate information about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getVehicleTowInfo(RealtimeTow tow){

        // Number, date, status and badge rows are always present; location, comment, company and
        // reason rows appear only when non-empty.
        List<PicklistItems.PicklistItem> i = new ArrayList<>();

        i.add(new PicklistItems.PicklistItem("Boot/Tow #: " + tow.Number, 0));
        i.add(new PicklistItems.PicklistItem("Tow Date: " +
                new SimpleDateFormat(Config.getDateTimeFormat(),
                        Locale.getDefault()).format(tow.TowDate), 0));
        i.add(new PicklistItems.PicklistItem("Status: " + tow.Status, 0));
        i.add(new PicklistItems.PicklistItem("Badge #: " + tow.BadgeNumber, 0));
        if(tow.location != null && !tow.location.isEmpty())
            i.add(new PicklistItems.PicklistItem("Location: " + tow.location, 0));
        if(tow.TowComment != null && !tow.TowComment.isEmpty())
            i.add(new PicklistItems.PicklistItem("Comment: " + tow.TowComment, 0));
        if(tow.Company != null && !tow.Company.isEmpty())
            i.add(new PicklistItems.PicklistItem("Company: " + tow.Company, 0));
        if(tow.Reason != null && !tow.Reason.isEmpty())
            i.add(new PicklistItems.PicklistItem("Reason: " + tow.Reason, 0));

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getSimpleContactInfos populates brief information about each contact in the given list.
     * @param contacts The contacts to generate information about.
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getSimpleContactInfos(RealtimeAccountContact[] contacts){

        // One item per contact, in input order, keyed by contactid, even when the text ends up
        // empty.
        List<PicklistItems.PicklistItem> i = new ArrayList<>(contacts.length);

        for(RealtimeAccountContact c : contacts){
            StringBuilder sb = new StringBuilder();

            // Joins the account number, ID number, full name and first street line with ", ",
            // skipping empty parts without adding extra separators.
            if(c.AccountNumber != null && !c.AccountNumber.isEmpty())
                sb.append(c.AccountNumber);

            if(c.IDNumber != null && !c.IDNumber.isEmpty()){
                if(sb.length() > 0)
                    sb.append(", ");

                sb.append(c.IDNumber);
            }

            // The name is built separately so its parts are joined by spaces before the whole name
            // is added as one comma-separated part. For example, account "A1", first "Ann", no
            // middle name and last "Lee" give "A1, Ann Lee".
            StringBuilder name = new StringBuilder();
            if(c.FirstName != null && !c.FirstName.isEmpty())
                name.append(c.FirstName);

            if(c.MiddleName != null && !c.MiddleName.isEmpty()) {

                if(name.length() > 0)
                    name.append(" ");

                name.append(c.MiddleName);
            }

            if(c.LastName != null && !c.LastName.isEmpty()){
                if(name.length() > 0)
                    name.append(" ");

                name.append(c.LastName);
            }

            if(name.length() > 0){
                if(sb.length() > 0)
                    sb.append(", ");

                sb.append(name.toString());
            }

            if(c.Street1 != null && !c.Street1.isEmpty()) {
                if(sb.length() > 0)
                    sb.append(", ");

                sb.append(c.Street1);
            }

            i.add(new PicklistItems.PicklistItem(sb.toString(), c.contactid));
        }

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * getContactInfo populates information about the given contact. If neither a name nor an
     * address is found, an empty array is returned.
     * @param contact The contact ot populate information about
     * @return An array of picklist items
     */
    public static PicklistItems.PicklistItem[] getContactInfo(RealtimeAccountContact contact){

        List<PicklistItems.PicklistItem> i = new ArrayList<>();

        // Only a name or an address sets foundInfo; account, ID number and date of birth rows are
        // kept only alongside one of them.
        boolean foundInfo = false;

        if(contact.AccountNumber != null && !contact.AccountNumber.isEmpty()) {
            i.add(new PicklistItems.PicklistItem("Account #: " + contact.AccountNumber, contact.contactid));
        }

        if(contact.IDNumber != null && !contact.IDNumber.isEmpty()) {

            // The ID row label comes from DataFields.getLabel for TICKET_CONTACT_ID_NUMBER instead
            // of fixed text.
            i.add(new PicklistItems.PicklistItem(
                    DataFields.getLabel(DataFields.TICKET_CONTACT_ID_NUMBER) + ": " + contact.IDNumber, contact.contactid));
        }

        StringBuilder name = new StringBuilder();
        if(contact.FirstName != null && !contact.FirstName.isEmpty())
            name.append(contact.FirstName);

        if(contact.MiddleName != null && !contact.MiddleName.isEmpty()){

            if(name.length() > 0)
                name.append(" ");

            name.append(contact.MiddleName);
        }

        if(contact.LastName != null && !contact.LastName.isEmpty()){

            if(name.length() > 0)
                name.append(" ");

            name.append(contact.LastName);
        }

        if(name.length() > 0) {

            foundInfo = true;
            i.add(new PicklistItems.PicklistItem("Name: " + name.toString(), contact.contactid));
        }

        // The address is multi-line: each street line on its own line, then "City, State Zip". For
        // example, "1 Main", city "Springfield", state description "Ohio" and zip "12345" give "1
        // Main\nSpringfield, Ohio 12345".
        StringBuilder address = new StringBuilder();

        if(contact.Street1 != null && !contact.Street1.isEmpty()) {

            address.append(contact.Street1);
        }

        // Street2 and Street3 always start a new line, so an address without Street1 begins with a
        // newline.
        if(contact.Street2 != null && !contact.Street2.isEmpty()) {

            address.append("\n");
            address.append(contact.Street2);
        }

        if(contact.Street3 != null && !contact.Street3.isEmpty()) {

            address.append("\n");
            address.append(contact.Street3);
        }

        if(contact.City != null && !contact.City.isEmpty()) {

            address.append("\n");
            address.append(contact.City);
            address.append(", ");
        }

        // A failed state lookup omits only the state, leaving the city's trailing ", " before the
        // zip.
        if(contact.stateid != null){

            try{
                address.append((String) DataFiles.States.Select(contact.stateid, "DESCRIPTION", 1)[0]);
                address.append(" ");
            }catch(DataFileException ex){}
        }

        if(contact.Zip != null && !contact.Zip.isEmpty())
            address.append(contact.Zip);

        if(address.length() > 0) {

            foundInfo = true;
            i.add(new PicklistItems.PicklistItem("Address: \n" + address.toString(), contact.contactid));
        }

        // The date of birth is shown as the raw string given by the source.
        if(contact.dob != null && !contact.dob.isEmpty()){

            i.add(new PicklistItems.PicklistItem("Date of Birth: \n" + contact.dob, contact.contactid));
        }

        // With neither a name nor an address, the result is empty even if account or ID rows were
        // built.
        if(foundInfo == false)
            i.clear();

        return i.toArray(new PicklistItems.PicklistItem[i.size()]);
    }

    /**
     * Fills each null field of dst from src and keeps any value dst already has; src.dob is copied
     * into dst.DateOfBirth unchanged.
     */
    public static void populateAccountContactInfo(AccountContact dst, RealtimeAccountContact src){

        if(dst.AccountNumber == null && src.AccountNumber != null)
            dst.AccountNumber = src.AccountNumber;

        if(dst.IDNumber == null && src.IDNumber != null)
            dst.IDNumber = src.IDNumber;

        if(dst.FirstName == null && src.FirstName != null)
            dst.FirstName = src.FirstName;

        if(dst.MiddleName == null && src.MiddleName != null)
            dst.MiddleName = src.MiddleName;

        if(dst.LastName == null && src.LastName != null)
            dst.LastName = src.LastName;

        if(dst.Street1 == null && src.Street1 != null)
            dst.Street1 = src.Street1;

        if(dst.Street2 == null && src.Street2 != null)
            dst.Street2 = src.Street2;

        if(dst.Street3 == null && src.Street3 != null)
            dst.Street3 = src.Street3;

        if(dst.City == null && src.City != null)
            dst.City = src.City;

        if(dst.stateid == null && src.stateid != null)
            dst.stateid = src.stateid;

        if(dst.Zip == null && src.Zip != null)
            dst.Zip = src.Zip;

        if(dst.DateOfBirth == null && src.dob != null)
            dst.DateOfBirth = src.dob;
    }

    /**
     * getContactTickets returns information about all RealtimeTicket's in the
     * given contact's Tickets field.
     * @param contact The contact to polulate ticket info about
     * @return An array of color span picklist items
     */
    public static PicklistItems.SingleColorSpanPicklistItem[] getContactTickets(RealtimeAccountContact contact){

        // A null contact gives an empty array; otherwise Tickets must be non-null.
        if(contact == null) return new PicklistItems.SingleColorSpanPicklistItem[0];

        StringBuilder sb;
        BigDecimal totalBalance = new BigDecimal(0);
        // Unlike getVehicleTickets, this does not copy stem values onto the tickets.
        List<PicklistItems.SingleColorSpanPicklistItem> i = new ArrayList<>(contact.Tickets.length);

        for(RealtimeTicket t : contact.Tickets){

            sb = new StringBuilder();
            // Summary text uses the same layout as getVehicleTickets: number, issue date-time, raw
            // balance, then violations.
            sb.append(t.Number);
            sb.append(", ");
            sb.append(new SimpleDateFormat(
                    Config.getDateTimeFormat(),
                    Locale.getDefault()).format(t.IssueDate));
            sb.append(", ");
            sb.append(t.balance);

            for(RealtimeViolation v : t.violations){

                sb.append(", ");
                sb.append(v.violdesc);
            }

            totalBalance = totalBalance.add(t.balance);
            // The color starts at a default value; isFrozen is checked before isOpen, so a ticket
            // that is both frozen and open gets the frozen color, and an open one gets Color.RED.
            int color = Color.rgb(80,200,120);

            if(t.isFrozen){

                color = Color.rgb(228,155,15);

            }else if(t.isOpen){

                color = Color.RED;
            }

            // When the Version check passes, only the status text is colored: the span starts at
            // sb.length() + 2 to skip the ", " and ends after the status. For example, a summary
            // of length 20 with status "Open" spans [22, 26). Otherwise the item is added without
            // a color.
            if(new Version().isGreaterThanOrEqual("9.0.38.7", "9.0.39.7"))
                i.add(new PicklistItems.SingleColorSpanPicklistItem(
                        sb.toString() + ", " + t.Status, color, sb.length() + 2, sb.length() + t.Status.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
            else
                i.add(new PicklistItems.SingleColorSpanPicklistItem(sb.toString() + ", " + t.Status));
        }

        // The total row is added last, without a color, and is formatted as currency in the
        // default locale.
        i.add(new PicklistItems.SingleColorSpanPicklistItem("Total balance: " +
                NumberFormat.getCurrencyInstance().format(totalBalance)));

        return i.toArray(new PicklistItems.SingleColorSpanPicklistItem[i.size()]);
    }
}
