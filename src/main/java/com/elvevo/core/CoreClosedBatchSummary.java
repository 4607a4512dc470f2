/*
 * Holds the figures for one entry in a closed batch's summary list, tagged with a cardType string,
 * with a getter and setter for each field and no logic. Its amounts, count, currency and six
 * CoreClosedBatchSummaryTotals breakdowns mirror CoreBatchSummaryTotal field for field. Nothing
 * ties the two classes together, so a field added to one does not appear in the other.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;

import java.math.BigDecimal;

public class CoreClosedBatchSummary extends ResponseJson {
    /**
     * cardType is a plain String, so nothing stops two entries in the same list from carrying the
     * same card type, or a null one.
     */
    private String cardType;
    private BigDecimal cashbackAmount;
    private BigDecimal consumerChoiceAmount;
    private String currency;
    private CoreClosedBatchSummaryTotals declines;
    private CoreClosedBatchSummaryTotals pickups;
    private CoreClosedBatchSummaryTotals referrals;
    private CoreClosedBatchSummaryTotals refunds;
    /**
     * Breakdown objects are held by reference and start as null, so calling getSales() on a
     * summary built without one returns null, not an empty breakdown.
     */
    private CoreClosedBatchSummaryTotals sales;
    private BigDecimal surchargeAmount;
    private BigDecimal taxAmount;
    private BigDecimal tipAmount;
    /**
     * totalAmount is set separately from the tip, tax, cashback, surcharge and consumerChoice
     * amounts. No code here adds those up or checks that they agree with it.
     */
    private BigDecimal totalAmount;
    /**
     * This count is an int that defaults to 0, unlike the BigDecimal amounts, which default to
     * null. A summary whose count was never set therefore looks like one with zero transactions.
     */
    private int totalTxnCount;
    private CoreClosedBatchSummaryTotals voids;

    public BigDecimal getTipAmount() {
        return this.tipAmount;
    }

    public void setTipAmount(BigDecimal tipAmount) {
        this.tipAmount = tipAmount;
    }

    public BigDecimal getTaxAmount() {
        return this.taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getCashbackAmount() {
        return this.cashbackAmount;
    }

    public void setCashbackAmount(BigDecimal cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public BigDecimal getSurchargeAmount() {
        return this.surchargeAmount;
    }

    public void setSurchargeAmount(BigDecimal surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public BigDecimal getConsumerChoiceAmount() {
        return this.consumerChoiceAmount;
    }

    public void setConsumerChoiceAmount(BigDecimal consumerChoiceAmount) {
        this.consumerChoiceAmount = consumerChoiceAmount;
    }

    public BigDecimal getTotalAmount() {
        return this.totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getTotalTxnCount() {
        return this.totalTxnCount;
    }

    public void setTotalTxnCount(int totalTxnCount) {
        this.totalTxnCount = totalTxnCount;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public CoreClosedBatchSummaryTotals getSales() {
        return this.sales;
    }

    public void setSales(CoreClosedBatchSummaryTotals sales) {
        this.sales = sales;
    }

    public CoreClosedBatchSummaryTotals getVoids() {
        return this.voids;
    }

    public void setVoids(CoreClosedBatchSummaryTotals voids) {
        this.voids = voids;
    }

    public CoreClosedBatchSummaryTotals getRefunds() {
        return this.refunds;
    }

    public void setRefunds(CoreClosedBatchSummaryTotals refunds) {
        this.refunds = refunds;
    }

    public String getCardType() {
        return this.cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public CoreClosedBatchSummaryTotals getDeclines() {
        return this.declines;
    }

    public void setDeclines(CoreClosedBatchSummaryTotals declines) {
        this.declines = declines;
    }

    public CoreClosedBatchSummaryTotals getReferrals() {
        return this.referrals;
    }

    public void setReferrals(CoreClosedBatchSummaryTotals referrals) {
        this.referrals = referrals;
    }

    public CoreClosedBatchSummaryTotals getPickups() {
        return this.pickups;
    }

    public void setPickups(CoreClosedBatchSummaryTotals pickups) {
        this.pickups = pickups;
    }
}
