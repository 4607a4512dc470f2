/*
 * Holds the result returned for one transaction: the result code, approval and bank codes,
 * amounts, card and token details, receipts, balances and the operations that may follow. Setters
 * store values and getters return them unchanged. Two derived methods read the code field:
 * isApproved treats "A" and "P" as approval, and getAuthResponseCodeFromCode turns the same code
 * into one of three fixed strings. Only the contactless wallet type has a non-null default, and
 * its setter is limited to the package, so code outside com.elvevo.core can read it but not change
 * it.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;
import com.elvevo.core.common.enums.AvsResponseCode;
import com.elvevo.core.common.enums.CoreSupportedOperations;
import com.elvevo.core.common.enums.CtlsWalletType;
import com.elvevo.core.common.enums.CvvResponseCode;
import com.elvevo.core.common.enums.InputMethod;
import com.elvevo.core.common.enums.SaleRequestType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CoreResponse extends ResponseJson {
    /**
     * approvalCode and code are separate fields, and isApproved and getAuthResponseCodeFromCode
     * look only at code. Setting an approval code alone therefore does not make the response count
     * as approved.
     */
    private String approvalCode;
    private BigDecimal authorizedAmount;
    private AvsResponseCode avsResponseCode;
    /**
     * The field is declared as ArrayList rather than List, so setBalanceAmount accepts only that
     * class. getBalanceAmount and setBalanceAmount are the accessors for this field even though
     * their names differ from it.
     */
    private ArrayList<CoreAvailableBalance> balances;
    private String bankResponseCode;
    private String cardHolderName;
    private String cardNumber;
    private String cardType;
    private CoreReceipt cardholderReceipt;
    private BigDecimal cashBackAmount;
    /**
     * The two derived methods below compare this value by exact, case-sensitive String equality,
     * so "a" or " A" is treated as not approved.
     */
    private String code;
    private String currency;
    private CvvResponseCode cvvResponseCode;
    private Date dateTime;
    private String description;
    private String deviceType;
    private String expiryDate;
    private InputMethod inputMethod;
    private String instructionId;
    /**
     * This flag is read through isRefund() and written through setRefund. It defaults to false, so
     * a response that was never marked reports itself as not a refund.
     */
    private boolean isRefund;
    private CoreReceipt merchantReceipt;
    private String orderId;
    private String orderNumber;
    private String resultMessage;
    private SaleRequestType saleRequestType;
    private String secureTokenCredentialsNumber;
    private String secureTokenMerchantRef;
    private String status;
    /**
     * The list is stored by reference and is null until set, so callers checking whether an
     * operation is supported need a null check before calling contains.
     */
    private List<CoreSupportedOperations> supportedOperations;
    private String terminalId;
    private String type;
    private String uniqueRef;
    /**
     * The field starts as UNAVAILABLE, so getCtlsWalletType returns that value rather than null
     * for any response on which the package-level setter was never called.
     */
    private CtlsWalletType ctlsWalletType = CtlsWalletType.UNAVAILABLE;

    /**
     * Reads the field written by setAvsResponseCode, whose name uses different capitalisation.
     */
    public AvsResponseCode getAVSResponseCode() {
        return this.avsResponseCode;
    }

    public String getApprovalCode() {
        return this.approvalCode;
    }

    public BigDecimal getAuthorizedAmount() {
        return this.authorizedAmount;
    }

    /**
     * Reads the field written by setCvvResponseCode.
     */
    public CvvResponseCode getCVVResponseCode() {
        return this.cvvResponseCode;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getUniqueRef() {
        return this.uniqueRef;
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCode() {
        return this.code;
    }

    public String getCardType() {
        return this.cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setAvsResponseCode(AvsResponseCode avsResponseCode) {
        this.avsResponseCode = avsResponseCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public void setAuthorizedAmount(BigDecimal authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public void setCvvResponseCode(CvvResponseCode cvvResponseCode) {
        this.cvvResponseCode = cvvResponseCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getExpiryDate() {
        return this.expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getSecureTokenCredentialsNumber() {
        return this.secureTokenCredentialsNumber;
    }

    public void setSecureTokenCredentialsNumber(String secureTokenCredentialsNumber) {
        this.secureTokenCredentialsNumber = secureTokenCredentialsNumber;
    }

    public String getSecureTokenMerchantRef() {
        return this.secureTokenMerchantRef;
    }

    public void setSecureTokenMerchantRef(String secureTokenMerchantRef) {
        this.secureTokenMerchantRef = secureTokenMerchantRef;
    }

    public String getBankResponseCode() {
        return this.bankResponseCode;
    }

    public void setBankResponseCode(String bankResponseCode) {
        this.bankResponseCode = bankResponseCode;
    }

    public String getOrderNumber() {
        return this.orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public SaleRequestType getSaleRequestType() {
        return this.saleRequestType;
    }

    public void setSaleRequestType(SaleRequestType saleRequestType) {
        this.saleRequestType = saleRequestType;
    }

    public ArrayList<CoreAvailableBalance> getBalanceAmount() {
        return this.balances;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in this response.
     */
    public void setBalanceAmount(ArrayList<CoreAvailableBalance> balances) {
        this.balances = balances;
    }

    public BigDecimal getCashBackAmount() {
        return this.cashBackAmount;
    }

    public void setCashBackAmount(BigDecimal cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTerminalId() {
        return this.terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getResultMessage() {
        return this.resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public CoreReceipt getCardholderReceipt() {
        return this.cardholderReceipt;
    }

    /**
     * Receipts are kept by reference. The cardholder and merchant receipts are separate objects,
     * and setting one leaves the other null.
     */
    public void setCardholderReceipt(CoreReceipt cardholderReceipt) {
        this.cardholderReceipt = cardholderReceipt;
    }

    public CoreReceipt getMerchantReceipt() {
        return this.merchantReceipt;
    }

    public void setMerchantReceipt(CoreReceipt merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public CtlsWalletType getCtlsWalletType() {
        return this.ctlsWalletType;
    }

    /**
     * Package-private, unlike the other setters, so only classes in com.elvevo.core can change
     * the wallet type.
     */
    void setCtlsWalletType(CtlsWalletType ctlsWalletType) {
        this.ctlsWalletType = ctlsWalletType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getInstructionId() {
        return this.instructionId;
    }

    public void setInstructionId(String instructionId) {
        this.instructionId = instructionId;
    }

    /**
     * Returns true only when code equals "A" or "P". The constant is on the left of equals, so a
     * null code returns false instead of throwing. For example, code "P" gives true, while code
     * "X" or null gives false.
     */
    public boolean isApproved() {
        return "A".equals(this.code) || "P".equals(this.code);
    }

    /**
     * Maps code through a nested conditional: "A" gives "3030", "P" gives "3130", and every other
     * value, null included, gives "3035". The two codes that isApproved accepts are therefore the
     * only ones that produce something other than "3035".
     */
    public String getAuthResponseCodeFromCode() {
        return "A".equals(this.code) ? "3030" : "P".equals(this.code) ? "3130" : "3035";
    }

    public boolean isRefund() {
        return this.isRefund;
    }

    public void setRefund(boolean isRefund) {
        this.isRefund = isRefund;
    }

    public List<CoreSupportedOperations> getSupportedOperations() {
        return this.supportedOperations;
    }

    public void setSupportedOperations(List<CoreSupportedOperations> supportedOperations) {
        this.supportedOperations = supportedOperations;
    }

    public InputMethod getInputMethod() {
        return this.inputMethod;
    }

    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }
}
