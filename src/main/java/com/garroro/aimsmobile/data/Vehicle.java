/*
 * Models one vehicle, identified by database id, by plate and state, or by VIN. It converts to and
 * from RealtimeVehicle, and a copy constructor serves Tow. CheckVINCheckDigit computes a weighted
 * sum over the VIN using GetVINCharValue and GetVINPositionWeight, then checks the result against
 * the ninth character. setVIN keeps VIN4 equal to the VIN's last four characters. equals, toString
 * and State all pick the identity to use from the fields that are filled in.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.Date;

public class Vehicle implements Serializable
{
	private static final long serialVersionUID = -535839993008376720L;
	
	/**
	 * Needs at least 9 characters, because the check digit is read from index 8. Any character or
	 * position the helpers reject throws InvalidObjectException, which becomes false.
	 */
	public static boolean CheckVINCheckDigit(String vin) 
	{
        if (vin != null && !vin.isEmpty())
        {
        	try
            {
                if(vin.length() < 9) return false;

                int sum = 0;
                
                for (int i = 0; i < vin.length(); i++) 
                {
                    char c = vin.charAt(i);

                    int digitVal;
                    int posVal;

                    if(Character.isDigit(c))
                    {
                        digitVal = Integer.parseInt(Character.toString(c));
                        // Digits count as their own value, letters use GetVINCharValue, and both
                        // are multiplied by the weight of their 1-based position.
                        posVal = GetVINPositionWeight(i + 1);
                    }
                    else
                    {
                        digitVal = GetVINCharValue(c);
                        posVal = GetVINPositionWeight(i + 1);
                    }

                    sum += digitVal * posVal;
                }

                // Example: a sum of 123 gives 123 % 11 = 2, so the ninth character must be '2'. A
                // remainder of 10 cannot be one digit, so that case compares the upper-cased ninth
                // character with the fixed code instead.
                int temp = sum % 11;
                
                if(temp == 10) 
                {
                	char[] array = vin.toCharArray();
                    int val = Character.toUpperCase(array[8]);
                	if(val == 88) return true;
                	else return false;
                }
                else return (vin.charAt(8) == (Integer.toString(temp)).charAt(0));
            }
            catch (InvalidObjectException e)
            {
                return false;
            }
        }
        else return false;
    }

    /**
     * Upper-cases first, so both cases map the same way. Characters outside the listed codes
     * throw, which fails the VIN check.
     */
    private static int GetVINCharValue(char c) throws InvalidObjectException
    {
    	char[] array = {c};
    	int intval = Character.toUpperCase(array[0]);
    	
    	if(intval == 65 || intval == 74)	return 1;
    	else if(intval == 66 || intval == 75 || intval == 83) return 2;
    	else if(intval == 67 || intval == 76 || intval == 84) return 3;
    	else if(intval == 68 || intval == 77 || intval == 85) return 4;
    	else if(intval == 69 || intval == 78 || intval == 86) return 5;
    	else if(intval == 70 || intval == 87) return 6;
    	else if(intval == 71 || intval == 80 || intval == 88) return 7;
    	else if(intval == 72 || intval == 89) return 8;
    	else if(intval == 82 || intval == 90) return 9;
    	else
            throw new InvalidObjectException("Invalid VIN character: " + c);	
    }

    /**
     * Weights fall from 8 at position 1 to 2 at position 7. Position 8 weighs 10 and position 9
     * weighs 0, so the check digit does not count toward its own sum. Positions 10 to 18 weigh 9
     * down to 1, and position 0 or anything above 18 throws.
     */
    private static int GetVINPositionWeight(int position) throws InvalidObjectException
    {
        if (position < 0) throw new InvalidObjectException("Use 1-based indexing");
        if(position == 9) return 0;
        else if(position == 8) return 10;
        else if (position >= 1 && position < 8) return 9 - position;
        else if (position >= 10 && position <= 18) return 19 - position;
        else throw new InvalidObjectException("VIN check-digit algorithm doesn't support VINs over 18 characters long");
    }

	public Integer vehicleid;
	public String PlateNumber;
	public Integer stateid;
	public Integer platetypeid;
	/**
	 * Private so every change goes through setVIN, which keeps VIN4 in step.
	 */
	private String vin;
	public String VIN4;
	public Date RegExpDate;
	public Integer year;
	public Integer makeid;
	public Integer modelid;
	public Integer colorid;
	public Integer bodytypeid;
	public Integer StemPosition1;
	public Integer StemPosition2;

	public TimingEntry[] Entries;
	public String[] Warnings;

	public Permit[] Permits;
	
	/**
	 * rtvehicles must not be null; each element is converted by the RealtimeVehicle constructor.
	 */
	public static Vehicle[] CreateVehicles(RealtimeVehicle[] rtvehicles)
	{
		Vehicle[] vehicles = new Vehicle[rtvehicles.length];
		
		for(int i = 0; i < rtvehicles.length; i++)
			vehicles[i] = new Vehicle(rtvehicles[i]);
		
		return vehicles;
	}
	
	public static RealtimeVehicle[] CreateRealtimeVehicles(Vehicle[] vehicles)
	{
		RealtimeVehicle[] rtvehicles = new RealtimeVehicle[vehicles.length];
		
		for(int i = 0; i < vehicles.length; i++)
			rtvehicles[i] = vehicles[i].getRealtimeVehicle();
		
		return rtvehicles;
	}
	
	public Vehicle()
	{
		vehicleid = null;
        PlateNumber = null;
        stateid = null;
        platetypeid = null;
        vin = null;
        VIN4 = null;
        RegExpDate = null;
        year = null;
        makeid = null;
        modelid = null;
        colorid = null;
        bodytypeid = null;
        StemPosition1 = null;
        StemPosition2 = null;

        Entries = new TimingEntry[0];
        Warnings = new String[0];
        Permits = new Permit[0];
	}

	public Vehicle(RealtimeVehicle rtVehicle)
	{
        vehicleid = null;
        PlateNumber = null;
        stateid = null;
        platetypeid = null;
        vin = null;
        VIN4 = null;
        RegExpDate = null;
        year = null;
        makeid = null;
        modelid = null;
        colorid = null;
        bodytypeid = null;
        StemPosition1 = null;
        StemPosition2 = null;

        Entries = new TimingEntry[0];
        Warnings = new String[0];
        Permits = new Permit[0];

        // A negative server id becomes null, so equals falls back to plate/state or VIN.
        vehicleid = (rtVehicle.vehicleid >= 0) ? rtVehicle.vehicleid : null;
        PlateNumber = rtVehicle.PlateNumber;
        stateid = rtVehicle.stateid;
        this.setVIN(rtVehicle.VIN);
        platetypeid = rtVehicle.platetypeid;
        RegExpDate = rtVehicle.RegExpDate;
        year = rtVehicle.year;
        makeid = rtVehicle.makeid;
        modelid = rtVehicle.modelid;
        colorid = rtVehicle.colorid;
        bodytypeid = rtVehicle.bodytypeid;
        Warnings = rtVehicle.Warnings;

        // A null permit list stays null here instead of the empty default. Entries is not filled
        // and stays empty.
        Permits = (rtVehicle.Permits != null) ? Permit.CreatePermits(rtVehicle.Permits) : null;
    }

	public Vehicle(Vehicle v)
	{
        vehicleid = null;
        PlateNumber = null;
        stateid = null;
        platetypeid = null;
        vin = null;
        VIN4 = null;
        RegExpDate = null;
        year = null;
        makeid = null;
        modelid = null;
        colorid = null;
        bodytypeid = null;
        StemPosition1 = null;
        StemPosition2 = null;

        Entries = new TimingEntry[0];
        Warnings = new String[0];
        Permits = new Permit[0];
		
		vehicleid = v.vehicleid;
		PlateNumber = v.PlateNumber;
		stateid = v.stateid;
		platetypeid = v.platetypeid;
		// Assigns the field directly, and VIN4 is copied as-is too. Entries, Warnings and Permits
		// are not copied and keep their empty defaults.
		vin = v.vin;
		VIN4 = v.VIN4;
		RegExpDate = v.RegExpDate;
		year = v.year;
		makeid = v.makeid;
		modelid = v.modelid;
		colorid = v.colorid;
		bodytypeid = v.bodytypeid;
        StemPosition1 = v.StemPosition1;
        StemPosition2 = v.StemPosition2;
	}

	public boolean hasPlateSet()
	{
		return (PlateNumber != null && !PlateNumber.trim().isEmpty());
	}

	public boolean hasPlateStateSet()
	{
		return (this.hasPlateSet() && stateid != null);
	}

    public String getVIN() { return vin; }
    /**
     * A null VIN leaves VIN4 as it was. Shorter than 4 characters sets it to null, and "1HGCM8"
     * gives "CM86".
     */
    public void setVIN(String vin) {
        this.vin = vin;

        if(vin != null)
            VIN4 = (vin != null && !vin.isEmpty() && vin.length() >= 4) ? vin.substring(vin.length() - 4) : null;
    }

	public boolean hasVINSet()
	{
        return (vin != null && !vin.trim().isEmpty());
	}

	public boolean hasVINStateSet()
	{
		// True only when plate-plus-state is incomplete but a VIN and a state are present.
		return (!this.hasPlateStateSet() && this.hasVINSet() && stateid != null);
	}
	
	/**
	 * Permits are converted through Permit.CreateRealtimePermits; Entries and the stem positions
	 * are not sent.
	 */
	public RealtimeVehicle getRealtimeVehicle()
	{
		RealtimeVehicle rtVehicle = new RealtimeVehicle();
		
		rtVehicle.vehicleid = (vehicleid == null) ? null : vehicleid;
		rtVehicle.PlateNumber = PlateNumber;
		rtVehicle.stateid = stateid;
		rtVehicle.VIN = this.getVIN();
		rtVehicle.platetypeid = platetypeid;
		rtVehicle.RegExpDate = RegExpDate;
		rtVehicle.year = year;
		rtVehicle.makeid = makeid;
		rtVehicle.modelid = modelid;
		rtVehicle.colorid = colorid;
		rtVehicle.bodytypeid = bodytypeid;
		rtVehicle.Warnings = Warnings;
		rtVehicle.Permits = (Permits != null) ? Permit.CreateRealtimePermits(Permits) : null;
		
		return rtVehicle;
	}
	
	@Override
    public boolean equals(Object o)
	{
		if(o instanceof Vehicle)
		{
			Vehicle test = (Vehicle)o;
			// Which identity is compared is chosen from this object's fields: the id if set,
			// otherwise plate and state if both are present, otherwise the VIN. So a.equals(b) and
			// b.equals(a) can differ when only one side has an id.
			if(vehicleid != null)
			{
				return (test.vehicleid != null && vehicleid.intValue() == test.vehicleid.intValue());
			}
			else
			{
				
				if(PlateNumber == null || PlateNumber.isEmpty() || stateid == null)
				{
					return Misc.NullSafeEquals(vin, test.vin);
				}
				else
				{
					return(
						Misc.NullSafeEquals(PlateNumber, test.PlateNumber) &&
						Misc.NullSafeEquals(stateid, test.stateid)
					);
				}
			}
		}
		else return false;
	}
    
    @Override
    public int hashCode() { return 0; } // equals can match on id, plate/state or VIN, so no single field hash agrees with it
    
    @Override
    public String toString()
    {
    	if(PlateNumber != null && !PlateNumber.isEmpty() && stateid != null)
        {
	        try
	        {
	            // Shows "plate STATECODE" from the States data file, and any lookup error gives an
	            // empty string. Without plate and state it falls back to the VIN, or an empty
	            // string.
	            return PlateNumber + " " + DataFiles.States.Select(stateid, "CODE", 1)[0];
	        }
	        catch(Exception e)
	        {
	            return new String();
	        }
        }
        else
        {
            return (vin != null && !vin.isEmpty()) ? vin : new String();
        }
    }
	
	public String State()
	{
		if(stateid != null)
        {
	        try
	        {
	            // Same state-code lookup as toString. A null stateid or a failed lookup gives an
	            // empty string.
	            return (String) DataFiles.States.Select(stateid, "CODE", 1)[0];
	        }
	        catch(Exception e)
	        {
	            return new String();
	        }
        }
        else
            return new String();
	}

	public int compareTo(Vehicle other)
	{
		// Orders by plate text. A null other sorts first, and a null plate on this object sorts
		// before any other, even one whose plate is also null.
		if(other == null) return 1;
		if(this.PlateNumber == null) return -1;
		if(other.PlateNumber == null) return 1;
		return this.PlateNumber.compareTo(other.PlateNumber);
	}

}
