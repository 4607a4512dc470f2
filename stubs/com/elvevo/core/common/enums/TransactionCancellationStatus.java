// Stand-in for the card-reader SDK's cancellation result (com.elvevo.core.common.enums.TransactionCancellationStatus): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum TransactionCancellationStatus {
    NOT_ALLOWED,
    NOTHING_TO_CANCEL
}
