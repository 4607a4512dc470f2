/*
 * Holds one hit record with its reads and metadata, plus comparators for sorting hits by hit date,
 * last or first read date, first read's plate number, and distance from the device's most recent
 * location. Ascending comparators put entries missing the sort key after all others, and the
 * descending ones put them first. The distance comparators read the location once when
 * constructed, so a fresh comparator is needed to use a newer fix.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimePing;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class VehicleHit implements Serializable {

	public static class VehicleHitDateComparator implements Comparator<VehicleHit> {
		@Override
		public int compare(VehicleHit x, VehicleHit y) {
			// Null hit dates compare equal to each other and sort after dated hits.
			if (x.hitDate == null && y.hitDate == null ) return 0;
			if (x.hitDate == null) return 1;
			if (y.hitDate == null) return -1;
			return x.hitDate.compareTo(y.hitDate);
		}
	}
	
	public static class DecendingVehicleHitDateComparator implements Comparator<VehicleHit> {
		@Override
		public int compare(VehicleHit x, VehicleHit y) {
			if (x.hitDate == null && y.hitDate == null ) return 0;
			// The mirror of the ascending rule: undated hits come first, then dates from newest to
			// oldest.
			if (x.hitDate == null) return -1;
			if (y.hitDate == null) return 1;
			return y.hitDate.compareTo(x.hitDate);
		}
	}
	public static class VehicleHitReadDate implements Comparator<VehicleHit> { //for comparing last reads
		@Override
		public int compare(VehicleHit x, VehicleHit y) {
			// The key is the date of the final element of reads; it counts as missing if reads is
			// null or empty, or that element or its date is null.
			if ((x.reads == null || x.reads.length == 0 || x.reads[x.reads.length - 1] == null || x.reads[x.reads.length - 1].readDate == null) && 
				(y.reads == null || y.reads.length == 0 || y.reads[y.reads.length - 1] == null || y.reads[y.reads.length - 1].readDate == null))
				return 0;
			if (x.reads == null || x.reads.length == 0 || x.reads[x.reads.length - 1] == null || x.reads[x.reads.length - 1].readDate == null) 
				return 1;
			if (y.reads == null || y.reads.length == 0 || y.reads[y.reads.length - 1] == null || y.reads[y.reads.length - 1].readDate == null) 
				return -1;
			return x.reads[x.reads.length - 1].readDate.compareTo(y.reads[y.reads.length - 1].readDate);
		}
	}
	
	public static class DecendingVehicleHitReadDate implements Comparator<VehicleHit> {//for comparing first reads
		@Override
		public int compare(VehicleHit x, VehicleHit y) {
			if ((x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].readDate == null) && 
				(y.reads == null || y.reads.length == 0 || y.reads[0] == null || y.reads[0].readDate == null) )
			 return 0;
			// With no usable first read date a hit sorts before all dated hits; the rest run from
			// newest to oldest.
			if ((x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].readDate == null)) return -1;
			if ((y.reads == null || y.reads.length == 0 || y.reads[0] == null || y.reads[0].readDate == null) ) return 1;
			return y.reads[0].readDate.compareTo(x.reads[0].readDate);
		}
	}
	
	public static class PlateComperator implements Comparator<VehicleHit> {
		@Override
		public int compare(VehicleHit x, VehicleHit y) {
			// Both plates present: String.compareTo orders by character code, so "ABC123" precedes
			// "ABD001" and uppercase letters precede lowercase.
			if (!(x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].PlateNumber == null) && !(y.reads == null || y.reads.length == 0 || y.reads[0] == null || y.reads[0].PlateNumber == null))
				return x.reads[0].PlateNumber.compareTo(y.reads[0].PlateNumber);
			if ((x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].PlateNumber == null) && (y.reads == null || y.reads.length == 0 || y.reads[0] == null || y.reads[0].PlateNumber == null) ) return 0;
			if (x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].PlateNumber == null) return 1;
			return -1;
		}
	}
	
	public static class DecendingPlateComperator implements Comparator<VehicleHit> {
		@Override
		public int compare(VehicleHit x, VehicleHit y) {
			if (!(x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].PlateNumber == null) && (!(y.reads == null || y.reads.length == 0 || y.reads[0] == null || y.reads[0].PlateNumber == null)))
				return y.reads[0].PlateNumber.compareTo(x.reads[0].PlateNumber);
			if ((x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].PlateNumber == null) && (y.reads == null || y.reads.length == 0 || y.reads[0] == null || y.reads[0].PlateNumber == null) ) return 0;
			// Missing plates come first here, the reverse of the ascending comparator.
			if (x.reads == null || x.reads.length == 0 || x.reads[0] == null || x.reads[0].PlateNumber == null) return -1;
			return 1;
		}
	}
	
	public static class DistanceComperator implements Comparator<VehicleHit> {
		RealtimePing.GPSCoordinates currentCoords;
		public DistanceComperator() {
			// Captured once; later location updates do not affect this comparator.
			currentCoords = PingAlarm.getMostRecentLocation();
		}
		public int compare(VehicleHit x, VehicleHit y) {
			// With no fix, or a latitude or longitude of exactly zero, every pair compares equal,
			// so a stable sort leaves the list in its current order.
			if (currentCoords == null || currentCoords.Latitude == 0 || currentCoords.Longitude == 0) return 0;
			double x_dist = 0;
			double y_dist = 0;
			// The last read's gpsY is passed as latitude and gpsX as longitude; a hit with no
			// reads keeps distance 0 and sorts before every located hit.
			if (x.reads != null && x.reads.length > 0)
				x_dist = com.garroro.aimsmobile.util.Misc.distanceBetweenPoints(currentCoords.Latitude, x.reads[x.reads.length - 1].gpsY, currentCoords.Longitude, x.reads[x.reads.length - 1].gpsX, 0, 0);
			if (y.reads != null && y.reads.length > 0)
				y_dist = com.garroro.aimsmobile.util.Misc.distanceBetweenPoints(currentCoords.Latitude, y.reads[y.reads.length - 1].gpsY, currentCoords.Longitude, y.reads[y.reads.length - 1].gpsX, 0, 0);
			return Double.compare(x_dist, y_dist);	
		}
	}
	
	public static class DecendingDistanceComperator implements Comparator<VehicleHit> {
		RealtimePing.GPSCoordinates currentCoords;
		public DecendingDistanceComperator() {
			currentCoords = PingAlarm.getMostRecentLocation();
		}
		public int compare(VehicleHit x, VehicleHit y) {
			if (currentCoords == null || currentCoords.Latitude == 0 || currentCoords.Longitude == 0) return 0;			
			double x_dist = 0;
			double y_dist = 0;
			if (x.reads != null && x.reads.length > 0)
				x_dist = com.garroro.aimsmobile.util.Misc.distanceBetweenPoints(currentCoords.Latitude, x.reads[x.reads.length - 1].gpsY, currentCoords.Longitude, x.reads[x.reads.length - 1].gpsX, 0, 0);
			if (y.reads != null && y.reads.length > 0)
				y_dist = com.garroro.aimsmobile.util.Misc.distanceBetweenPoints(currentCoords.Latitude, y.reads[y.reads.length - 1].gpsY, currentCoords.Longitude, y.reads[y.reads.length - 1].gpsX, 0, 0);
			// Arguments swapped for farthest first; hits with no reads, at distance 0, end up
			// last.
			return Double.compare(y_dist, x_dist);	
		}
	}
	
	private static final long serialVersionUID = -4096161755376569320L;
	public Integer vhitid;
	public Integer badgeid, geofenceid;
	public String Custom1, Custom2;
	/**
	 * The comparators treat reads[0] as the first read and the final element as the most recent
	 * one.
	 */
	public VehicleHitReadInfo[] reads;
	public String rawData;
	public Date hitDate;
	public String SuggestedViolationCode;
	public Boolean vehicle_unknown;
	public Integer hittypeid;
}
