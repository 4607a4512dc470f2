/*
 * Serializable vehicle lookup result: plate, state and VIN, descriptive ids, alerts and warnings,
 * the owner contact, and arrays of the vehicle's tickets, tows, permits, timing entries and
 * passes.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class RealtimeVehicle implements Serializable
{
	private static final long serialVersionUID = 8418295222241841311L;
	
	public Integer stateid;
	public String PlateNumber;
	public String VIN;
	/**
	 * Boxed Boolean, so it can be null as well as true or false.
	 */
	public Boolean ticket_exists;
	public int vehicleid;
    public Date RegExpDate;
	public String[] Categories;
	public String[] Warnings;
	public RealtimeWarning[] WarningsWithComments;
	public String[] AlertComments;
	public Integer Stem1;
	public Integer Stem2;
	public Integer colorid;
	public Integer year;
	public Integer platetypeid;
	public Integer makeid;
	public Integer modelid;
	public Integer bodytypeid;
	public RealtimeContact Contact;
	public RealtimeTicket[] Tickets;
	public RealtimeTow[] Tows;
    public RealtimePermit[] Permits;
    public TimingEntry[] TimingEntries;
	public VehiclePassItem[] Passes;
}
