// Stand-in for the card-reader SDK's sale request (com.elvevo.core.CoreSale): the amount and how the card is read.
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalCategory;

import java.math.BigDecimal;

/**
 * Holds a fixed sale amount plus three settings, of which only the signature setting can be read
 * back.
 */
public class CoreSale {
    private final BigDecimal amount;
    private SignatureCollection signatureCollection;
    private CoreTransactionInputMethod transactionInputMethod;
    private TerminalCategory terminalCategory;

    public CoreSale(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public SignatureCollection getSignatureCollection() {
        return signatureCollection;
    }

    public void setSignatureCollection(SignatureCollection signatureCollection) {
        this.signatureCollection = signatureCollection;
    }

    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod) {
        this.transactionInputMethod = transactionInputMethod;
    }

    public void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }
}
