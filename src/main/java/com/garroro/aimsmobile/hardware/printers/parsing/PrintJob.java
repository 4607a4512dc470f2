/*
 * Carries the single record being printed (a ticket, permit, tow or report page) with the other
 * three set to null, plus the AutomaticNewlines flag, to the format objects' Process calls. Only
 * the ticket constructor does more. When the Version check passes, it starts a background thread
 * that merges the ticket's local and server observations into the volatile observations field.
 * That field stays null until the thread finishes.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.algorithms.GetObservations;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.data.reports.ReportPage;
import com.garroro.aimsmobile.util.Version;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PrintJob {

	public final Ticket ticket;
	public final Permit permit;
	public final Tow tow;	
	public final ReportPage report;
	/**
	 * Volatile so that the array written by the loader thread is visible to other threads; it
	 * stays null for jobs that are not tickets and before loading completes.
	 */
	public volatile Observation[] observations;
	
	public boolean AutomaticNewlines;
		
	public PrintJob(final Ticket ticket)
	{
		this.ticket = ticket;
		this.permit = null;
		this.report = null;
		this.tow = null;
		this.observations = null;
		this.AutomaticNewlines = false;
		
		if((new Version()).isGreaterThanOrEqual("9.0.34.21", "9.0.35.14"))
		{
			// Load the ticket's observations in the background, merging local and server copies
			new Thread(new Runnable(){
				
				@Override
				public void run() 
				{
					// A connection failure leaves only the locally stored observations.
					Observation[] embeddedObservs = new Observation[0];
					Observation[] apiObservs = new Observation[0];
					try
					{
						embeddedObservs = GetObservations.getObservationsByTicket(ticket.Number);
						
						AIMSAPI api = new AIMSAPI(AIMSMobile.context);
						apiObservs = api.LookupObservations(ticket.Number);
					}
					catch (AIMSAPIConnectException e)
					{ }
						
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
						
						List<Observation> loadedObservs = new ArrayList<Observation>();
						List<String> embeddedKeys = new ArrayList<String>();
						if(embeddedObservs.length > 0)
						{
							for(Observation emo : embeddedObservs)
							{
								// A key is the ticket number plus the observation time to the
								// second. Every local observation contributes a key, removed ones
								// included, so a removed local observation also hides its server
								// copy.
								embeddedKeys.add(emo.ticket_number + df.format(emo.observation_date));
								if(!emo.removed)
								{
									loadedObservs.add(emo);
								}
							}
						}
						
						if(apiObservs.length > 0)
						{
							for(Observation apiObs : apiObservs)
							{
								// A server observation is added only when no local key matches it.
								// For example, a removed local entry at 10:00:00 and server
								// entries at 10:00:00 and 10:05:00 leave only the 10:05:00 entry.
								if(!embeddedKeys.contains(apiObs.ticket_number + df.format(apiObs.observation_date)))
								{
									loadedObservs.add(apiObs);
								}
							}
						}
						// The order follows Observation's natural ordering.
						Collections.sort(loadedObservs);
						
						PrintJob.this.observations = loadedObservs.toArray(new Observation[0]);
				}
				
			}).start();
		}
	}
	
	public PrintJob(Permit permit)
	{
		this.ticket = null;
		this.permit = permit;
		this.report = null;
		this.tow = null;
		this.observations = null;
		this.AutomaticNewlines = false;
	}
	
	public PrintJob(Tow tow)
	{
		this.ticket = null;
		this.permit = null;
		this.report = null;
		this.tow = tow;
		this.observations = null;
		this.AutomaticNewlines = false;
	}
	
	public PrintJob(ReportPage report)
	{
		this.ticket = null;
		this.permit = null;
		this.report = report;
		this.tow = null;
		this.observations = null;
		this.AutomaticNewlines = false;
	}
}
