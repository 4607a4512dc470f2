/*
 * Represents a parking permit on the device and converts it to and from RealtimePermit. Missing
 * ids are null here but -1 in RealtimePermit, and the location, space and section lists here are
 * arrays there. Only the fields the two classes share are carried across; the rest keep their
 * defaults. The location and space helpers treat the first list entry as the main one.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.api.data.RealtimePermit;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Permit implements Serializable, Comparable<Permit> {
    private static final long serialVersionUID = 5337826310670323627L;

    /**
     * Converts element by element and keeps the order; the input array must be non-null.
     */
    public static Permit[] CreatePermits(RealtimePermit[] realtimePermits) {
        Permit[] permits = new Permit[realtimePermits.length];
        for (int i = 0; i < realtimePermits.length; i++) {
            permits[i] = new Permit(realtimePermits[i]);
        }
        return permits;
    }

    public static RealtimePermit[] CreateRealtimePermits(Permit[] permits) {
        RealtimePermit[] realtimePermits = new RealtimePermit[permits.length];
        for (int i = 0; i < permits.length; i++) {
            realtimePermits[i] = permits[i].getRealtimePermit();
        }
        return realtimePermits;
    }

    public Integer agencyid = null;
    public Integer accountid = null;
    public String AccountNumber = null;
    public Integer badgeid = null;
    public Integer eventid = null;
    public Integer permitid = null;
    public String Number = null;
    public String Type = null;
    public Integer ptypeid = null;
    public String Status = null;
    public boolean Deactivated = false;
    public boolean Warning = false;
    /**
     * Starts at zero rather than null.
     */
    public BigDecimal Amount = new BigDecimal(0);
    public PaymentTypes PaymentType = null;
    public CreditCardResult CreditCardResult = null;
    public Date ActiveDate = null;
    public Date ExpirationDate = null;
    public Date CreationDate = null;
    public Vehicle Vehicle_2 = new Vehicle();
    /**
     * Empty arrays and lists by default, so code can iterate over them without null checks.
     */
    public Vehicle[] AccountVehicles = new Vehicle[0];
    public Vehicle[] PermitVehicles = new Vehicle[0];
    public List<String> Locations = new ArrayList<>();
    public Integer plocsecid = null;
    public List<Integer> plocsecids = new ArrayList<>();
    public List<String> Spaces = new ArrayList<>();
    public Boolean CheckedIn = null;
    public Integer CheckInBadgeID = null;
    public Date CheckInDateTime = null;
    public String CheckInUnitID = null;

    public Permit() { }

    public Permit(String location) {
        setLocation(location);
    }

    public Permit(RealtimePermit realtimePermit) {
        // Any negative id becomes null, so -1 gives null; getRealtimePermit turns null back into
        // -1.
        this.permitid = realtimePermit.permitid >= 0 ? realtimePermit.permitid : null;
        this.Number = realtimePermit.Number;
        this.ptypeid = realtimePermit.ptypeid >= 0 ? realtimePermit.ptypeid : null;
        this.Type = realtimePermit.PermitType;
        this.ExpirationDate = realtimePermit.ExpirationDate;
        this.Status = realtimePermit.Status;
        this.Deactivated = realtimePermit.Deactivated;
        this.Warning = realtimePermit.Warning;
        this.AccountNumber = realtimePermit.AccountNumber;
        // agencyid, badgeid, Amount, ActiveDate, CreationDate and the payment fields are not set
        // here and keep their defaults.
        this.AccountVehicles = Vehicle.CreateVehicles(realtimePermit.AccountVehicles);
        this.PermitVehicles = Vehicle.CreateVehicles(realtimePermit.PermitVehicles);
        // The three arrays must be non-null; their contents are copied into this permit's own
        // lists.
        for (String location : realtimePermit.Locations) {
            Locations.add(location);
        }
        for (String space : realtimePermit.Spaces) {
            Spaces.add(space);
        }
        for (Integer id : realtimePermit.plocsecids) {
            plocsecids.add(id);
        }
        eventid = realtimePermit.eventid;
        CheckedIn = realtimePermit.CurrentlyCheckedIn;
        CheckInBadgeID = realtimePermit.CheckInBadgeID;
        CheckInDateTime = realtimePermit.CheckInDateTime;
        CheckInUnitID = realtimePermit.CheckInUnitID;
    }

    public RealtimePermit getRealtimePermit() {
        RealtimePermit realtimePermit = new RealtimePermit();
        realtimePermit.permitid = permitid != null ? permitid : -1;
        realtimePermit.Number = Number;
        realtimePermit.ptypeid = ptypeid != null ? ptypeid : -1;
        realtimePermit.PermitType = Type;
        realtimePermit.ExpirationDate = ExpirationDate;
        realtimePermit.Status = Status;
        realtimePermit.Deactivated = Deactivated;
        realtimePermit.Warning = Warning;
        realtimePermit.AccountNumber = AccountNumber;
        realtimePermit.AccountVehicles = Vehicle.CreateRealtimeVehicles(AccountVehicles);
        realtimePermit.PermitVehicles = Vehicle.CreateRealtimeVehicles(PermitVehicles);
        // Each list is turned into its own array, so the RealtimePermit does not share these
        // lists.
        realtimePermit.Locations = Locations.toArray(new String[Locations.size()]);
        realtimePermit.plocsecids = plocsecids.toArray(new Integer[plocsecids.size()]);
        realtimePermit.Spaces = Spaces.toArray(new String[Spaces.size()]);
        realtimePermit.eventid = eventid;
        // A null CheckedIn is sent as false, so a round trip turns an unknown state into not
        // checked in.
        realtimePermit.CurrentlyCheckedIn = CheckedIn != null ? CheckedIn : false;
        realtimePermit.CheckInBadgeID = CheckInBadgeID;
        realtimePermit.CheckInDateTime = CheckInDateTime;
        realtimePermit.CheckInUnitID = CheckInUnitID;
        return realtimePermit;
    }

    public String getLocation() {
        // The first entry stands for the permit's location; the result is null when the list is
        // empty.
        return Locations.size() > 0 ? Locations.get(0) : null;
    }

    public void setLocation(String location) {
        // Replaces all locations with at most one; null or empty text leaves the list empty.
        Locations.clear();
        if (location != null && !location.isEmpty()) {
            Locations.add(location);
        }
    }

    public String getSpace() {
        return Spaces.size() > 0 ? Spaces.get(0) : null;
    }

    @Override
    public int compareTo(Permit another) {
        // CreationDate is not filled from a RealtimePermit, so it must be set on both permits
        // before sorting.
        return CreationDate.compareTo(another.CreationDate);
    }
}
