/*
 * Declares a contract for reading and replacing three separate state values (terminal, device and
 * plugin transaction) and for asking yes/no questions about the current phase of a transaction.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.PluginTransactionState;
import com.elvevo.core.common.enums.TerminalState;

public interface StateConnector {
    TerminalState getTerminalState();
    DeviceState getDeviceState();
    PluginTransactionState getPluginTransactionState();

    void setDeviceState(DeviceState deviceState);
    void setTerminalState(TerminalState terminalState);
    void setPluginTransactionState(PluginTransactionState pluginTransactionState);

    /**
     * These predicates take no arguments and return a flag, so callers can test one phase without
     * comparing the state enums themselves.
     */
    boolean isPluginTransactionRestarting();
    boolean isPluginAwaitingSignature();
    boolean isPluginTransactionCancelled();
    boolean isPluginTransactionRunning();
    boolean isPBCTransactionRunning();
    boolean isTerminalCancellingTransaction();
    boolean isTerminalStartingTransaction();
    boolean isPluginTransactionStarting();
    boolean isPluginGoingOnline();

}
