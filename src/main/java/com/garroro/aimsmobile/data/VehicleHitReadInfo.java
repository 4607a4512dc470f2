/*
 * One plate read belonging to a hit; VehicleHit's distance comparators treat gpsY as latitude and
 * gpsX as longitude.
 */
package com.garroro.aimsmobile.data;

import java.io.Serializable;
import java.util.Date;

public class VehicleHitReadInfo implements Serializable {
	private static final long serialVersionUID = 3909605269913852607L;
	public int vhitid, vreadid;
	public Integer stateid;
	public double gpsX, gpsY;
	public String PlateNumber;
	public String[] attachments;
	public Date readDate;
}
