/*
 * Serializable record of a person's first and last name for an eventid.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class MobileEventVIP implements Serializable {
	private static final long serialVersionUID = -4718931822794736525L;
	public Integer eventid;
	public Integer evipid;
	public String first_name;
	public String last_name;
}
