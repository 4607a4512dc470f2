/*
 * Text note for an event, with its name, optional tlocationid, and start and end dates.
 */
package com.garroro.aimsmobile.api.data;

import java.util.Date;

public class RealtimeEventEnforcementNote
{
	public int eventid;
	public String EventName;
	public Integer tlocationid;
	public String Text;
	public Date StartDate;
	public Date EndDate;
}
