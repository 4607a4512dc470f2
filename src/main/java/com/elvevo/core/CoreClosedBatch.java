/*
 * Describes one closed batch through its identifiers, terminal, status and two dates, plus two
 * lists: summary holds CoreClosedBatchSummary entries and totals holds CoreBatchSummaryTotal
 * entries. Each field has a plain getter and setter, and the class does no work of its own.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;

import java.util.Date;
import java.util.List;

public class CoreClosedBatch extends ResponseJson {
    private String batchId;
    /**
     * The Date fields are stored and returned as the same mutable objects, so a caller that
     * changes a returned Date also changes this batch.
     */
    private Date date;
    private String paymentProcessor;
    private Date settlementDate;
    private String status;
    /**
     * Both lists are kept by reference and start as null. A getter returns the caller's own list,
     * so appending to it changes the batch, and code that iterates either list must check for null
     * first.
     */
    private List<CoreClosedBatchSummary> summary;
    private String terminal;
    private List<CoreBatchSummaryTotal> totals;
    private String uniqueRef;

    public String getUniqueRef() {
        return this.uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public String getTerminal() {
        return this.terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<CoreClosedBatchSummary> getSummary() {
        return this.summary;
    }

    public void setSummary(List<CoreClosedBatchSummary> summary) {
        this.summary = summary;
    }

    public Date getSettlementDate() {
        return this.settlementDate;
    }

    public void setSettlementDate(Date settlementDate) {
        this.settlementDate = settlementDate;
    }

    public String getPaymentProcessor() {
        return this.paymentProcessor;
    }

    public void setPaymentProcessor(String paymentProcessor) {
        this.paymentProcessor = paymentProcessor;
    }

    public String getBatchId() {
        return this.batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<CoreBatchSummaryTotal> getTotals() {
        return this.totals;
    }

    public void setTotals(List<CoreBatchSummaryTotal> totals) {
        this.totals = totals;
    }
}
