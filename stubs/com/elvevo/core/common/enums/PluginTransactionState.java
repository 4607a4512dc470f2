// Stand-in for the card-reader SDK's plugin transaction state (com.elvevo.core.common.enums.PluginTransactionState): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum PluginTransactionState {
    DEFAULT,
    IN_TRANSACTION,
    AWAITING_SUBMIT_AMOUNT,
    GOING_ONLINE,
    AWAITING_REVERSAL,
    PIN_ENTRY,
    AUTHORIZE_CARD,
    TRANSACTION_STARTING,
    TRANSACTION_RESTARTING,
    CANCELLED,
    SIGNATURE_REQUIRED,
    AWAITING_SUBMIT_TIPS,
    AWAITING_RECEIPT,
    TRANSACTION_REQUESTED,
    AWAITING_CARD_DETAILS
}
