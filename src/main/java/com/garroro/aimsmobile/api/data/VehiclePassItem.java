/*
 * Holds one vehicle pass as public fields, with a copy constructor and an array copier that make
 * field-by-field copies, and a helper that reports the milliseconds left before expiry.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class VehiclePassItem implements Serializable {
	
	private static final long serialVersionUID = 6534220296048630921L;
	public String PlateNumber;
	public Date PurchaseDate;
	public Date ExpirationDate;
	public String StatusCode; 
	public int zoneid;
	public String ZoneCode;
	public String ZoneDesc;
	public String ZoneTypeCode;
	public String ZoneTypeDesc;
	
	/**
	 * Returns ExpirationDate minus the current time in milliseconds. The value is negative once
	 * the pass has expired, and null when no expiration date is set.
	 */
	public Long getTimeRemaining() {
		if(ExpirationDate == null) {
			return null;
		}
		
		return ExpirationDate.getTime() - (new Date().getTime());
	}
	
	public VehiclePassItem(VehiclePassItem org) {
		PlateNumber = org.PlateNumber;
		PurchaseDate = org.PurchaseDate;
		ExpirationDate = org.ExpirationDate;
		StatusCode = org.StatusCode;
		zoneid = org.zoneid;
		ZoneCode = org.ZoneCode;
		ZoneDesc = org.ZoneDesc;
		ZoneTypeCode = org.ZoneTypeCode;
		ZoneTypeDesc = org.ZoneTypeDesc;
	}

    /**
     * Throws NullPointerException for a null array or a null element. The copies share the same
     * Date objects as the originals.
     */
    public static VehiclePassItem[] CloneArray(VehiclePassItem[] orig) {
        VehiclePassItem[] cpy = new VehiclePassItem[orig.length];
        for (int i = 0; i < orig.length; i++) {
            cpy[i] = new VehiclePassItem(orig[i]);
        }
        return cpy;
    }
}
