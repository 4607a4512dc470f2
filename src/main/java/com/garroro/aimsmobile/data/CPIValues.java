/*
 * Two-value choice between a vehicle and its owner.
 */
package com.garroro.aimsmobile.data;

public enum CPIValues {

    VEHICLE,
    OWNER;

}
