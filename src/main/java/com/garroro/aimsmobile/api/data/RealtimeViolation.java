/*
 * Serializable violation with its violcodeid, code text and description.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class RealtimeViolation implements Serializable
{
	private static final long serialVersionUID = -6097849330874078479L;
	
	public int violcodeid;
	public String violcode;
	public String violdesc;
}
