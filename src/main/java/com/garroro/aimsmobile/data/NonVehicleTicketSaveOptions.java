/*
 * Lists the three ways a non-vehicle ticket can be saved.
 */
package com.garroro.aimsmobile.data;

public enum NonVehicleTicketSaveOptions {
    ISSUE,
    OBSERVE,
    OBSERVE_AND_PRINT;
}
