/*
 * Serializable zip code entry with city, stateid, and flags for whether it is valid and preferred.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class RealtimeZipCodeInfo implements Serializable
{
	private static final long serialVersionUID = 153556142873172211L;
	
	public Integer zipcodeid;
	public String zip_code;
	public String city;
	public Integer stateid;
	public boolean is_valid;
	public boolean is_prefered;
}
