/*
 * Groups data types as nested classes; Ticket holds a parking pass record.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.whoosh.data;

import java.io.Serializable;
import java.util.Date;

public class WhooshDataStructures
{
	public static class Ticket implements Serializable, Comparable<Ticket>
	{
		public int usertype;
		public int zone;
		public Date startDate;
		public Date endDate;
		public String plate;
		public int unique_id;

		@Override
		public int compareTo(Ticket another)
		{
			// Orders tickets alphabetically by plate; a null plate throws NullPointerException.
			return plate.compareTo(another.plate);
		}

		private static final long serialVersionUID = -8787390529641098624L;
	}
}
