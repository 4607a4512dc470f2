/*
 * Serializable pairing of the number sold with the current capacity for an eventid, ptypeid and
 * plocsecid.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class RealtimeCapacity implements Serializable
{
	private static final long serialVersionUID = 1167392465026279909L;
	
	public Integer eventid;
	public Integer ptypeid;
	public Integer plocsecid;
	public int CurrentNumberSold;
	public Integer CurrentCapacity;
}
