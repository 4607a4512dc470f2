/*
 * Serializable ticket record with the issuing and observing badge ids, observed and issue dates,
 * location parts, comments, an optional account contact and the violations.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class RealTimeObservedTicket implements Serializable
{
	private static final long serialVersionUID = 8003485177819048809L;
	
	public String Number;
	public int agencyid;
	public int Badgeid;
	public int ObserverBadgeid;
	public Date ObservedDate;
	public Integer ticketid;
	public Integer bylawid;
	public String locationStreet;
	public String locationCrossStreet1;
	public String locationCrossStreet2;
	public String locationBlockNumber;
	public Integer locationDirectionid;
	public Date IssueDate;
	public String publicComments;
	public String privateComments;
	public Integer locationPrecinctid;
	/**
	 * The contact and violation types are also Serializable, so the whole record serializes
	 * together.
	 */
	public RealtimeAccountContact contact;
	public RealtimeViolation[] violations;
	public String caseNumber;
}
