// Stand-in for the card-reader SDK's card input method (com.elvevo.core.common.enums.CoreTransactionInputMethod): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CoreTransactionInputMethod {
    SWIPE,
    INSERT,
    TAP,
    SWIPE_OR_INSERT,
    SWIPE_OR_TAP,
    INSERT_OR_TAP,
    SWIPE_OR_INSERT_OR_TAP,
    SWIPE_OR_INSERT_OR_TAP_OR_KEYED
}
