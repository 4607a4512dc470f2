/*
 * Serializable ticket observation with public and private comments and a removed flag.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class Observation implements Serializable, Comparable<Observation>
{
	public int badgeid;
	public String ticket_number;
	public Date observation_date;
	public Date observation_timestamp;
	public String public_comment;
	public String private_comment;
	public boolean removed = false;

	@Override
	public int compareTo(Observation compareObject)
	{
		// Arguments are swapped, so sorting puts the newest observation_date first; a null date
		// throws.
		return compareObject.observation_date.compareTo(this.observation_date);
	}
}
