/*
 * Holds one set of closed-batch totals as plain fields with a getter and setter pair each, with no
 * validation, computation or copying. Amounts sit in BigDecimal fields, and six
 * CoreClosedBatchSummaryTotals objects named for outcomes such as sales, voids and declines hold
 * the breakdowns. CoreClosedBatch keeps a list of these objects in its totals field. The fields
 * match CoreClosedBatchSummary except that this class has no cardType.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;

import java.math.BigDecimal;

public class CoreBatchSummaryTotal extends ResponseJson {
    /**
     * Every BigDecimal field stays null until its setter runs, so code summing these amounts must
     * handle null rather than assume zero, because BigDecimal.add(null) throws a
     * NullPointerException.
     */
    private BigDecimal cashbackAmount;
    private BigDecimal consumerChoiceAmount;
    /**
     * Currency is a free-form String, and nothing here checks it against a list of codes or
     * against the currency of the nested breakdown objects.
     */
    private String currency;
    /**
     * Each breakdown object is stored and returned by reference, so a change made through a
     * getter's result also shows up in this total.
     */
    private CoreClosedBatchSummaryTotals declines;
    private CoreClosedBatchSummaryTotals pickups;
    private CoreClosedBatchSummaryTotals referrals;
    private CoreClosedBatchSummaryTotals refunds;
    private CoreClosedBatchSummaryTotals sales;
    private BigDecimal surchargeAmount;
    private BigDecimal taxAmount;
    private BigDecimal tipAmount;
    private BigDecimal totalAmount;
    /**
     * This count is a primitive int, so an unset count reads as 0 and cannot be told apart from a
     * batch with no transactions, while the BigDecimal totalAmount beside it reads as null
     * instead.
     */
    private int totalTxnCount;
    private CoreClosedBatchSummaryTotals voids;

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

    public CoreClosedBatchSummaryTotals getDeclines() {
        return this.declines;
    }

    public void setDeclines(CoreClosedBatchSummaryTotals declines) {
        this.declines = declines;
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
