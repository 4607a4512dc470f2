/*
 * Loads the fee schedule for one violation code from the Violations data file and exposes it
 * through getters, with the base fine held in Amount. The constructor reads the first matching row
 * once. Afterwards, ApplyAggregate or ApplyNonVehicleAggregate can add a repeat-offence surcharge
 * to Amount, taken from the AIMS API or, for vehicles, worked out from the local aggregate-group
 * tables, and ApplyAmount can overwrite it. The business-day flags come from the row, while the
 * integer business-day counts and the by-law id can also be set later through setters.
 */
package com.garroro.aimsmobile.data;

import android.content.Context;

import com.garroro.aimsmobile.algorithms.VehicleLookup;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

public class ViolationInfo implements Serializable
{
	private static final long serialVersionUID = 4277767628582750644L;

	/**
	 * Builds the schedule from the first Violations row for violcodeid. If no row matches or the
	 * select throws DataFileException, every field stays null except violcodeid, which stays 0,
	 * and the two business-day flags, which end up false. Parse errors such as
	 * NumberFormatException are not caught and reach the caller.
	 */
	public ViolationInfo(int violcodeid)
	{
		// The flags are collected in locals and copied to the fields after the try, so the fields
		// are assigned even when the select fails.
		Boolean businessDays = false;
		Boolean secondUpliftBusinessDaysBool = false;
		DataFile.DataFileTable violations = new DataFile.DataFileTable();
		try
		{
			violations = DataFiles.Violations.Select(violcodeid,
					new String[] { "AMOUNT", "DISCOUNTDAYS", "DISCOUNTAMOUNT", "DISCOUNTAMTTYPE", "DISCOUNTPERCENT",
							"UPLIFTDAYS", "UPLIFTAMOUNT", "UPLIFTAMTTYPE", "UPLIFTPERCENT",
							"SECONDUPLIFTDAYS", "SECONDUPLIFTAMOUNT", "SECONDUPLIFTAMTTYPE", "SECONDUPLIFTPERCENT",
							"BUSINESSDAYS", "SECONDUPLIFTBUSINESSDAYS", "BYLAWID" });
			if (violations.rows.length > 0)
			{
				DataFile.DataFileRow violation = violations.rows[0];
				this.violcodeid = violcodeid;
				// DISCOUNTDAYS, DISCOUNTAMOUNT, UPLIFTDAYS and UPLIFTAMOUNT are read without null
				// checks, unlike the percent, type and second-uplift columns, so a matching row
				// must carry them.
				DiscountDays = Integer.parseInt(violation.getField("DISCOUNTDAYS").getValue().toString());
				// The value passes through its string form and a double, so a stored 10 becomes
				// BigDecimal 10.0, with the scale set by Double.toString rather than by the stored
				// value.
				DiscountAmount = BigDecimal.valueOf(Double.parseDouble(violation.getField("DISCOUNTAMOUNT").getValue().toString()));
				if (violation.getField("DISCOUNTPERCENT") != null && violation.getField("DISCOUNTPERCENT").getValue() != null)
				{
					DiscountPercent = BigDecimal.valueOf(Double.parseDouble(
							violation.getField("DISCOUNTPERCENT").getValue().toString()));
				}
				DiscountAmtType = violation.getField("DISCOUNTAMTTYPE") != null && violation.getField("DISCOUNTAMTTYPE").getValue() != null ? violation.getField("DISCOUNTAMTTYPE").getValue().toString() : null;
				UpliftDays = Integer.parseInt(violation.getField("UPLIFTDAYS").getValue().toString());
				UpliftAmount = BigDecimal.valueOf(Double.parseDouble(violation.getField("UPLIFTAMOUNT").getValue().toString()));
				if (violation.getField("UPLIFTPERCENT") != null && violation.getField("UPLIFTPERCENT").getValue() != null)
				{
					UpliftPercent = BigDecimal.valueOf(Double.parseDouble(
							violation.getField("UPLIFTPERCENT").getValue().toString()));
				}
				UpliftAmtType = violation.getField("UPLIFTAMTTYPE") != null && violation.getField("UPLIFTAMTTYPE").getValue() != null ? violation.getField("UPLIFTAMTTYPE").getValue().toString() : null;
				// The second-uplift columns are optional: when a column is absent or null,
				// SecondUpliftDays, SecondUpliftAmount and SecondUpliftPercent stay null.
				if (violation.getField("SECONDUPLIFTDAYS") != null && violation.getField("SECONDUPLIFTDAYS").getValue() != null)
				{
					SecondUpliftDays = Integer.parseInt(violation.getField("SECONDUPLIFTDAYS").getValue().toString());
				}
				if (violation.getField("SECONDUPLIFTAMOUNT") != null && violation.getField("SECONDUPLIFTAMOUNT").getValue() != null)
				{
					SecondUpliftAmount = BigDecimal.valueOf(Double.parseDouble(violation.getField("SECONDUPLIFTAMOUNT").getValue().toString()));
				}
				if (violation.getField("SECONDUPLIFTPERCENT") != null && violation.getField("SECONDUPLIFTPERCENT").getValue() != null)
				{
					SecondUpliftPercent = BigDecimal.valueOf(Double.parseDouble(
							violation.getField("SECONDUPLIFTPERCENT").getValue().toString()));
				}
				SecondUpliftAmtType = violation.getField("SECONDUPLIFTAMTTYPE") != null && violation.getField("SECONDUPLIFTAMTTYPE").getValue() != null ? violation.getField("SECONDUPLIFTAMTTYPE").getValue().toString() : null;

				// AMOUNT is cast rather than parsed, so the data file must return it as a
				// BigDecimal; any other type throws ClassCastException.
				Amount = (BigDecimal) violation.getField("AMOUNT").getValue();

				// BUSINESSDAYS may come back as a Boolean or as a BigDecimal. A BigDecimal counts
				// as true only when it is numerically equal to one, so 1 and 1.00 give true while
				// 0 or 2 give false. Any other type, or a null value, leaves the flag false.
				if (violation.getField("BUSINESSDAYS") != null)
				{
					if (violation.getField("BUSINESSDAYS").getValue() instanceof Boolean)
					{
						businessDays = (Boolean) violation.getField("BUSINESSDAYS").getValue();
					}
					else if (violation.getField("BUSINESSDAYS").getValue() instanceof BigDecimal)
					{
						businessDays = ((BigDecimal) violation.getField("BUSINESSDAYS").getValue()).compareTo(BigDecimal.ONE) == 0;
					}
				}
				// Uses the same Boolean-or-BigDecimal handling as BUSINESSDAYS, here for the
				// second uplift.
				if (violation.getField("SECONDUPLIFTBUSINESSDAYS") != null)
				{
					if (violation.getField("SECONDUPLIFTBUSINESSDAYS").getValue() instanceof Boolean)
					{
						secondUpliftBusinessDaysBool = (Boolean) violation.getField("SECONDUPLIFTBUSINESSDAYS").getValue();
					}
					else if (violation.getField("SECONDUPLIFTBUSINESSDAYS").getValue() instanceof BigDecimal)
					{
						secondUpliftBusinessDaysBool = ((BigDecimal) violation.getField("SECONDUPLIFTBUSINESSDAYS").getValue()).compareTo(BigDecimal.ONE) == 0;
					}
				}
				// bylawid stays null when the column is missing or null, so getByLawID can return
				// null.
				if (violation.getField("BYLAWID") != null && violation.getField("BYLAWID").getValue() != null)
				{
					bylawid = Integer.parseInt(violation.getField("BYLAWID").getValue().toString());
				}

			}
		}
		catch (DataFileException e)
		{
		}
		BusinessDays = businessDays;
		SecondUpliftBusinessDaysBool = secondUpliftBusinessDaysBool;
	}

	/**
	 * Adds a repeat-offence surcharge for this vehicle to Amount, and does nothing unless all
	 * three aggregate data files exist and AggregateGroups has rows. The API amount is tried
	 * first, and the local tables are used only when that left the starting zero in place. A
	 * DataFileException from the existence and row checks reaches the caller, while one thrown
	 * inside the local lookup is swallowed and keeps whatever was summed so far.
	 */
	public void ApplyAggregate(Context context, Vehicle vehicle) throws DataFileException
	{
		if (DataFiles.ViolationToAggGroup.Exists() && DataFiles.VehicleToAggGroup.Exists() &&
		    DataFiles.AggregateGroups.Exists() && DataFiles.AggregateGroups.Select().rows.length > 0)
		{
			BigDecimal totalAggregate = BigDecimal.ZERO;

			// A failed connection is swallowed and treated as no API amount.
			AIMSAPI api = new AIMSAPI(context);
			// Check if the aggregate amount is available from the AIMS API
			try
			{
				// Plate plus state takes priority over VIN. When neither is set, the API is not
				// called and the total stays zero.
				if (vehicle.hasPlateStateSet())
				{
					totalAggregate = api.GetAggregateAmountForPlate(vehicle.PlateNumber, vehicle.stateid, violcodeid);
				}
				else if (vehicle.hasVINSet())
				{
					totalAggregate = api.GetAggregateAmountForVIN(vehicle.getVIN(), violcodeid);
				}
			}
			catch (AIMSAPIConnectException e)
			{
			}

			// This compares references, so it holds when no API call replaced the starting
			// BigDecimal.ZERO, such as when neither plate/state nor VIN was set or the connection
			// failed.
			if (totalAggregate == BigDecimal.ZERO)
			{
				// The vehicle id is looked up from plate and state only when it is missing,
				// because the local per-vehicle counts are keyed by vehicleid; without an id, no
				// local surcharge is added.
				if (vehicle.vehicleid == null && (vehicle.PlateNumber != null && !vehicle.PlateNumber.isEmpty()) && vehicle.stateid != null)
				{
					VehicleLookup.populateVehicleID(vehicle, false);
				}
				if (vehicle.vehicleid != null)
				{
					try
					{
						Object[] groupIDs = DataFiles.ViolationToAggGroup.Select(violcodeid, "AGGGROUPID");
						// The copy into Integer[] needs every AGGGROUPID value to be an Integer
						// object; any other type throws ArrayStoreException, which the
						// DataFileException catch does not handle.
						Integer[] aggregateGroups = Arrays.copyOf(groupIDs, groupIDs.length, Integer[].class);

						if (aggregateGroups.length > 0)
						{
							// Handle multiple aggregate groups
							for (int i = 0; i < aggregateGroups.length; i++)
							{
								// Each group the violation belongs to is checked on its own and
								// its surcharge added, so a code in two qualifying groups gets
								// both amounts.
								final int aggregateGroupID = aggregateGroups[i];
								DataFile.DataFileTable aggTable = DataFiles.VehicleToAggGroup.Select(vehicle.vehicleid, new DataFile.WhereCriteria() {
									@Override
									public boolean returnRow(DataFile.DataFileRow row)
									{
										return aggregateGroupID == Integer.parseInt(row.getField(
												"AGGGROUPID").getValue().toString());
									}
								});
								if (aggTable.rows.length > 0)
								{
									// The stored NUMVIOLATIONS count is raised by one to include
									// the ticket now being issued: with 2 earlier violations in
									// the group, numViolations is 3.
									int numViolations = Integer.parseInt(aggTable.rows[0].fields.get("NUMVIOLATIONS").getValue().toString()) + 1;
									final int numViolationsFinal = numViolations;
									// Picks the group row for this violation code whose NUMTICKETS
									// threshold is reached: with numViolations 3, a row with
									// NUMTICKETS 3 qualifies and one with 4 does not. Only the
									// first returned row is used, so when several thresholds
									// qualify, the row order of the data file decides.
									DataFile.DataFileTable groupTable = DataFiles.AggregateGroups.Select(aggregateGroupID, new DataFile.WhereCriteria() {
										@Override
										public boolean returnRow(DataFile.DataFileRow row)
										{
											return violcodeid == Integer.parseInt(row.getField(
													"VIOLCODEID").getValue().toString()) &&
											       numViolationsFinal >= Integer.parseInt(row.getField("NUMTICKETS").getValue().toString());
										}
									}, 1);
									if (groupTable.rows.length > 0)
									{
										// AMOUNT is cast, so the group table must store it as a
										// BigDecimal.
										totalAggregate = totalAggregate.add((BigDecimal) groupTable.rows[0].getField("AMOUNT").getValue());
									}
								}
							}
						}
					}
					catch (DataFileException e)
					{
					}
				}
			}
			// Each call adds the surcharge again, so calling this twice on one object adds it
			// twice.
			Amount = Amount.add(totalAggregate);
		}
	}

	/**
	 * Adds the API-reported aggregate for a non-vehicle account to Amount. The API is called only
	 * when the account has an account number and the Version check passes. Otherwise, or when the
	 * connection fails, zero is added and Amount is unchanged.
	 */
	public void ApplyNonVehicleAggregate(Context context, AccountContact account)
	{
		BigDecimal totalAggregate = BigDecimal.ZERO;
		AIMSAPI api = new AIMSAPI(context);
		try
		{
			if (!StringUtils.isNullOrEmpty(account.AccountNumber) && new Version().isGreaterThanOrEqual("9.0.27.1"))
			{
				totalAggregate = api.GetNonVehicleAggregateAmount(account.AccountNumber, violcodeid);
			}
		}
		catch (AIMSAPIConnectException e)
		{
			// Do nothing
		}

		Amount = Amount.add(totalAggregate);
	}

	/**
	 * Replaces Amount outright, dropping the base fine and any aggregate already added.
	 */
	public void ApplyAmount(BigDecimal value)
	{
		this.Amount = value;
	}

	/**
	 * Returns 0 when the constructor found no row.
	 */
	public int getViolCodeID()
	{
		return violcodeid;
	}

	/**
	 * Set only when the constructor finds a row; otherwise it keeps the default 0.
	 */
	private int violcodeid;
	/** Fine when the violation was first issued */
	private BigDecimal Amount;

	/** Days that the driver has to pay the fine at a discount */
	private Integer DiscountDays;

	/**
	 * By-law id from the BYLAWID column, or null; setByLawID can replace it.
	 */
	private Integer bylawid;

	/** The amount that the fine is discounted (if paid on time) */
	private BigDecimal DiscountAmount;

	/** The amount that the fine is discounted (if paid on time) expressed as a percent of the fine */
	private BigDecimal DiscountPercent;
	
	/**
	 * Raw text of DISCOUNTAMTTYPE, or null when absent; nothing here interprets it.
	 */
	private String DiscountAmtType;

	/** Days that the driver has to pay the fine before it receives an uplift */
	private Integer UpliftDays;
	
	/** The amount that the fine is uplifted (if not paid on time) */
	private BigDecimal UpliftAmount;
	
	/** The amount that the fine is uplifted (if not paid on time) expressed as a percent of the fine */
	private BigDecimal UpliftPercent;
	
	/**
	 * Raw text of UPLIFTAMTTYPE, or null when absent.
	 */
	private String UpliftAmtType;

	public BigDecimal getAmount()
	{
		return Amount;
	}

	public Integer getDiscountDays()
	{
		return DiscountDays;
	}

	public BigDecimal getDiscountAmount()
	{
		return DiscountAmount;
	}

	public String getDiscountAmtType()
	{
		return DiscountAmtType;
	}

	public BigDecimal getDiscountPercent()
	{
		return DiscountPercent;
	}

	public Integer getUpliftDays()
	{
		return UpliftDays;
	}

	public BigDecimal getUpliftAmount()
	{
		return UpliftAmount;
	}

	public String getUpliftAmtType()
	{
		return UpliftAmtType;
	}

	public BigDecimal getUpliftPercent()
	{
		return UpliftPercent;
	}

	/** Days that the driver has to pay the fine a second time before it receives an uplift */
	private Integer SecondUpliftDays;
	
	/** The amount that the fine is uplifted a second time (if not paid after the second due date) */
	private BigDecimal SecondUpliftAmount;

	/** The amount that the fine is uplifted a second time (if not paid after the second due date) expressed as a percent of the fine */
	private BigDecimal SecondUpliftPercent;

	/**
	 * Raw text of SECONDUPLIFTAMTTYPE, or null when absent.
	 */
	private String SecondUpliftAmtType;


	public Integer getSecondUpliftDays()
	{
		return SecondUpliftDays;
	}

	public BigDecimal getSecondUpliftAmount()
	{
		return SecondUpliftAmount;
	}

	public String getSecondUpliftAmtType()
	{
		return SecondUpliftAmtType;
	}

	public BigDecimal getSecondUpliftPercent()
	{
		return SecondUpliftPercent;
	}

	/**
	 * The constructor always overwrites this with the parsed BUSINESSDAYS flag.
	 */
	private Boolean BusinessDays = false;

	public Boolean getBusinessDays()
	{
		return BusinessDays;
	}

	/**
	 * Never loaded from the data file; only setUpliftBusinessDays sets it, so it stays null until
	 * a caller does. It is separate from the Boolean BusinessDays flag.
	 */
	private Integer UpliftBusinessDays;

	public void setUpliftBusinessDays(Integer businessDays)
	{
		UpliftBusinessDays = businessDays;
	}
	public Integer getUpliftBusinessDays()
	{
		return UpliftBusinessDays;
	}

	/**
	 * Parsed SECONDUPLIFTBUSINESSDAYS flag; it is false when the column is missing or holds an
	 * unrecognised type.
	 */
	private Boolean SecondUpliftBusinessDaysBool = false;

	public Boolean getSecondUpliftBusinessDaysBool()
	{
		return SecondUpliftBusinessDaysBool;
	}

	/**
	 * Like UpliftBusinessDays, this is filled only through its setter.
	 */
	private Integer SecondUpliftBusinessDays;

	public void setSecondUpliftBusinessDays(Integer businessDays)
	{
		SecondUpliftBusinessDays = businessDays;
	}
	public Integer getSecondUpliftBusinessDays()
	{
		return SecondUpliftBusinessDays;
	}

	public Integer getByLawID()
	{
		return bylawid;
	}

	public void setByLawID(Integer value)
	{
		bylawid = value;
	}
}
