/*
 * Serializable account contact with name, ID number, address, account number and the account's
 * tickets.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class RealtimeAccountContact implements Serializable
{
	private static final long serialVersionUID = 3921899761101999203L;
	
	public int accountid;
	public int contactid;
	public String FirstName;
	public String MiddleName;
	public String LastName;
	public Integer stateid;
	public String IDNumber;
	public String Street1;
	public String Street2;
	public String Street3;
	public String City;
	public String Zip;
	public String AccountNumber;
	/**
	 * Date of birth is kept as text, not a Date.
	 */
	public String dob;
	
	public RealtimeTicket[] Tickets;	
}
