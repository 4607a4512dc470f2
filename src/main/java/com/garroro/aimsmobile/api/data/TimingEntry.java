/*
 * Serializable record of a chalked vehicle: when, where and by whom it was chalked, and whether it
 * was removed or ticketed. Entries are marshalled into XML data entries keyed by guid, given a
 * display location from the Directions and Locations tables, and sorted by the nested comparators
 * on meter, plate or elapsed time. Static helpers count and gather media files whose names start
 * with "T-".
 */
package com.garroro.aimsmobile.api.data;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class TimingEntry implements Serializable
{
	private static final long serialVersionUID = -4218141165876318118L;

	/**
	 * Keys the XML data entry and, after "T-", begins this entry's media file names.
	 */
	public UUID guid;
	public Date ChalkTime;
	public int badgeid;
	public String UnitID;
	public boolean Removed;
	public boolean Ticketed;
	public String platenumber;
	public String vin;
	public Integer stateid;
	public String Location;
	public Integer precinctid;
	public Integer agencyid;
	public Integer directionid;
	public String blocknumber;
	public String meternumber;
	/**
	 * Zero means no id; findLocation looks it up only when nonzero.
	 */
	public int locationid;
    
    public Integer Stem1;
    public Integer Stem2;
    public RealtimePing.GPSCoordinates GPSPoint;
	
	/**
	 * Concatenates each entry's XML with no wrapper or separator; null entries, entries without a
	 * guid and failed ones add nothing.
	 */
	public static String TimingEntryArrayToXML(TimingEntry[] entries)
	{
		StringBuilder retVal = new StringBuilder();
		
		for (TimingEntry entry : entries)
		{
			retVal.append(TimingEntryToXML(entry));
		}
		
		return retVal.toString();
	}
	
	/**
	 * Maps field names to values and marshals them as one data entry keyed by the guid string; any
	 * exception yields an empty string.
	 */
	private static String TimingEntryToXML(TimingEntry entry)
	{
		try
		{
			HashMap<String, Object> fvps = new HashMap<String, Object>();
			
			if (entry.guid == null) { return new String(); }
			
			fvps.put("TIMING_ENTRY_CHALKTIME", entry.ChalkTime);
			fvps.put("BADGEID", entry.badgeid);
			fvps.put("UNITID", entry.UnitID);
			fvps.put("REMOVED", entry.Removed);
			fvps.put("TICKETED", entry.Ticketed);
			fvps.put("PLATE_NUMBER", entry.platenumber);
			fvps.put("STATEID", entry.stateid);
			fvps.put("VIN", entry.vin);
			fvps.put("LOCATION", entry.Location);
			fvps.put("PRECINCTID", entry.precinctid);
			fvps.put("AGENCYID", entry.agencyid);
			fvps.put("DIRECTIONID", entry.directionid);
			fvps.put("BLOCK_NUMBER", entry.blocknumber);
			fvps.put("METER_NUMBER", entry.meternumber);
            fvps.put("STEM_1", entry.Stem1);
            fvps.put("STEM_2", entry.Stem2);

			// Without a GPS point the three GPS keys are left out of the map rather than stored as
			// null.
			if ((entry.GPSPoint != null))
            {
                fvps.put("GPS_LATITUDE", entry.GPSPoint.Latitude); // Latitude
                fvps.put("GPS_LONGITUDE", entry.GPSPoint.Longitude); // Longitude
                fvps.put("GPS_ACCURACY", entry.GPSPoint.Accuracy); // Accuracy
            }
			
			if (!fvps.isEmpty())
			{
				return XmlDataFile.MarshallDataEntry(new XmlDataFile.DataEntry(entry.guid.toString(), fvps));
			}
		}
		catch (Exception e)
		{
			// Ignored; an empty string is returned below.
		}
		
		return new String();
	}

	/**
	 * Reads the current clock on each call; a future ChalkTime gives a negative value and a null
	 * one throws NullPointerException.
	 */
	public Long getElapsedTime()
	{
		// Returns milliseconds marked since chalking.
		return new Date().getTime() - this.ChalkTime.getTime();
	}

	/**
	 * Joins block number, direction code and location with single spaces and trims only the ends,
	 * so block "100", no direction and location "Main St" give "100  Main St" with two inner
	 * spaces.
	 */
	public String getLocation()
	{
		String retVal = new String();
		
		String block = new String();		
		if (this.blocknumber != null)
		{
			block = this.blocknumber;
		}
		
		String dir = new String();
		if (this.directionid != null)
		{
			try 
			{
				// Takes the first value Directions.Select returns for this id and the CODE column;
				// any exception, including an empty result, leaves the direction blank.
				dir = (String)DataFiles.Directions.Select(this.directionid, "CODE")[0];
			}
			catch (Exception e) 
			{
				dir = new String();
			}
		}

        // Runs before Location is read because it may fill Location in and keep it on the entry.
        findLocation();  // tries to set the location string if we have a locationid.
        String loc = (this.Location != null) ? this.Location : new String();
		
		retVal = block + " " + dir + " " + loc;
		
		retVal = retVal.trim();
		
		return retVal;
	}

    /**
     * Scans every row without stopping, so if several share the id the last DESCRIPTION wins; a
     * DataFileException is swallowed, and with no match Location stays null so a later call tries
     * again.
     */
    private void findLocation() {
        // If the location value was not already cached and we have a location to find....
        if ((this.Location == null) && (this.locationid != 0)) {
            try {
                DataFile.DataFileTable select = DataFiles.Locations.Select();
                for (DataFile.DataFileRow row : select.rows) {
                    int lid = (Integer) row.getField("LOCATIONID").getValue();
                    if (lid == this.locationid) {
                        this.Location = (String) row.getField("DESCRIPTION").getValue();
                    }
                }
            } catch (DataFileException dfe) {
            }
        }
    }

    /**
     * Case-sensitive ascending meternumber order with null meters last, e.g. "A1", null, "10"
     * sorts to "10", "A1", null.
     */
    public static class MeterComperator implements Comparator<TimingEntry>
	{

		@Override
		public int compare(TimingEntry arg0, TimingEntry arg1) 
		{			
			if (arg0.meternumber == null && arg1.meternumber == null)
			{
				return 0;
			}
			
			if (arg0.meternumber == null)
			{
				return 1;
			}
			else if (arg1.meternumber == null)
			{
				return -1;
			}
			
			return arg0.meternumber.compareTo(arg1.meternumber);
		}
	}
	
	/**
	 * Reverse of MeterComperator: meters descend and null meters come first.
	 */
	public static class DecendingMeterComperator implements Comparator<TimingEntry>
	{

		@Override
		public int compare(TimingEntry arg0, TimingEntry arg1) 
		{	
			if (arg0.meternumber == null && arg1.meternumber == null)
			{
				return 0;
			}
			
			if (arg0.meternumber == null)
			{
				return -1;
			}
			else if (arg1.meternumber == null)
			{
				return 1;
			}
			
			return arg1.meternumber.compareTo(arg0.meternumber);
		}
	}
	
	/**
	 * Case-sensitive ascending platenumber order, with null plates last.
	 */
	public static class PlateComperator implements Comparator<TimingEntry>
	{
		@Override
		public int compare(TimingEntry arg0, TimingEntry arg1) 
		{			
			if (arg0.platenumber == null && arg1.platenumber == null)
			{
				return 0;
			}
			
			if (arg0.platenumber == null)
			{
				return 1;
			}
			else if (arg1.platenumber == null)
			{
				return -1;
			}
			
			return arg0.platenumber.compareTo(arg1.platenumber);
		}
	}
	
	/**
	 * Reverse of PlateComperator: plates descend and null plates come first.
	 */
	public static class DecendingPlateComperator implements Comparator<TimingEntry>
	{
		@Override
		public int compare(TimingEntry arg0, TimingEntry arg1) 
		{		
			if (arg0.platenumber == null && arg1.platenumber == null)
			{
				return 0;
			}
			
			if (arg0.platenumber == null)
			{
				return -1;
			}
			else if (arg1.platenumber == null)
			{
				return 1;
			}
			
			return arg1.platenumber.compareTo(arg0.platenumber);
		}
	}
	
	/**
	 * Ascending elapsed time means latest ChalkTime first, e.g. chalked 5 minutes ago sorts before
	 * 20 minutes ago; entries without ChalkTime go last.
	 */
	public static class TimeComperator implements Comparator<TimingEntry>
    {
		@Override
		public int compare(TimingEntry arg0, TimingEntry arg1) 
		{
			if (arg0.ChalkTime == null && arg1.ChalkTime == null)
			{
				return 0;
			}
			
			if (arg0.ChalkTime == null)
			{
				return 1;
			}
			else if (arg1.ChalkTime == null)
			{
				return -1;
			}
			
			return arg0.getElapsedTime().compareTo(arg1.getElapsedTime());
		}
    }
	
	/**
	 * Reverse of TimeComperator: earliest chalked first, with entries lacking ChalkTime ahead of
	 * all others.
	 */
	public static class DecendingTimeComperator implements Comparator<TimingEntry>
    {
		@Override
		public int compare(TimingEntry arg0, TimingEntry arg1) 
		{
			if (arg0.ChalkTime == null && arg1.ChalkTime == null)
			{
				return 0;
			}
			
			if (arg0.ChalkTime == null)
			{
				return -1;
			}
			else if (arg1.ChalkTime == null)
			{
				return 1;
			}
			
			return arg1.getElapsedTime().compareTo(arg0.getElapsedTime());
		}
    }

	/**
	 * A file counts when its name starts with "T-" plus the guid; any exception, such as listFiles
	 * returning null for a missing folder, ends the count and returns what was counted so far.
	 */
	public static int GetNumTimingAttachments(final TimingEntry item)
	{
		// Counts the attachment files for this entry in the sent and unsent timing folders.
		int num = 0;
		try
		{
            File [] files = AIMSMobile.timingDir.listFiles();

            for (File file : files) {
                if (file.getName().startsWith("T-" + item.guid.toString())) {
                    ++num;
                }
            }
            
            files = AIMSMobile.unsentTimingDir.listFiles();

            for (File file : files) {
                if (file.getName().startsWith("T-" + item.guid.toString())) {
                    ++num;
                }
            }
		}
		catch (Exception e)
		{
			
		}
		return num;
	}

	/**
	 * Moves each "T-" file from imageDir, then videoDir, into timingDir under the same name; a
	 * failed move is ignored and the loop goes on. A null listFiles result throws
	 * NullPointerException to the caller.
	 */
	public static void MoveTimingMedia()
	{
		File [] files = AIMSMobile.imageDir.listFiles();

        for (File file : files) {
            if (file.getName().startsWith("T-")) {
                try {
                    FileUtils.move(file, new File(AIMSMobile.timingDir, file.getName()));
                } catch (Exception e) {

                }
            }
        }
        
        files = AIMSMobile.videoDir.listFiles();

        for (File file : files) {
            if (file.getName().startsWith("T-")) {
                try {
                    FileUtils.move(file, new File(AIMSMobile.timingDir, file.getName()));
                } catch (Exception e) {

                }
            }
        }
	}
}
