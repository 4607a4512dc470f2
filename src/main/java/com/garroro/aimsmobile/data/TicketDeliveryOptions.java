/*
 * Lists the ways a ticket can be delivered, stored per ticket.
 */
package com.garroro.aimsmobile.data;

public enum TicketDeliveryOptions{
	PRINT,
	EMAIL,
	PRINT_AND_EMAIL,
	NONE
	
}
