/*
 * Serializable tow summary with display strings for status, reason, company and location, plus the
 * tow date and comment.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class RealtimeTow implements Serializable
{
	public int towid;
	public String BadgeNumber;
	public String Number;
	public String CaseNumber;
	public String Status;
	public String Reason;
	public String Company;
	public Date TowDate;
	public String TowComment;
	public String location;
}
