/*
 * Plain data holder for one alert, with an integer id, a title, a read flag and three dates,
 * filled through public fields or one of three constructors.
 */
package com.garroro.aimsmobile.data;

import java.util.Date;

public class MobileAlert {

	public int messageid;
	public String title;
	public boolean read;
	public Date lastUpdated;
	public Date creationDate;
	public Date expirationDate;
	
	/**
	 * Sets only the read flag, so messageid stays 0 and the title and all dates stay null.
	 */
	public MobileAlert(){
		read = false;
	}
	
	public MobileAlert(int messageid, String title,
			boolean read, Date lastUpdated, Date creationDate, Date expirationDate) {
		super();
		this.messageid = messageid;
		this.title = title;
		this.read = read;
		this.lastUpdated = lastUpdated;
		this.creationDate = creationDate;
		this.expirationDate = expirationDate;
	}
	
	/**
	 * Same as above but leaves expirationDate null.
	 */
	public MobileAlert(int messageid, String title,
			boolean read, Date lastUpdated, Date creationDate) {
		super();
		this.messageid = messageid;
		this.title = title;
		this.read = read;
		this.lastUpdated = lastUpdated;
		this.creationDate = creationDate;
	}
	
}
