package com.garroro.aimsmobile.api.data;

import java.io.Serializable;
import java.util.Date;

public class StallItem implements Comparable<StallItem>, Serializable
{
	private static final long serialVersionUID = -9316721728561333L;
	
    public String StallNumber;
    public String StatusCode;
    public Date ExpirationDate; // May be null
    public Date PurchaseDate;
    
	/**
	 * Dates more than one year ahead are stored as null, which means no expiration.
	 */
	public void SetExpirationDate(Date date)
	{
		if (date == null)
		{
			ExpirationDate = null;
			return;
		}
		
		final Date kMaxDate = new Date();
        // 31556926 seconds is about 365.24 days; the 1000L factor makes the multiplication long,
        // so it cannot overflow int.
        kMaxDate.setTime(kMaxDate.getTime() + (1000L * 31556926L)); // 1 year in future - in-milliseconds
        
        if (date.after(kMaxDate))
        {
        	// Too far in the future; treat as no expiration date.
        	ExpirationDate = null;
        	return;
        }
        ExpirationDate = date;
	}
	
	public Date GetExpirationDate()
	{
		// Rechecked here because ExpirationDate is public and may be set without going through the
		// setter.
		final Date kMaxDate = new Date();
        kMaxDate.setTime(kMaxDate.getTime() + (1000L * 31556926L)); // 1 year in future - in-milliseconds
        
        if ((ExpirationDate != null) && ExpirationDate.after(kMaxDate)) return null;
        
        return ExpirationDate;
	}
	
    @Override
    public int compareTo(StallItem compareObject)
    {
        // Case-sensitive, unlike equals; a null StallNumber on either side throws
        // NullPointerException.
        return this.StallNumber.compareTo(compareObject.StallNumber);
    }
    
    /**
     * Null-safe equality. Stall numbers compare ignoring case, and dates compare as returned by
     * GetExpirationDate, so two far-future dates count as equal.
     */
    public static boolean equals(StallItem item1, StallItem item2)
    {
    	if ((item1 == null) && (item2 == null)) return true;
    	if ((item1 == null) || (item2 == null)) return false;
    	if ((item1.StallNumber == null) ^ (item2.StallNumber == null)) return false;  // One's null, the other isn't.
    	if ((item1.StallNumber != null) && (item1.StallNumber.compareToIgnoreCase(item2.StallNumber) != 0)) return false;
    	if ((item1.GetExpirationDate() == null) ^ (item2.GetExpirationDate() == null)) return false;
    	
    	if ((item1.GetExpirationDate() == null) || (item1.GetExpirationDate().compareTo(item2.GetExpirationDate()) == 0)) // both null, or the same date
    	{
    		return true;
    	}
    	
    	// One or more parts not equal.
    	return false;
    }
    
    /// <summary>
    /// Elapsed time remaining in milliseconds, or null if no expiration date.
    /// </summary>
    public Long getTimeRemaining()
    {
        // The result is negative once the expiration has passed.
        if (GetExpirationDate() == null) return null;

        return GetExpirationDate().getTime() - new Date().getTime(); // the duration in milliseconds.
    }
}
