/*
 * Holds one parking ticket as it is written or loaded: issue data, location, vehicle, contact,
 * comments, optional sub-tickets and three violation slots, plus the fine amounts derived from
 * those violations. Violations change through setViolation or ClearAllViolations, which pack the
 * slots with OrderViolation and then call RecalculateAmounts, so the amount, discount and uplift
 * fields match the slots after each such change. RecalculateAmounts reads violation_count and the
 * slots, so filled slots must sit toward index 0 before it runs. CreateObservedTickets builds
 * tickets from realtime observed records, and the copy constructor duplicates a ticket together
 * with its sub-tickets.
 */
package com.garroro.aimsmobile.data;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.algorithms.RealtimeHelpers;
import com.garroro.aimsmobile.api.data.RealTimeObservedTicket;
import com.garroro.aimsmobile.api.data.RealtimeAccountContact;
import com.garroro.aimsmobile.api.data.RealtimePermit;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ticket implements Serializable, Comparable<Ticket> {
	private static final long serialVersionUID = 9046722923710416607L;

    public Integer agencyid = AIMSMobile.getAgencyID(); //Agency id on the ticket object
    public String Number = null;
    public Date IssueDate = new Date();

    public Integer badgeid = null;

    public Integer permitid = null;
    public String PermitNumber = null;
    public Location Location = new Location();
    public Vehicle Vehicle = new Vehicle();
    public AccountContact AccountContact = new AccountContact();

    public Date ObservedDate = new Date();
    public Integer ObservedBadgeid = null;

    public TimeCheckInfo timeCheckInfo = new TimeCheckInfo();

    public UUID timingEntryGUID = null;

    public TimeCheckInfo passInfo = new TimeCheckInfo();

    public String PrivateComments = null;
    public String PublicComments = null;

    public String CaseNumber = null;
    
    public CPIValues CPI = null;

    /**
     * Extra tickets carried with this one, returned after it by getSelfPlusSubTickets and
     * deep-copied by the copy constructor.
     */
    public List<Ticket> SubTickets = new ArrayList<Ticket>(2);

    /**
     * Fixed three slots, so any index outside 0 to 2 throws ArrayIndexOutOfBoundsException;
     * OrderViolation keeps the filled ones packed toward index 0.
     */
    private ViolationInfo[] violations = new ViolationInfo[3];
    /**
     * Counts slots that are non-null with a code id other than -1, and RecalculateAmounts only
     * walks this many slots for aggregates.
     */
    private int violation_count = 0;
//Violation Amounts
    private BigDecimal amount = new BigDecimal(0);
    /**
     * The derived date and amount fields stay null when no violation qualifies for that stage, and
     * RecalculateAmounts resets them on every run.
     */
    private Date discountdate = null;
    private Date upliftdate = null;
    private Date secondupliftdate = null; 
    private BigDecimal discountamount = null;
    private BigDecimal upliftamount = null;
    /**
     * The "only" fields hold just the uplift added on top of the base amount, while the plain
     * uplift fields hold base plus uplift.
     */
    private BigDecimal upliftamountonly = null;
    private BigDecimal secondupliftamount = null;
    private BigDecimal secondupliftamountonly = null;

    public Integer vhitid = null;

    public NonVehicleTicketSaveOptions nv_save_option = null; //null is no option

    public RealtimePing.GPSCoordinates gpsCoordinate = new RealtimePing.GPSCoordinates();

    //Realtime objects
    public RealtimePermit realtime_permit = null;
    public RealtimeVehicle realtime_vehicle = null;
    public RealtimeAccountContact realtime_contact = null;

    /**
     * Only changed through setSaved, and not carried over by the copy constructor.
     */
    private boolean saved = false;
    
	/**
	 * Bylaw ids for slots 1 and 2, used only when SELECT_BYLAW_PER_SPLIT_TICKET is enabled; slot 0
	 * uses Location.bylawid.
	 */
	public int bylawid_1 = -1;
	public int bylawid_2 = -1;

    public TicketDeliveryOptions delivery_option;
    public String delivery_email;

    public Ticket() {}
    
    /**
     * Location, Vehicle, AccountContact and sub-tickets are copied into new objects, while dates,
     * time-check info, GPS, CPI and the ViolationInfo objects are shared with the source ticket.
     */
    public Ticket(Ticket objectToCopy) {
    	this.agencyid = objectToCopy.agencyid;
        this.Number = objectToCopy.Number;
        this.IssueDate = objectToCopy.IssueDate;
        this.ObservedDate = objectToCopy.ObservedDate;
        this.badgeid = objectToCopy.badgeid;
        this.ObservedBadgeid = objectToCopy.ObservedBadgeid;
        this.permitid = objectToCopy.permitid;
        this.PermitNumber = objectToCopy.PermitNumber;
        this.Location = new Location(objectToCopy.Location);
        this.Vehicle = new Vehicle(objectToCopy.Vehicle);
        this.AccountContact = new AccountContact(objectToCopy.AccountContact);
        this.timeCheckInfo = objectToCopy.timeCheckInfo;
        this.timingEntryGUID = objectToCopy.timingEntryGUID;
        this.passInfo = objectToCopy.passInfo;
        this.gpsCoordinate = objectToCopy.gpsCoordinate;
        this.vhitid = objectToCopy.vhitid;
        this.delivery_option = objectToCopy.delivery_option;
        this.delivery_email = objectToCopy.delivery_email;
        this.PrivateComments = objectToCopy.PrivateComments;
        this.PublicComments = objectToCopy.PublicComments;
        this.CaseNumber = objectToCopy.CaseNumber;
        this.CPI = objectToCopy.CPI;
        // The new list is sized to the source list so each copied sub-ticket goes in the same
        // order.
        this.SubTickets = new ArrayList<>(objectToCopy.SubTickets.size());
        if(objectToCopy.SubTickets != null && objectToCopy.SubTickets.size() > 0) {
        	for(Ticket subticket : objectToCopy.SubTickets)
        		this.SubTickets.add(new Ticket(subticket));
        }
        // Each violation is placed through setViolation with replace, so slots, count and amounts
        // are rebuilt the same way as for a new ticket.
        for(int i = 0; i < objectToCopy.getViolationsCount(); i++) {
        	setViolation(i, objectToCopy.getViolation(i), true);
        }
    }

    public void setSaved(boolean save)
    {
    	saved = save;
    }

    public boolean getSaved()
    {
    	return saved;
    }

    public int getViolationsCount()
    {
    	return violation_count;
    }

    /**
     * With replace, or an empty slot, vio is stored directly; otherwise it is inserted and later
     * slots move down by one. After either case the slots are packed, the count is rebuilt and the
     * amounts are recalculated without aggregates.
     */
    public void setViolation(int index, ViolationInfo vio, boolean replace)
    {
    	if(violations[index] == null || replace)
    		violations[index] = vio;
    	else
    	{//Inserting when violation already exists, but we don't wish to replace, so push violations slots down
    		// Example: slots [A, B, C] and X inserted at 1 give [A, X, B]; C is pushed past the
    		// last slot and dropped.
    		ViolationInfo pushed = vio;

    		for(int z = index; z < violations.length; z++)
    		{
    			ViolationInfo pushout = violations[z];
    			violations[z] = pushed;
    			pushed = pushout;
    		}
    	}

    	// Packing must come before counting, because RecalculateAmounts walks slots 0 to
    	// violation_count - 1.
    	OrderViolation();
    	
    	// Recounted from scratch rather than adjusted, so a replace, an insert or a null store all
    	// end with the right count.
    	violation_count = 0;
    	for(int i = 0; i < violations.length; i++)
        {
        	if(violations[i] != null && violations[i].getViolCodeID() != -1)
        		violation_count++;
        }
    	
    	RecalculateAmounts(false); //Update amounts to any if changes were made
    }

    public ViolationInfo getViolation(int index)
    {
    	return violations[index];
    }

    //Violation Amount Getters
    public BigDecimal getAmount()
    {		
    	return amount;
    }
    
    public Date getDiscountDate()
    {
    	return discountdate;
    }
    
    public BigDecimal getDiscountAmount()
    {
    	return discountamount;		
    }
    
    public Date getUpliftDate()
    {
    	return upliftdate;
    }
    
    public BigDecimal getUpliftAmount()
    {
    	return upliftamount;		
    }
    
    public BigDecimal getUpliftAmountWOViol()
    {
    	return upliftamountonly;		
    }
        
    public Date getSecondUpliftDate()
    {
    	return secondupliftdate;
    }
    
    public BigDecimal getSecondUpliftAmount()
    {
    	return secondupliftamount;		
    }
    
    public BigDecimal getSecondUpliftAmountWOViol()
    {
    	return secondupliftamountonly;		
    }

    /**
     * Index 0 is this ticket and the sub-tickets follow in list order, so the array length is the
     * sub-ticket count plus one.
     */
    public Ticket[] getSelfPlusSubTickets() {
        Ticket[] everything = new Ticket[SubTickets.size() + 1];
        everything[0] = this;
        for (int i = 1; i < everything.length; i++)
            everything[i] = SubTickets.get(i-1);

        return everything;
    }

    /**
     * Removes violations, keeping with respectBylaw those whose bylaw id equals the bylaw chosen
     * for their slot, then refreshes the amounts.
     */
    public void ClearAllViolations(boolean respectBylaw)
    {
        int violcount = 0;
    	for(int i = 0; i < violations.length; i++)
    	{
    		if(violations[i] != null)
    		{
                // Slot 0 always checks against the location bylaw; slots 1 and 2 switch to their
                // own bylaw ids when split bylaws are enabled.
                Integer bylaw = Location.bylawid;

                if(Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                {
                    if(i == 1)
                        bylaw = bylawid_1;
                    else if(i == 2)
                        bylaw = bylawid_2;
                }

                // A kept violation adds to violcount, which becomes the new violation_count when
                // the slots are repacked.
                if(respectBylaw && bylaw != null && violations[i].getByLawID() != null && bylaw.intValue() == violations[i].getByLawID().intValue())
                {
                    violcount++;
                    continue;
                }
                else
                    violations[i] = null;
            }
    	}

        // When respectBylaw and split bylaws are both on, the slots keep their positions so each
        // one stays lined up with its own bylaw id, and violation_count is left as it was.
        if(!(respectBylaw && Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)))
        {
            OrderViolation();
            violation_count = violcount;
        }
    	
    	RecalculateAmounts(false); //Update amounts now that violations have been cleared
    }

    /**
     * Moves filled slots toward index 0 in three fixed steps; with split bylaws the bylaw id moves
     * with the violation, slot 2's id into bylawid_1 and slot 1's into Location.bylawid.
     */
    public void OrderViolation()
    {
        // Example: [null, B, C] skips this step, the next step gives [B, null, C], and the last
        // step gives [B, C, null].
        if(violations[2] != null && violations[1] == null)
        {
            violations[1] = violations[2];
            violations[2] = null;

            if(Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                bylawid_1 = bylawid_2;
        }
    	// Example: [null, null, C] becomes [null, C, null] in the first step and [C, null, null]
    	// here.
    	if(violations[1] != null && violations[0] == null)
    	{
    		violations[0] = violations[1];
    		violations[1] = null;

            if(Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                Location.bylawid = bylawid_1;
    	}
    	// Repeated because the step above can empty slot 1 while slot 2 is still filled.
    	if(violations[2] != null && violations[1] == null)
    	{
    		violations[1] = violations[2];
    		violations[2] = null;

            if(Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                bylawid_1 = bylawid_2;
    	} 
    }

    /**
     * Totals the fines of all violations with a code id above zero, then finds the earliest
     * discount, uplift and second uplift stages and prices each one from the violations that share
     * that day count. With applyAgg each counted violation first gets its aggregate values.
     */
    public void RecalculateAmounts(boolean applyAgg)
    {
        Integer discountDays = null;
        Integer upliftcalc   = null;
        Integer secondupliftcalc   = null;

        // Runs only over the counted slots, which relies on the slots being packed.
        for(int i = 0; i < this.violation_count; i++)
        {
            if(violations[i] != null && violations[i].getViolCodeID() != -1) {
            //apply aggregate values, non-vehicle ones when no plate or VIN is set
                if(applyAgg) {
                    try {
                        if(!Vehicle.hasPlateStateSet() && !Vehicle.hasVINSet() && new Version().isGreaterThanOrEqual("9.0.27.1")) {
                            violations[i].ApplyNonVehicleAggregate(null, AccountContact);
                        } else
                            violations[i].ApplyAggregate(null, Vehicle);
                    }
                    catch (DataFileException de) {}

                }
            }
        }

        amount = BigDecimal.ZERO; //set to zero first, in case all values are null
        discountdate = null;       
        discountamount = null;
        upliftdate = null;
        upliftamount = null;
        upliftamountonly = null;
        secondupliftdate = null;
        secondupliftamount = null;     
        secondupliftamountonly = null;

    	for(ViolationInfo vi : this.violations)
    	{
    		// Slots with a code id of zero or below add nothing to the total or to any stage.
    		if(vi == null || vi.getViolCodeID() <= 0)
    			continue;
    		
    		if(vi.getAmount() != null)
    			amount = amount.add(vi.getAmount());

    		// The discount stage uses the smallest non-negative discount day count among
    		// violations with a discount amount above zero.
    		if(vi.getDiscountDays() != null && vi.getDiscountDays() >= 0 && vi.getDiscountAmount().longValue() > 0)
    		{
    			if(discountDays == null || discountDays > vi.getDiscountDays())
                     discountDays = vi.getDiscountDays();
    		}
    		     		
    		// The first uplift stage likewise uses the smallest day count among violations with a
    		// positive uplift amount.
    		if(vi.getUpliftDays() != null && vi.getUpliftDays() >= 0 && vi.getUpliftAmount().longValue() > 0)
    		{
    			if(upliftcalc == null || upliftcalc > vi.getUpliftDays())
                {
                    if (vi.getBusinessDays())
                    {
                        Calendar cal = Calendar.getInstance();
                        int calendarDays = 0; //calendar days needed to cover the business days, weekends included

                        // Counts calendar days from today until the business days are used up,
                        // undoing the step on weekends. Example: 3 business days starting on a
                        // Friday step over Saturday, Sunday, Monday, Tuesday and Wednesday, giving
                        // 5.
                        for (int i = 0; i < vi.getUpliftDays(); i++)
                        {
                            cal.add(Calendar.DATE, 1);

                            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                                i--;

                            calendarDays++;
                        }

                        // The calendar figure is stored on the violation so the pricing pass below
                        // can match business-day violations by it.
                        if (upliftcalc == null || upliftcalc > calendarDays)
                            upliftcalc = calendarDays;
                        vi.setUpliftBusinessDays(calendarDays);
                    }
                    else
                    {
                        upliftcalc = vi.getUpliftDays();
                    }
                }
    		}
    		
    		// Same search as the first uplift, and it is skipped when the violation's
    		// business-days flag is null.
    		if(vi.getSecondUpliftBusinessDaysBool() != null && vi.getSecondUpliftDays() != null && vi.getSecondUpliftDays() >= 0 && vi.getSecondUpliftAmount().longValue() > 0)
    		{
    			if(secondupliftcalc == null || secondupliftcalc > vi.getSecondUpliftDays())
    			{
    				if (vi.getSecondUpliftBusinessDaysBool())
                    {
                        Calendar cal = Calendar.getInstance();
                        int calendarDays = 0; //calendar days needed to cover the business days, weekends included

                        for (int i = 0; i < vi.getSecondUpliftDays(); i++)
                        {
                            cal.add(Calendar.DATE, 1);

                            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                                i--;

                            calendarDays++;
                        }

                        if (secondupliftcalc == null || secondupliftcalc > calendarDays)
                            secondupliftcalc = calendarDays;
                        vi.setSecondUpliftBusinessDays(calendarDays);
                    }
                    else
                    {
                    	secondupliftcalc = vi.getSecondUpliftDays();
                    }
    			}
    		}
    	}
    	  
    	// Example: violations of 50 and 30, both with 14 discount days and flat discounts of 10
    	// and 5, give a discount date 14 days from now and a discount amount of 80 - 15 = 65.
    	if( discountDays != null ) {
            discountdate    = DateUtils.addDays(new Date(), discountDays);

            discountamount = amount;

            for (ViolationInfo vi : this.violations) {
                if( vi != null && vi.getDiscountDays() != null && vi.getDiscountDays().intValue() == discountDays.intValue()) {
                    if( vi.getDiscountAmtType() == null || vi.getDiscountAmtType().compareToIgnoreCase("FLAT_AMOUNT") == 0) { //amount is flat value, simple math operation
                        discountamount = discountamount.subtract(vi.getDiscountAmount());
                    } else if (vi.getDiscountAmtType().startsWith("PERCENT_")) {
                        // A percent discount is taken off the violation's own amount, so 20
                        // percent of 50 removes 10.
                        discountamount = discountamount.subtract( vi.getAmount().multiply( vi.getDiscountPercent() ).divide( BigDecimal.valueOf(100.0) ) );
                    }
                }
            }
        }
    	// The uplift amount is the base total plus each matching violation's uplift, either flat
    	// or the percent of its own amount.
    	if( upliftcalc != null ) {
            upliftdate    = DateUtils.addDays(new Date(), upliftcalc);

            upliftamount = amount;
            upliftamountonly = new BigDecimal(0);

            for (ViolationInfo vi : this.violations) {
                if( vi != null && vi.getUpliftDays() != null ) {

                    // A violation matches by its raw uplift days or, for business days, by the
                    // calendar days stored earlier, so two violations can reach the same stage by
                    // different day counts.
                    if (vi.getUpliftDays().intValue() == upliftcalc.intValue())
                    {
                        if (vi.getUpliftAmtType() == null || vi.getUpliftAmtType().compareToIgnoreCase("FLAT_AMOUNT") == 0)
                        {
                            upliftamount = upliftamount.add(vi.getUpliftAmount());
                            upliftamountonly = upliftamountonly.add(vi.getUpliftAmount());
                        } else if (vi.getUpliftAmtType().startsWith("PERCENT_"))
                        {
                            upliftamount = upliftamount.add(vi.getAmount().multiply(vi.getUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                            upliftamountonly = upliftamountonly.add(vi.getAmount().multiply(vi.getUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                        }
                    }
                    else if (vi.getBusinessDays())
                    {
                        if (vi.getUpliftBusinessDays().intValue() == upliftcalc.intValue())
                        {
                            if (vi.getUpliftAmtType() == null || vi.getUpliftAmtType().compareToIgnoreCase("FLAT_AMOUNT") == 0)
                            {
                                upliftamount = upliftamount.add(vi.getUpliftAmount());
                                upliftamountonly = upliftamountonly.add(vi.getUpliftAmount());
                            } else if (vi.getUpliftAmtType().startsWith("PERCENT_"))
                            {
                                upliftamount = upliftamount.add(vi.getAmount().multiply(vi.getUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                                upliftamountonly = upliftamountonly.add(vi.getAmount().multiply(vi.getUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                            }
                        }
                    }
                }
            }
      	}
    	// The second uplift builds on the base total plus its own uplifts, and also adds the first
    	// uplift's own amount once.
    	if( secondupliftcalc != null ) {
            secondupliftdate    = DateUtils.addDays(new Date(), secondupliftcalc);

            secondupliftamount = amount;
            secondupliftamountonly = new BigDecimal(0);
            boolean firstupliftadded = false; //first uplift is carried into the second stage only once

            for (ViolationInfo vi : this.violations) {
                if( vi != null && vi.getSecondUpliftDays() != null ) {
                    // Example: base 80, first uplift 20 and a flat second uplift of 25 give
                    // secondupliftamount 125 and secondupliftamountonly 45.
                    if (vi.getSecondUpliftDays().intValue() == secondupliftcalc.intValue())
                    {
                        if (vi.getSecondUpliftAmtType() == null || vi.getSecondUpliftAmtType().compareToIgnoreCase("FLAT_AMOUNT") == 0)
                        {
	                    		secondupliftamount = secondupliftamount.add(vi.getSecondUpliftAmount());   
	                    		secondupliftamountonly = secondupliftamountonly.add(vi.getSecondUpliftAmount());
	                        
	                        	if(upliftamountonly != null && !firstupliftadded) { //if first uplift data is set then only we will add it
	                        		firstupliftadded = true;
	                        		secondupliftamount = secondupliftamount.add(upliftamountonly);   
		                    		secondupliftamountonly = secondupliftamountonly.add(upliftamountonly); 
	                        	}
                        } 
                        else if (vi.getSecondUpliftAmtType().startsWith("PERCENT_"))
                        {
                        		secondupliftamount = secondupliftamount.add(vi.getAmount().multiply(vi.getSecondUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                        		secondupliftamountonly = secondupliftamountonly.add(vi.getAmount().multiply(vi.getSecondUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                        	
                        		if (upliftamountonly!=null && !firstupliftadded) {
                        			firstupliftadded = true;
	                        		secondupliftamount = secondupliftamount.add(upliftamountonly);  
	                        		secondupliftamountonly = secondupliftamountonly.add(upliftamountonly); 
                        	    }
                        }
                    }
                    else if (Boolean.TRUE.equals(vi.getSecondUpliftBusinessDaysBool()))
                    {
                        // Business-day second uplifts match by the calendar days computed in the
                        // search pass.
                        if (vi.getSecondUpliftBusinessDays().intValue() == secondupliftcalc.intValue())
                        {
                            if (vi.getSecondUpliftAmtType() == null || vi.getSecondUpliftAmtType().compareToIgnoreCase("FLAT_AMOUNT") == 0)
                            {
                            		secondupliftamount = secondupliftamount.add(vi.getSecondUpliftAmount());   
	                    			secondupliftamountonly = secondupliftamountonly.add(vi.getSecondUpliftAmount());
                            	
	                            	if(upliftamountonly != null && !firstupliftadded) { //if first uplift data is set then only we will add it
	                            		firstupliftadded = true;
	                            	  	secondupliftamount = secondupliftamount.add(upliftamountonly);   
		                        		secondupliftamountonly = secondupliftamountonly.add(upliftamountonly); 
	                            	}
                            } 
                            else if (vi.getSecondUpliftAmtType().startsWith("PERCENT_"))
                            {
                            		secondupliftamount = secondupliftamount.add(vi.getAmount().multiply(vi.getSecondUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                            		secondupliftamountonly = secondupliftamountonly.add(vi.getAmount().multiply(vi.getSecondUpliftPercent()).divide(BigDecimal.valueOf(100.0)));
                            	
                            		if (upliftamountonly!=null && !firstupliftadded) {
                            			firstupliftadded = true;
		                            	secondupliftamount = secondupliftamount.add(upliftamountonly);   
		                        		secondupliftamountonly = secondupliftamountonly.add(upliftamountonly); 
                            		}
                            }
                        }
                    }
                }
            }
      	}
    }

    /**
     * Fills Location.BlockNumber and Location.Street from the contact's first street line, only
     * where those fields are still empty. Example: "123 MAIN ST APT 4" gives block "123", unit
     * "APT 4" and street "MAIN ST".
     */
    public void ParseTicketLocationFromContactStreet1()
    {
        String contactStreet1 = AccountContact.Street1.trim();

        if(StringUtils.notNullorEmpty(contactStreet1))
        {
            try
            {
                // The block number is the run of digits that starts the line, if any.
                Matcher blockNumberMatcher = Pattern.compile("^\\d+").matcher(contactStreet1);
                String blockNumber = null;
                if(blockNumberMatcher.find())
                    blockNumber = blockNumberMatcher.group();

                if(StringUtils.notNullorEmpty(blockNumber) && StringUtils.isNullOrEmpty(Location.BlockNumber)) //Don't overwrite existing value
                {
                    if(Config.isFieldEnabled(DataFields.NVT_LOCATION_BLOCK_NUM))
                        Location.BlockNumber = blockNumber.trim();
                }

                // A unit is a designator followed by one token, or a single trailing designator
                // word, found at the end of the line.
                Matcher unitMacher = Pattern.compile("((APT|BLDG|#|DEPT|FL|HNGR|KEY|LOT|PIER|RM|SLIP|SPC|STOP|STE|TRLR|UNIT) [^ ]+$)|((BSMT|FRNT|LBBY|LOWR|OFC|PH|REAR|SIDE|UPPR)$)", Pattern.CASE_INSENSITIVE).matcher(contactStreet1);

                String unitDesignator = null;
                String stateAddress = null;

                if(unitMacher.find())
                    unitDesignator = unitMacher.group();

                // The street is cut from after the block number and its following space up to
                // before the unit and its preceding space; an out-of-range cut throws and the
                // catch below leaves Location unchanged.
                if(StringUtils.isNullOrEmpty(unitDesignator))
                    stateAddress = contactStreet1.substring(StringUtils.isNullOrEmpty(blockNumber) ? 0 : blockNumber.length()+1);
                else
                    stateAddress = contactStreet1.substring(StringUtils.isNullOrEmpty(blockNumber) ? 0 : blockNumber.length()+1, contactStreet1.length() - unitDesignator.length() - 1);

                if(StringUtils.notNullorEmpty(stateAddress) && StringUtils.isNullOrEmpty(Location.Street)) //Don't overwrite existing value
                    Location.Street = stateAddress.trim();
            }
            catch(Exception e) {}
        }
    }

    /**
     * Drops only the lists held on the realtime vehicle; the vehicle object and the realtime
     * permit and contact stay attached.
     */
    public void ClearRealtimeObjects()
    {
        if(realtime_vehicle != null)
        {
            realtime_vehicle.Warnings = null;
            realtime_vehicle.WarningsWithComments = null;
            realtime_vehicle.Passes = null;
            realtime_vehicle.Permits = null;
            realtime_vehicle.TimingEntries = null;
            realtime_vehicle.Tows = null;
        }
    }

    /**
     * Tickets sort by issue date, oldest first.
     */
    @Override
    public int compareTo(Ticket o) {
        return this.IssueDate.compareTo(o.IssueDate);
    }

    /**
     * Builds one ticket per observed record, copying its contact, numbers, dates, badges,
     * location, comments and case number; a null array gives an empty one.
     */
    public static Ticket[] CreateObservedTickets(RealTimeObservedTicket[] obsrv_tickets)
    {
        if(obsrv_tickets != null)
        {
            Ticket[] result = new Ticket[obsrv_tickets.length];

            for(int i = 0; i < obsrv_tickets.length; i++)
            {
                Ticket t = new Ticket();

                RealtimeHelpers.populateAccountContactInfo(t.AccountContact, obsrv_tickets[i].contact);

                t.agencyid = obsrv_tickets[i].agencyid;
                t.Number = obsrv_tickets[i].Number;
                t.IssueDate = obsrv_tickets[i].IssueDate;
                t.ObservedDate = obsrv_tickets[i].ObservedDate;
                t.badgeid = obsrv_tickets[i].Badgeid;
                t.ObservedBadgeid = obsrv_tickets[i].ObserverBadgeid;

                t.Location.BlockNumber = obsrv_tickets[i].locationBlockNumber;
                t.Location.directionid = obsrv_tickets[i].locationDirectionid;
                t.Location.precinctid = obsrv_tickets[i].locationPrecinctid;
                t.Location.Street = obsrv_tickets[i].locationStreet;
                t.Location.crossStreet1 = obsrv_tickets[i].locationCrossStreet1;
                t.Location.crossStreet2 = obsrv_tickets[i].locationCrossStreet2;
                t.Location.bylawid = obsrv_tickets[i].bylawid;

                t.PrivateComments = obsrv_tickets[i].privateComments;
                t.PublicComments = obsrv_tickets[i].publicComments;

                t.CaseNumber = obsrv_tickets[i].caseNumber;

                // The j-th violation code goes in slot j, so each setViolation call repacks,
                // recounts and recalculates amounts as it goes.
                for(int j = 0; j < obsrv_tickets[i].violations.length; j++)
                {
                    ViolationInfo vio = new ViolationInfo(obsrv_tickets[i].violations[j].violcodeid);
                    t.setViolation(j, vio, true);
                }

                result[i] = t;
            }

            return result;
        }

        return new Ticket[0];
    }

}
