/*
 * Pairs permit lookup results with whether the web was reachable; the defaults are no permits and
 * connected.
 */
package com.garroro.aimsmobile.data;

public class PermitLookupData {
    public Permit[] permits = new Permit[0];
    public boolean webConnected = true;

    public PermitLookupData() { }

    public PermitLookupData(Permit[] permits, boolean webConnected) {
        this.permits = permits;
        this.webConnected = webConnected;
    }
}
