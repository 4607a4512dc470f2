/*
 * Lists the accepted payment methods; getDescription maps each one to its display label, "Cash" or
 * "Credit Card".
 */
package com.garroro.aimsmobile.data;

public enum PaymentTypes {
    CASH,
    CRCD;

    public static String getDescription(PaymentTypes paymentType) {
        switch (paymentType) {
            case CASH: return "Cash";
            case CRCD: return "Credit Card";
            default: throw new IllegalArgumentException("Invalid payment type");
        }
    }
}
