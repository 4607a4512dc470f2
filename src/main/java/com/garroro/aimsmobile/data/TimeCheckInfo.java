/*
 * Records when something was chalked, or a stored elapsed time, and reports elapsed milliseconds
 * from whichever is present, with the stored value taking priority.
 */
package com.garroro.aimsmobile.data;

import java.io.Serializable;
import java.util.Date;

public class TimeCheckInfo implements Serializable 
{
	private static final long serialVersionUID = 3648878488555285041L;
	public Date chalkTime = null;
    private Long elapsedTime = null;

    public TimeCheckInfo() 
    {
    	
    }

    TimeCheckInfo(Date chalkTime) 
    {
        this.chalkTime = chalkTime;
    }

    /**
     * Returns null when neither value is set; otherwise now minus the chalk time changes on every
     * call.
     */
    public Long getElapsedTime() 
    {
        if(elapsedTime == null && chalkTime != null) //No stored elapsed time, so compute it from the chalk time
            return (new Date().getTime() - chalkTime.getTime());
        else //Use the stored elapsed time
            return elapsedTime;        
    }

    public void setElapsedTime(Long elapsedTime) 
    {
        if(elapsedTime != null)
            this.elapsedTime = elapsedTime;
        else
        	this.elapsedTime = null;
    }
}
