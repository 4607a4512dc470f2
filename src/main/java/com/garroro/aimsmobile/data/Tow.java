/*
 * Holds one tow record and converts it to and from tickets and server tow rows. toTicket and the
 * two fromTicket methods copy the shared fields between Tow and Ticket, renaming a few on the way.
 * The two-argument fromTicket also flattens the ticket's realtime vehicle into the plain ro_name,
 * ro_address and tickets strings. CreateActiveTows builds a Tow array from RealtimeActiveTow rows.
 * The vehiclecontents list is edited through the content methods below, and compareTo sorts tows
 * by TowDate.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.api.data.RealtimeActiveTow;
import com.garroro.aimsmobile.api.data.RealtimeTicket;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.realtime.RealtimePing;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tow implements Serializable, Comparable<Tow>
{
	private static final long serialVersionUID = 3308172729426207239L;

	/**
	 * A null tow gives a blank Ticket. TowDate becomes IssueDate, Comments becomes PublicComments
	 * and TicketNumber becomes Number, while the tow's own Number is not carried over.
	 */
	public static Ticket toTicket(Tow t)
	{
		Ticket tk = new Ticket();
		
		if(t != null)
		{
			tk.agencyid = t.agencyid;
			tk.badgeid = t.badgeid;
			tk.IssueDate = t.TowDate;
			tk.Location = t.Location;
			tk.permitid = t.permitid;
			tk.PermitNumber = t.PermitNumber;
			tk.Vehicle = t.Vehicle;
			tk.PublicComments = t.Comments;
			tk.CaseNumber = t.CaseNumber;
			tk.Number = t.TicketNumber;
            tk.gpsCoordinate = t.gpsCoordinates;
            tk.realtime_vehicle = t.realtime_vehicle;
		}
		
		return tk;
	}

	public static Tow fromTicket(Ticket t)
	{
		// The new Tow starts from the no-argument constructor's defaults, so tow-only fields such
		// as statusid and vehiclecontents keep them. t must not be null, and unlike the overload
		// below, realtime_vehicle is not copied.
		Tow tk = new Tow();

        tk.agencyid = t.agencyid;
        tk.badgeid = t.badgeid;
        tk.TowDate = t.IssueDate;
        tk.Location = t.Location;
        tk.permitid = t.permitid;
        tk.PermitNumber = t.PermitNumber;
        tk.Vehicle = t.Vehicle;
        tk.Comments = t.PublicComments;
        tk.CaseNumber = t.CaseNumber;
        tk.TicketNumber = t.Number;
        tk.gpsCoordinates = t.gpsCoordinate;

		return tk;
	}

    /**
     * Writes onto an existing tow, so its tow-only fields (reason, company, contents, condition)
     * survive. ro_name, ro_address and tickets change only when the ticket's realtime vehicle has
     * the needed parts; otherwise their earlier values stay.
     */
    public static Tow fromTicket(Ticket t, Tow existingT)
    {
        existingT.agencyid = t.agencyid;
        existingT.badgeid = t.badgeid;
        existingT.TowDate = t.IssueDate;
        existingT.Location = t.Location;
        existingT.permitid = t.permitid;
        existingT.PermitNumber = t.PermitNumber;
        existingT.Vehicle = t.Vehicle;
        existingT.Comments = t.PublicComments;
        existingT.CaseNumber = t.CaseNumber;
        existingT.TicketNumber = t.Number;
        existingT.gpsCoordinates = t.gpsCoordinate;
        existingT.realtime_vehicle = t.realtime_vehicle;

        //If we have the full realtime vehicle, we need to prep some data
        if(t.realtime_vehicle != null && t.realtime_vehicle.Contact != null )
        {
            existingT.ro_name = t.realtime_vehicle.Contact.fullName;
            existingT.ro_address = t.realtime_vehicle.Contact.primaryAddress;
        }
        if(t.realtime_vehicle != null && t.realtime_vehicle.Tickets != null )
        {
            // Each ticket adds "Number|yyyy-MM-dd HH:mm|violcode|violdesc&", so two tickets give
            // two '&'-ended groups and an empty list gives "". Only the first violation is read,
            // so each ticket needs at least one.
            existingT.tickets = "";
            for(RealtimeTicket rt: t.realtime_vehicle.Tickets){
                existingT.tickets += rt.Number ;
                existingT.tickets += "|" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(rt.IssueDate);
                existingT.tickets += "|" + rt.violations[0].violcode;
                existingT.tickets += "|" + rt.violations[0].violdesc;
                existingT.tickets += "&";
            }

        }

        return existingT;
    }

	public Integer agencyid;
	public String Number;
	public Date TowDate;
	public Integer badgeid;
	public Integer permitid;
	public String PermitNumber;
	public Location Location;
	public Vehicle Vehicle;
	public Date DateLastModified;
	
	/*Tow Sync*/
	public Integer towreasonid;
	public Integer towcompanyid;
	public Integer statusid;
	public boolean isNew;
	/**
	 * Content item ids; AddContentItem keeps them free of duplicates, but SetContents does not
	 * check.
	 */
	public List<Integer> vehiclecontents;
	public VehicleCondition vehicleCondition;
	public String Comments;
	public String CaseNumber;
	public String TowedToLocation;
	public String Relocation;
	public String SerialNumber;
	public String TicketNumber;
	public String TowDriverName;
	public String StockNumber;

    /*GPS*/
    public RealtimePing.GPSCoordinates gpsCoordinates;

    /*Realtime*/
    public RealtimeVehicle realtime_vehicle;
    public String tickets;
    public String ro_name;
    public String ro_address;
	
	/**
	 * Returns a new array, so editing it does not change the list.
	 */
	public Integer[] getContents()
	{
		return vehiclecontents.toArray(new Integer[0]);
	}
	
	public void SetContents(Integer[] contents)
	{
		// Clears first, so the list ends up holding exactly the given items.
		vehiclecontents.clear();
		for(int item: contents)
			vehiclecontents.add(item);
	}
	
	public boolean AddContentItem(Integer contentitem)
	{
		if(!vehiclecontents.contains(contentitem))
		{
			vehiclecontents.add(contentitem);
			return true;
		}
		
		return false;
	}
	
	public boolean RemoveContentItem(Integer contentitem)
	{
		if(vehiclecontents.contains(contentitem))
		{
			// contentitem is an Integer, so this calls remove(Object) and drops the first matching
			// value, not the element at that index.
			vehiclecontents.remove(contentitem);
			return true;
		}
		
		return false;
	}
	
	public void ClearContents()
	{
		vehiclecontents.clear();
	}
	
	public Tow(){
		// Each new tow starts with the app's agency id and the current time as TowDate, and with
		// empty Location, Vehicle, condition and GPS objects rather than nulls.
		agencyid = AIMSMobile.getAgencyID();
		Number = null;
		TowDate = new Date();
		badgeid = null;
		permitid = null;
		PermitNumber = null;
		Location = new Location();
		Vehicle = new Vehicle();
		towreasonid = null;
		towcompanyid = null;
		statusid = null;
		isNew = false;
		vehiclecontents = new ArrayList<Integer>();
		vehicleCondition = new VehicleCondition();
		Comments = null;
		CaseNumber = null;
		TowedToLocation = null;
		Relocation = null;
		SerialNumber = null;
		TicketNumber = null;
		TowDriverName = null;
		StockNumber = null;

        gpsCoordinates = new RealtimePing.GPSCoordinates();

        realtime_vehicle = null;
        tickets = null;
	}
	
	public Tow(Vehicle v)
	{
		this();
		// Stores a copy made by the Vehicle copy constructor, so later edits to v do not reach
		// this tow.
		this.Vehicle = new Vehicle(v);
	}
	
	public static Tow[] CreateActiveTows(RealtimeActiveTow[] rtTows)
	{
		// A null input gives an empty array, not null.
		if(rtTows != null)
		{
			Tow[] tows = new Tow[rtTows.length];
			
			for(int i = 0; i < rtTows.length; i++)
			{
				Vehicle v = new Vehicle();
				v.bodytypeid = rtTows[i].BODYTYPEID;
				v.colorid = rtTows[i].COLORID;
				v.makeid = rtTows[i].MAKEID;
				v.PlateNumber = rtTows[i].PLATE_NUMBER;
				v.platetypeid = rtTows[i].PTYPEID;
				v.RegExpDate = rtTows[i].VEHICLE_REGISTRATION_EXPIRATION_DATE;
				v.modelid = rtTows[i].MODELID;
				v.stateid = rtTows[i].STATEID;
				v.VIN4 = rtTows[i].VEHCILE_VIN4;
				v.year = rtTows[i].VEHICLE_YEAR;
				v.vehicleid = rtTows[i].vehicleid;
                v.setVIN(rtTows[i].VEHICLE_VIN);
				
				// Tow(v) copies v again, and the tow's Location set below is the one made by the
				// constructor.
				tows[i] = new Tow(v);
				tows[i].agencyid = rtTows[i].AGENCYID;
				tows[i].badgeid = rtTows[i].BADGEID;
				tows[i].Comments = rtTows[i].TOW_COMMENTS;
				tows[i].Number = rtTows[i].TOW_NUMBER;
				tows[i].PermitNumber = rtTows[i].PERMIT_NUMBER;
				tows[i].TowDate = rtTows[i].TOW_DATE;
				tows[i].towcompanyid = rtTows[i].TOW_COMPANY;
				tows[i].towreasonid = rtTows[i].TOW_REASON;
				tows[i].vehicleCondition = VehicleCondition.CreateFromFile(rtTows[i].VEHICLE_CONDITION_TYPE);
				tows[i].statusid = rtTows[i].STATUSID;
				tows[i].CaseNumber = rtTows[i].CaseNumber;
				tows[i].TowedToLocation = rtTows[i].Towed_To_Location;
				tows[i].Relocation = rtTows[i].RelocatedTo;
				tows[i].SerialNumber = rtTows[i].SerialNumber;
				tows[i].TicketNumber = rtTows[i].TicketNumber;
				tows[i].TowDriverName = rtTows[i].TowDriverName;
				tows[i].StockNumber = rtTows[i].StockNumber;
                tows[i].DateLastModified = rtTows[i].DateLastModified;

				tows[i].Location.BlockNumber = rtTows[i].LOCATION_BLOCK_NUMBER;
				tows[i].Location.locationid = rtTows[i].locationid;
				tows[i].Location.directionid = rtTows[i].DIRECTIONID;
				tows[i].Location.MeterNumber = rtTows[i].LOCATION_METER_NUMBER;
				tows[i].Location.precinctid = rtTows[i].PRECINCTID;
				tows[i].Location.Street = rtTows[i].LOCATION_STREET;
				
				// Rows built here are marked as not new.
				tows[i].isNew = false;
			}
			
			return tows;
		}
		
		return new Tow[0];
	}

	@Override
	public int compareTo(Tow another)
	{
		// Sorts tows earliest TowDate first, and both tows need a non-null TowDate.
		return this.TowDate.compareTo(another.TowDate);
	}
	
}
