/*
 * Serializable contact summary: name, primary phone, address and email, plus string arrays of ids
 * and discs.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class RealtimeContact implements Serializable
{
	public int contactid;
	public String fullName;
	public String primaryPhoneNumber;
	public String primaryAddress;
	public String primaryEmail;
	
	public String[] ids;
	public String[] discs;
}
