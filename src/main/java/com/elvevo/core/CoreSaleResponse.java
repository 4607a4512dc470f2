package com.elvevo.core;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a sale. Tip, surcharge, taxes, DCC offer, dual pricing and subtotal are stored as
 * given. The chip issuer fields are filled only by setEmvTags.
 */
public class CoreSaleResponse extends CoreResponse implements Serializable {
    private CoreTip tip;
    private CoreSurcharge surcharge;
    private List<CoreTax> taxes;
    private CoreDccOffer dccOffer;
    private CoreDualPricing dualPricing;
    private BigDecimal subTotalAmount;
    /**
     * These four fields are transient, so Java serialization drops them. A deserialized copy has
     * them null until setEmvTags runs again.
     */
    private transient String authorizationResponseCode;
    private transient String issuerData;
    private transient String issuerScripts71Data;
    private transient String issuerScripts72Data;
    private ArrayList<CoreEmvTag> emvTags = new ArrayList<>();

    /**
     * Method to return an array of EMV tag lists.
     */
    public ArrayList<CoreEmvTag> getEmvTagListArray() {
        // Returns the same list object as getEmvTags.
        return emvTags;
    }

    /**
     * Method to return the List of EMV tags.
     */
    public ArrayList<CoreEmvTag> getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(ArrayList<CoreEmvTag> emvList) {
        // The list is kept as passed. With null, no derived field changes. Otherwise 91, 71 and 72
        // overwrite their fields only when present, so values from an earlier call survive.
        this.emvTags = emvList;
        if(emvList != null) {
            //the authorizationResponseCode is taken from tag 8A when present,
            //otherwise it is derived from the response code
            boolean authorizationResponseCodeFound8A = false;
            for(CoreEmvTag tag: emvList) {
                String value = tag.getValue();
                // Tag hex is matched exactly. A repeated tag leaves its last value, and a tag with
                // a null hex throws NullPointerException from the string switch.
                switch (tag.getHex()) {
                    case "91":
                        issuerData = value;
                        break;
                    case "71":
                        issuerScripts71Data = value;
                        break;
                    case "72":
                        issuerScripts72Data = value;
                        break;
                    case "8A":
                        authorizationResponseCodeFound8A = true;
                        authorizationResponseCode = value;
                        break;
                }
            }
            if(!authorizationResponseCodeFound8A) {
                // No 8A tag in the list, including an empty list, means the code is always
                // recomputed here.
                authorizationResponseCode = getAuthResponseCodeFromCode();
            }
        }
    }

    /**
     * Tip information from a sale
     */
    public CoreTip getTip() {
        return tip;
    }

    /**
     * Tip information from a sale
     */
    public void setTip(CoreTip tip) {
        this.tip = tip;
    }

    /**
     * Surcharge information from a sale
     */
    public CoreSurcharge getSurcharge() {
        return surcharge;
    }

    /**
     * Surcharge information from a sale
     */
    public void setSurcharge(CoreSurcharge surcharge) {
        this.surcharge = surcharge;
    }

    /**
     * A list of taxes information from a sale
     */
    public List<CoreTax> getTaxes() {
        return taxes;
    }

    /**
     * A list of taxes information from a sale
     */
    public void setTaxes(List<CoreTax> taxes) {
        this.taxes = taxes;
    }

    /**
     * Contains info about Dynamic Currency Conversion.
     */
    public CoreDccOffer getDccOffer() {
        return dccOffer;
    }

    /**
     * Contains info about Dynamic Currency Conversion.
     */
    public void setDccOffer(CoreDccOffer dccOffer) {
        this.dccOffer = dccOffer;
    }

    /**
     * The Dual Pricing information from a sale
     */
    public CoreDualPricing getDualPricing() {
        return dualPricing;
    }

    /**
     * The Dual Pricing information from a sale
     */
    public void setDualPricing(CoreDualPricing dualPricing) {
        this.dualPricing = dualPricing;
    }

    /**
     * Gets subtotal amount of the sale.
     */
    public BigDecimal getSubTotalAmount() {
        return subTotalAmount;
    }

    /**
     * Sets subtotal amount of the sale.
     */
    public void setSubTotalAmount(BigDecimal subTotalAmount) {
        this.subTotalAmount = subTotalAmount;
    }

    /**
     * Authorization response code (EMV tag 8A, or derived from the response code).
     */
    public String getAuthorizationResponseCode() {
        return authorizationResponseCode;
    }

    /**
     * Issuer data (Chip Card)
     */
    public String getIssuerData() {
        return issuerData;
    }

    /**
     * Issuer scripts data from tag 71 (Chip Card)
     */
    public String getIssuerScripts71Data() {
        return issuerScripts71Data;
    }

    /**
     * Issuer scripts data from tag 72 (Chip Card)
     */
    public String getIssuerScripts72Data() {
        return issuerScripts72Data;
    }

    /**
     * Determines if the host decline is due to incorrect PIN entry
     */
    public boolean isIncorrectOnlinePin() {
        boolean incorrectOnlinePIN = false;
        // True when the authorization code is exactly "3535" or the result message contains
        // "INCORRECT PIN". A null code just fails the first test.
        if("3535".equals(authorizationResponseCode) || CoreUtil.strContains(getResultMessage(), "INCORRECT PIN", true)) {
            incorrectOnlinePIN = true;
        }
        return incorrectOnlinePIN;
    }

    /**
     * Returns true if the result message associated with the response requires a retry
     */
    public boolean resultMessageRequiresRetry() {
        // The list of retry messages lives in CoreUtil.
        return CoreUtil.strContainsAny(getResultMessage(), CoreUtil.GATEWAY_RESULT_MESSAGES_FOR_RETRY, true);
    }
}
