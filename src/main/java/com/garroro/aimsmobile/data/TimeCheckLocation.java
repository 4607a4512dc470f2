/*
 * Extends time-check info with the location it applies to; the chalk time is optional and stays
 * null with the single-argument constructor.
 */
package com.garroro.aimsmobile.data;

import java.util.Date;

public class TimeCheckLocation extends TimeCheckInfo 
{
	private static final long serialVersionUID = -2788974627276804890L;
	public Location location = null;

    public TimeCheckLocation(Location location) 
    {
        this.location = location;
    }

    public TimeCheckLocation(Location location, Date chalkTime) 
    {
        super(chalkTime);
        this.location = location;
    }
}
