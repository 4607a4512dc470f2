/*
 * Reacts to events from the admin event flow by turning each event type into a call on the
 * terminal connector or on the plugin callback it exposes. The single handle method checks the
 * event type against a fixed chain of cases, reads typed values out of the event's data map by
 * string key and forwards them; unmatched types are ignored. Many cases do nothing when no plugin
 * callback is set. The only state kept between events is whether a device is connected. Connect
 * and disconnect events set it, and it later decides whether a cancel request reaches the plugin.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureToken;
import com.elvevo.core.CoreSecureTokenResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.SDKError;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.TransactionCancellationStatus;

import java.math.BigDecimal;
import java.util.HashMap;

class TerminalListener extends EventListener {
    /**
     * Starts false, so a cancel request arriving before any DEVICE_CONNECTED event is answered
     * with NOTHING_TO_CANCEL.
     */
    private boolean connected;
    private TerminalConnector terminalConnector;

    TerminalListener(TerminalConnector terminalConnector) {
        this.terminalConnector = terminalConnector;
    }

    /**
     * Values are pulled from the event data with unchecked casts, so each event type relies on its
     * sender storing the expected type under the expected key; a wrong type throws
     * ClassCastException.
     */
    @Override
    void handle(Event event) {
        if (event.getEnumType().equals(EventTypeEnum.SETTINGS_RETRIEVED)) {
            if (event.getEventData().containsKey("terminalConfiguration")) {
                CoreSettings settings = (CoreSettings) event.getEventData().get("terminalConfiguration");
                terminalConnector.setSettings(settings);
                // When the settings came with terminalHasBeenUpdated set to true, they are stored
                // on the connector but not queued again as SETTINGS_RETRIEVED_AND_PARSED. The
                // queue call requires the connector to be a TerminalBase.
                if (event.getEventData().containsKey("terminalHasBeenUpdated") && ((Boolean) event.getEventData().get("terminalHasBeenUpdated")))
                    return;
                ((TerminalBase) terminalConnector).sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, "settings", settings);
            }else if (event.getEventData().containsKey("terminalUpdateResponse")){
                ((TerminalBase) terminalConnector).sendToQueue(EventTypeEnum.USER_MESSAGES, "message", CoreMessage.SETTINGS_UPDATE_SUCCESSFUL);
            }
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_SETTINGS_RETRIEVED)) {
            // Both a callback and the coreSettings key are needed; otherwise the event is dropped.
            if (terminalConnector.getPluginCallBack() != null && event.getEventData().containsKey("coreSettings")) {
                CoreSettings coreSettings = (CoreSettings) event.getEventData().get("coreSettings");
                terminalConnector.getPluginCallBack().deviceSettingsRetrieved(coreSettings);
            }
        }  else if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {
            connected = true;
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {
            connected = false;
        } else if (event.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)) {
            // The error is optional: it stays null when the event carries no data or no sdkError
            // entry. In that case the plugin gets the no-argument cancel, or the status update
            // gets a null error.
            SDKError sdkError = null;
            if (event.getEventData() != null) {
                if (event.getEventData().containsKey("sdkError")) {
                    sdkError = (SDKError) event.getEventData().get("sdkError");
                }
            }

            // A cancel reaches the plugin only while a device is connected and a callback exists;
            // the plugin's validatePluginCancellation result then decides, with null meaning the
            // cancel may go ahead.
            if (connected && terminalConnector.getPluginCallBack() != null) {
                SDKError pluginValidationResponse = terminalConnector.getPluginCallBack().validatePluginCancellation();
                if (pluginValidationResponse == null) {
                    if (sdkError != null) {
                        terminalConnector.getPluginCallBack().cancelTransaction(sdkError);
                    } else {
                        terminalConnector.getPluginCallBack().cancelTransaction();
                    }
                } else {
                    // The plugin refused, so its own validation error, not the event's sdkError,
                    // is reported with NOT_ALLOWED.
                    terminalConnector.updateCancelTransactionAttemptStatus(TransactionCancellationStatus.NOT_ALLOWED, pluginValidationResponse);
                }
            } else {
                terminalConnector.updateCancelTransactionAttemptStatus(TransactionCancellationStatus.NOTHING_TO_CANCEL, sdkError);
            }
        } else if (event.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED)) {
            if (terminalConnector.getPluginCallBack() != null)
                terminalConnector.getPluginCallBack().onSaleRetrieved((CoreSaleResponse) event.getEventData().get("response"));
        } else if (event.getEnumType().equals(EventTypeEnum.SECURE_TOKEN_RETRIEVED)) {
            if (terminalConnector.getPluginCallBack() != null)
                terminalConnector.getPluginCallBack().onSecureTokenRetrieved((CoreSecureTokenResponse) event.getEventData().get("coreSecureTokenResponse"));
        } else if (event.getEnumType().equals(EventTypeEnum.DCC_INQUIRY_RETRIEVED)) {
            if (terminalConnector.getPluginCallBack() != null)
                terminalConnector.getPluginCallBack().onDccInquiryRetrieved((CoreDccInquiryResponse) event.getEventData().get("response"));
        }else if (event.getEnumType().equals(EventTypeEnum.BIN_LOOKUP_RESPONSE)) {
            if (terminalConnector.getPluginCallBack() != null)
                terminalConnector.getPluginCallBack().onBinLookupResponse((CoreBinLookupResponse) event.getEventData().get("response"));
        } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED)) {
            // A missing isPluginRequest key counts the same as true, so only an explicit false
            // keeps the reversal from the plugin; compare UNREF_REFUND_TRANSACTION_COMM_ERROR
            // below, where only an explicit true is forwarded.
            Boolean isPluginRequest = null;
            if (event.getEventData().containsKey("isPluginRequest")) {
                isPluginRequest = (Boolean) event.getEventData().get("isPluginRequest");
            }
            if (isPluginRequest == null || isPluginRequest) {
                if (terminalConnector.getPluginCallBack() != null)
                    terminalConnector.getPluginCallBack().onReversalCompleted((CoreResponse) event.getEventData().get("reversal"));
            }
        }else if (event.getEnumType().equals(EventTypeEnum.ERROR_SALE) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REFUND) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_DEVICE_SETTINGS) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_UPDATE) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_SECURE_TOKEN) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REPORTING)) {
            // All eight error event types share one path: the error under the error key, or
            // ERROR_UNKNOWN when absent, goes to onErrorPerm.
            if (terminalConnector.getPluginCallBack() != null)
                terminalConnector.getPluginCallBack().onErrorPerm(getErrorFromEventData(event.getEventData()));
        } else if (event.getEnumType().equals(EventTypeEnum.PRINT_RECEIPT)) {
            // Passes the whole event data map to the plugin as the print request.
            terminalConnector.getPluginCallBack().requestPrint(event.getEventData());
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_INIT)) {
            // The device is read from the device key, and the full data map is passed along with
            // it.
            terminalConnector.startInitDevice((DeviceEnum) event.getEventData().get("device"), event.getEventData());
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_CARD)) {
            if (terminalConnector.getPluginCallBack() != null)
                terminalConnector.getPluginCallBack().onRequestCard((CoreSale) event.getEventData().get("coreSale"));
        } else if (event.getEnumType().equals(EventTypeEnum.TERMINAL_OFFLINE)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().terminalWasSetToOffline();
            }
        } else if (event.getEnumType().equals(EventTypeEnum.REFUND_TRANSACTION_FINISHED)) {
            if (terminalConnector.getPluginCallBack() != null)
                terminalConnector.getPluginCallBack().onRefundRetrieved((CoreRefundResponse) event.getEventData().get("response"));
        } else if (event.getEnumType().equals(EventTypeEnum.TOGGLE_POLLING)) {
            if (terminalConnector.getPluginCallBack() != null) {
                boolean result;
                HashMap<String, Object> eventData = event.getEventData();
                // toEnable and withSecureToken are unboxed straight from the map, so both must be
                // present as Booleans or this throws NullPointerException; initialAmount may be
                // absent and is then passed on as null.
                boolean toEnable = (boolean) eventData.get("toEnable");
                BigDecimal initialAmount = (BigDecimal) eventData.get("initialAmount");
                boolean withSecureToken = (boolean) eventData.get("withSecureToken");

                // When enabling, the overload is chosen by which optional key is present, with
                // pollingTimeoutSeconds checked before withCustomMessages; with neither, the
                // three-argument form is used. Each form exists in a secure-token and a plain
                // variant picked by withSecureToken.
                if (toEnable) {
                    CoreTransactionInputMethod inputMethod = (CoreTransactionInputMethod) eventData.get("inputMethod");
                    if (eventData.containsKey("pollingTimeoutSeconds")) {
                        int pollingTimeoutSeconds = (int) eventData.get("pollingTimeoutSeconds");
                        result = withSecureToken ?
                                terminalConnector.getPluginCallBack().enablePollingWithSecureToken(initialAmount, true, pollingTimeoutSeconds, inputMethod) :
                                terminalConnector.getPluginCallBack().enablePolling(initialAmount, true, pollingTimeoutSeconds, inputMethod);

                    } else if (eventData.containsKey("withCustomMessages")) {
                        boolean hasCustomMessages = (boolean) eventData.get("withCustomMessages");
                        result = withSecureToken ?
                                terminalConnector.getPluginCallBack().enablePollingWithSecureToken(initialAmount, true, hasCustomMessages, inputMethod) :
                                terminalConnector.getPluginCallBack().enablePolling(initialAmount, true, hasCustomMessages, inputMethod);
                    } else {
                        result = withSecureToken ?
                                terminalConnector.getPluginCallBack().enablePollingWithSecureToken(initialAmount, true, inputMethod) :
                                terminalConnector.getPluginCallBack().enablePolling(initialAmount, true, inputMethod);
                    }
                    // A false result means the plugin did not enable polling, reported as a device
                    // error whose kind follows withSecureToken, e.g. withSecureToken true gives
                    // POLLING_WITH_SECURE_TOKEN_NOT_SUPPORTED.
                    if (!result) {
                        terminalConnector.sendDeviceError(withSecureToken ? CoreDeviceError.POLLING_WITH_SECURE_TOKEN_NOT_SUPPORTED : CoreDeviceError.POLLING_NOT_SUPPORTED);
                    }
                } else {
                    // Disabling always uses the plain two-argument enablePolling, whatever
                    // withSecureToken says, and its result is not checked.
                    terminalConnector.getPluginCallBack().enablePolling(initialAmount, false);
                }
            }
        } else if (event.getEnumType().equals(EventTypeEnum.CONTINUE_POLLING)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().continuePolling();
            }
        } else if (event.getEnumType().equals(EventTypeEnum.SECURE_TOKEN_REQUEST)) {
            if (terminalConnector.getPluginCallBack() != null) {
                CoreSecureToken coreSecureToken = (CoreSecureToken) event.getEventData().get("coreSecureToken");
                terminalConnector.getPluginCallBack().onRequestSecureToken(coreSecureToken);
            }
        } else if (event.getEnumType().equals(EventTypeEnum.SECURE_TOKEN_HISTORY_REQUEST)) {
            if (terminalConnector.getPluginCallBack() != null) {
                // pageSize must be present as an Integer; a missing key throws
                // NullPointerException on unboxing.
                int pageSize = (int) event.getEventData().get("pageSize");
                terminalConnector.getPluginCallBack().onRequestSecureTokenHistory(pageSize);
            }
        } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_COMM_ERROR)) {
            if (terminalConnector.getPluginCallBack() != null) {
                terminalConnector.getPluginCallBack().onErrorPerm(getErrorFromEventData(event.getEventData()));
            }
        } else if (event.getEnumType().equals(EventTypeEnum.UNREF_REFUND_TRANSACTION_COMM_ERROR)) {
            if (terminalConnector.getPluginCallBack() != null) {
                Boolean isPluginRequest = (Boolean) event.getEventData().get("isPluginRequest");
                // Boolean.TRUE.equals treats null and false alike, so the error goes out only for
                // an explicit true.
                if (Boolean.TRUE.equals(isPluginRequest)) {
                    terminalConnector.getPluginCallBack().onErrorPerm(getErrorFromEventData(event.getEventData()));
                }
            }
        }
    }

    /**
     * Returns ERROR_UNKNOWN when the map is null or has no error key; a key that is present with a
     * null value returns null instead, since containsKey succeeds and the cast passes null
     * through.
     */
    private CoreError getErrorFromEventData(HashMap<String, Object> eventData) {
        CoreError error = CoreError.ERROR_UNKNOWN;
        if (eventData != null && eventData.containsKey("error")) {
            error = (CoreError) eventData.get("error");
        }
        return error;
    }
}
