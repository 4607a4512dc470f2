/*
 * Keeps the current terminal, device and plugin-transaction states together in one context object
 * held in an atomic reference, and answers state questions from it. Each of the three synchronized
 * setters acts only when the value actually changes. It then copies the two unchanged values from
 * the current context into a new one, swaps that in, and logs the old and new value plus the whole
 * context. Readers take no lock and see whichever full context was last stored. The boolean
 * queries group plugin states into broader phases, with isPBCTransactionRunning covering a
 * superset of isPluginTransactionRunning.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.StateConnector;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.PluginTransactionState;
import com.elvevo.core.common.enums.TerminalState;

import java.util.concurrent.atomic.AtomicReference;

public class TerminalContextManager implements StateConnector {
    private static final String LOG_NAME = "TerminalContextManager: ";
    /**
     * Holds the shared snapshot; updates in this class store a freshly built context instead of
     * changing the stored one.
     */
    private final AtomicReference<TerminalContext> terminalContext;

    public TerminalContextManager() {
        this.terminalContext = new AtomicReference<>(new TerminalContext(TerminalState.PENDING_INIT, DeviceState.DISCONNECTED, PluginTransactionState.DEFAULT));
    }

    /**
     * A null context falls back to the same default as the no-argument constructor: PENDING_INIT,
     * DISCONNECTED, DEFAULT.
     */
    public TerminalContextManager(TerminalContext context) {
        if (context == null) {
            this.terminalContext = new AtomicReference<>(new TerminalContext(TerminalState.PENDING_INIT, DeviceState.DISCONNECTED, PluginTransactionState.DEFAULT));
        } else {
            this.terminalContext = new AtomicReference<>(context);
        }
    }

    /**
     * Replaces the whole context at once, without the change check, logging or lock that the
     * single-state setters use.
     */
    public void setTerminalContext(TerminalContext context) {
        terminalContext.set(context);
    }

    public void logContext() {
        AdminLogger.getInstance().log(LOG_NAME + terminalContext.get(), LogLevel.LEVEL_INFO);
    }

    /**
     * Synchronized because the update reads the whole context and then writes it: without the
     * lock, two setters running together could each copy the same old context and the later store
     * would undo the other's change. Calling it with the current state does nothing and writes no
     * log line.
     */
    @Override
    public synchronized void setTerminalState(TerminalState state) {
        if (terminalContext.get().getTerminalState() != state) {
            // A null state differs from the current one and then throws NullPointerException at
            // state.name(), before the context is replaced.
            AdminLogger.getInstance().log(LOG_NAME + " setTerminalState - Current: " + terminalContext.get().getTerminalState().name() + ", New: " + state.name(), LogLevel.LEVEL_INFO);
            terminalContext.set(new TerminalContext(state, terminalContext.get().getDeviceState(), terminalContext.get().getPluginTransactionState()));
            logContext();
        }
    }

    @Override
    public synchronized void setDeviceState(DeviceState state) {
        if (terminalContext.get().getDeviceState() != state) {
            AdminLogger.getInstance().log(LOG_NAME + " setDeviceState - Current: " + terminalContext.get().getDeviceState().name() + ", New: " + state.name(), LogLevel.LEVEL_INFO);
            terminalContext.set(new TerminalContext(terminalContext.get().getTerminalState(), state, terminalContext.get().getPluginTransactionState()));
            logContext();
        }
    }

    @Override
    public synchronized void setPluginTransactionState(PluginTransactionState state) {
        if (terminalContext.get().getPluginTransactionState() != state) {
            AdminLogger.getInstance().log(LOG_NAME + " setPluginTransactionState - Current: " + terminalContext.get().getPluginTransactionState().name() + ", New: " + state.name(), LogLevel.LEVEL_INFO);
            terminalContext.set(new TerminalContext(terminalContext.get().getTerminalState(), terminalContext.get().getDeviceState(), state));
            logContext();
        }
    }

    @Override
    public TerminalState getTerminalState() {
        return terminalContext.get().getTerminalState();
    }

    @Override
    public DeviceState getDeviceState() {
        return terminalContext.get().getDeviceState();
    }

    @Override
    public PluginTransactionState getPluginTransactionState() {
        return terminalContext.get().getPluginTransactionState();
    }

    @Override
    public boolean isTerminalCancellingTransaction() {
        return TerminalState.CANCELLING_TRANSACTION.equals(getTerminalState());
    }

    @Override
    public boolean isTerminalStartingTransaction() {
        return TerminalState.STARTING_TRANSACTION.equals(getTerminalState());
    }

    /**
     * True for IN_TRANSACTION, AWAITING_SUBMIT_AMOUNT, GOING_ONLINE, AWAITING_REVERSAL, PIN_ENTRY,
     * AUTHORIZE_CARD, SIGNATURE_REQUIRED, TRANSACTION_STARTING and TRANSACTION_RESTARTING; other
     * plugin states such as DEFAULT or CANCELLED give false.
     */
    @Override
    public boolean isPluginTransactionRunning() {
        return PluginTransactionState.IN_TRANSACTION.equals(getPluginTransactionState()) ||
                PluginTransactionState.AWAITING_SUBMIT_AMOUNT.equals(getPluginTransactionState()) ||
                PluginTransactionState.GOING_ONLINE.equals(getPluginTransactionState()) ||
                PluginTransactionState.AWAITING_REVERSAL.equals(getPluginTransactionState()) ||
                PluginTransactionState.PIN_ENTRY.equals(getPluginTransactionState()) ||
                PluginTransactionState.AUTHORIZE_CARD.equals(getPluginTransactionState()) ||
                isPluginAwaitingSignature() || isPluginTransactionStarting() || isPluginTransactionRestarting();
    }

    @Override
    public boolean isPluginTransactionStarting() {
        return PluginTransactionState.TRANSACTION_STARTING.equals(getPluginTransactionState());
    }

    @Override
    public boolean isPluginTransactionRestarting() {
        return PluginTransactionState.TRANSACTION_RESTARTING.equals(getPluginTransactionState());
    }

    @Override
    public boolean isPluginTransactionCancelled() {
        return PluginTransactionState.CANCELLED.equals(getPluginTransactionState());
    }

    @Override
    public boolean isPluginAwaitingSignature() {
        return PluginTransactionState.SIGNATURE_REQUIRED.equals(getPluginTransactionState());
    }

    /**
     * Both states counted here are also counted by isPluginTransactionRunning, so going online
     * implies running.
     */
    @Override
    public boolean isPluginGoingOnline() {
        return PluginTransactionState.GOING_ONLINE.equals(getPluginTransactionState()) ||
                PluginTransactionState.AWAITING_REVERSAL.equals(getPluginTransactionState());
    }

    /**
     * Widens isPluginTransactionRunning with the terminal being in STARTING_TRANSACTION and four
     * more plugin states. For example, plugin state AWAITING_RECEIPT makes
     * isPluginTransactionRunning false but this method true.
     */
    @Override
    public boolean isPBCTransactionRunning() {
        return isPluginTransactionRunning() || isTerminalStartingTransaction() ||
                PluginTransactionState.AWAITING_SUBMIT_TIPS.equals(getPluginTransactionState()) ||
                PluginTransactionState.AWAITING_RECEIPT.equals(getPluginTransactionState()) ||
                PluginTransactionState.TRANSACTION_REQUESTED.equals(getPluginTransactionState()) ||
                PluginTransactionState.AWAITING_CARD_DETAILS.equals(getPluginTransactionState());
    }
}
