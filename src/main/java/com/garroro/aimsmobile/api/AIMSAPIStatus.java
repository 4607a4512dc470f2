package com.garroro.aimsmobile.api;

/**
 * Connection state of the API, beginning at UNSTARTED.
 */
public enum AIMSAPIStatus
{
	// Not started yet
	UNSTARTED,
	
	// You can talk to the API
	ONLINE,
	
	// API is not reachable
	OFFLINE,
	
	// API can't start
	ERROR;
}
