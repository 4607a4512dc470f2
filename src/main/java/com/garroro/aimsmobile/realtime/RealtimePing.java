/*
 * Sends the device position to the AIMS server and tracks position from the location providers.
 * getBestLocationProvider registers one PingLocationListener for GPS and one for network. Each
 * listener stores its last fix, and getMostRecentLocation turns that fix into a GPSCoordinates
 * only while its provider is enabled. sendPing then forwards those coordinates through
 * AIMSAPI.Ping but skips zero positions. The nested Serializable classes carry the ping data and
 * the server's reply.
 */
package com.garroro.aimsmobile.realtime;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.util.Licensing;

import java.io.Serializable;
import java.util.Date;

public class RealtimePing {
	
	/**
	 * Server reply to a ping: system commands as Command/Data pairs, and messages to show the user
	 * with sender and send date.
	 */
	public static class PingResponse implements Serializable {
		private static final long serialVersionUID = -8230228507378332843L;
		public PingSystemMessages[] systemMessages;
		public PingDisplayMessages[] displayMessages;
	}

	public static class PingSystemMessages implements Serializable {
		private static final long serialVersionUID = 7370176562472140731L;
		public String Command;
		public String Data;
	}

	public static class PingDisplayMessages implements Serializable {
		private static final long serialVersionUID = -3966525555417375681L;
		public String Message;
		public String SendingUser;
		public Date DateSent;
	}
	
	public static class PingInfo implements Serializable {
		private static final long serialVersionUID = -3079271452656585837L;
		public GPSCoordinates gPSDataField;
        public String unitIDField;
        public Integer badgeIdField;
        public java.util.Date pinDateField;
        public String lastTicketNumberField;
        public String serialNumberField;
        public String versionNumberField;
	}
	
	/**
	 * Latitude and Longitude start at 0, which sendPing treats as having no fix.
	 */
	public static class GPSCoordinates implements Serializable {
		private static final long serialVersionUID = 1L;
		public double Latitude = 0;
		public double Longitude = 0;
		public int Accuracy = 0;
		public java.util.Date updateDate;
	}
	
	/**
	 * Does nothing when either coordinate is exactly 0, as in a GPSCoordinates from a disabled
	 * provider, or when the license check fails; connect errors from AIMSAPI.Ping pass to the
	 * caller.
	 */
	public static void sendPing(AIMSAPI ping_api, GPSCoordinates gpsData) throws IllegalStateException, AIMSAPIConnectException
	{
		// only send the ping if we have good GPS data
		if (gpsData != null && gpsData.Latitude != 0 && gpsData.Longitude != 0) {
			if (ping_api != null && Licensing.ValidateLicenseKey(false))
				ping_api.Ping(gpsData.Latitude, gpsData.Longitude, gpsData.Accuracy);
		}
	}
	
	public static void getBestLocationProvider(LocationManager locationManager, PingLocationListener gpsListener, PingLocationListener networkListener)
	{
		// Each provider has its own try block, so a failure registering GPS still lets the network
		// listener be registered, and the reverse.
		try {
			locationManager.removeUpdates(gpsListener);
			gpsListener.reset();
			gpsListener.currentLocationProvider = LocationManager.GPS_PROVIDER;
			// Updates arrive at most every 30000 ms and only after a move of 5 metres; the reset
			// before registering clears the old fix so it is not reported for the new provider.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 5, gpsListener);
		}
		catch (Exception ex)
		{
		}
		try {
			locationManager.removeUpdates(networkListener);
			networkListener.reset();
			networkListener.currentLocationProvider = LocationManager.NETWORK_PROVIDER;
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 5, networkListener);
		}
		catch (Exception ex)
		{
		}
	}
	
	public static class PingLocationListener implements LocationListener 
	{
		private double latitude = 0.0;
		private double longitude = 0.0;
		private int accuracy = 0;
		private long updateTime = 0;
		public String currentLocationProvider;
		
		@Override
		public void onLocationChanged(Location location) 
		{
			updateTime = location.getTime();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// Accuracy in metres is truncated to an int, so 12.7 becomes 12.
			accuracy = (int)location.getAccuracy();
		}
		
		@Override
		public void onProviderDisabled(String provider) 
		{ 
			// Only a disable of the provider this listener was registered for wipes the stored
			// fix, so the next sendPing is skipped.
			if (currentLocationProvider.equalsIgnoreCase(provider))
			{
				latitude = 0.0;
				longitude = 0.0;
				accuracy = 0;
			}
		}
		
		@Override
		public void onProviderEnabled(String provider) { }
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		
		/**
		 * Returns all-zero coordinates with no date when no provider is set or the provider is
		 * disabled; otherwise it copies the last stored fix, whose date comes from the Location
		 * time in milliseconds.
		 */
		public GPSCoordinates getMostRecentLocation(LocationManager locationManager)
		{
			GPSCoordinates result = new GPSCoordinates();
			if (currentLocationProvider != null && locationManager.isProviderEnabled(currentLocationProvider))
			{
				result.Latitude = latitude;
				result.Longitude = longitude;
				result.Accuracy = accuracy;
				result.updateDate = new Date(updateTime);
			}
			return result;
		}
		
		/**
		 * Leaves currentLocationProvider null, so getMostRecentLocation returns zeros until a
		 * provider is assigned again.
		 */
		public void reset()
		{
			latitude = 0.0;
			longitude = 0.0;
			accuracy = 0;
			currentLocationProvider = null;
		}
	}
}
