/*
 * Extends a location time check with the vehicle it applies to, passing location and optional
 * chalk time up to the parent constructors.
 */
package com.garroro.aimsmobile.data;

import java.util.Date;

public class TimeCheckVehicle extends TimeCheckLocation 
{
	private static final long serialVersionUID = -7093161050862648746L;
	public Vehicle vehicle;

    public TimeCheckVehicle(Location location, Vehicle vehicle) 
    {
        super(location);
        this.vehicle = vehicle;
    }

    public TimeCheckVehicle(Location location, Date chalkTime, Vehicle vehicle) 
    {
        super(location, chalkTime);
        this.vehicle = vehicle;
    }
}
