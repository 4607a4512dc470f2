/*
 * Serializable batch of timing entries with the last log entry id and a StartsWithClearDB flag.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class TimingDataDelta implements Serializable
{
	private static final long serialVersionUID = -9054825256185379604L;
	
	public Integer LastLogEntryID;
	public TimingEntry[] Entries;
	public boolean StartsWithClearDB;
}
