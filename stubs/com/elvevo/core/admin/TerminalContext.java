// Stand-in for the card-reader SDK's terminal state snapshot (com.elvevo.core.admin.TerminalContext).
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.PluginTransactionState;
import com.elvevo.core.common.enums.TerminalState;

public class TerminalContext {
    private final TerminalState terminalState;
    private final DeviceState deviceState;
    private final PluginTransactionState pluginTransactionState;

    public TerminalContext(TerminalState terminalState, DeviceState deviceState, PluginTransactionState pluginTransactionState) {
        this.terminalState = terminalState;
        this.deviceState = deviceState;
        this.pluginTransactionState = pluginTransactionState;
    }

    public TerminalState getTerminalState() {
        return terminalState;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public PluginTransactionState getPluginTransactionState() {
        return pluginTransactionState;
    }
}
