/*
 * Serializable ticket summary with status, open and frozen flags, balance, location, issue date,
 * comments, badge number and violations.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class RealtimeTicket implements Serializable
{
	private static final long serialVersionUID = -7671178461260388366L;
	
	public int ticketid;
	public String Number;
	public String Status;
	public boolean isOpen;
	public boolean isFrozen;
	/**
	 * BigDecimal holds the balance as an exact decimal, without binary floating-point rounding.
	 */
	public BigDecimal balance;
	public String location;
	public Date IssueDate;
	public String publicComment;
	public String privateComment;
	public Integer Stem1;
	public Integer Stem2;
	public String BadgeNumber;
	public RealtimeViolation[] violations;
}
