/*
 * Serializable poll result: whether data is ready, whether an error occurred, and the error's
 * description.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class StallByZonePollStatus implements Serializable {
	private static final long serialVersionUID = 6456887046111379524L;
	public boolean isReady = false;
    public boolean isError = false;
    public String errorDescription = "";
    
    /**
     * Leaves the defaults: not ready, no error and an empty description.
     */
    public StallByZonePollStatus() { }
    
    public StallByZonePollStatus(boolean isReady, boolean isError, String errorDescription) {
        this.isReady = isReady;
        this.isError = isError;
        this.errorDescription = errorDescription;
    }
}
