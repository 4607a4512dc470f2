// Stand-in for the card-reader SDK's reader-plugin interface (com.elvevo.core.common.contracts.PluginListener): the members the SDK files call or override.
package com.elvevo.core.common.contracts;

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
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;

import java.math.BigDecimal;
import java.util.HashMap;

public interface PluginListener {
    void init(TerminalConnector terminalConnector, StateConnector stateConnector);
    void deviceSettingsRetrieved(CoreSettings settings);
    SDKError validatePluginCancellation();
    void cancelTransaction();
    void cancelTransaction(SDKError error);
    void onSaleRetrieved(CoreSaleResponse response);
    void onSecureTokenRetrieved(CoreSecureTokenResponse response);
    void onDccInquiryRetrieved(CoreDccInquiryResponse dccInquiry);
    void submitDccInquiry(boolean dccAccepted, CoreDccInquiryResponse dccInquiry);
    void onBinLookupResponse(CoreBinLookupResponse response);
    void onReversalCompleted(CoreResponse reversal);
    void onErrorPerm(CoreError error);
    void requestPrint(HashMap<String, Object> printInfo);
    void onRequestCard(CoreSale sale);
    void terminalWasSetToOffline();
    void onRefundRetrieved(CoreRefundResponse response);
    boolean enablePolling(BigDecimal initialAmount, boolean disableCashBack);
    boolean enablePolling(BigDecimal initialAmount, boolean disableCashBack, CoreTransactionInputMethod inputMethod);
    boolean enablePolling(BigDecimal initialAmount, boolean disableCashBack, boolean monitorRemovalOnly, CoreTransactionInputMethod inputMethod);
    boolean enablePolling(BigDecimal initialAmount, boolean disableCashBack, int paymentIndex, CoreTransactionInputMethod inputMethod);
    boolean enablePollingWithSecureToken(BigDecimal initialAmount, boolean disableCashBack, CoreTransactionInputMethod inputMethod);
    boolean enablePollingWithSecureToken(BigDecimal initialAmount, boolean disableCashBack, boolean monitorRemovalOnly, CoreTransactionInputMethod inputMethod);
    boolean enablePollingWithSecureToken(BigDecimal initialAmount, boolean disableCashBack, int paymentIndex, CoreTransactionInputMethod inputMethod);
    void continuePolling();
    void onRequestSecureToken(CoreSecureToken secureToken);
    void onRequestSecureTokenHistory(int pageSize);
}
