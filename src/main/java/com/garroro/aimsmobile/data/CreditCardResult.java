/*
 * Holds the outcome of a card transaction for the given CreditCard. It starts as not approved,
 * with a null transaction ID, auth code and message, until these are filled in.
 */
package com.garroro.aimsmobile.data;

import java.io.Serializable;

public class CreditCardResult implements Serializable {

    private static final long serialVersionUID = 2574425323652055813L;

    public boolean Approved;
    public String TransactionID;
    public String AuthCode;
    public String Message;
    public CreditCard CreditCard;

    public CreditCardResult(CreditCard cc){
        Approved = false;
        TransactionID = null;
        AuthCode = null;
        Message = null;
        CreditCard = cc;
    }
}
