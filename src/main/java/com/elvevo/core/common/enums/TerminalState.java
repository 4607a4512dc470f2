/*
 * Terminal states, round-tripped through their exact constant names.
 */
package com.elvevo.core.common.enums;

public enum TerminalState {

    READY,
    INITIALIZING,
    PENDING_INIT,
    CANCELLING_TRANSACTION,
    STARTING_TRANSACTION;

    public String value() {
        return name();
    }

    /**
     * Case-sensitive; unknown names throw IllegalArgumentException, null throws
     * NullPointerException.
     */
    public static TerminalState fromValue(String v) {
        return valueOf(v);
    }

}
