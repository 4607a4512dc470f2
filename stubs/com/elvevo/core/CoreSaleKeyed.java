// Stand-in for the card-reader SDK's keyed (typed-in card) sale request (com.elvevo.core.CoreSaleKeyed).
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * Adds card fields that can be set but not read; only the inherited amount can be read back.
 */
public class CoreSaleKeyed extends CoreSale {
    private String cardHolderName;
    private String cardNumber;
    private String cardCvv;
    private String cardType;
    private String expiryDate;

    public CoreSaleKeyed(BigDecimal amount) {
        super(amount);
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
