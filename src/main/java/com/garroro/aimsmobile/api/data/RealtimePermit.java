/*
 * Serializable permit record with its number, type, account, active and expiration dates, status
 * and flags, check-in details, and the vehicles, spaces, locations and plocsecids tied to it.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class RealtimePermit implements Serializable
{
	private static final long serialVersionUID = -5789320399006897617L;
	
	public int permitid;
	public String Number;
	/**
	 * Two vehicle lists: those on the permit itself and those on its account.
	 */
	public RealtimeVehicle[] PermitVehicles;
	public RealtimeVehicle[] AccountVehicles;
	public int ptypeid;
	public String PermitType;
	public String AccountNumber;
	public Date ActiveDate;
	public Date ExpirationDate;
	public Integer eventid;
	public boolean Warning;
	public String Status;
	public boolean CurrentlyCheckedIn;
	public Date CheckInDateTime;
	public Integer CheckInBadgeID;
	public String CheckInUnitID;
	public Date CreationDate;
	public boolean Deactivated;
	public String[] Spaces;
	public String[] Locations;
    public Integer[] plocsecids;
}
