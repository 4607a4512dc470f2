/*
 * Serializable record of an active tow: the account, tow company, agency, badge, status and reason
 * ids, the vehicle's description and registration, where it was taken from and to, and tow dates,
 * numbers and comments.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class RealtimeActiveTow implements Serializable
{
	public Date DateLastModified;
	public int accountid;
	public int towid;
	public int TOW_COMPANY;
	public int AGENCYID;
	public int BADGEID;
	public int STATUSID;
	public int TOW_REASON;
	/**
	 * From here down to DIRECTIONID the ids are boxed Integers, so each can be null where the int
	 * ids cannot.
	 */
	public Integer PTYPEID;
	public Integer PRECINCTID;
	public Integer VEHICLE_YEAR;
	public Integer COLORID;
	public Integer MAKEID;
	public Integer MODELID;
	public Integer BODYTYPEID;
	public Integer STATEID;
	public Integer DIRECTIONID;
	public String VEHICLE_VIN;
	public String VEHCILE_VIN4;
	public String VEHICLE_CONDITION_TYPE;
	public int vehicleid;
	public Date VEHICLE_REGISTRATION_EXPIRATION_DATE;
	public String PLATE_NUMBER;
	public String LOCATION_STREET;
	public String LOCATION_BLOCK_NUMBER;
	public String LOCATION_METER_NUMBER;
	public String PERMIT_NUMBER;
	public String Towed_To_Location;
	public int locationid;
	public Date TOW_DATE;
	public String TOW_COMMENTS;
	public String TOW_NUMBER;
	public String TicketNumber;
	public String CaseNumber;
	public String RelocatedTo;
	public String TowDriverName;
	public String SerialNumber;
	public String StockNumber;
}
