/*
 * Drives a Bluetooth card reader through the payment SDK's AndroidTerminal singleton and reports
 * progress to the UI as Handler messages whose "what" codes are CardReader constants. The
 * constructor registers this object as the SDK's listener for device, sale, refund, reversal,
 * update, message, log, reporting and settings events. startCardReader checks preferences,
 * credentials and Bluetooth, then asks the SDK to connect. Once onDeviceConnected fires, a
 * card-present sale for the inherited permitCost starts at once; doKeyedSale can instead send a
 * typed card, but only while deviceConnected is true. Sale outcomes, errors and SDK messages come
 * back through the callbacks and are turned into Handler messages.
 */
package com.garroro.aimsmobile.hardware.card_readers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreClosedBatchesDataResponse;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CoreLoyaltyCardData;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureTokenResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.SDKError;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestManualEntryType;
import com.elvevo.core.common.enums.RequestPinType;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TransactionCancellationStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class WisePad extends CardReader implements CoreAPIListener
{
    /**
     * Set true only in onDeviceConnected and false only in onDeviceDisconnected; doKeyedSale is
     * the only reader, so a keyed sale is refused until the SDK has reported a connection.
     */
    private boolean deviceConnected;
    /**
     * Holds the card-present sale built on each connect. It is replaced on every reconnection and
     * is not read elsewhere in this class.
     */
    private CoreSale coreSale;
    protected Context context;

    /**
     * The SDK is set up here, but no reader connection is made until startCardReader. The API key
     * is set before initWithConfiguration is called with the merchant ID, and the mode is TEST or
     * LIVE from the test-mode config field. adapter may be null on hardware without Bluetooth,
     * which startCardReader checks before connecting.
     */
    protected WisePad(Context context, Handler h)
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        handler = h;

        this.context = context;

        AndroidTerminal.getInstance().initialize(this);
        AndroidTerminal.getInstance().registerCoreAPISettingsListener(this);
        if (Config.isFieldEnabled(DataFields.POS_CRCD_TEST_MODE))
        {
            AndroidTerminal.getInstance().setMode(CoreMode.TEST);
        }
        else
        {
            AndroidTerminal.getInstance().setMode(CoreMode.LIVE);
        }
        AndroidTerminal.getInstance().setLogLevel(LogLevel.LEVEL_INFO);
        AndroidTerminal.getInstance().registerLogListener(this);
        AndroidTerminal.getInstance().registerCoreAPIReportingListener(this);

        AndroidTerminal.getInstance().setApiKey(Config.getPOSCreditCardRegKey());
        AndroidTerminal.getInstance().initWithConfiguration(context, Config.getPOSCreditCardMerchantID());
        AndroidTerminal.getInstance().registerCoreAPIDeviceListener(this);
        AndroidTerminal.getInstance().registerCoreAPISaleListener(this);
        AndroidTerminal.getInstance().registerCoreAPIRefundListener(this);
        AndroidTerminal.getInstance().registerCoreAPIReversalListener(this);
        AndroidTerminal.getInstance().registerCoreAPIUpdateListener(this);
        AndroidTerminal.getInstance().registerCoreAPIMessageListener(this);
    }

    @Override
    public void startCardReader()
    {
        // Each failed check below posts one message and returns before any SDK call, so a bad
        // setting never reaches initDevice. The checks run in order: MAC address, reader type,
        // credentials, then Bluetooth.
        writeLog(CardReader.LogLevels.DEBUG, "WisePad startCardReader() called");

        String mac = AIMSMobile.preferences.getString(R.string.setting_card_reader_mac_address, "");
        if (mac.isEmpty())
        {
            Message.obtain(handler, CardReader.card_reader_send_message, "A default card reader must be chosen in Settings.").sendToTarget();
            return;
        }
        else
        {
            // The type match ignores case, so any casing of the expected literal passes. Merchant
            // ID and registration key are only checked when the type matches, and a null or empty
            // value for either stops the start.
            if (AIMSMobile.preferences.getString(R.string.setting_card_reader_type, "")
                    .equalsIgnoreCase("WISEPAD3"))
            {
                if (Config.getPOSCreditCardMerchantID() == null || Config.getPOSCreditCardMerchantID().isEmpty() ||
                        Config.getPOSCreditCardRegKey() == null || Config.getPOSCreditCardRegKey().isEmpty())
                {
                    Message.obtain(handler, CardReader.card_reader_send_message, "Invalid Bluefin credentials.").sendToTarget();
                    return;
                }
                else if (adapter == null || !adapter.isEnabled())
                {
                    Message.obtain(handler, CardReader.card_reader_error_initializing, "Unable to connect to card reader.").sendToTarget();
                    return;
                }
            }
            else
            {
                Message.obtain(handler, CardReader.card_reader_send_message, "Incorrect card reader type selected. Expecting value 'WISEPAD3'").sendToTarget();
                return;
            }
        }

        // Settings are pushed on every start: an empty feature map and US dollars as the currency.
        CoreSettings coreSettings = new CoreSettings();

        coreSettings.setFeatures(new HashMap<>());
        coreSettings.setCurrency(Currency.USD);
        AndroidTerminal.getInstance().setSettings(coreSettings);

        // The connection protocol map is passed empty. initDevice does not return the result; the
        // SDK reports it later through onDeviceConnected or onDeviceError.
        HashMap<String, Object> connectionProtocol = new HashMap<>();
        AndroidTerminal.getInstance().initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, mac, connectionProtocol);
    }

    @Override
    public void stopCardReader()
    {
        // Only disconnects through the SDK. deviceConnected is cleared when onDeviceDisconnected
        // fires, not here.
        writeLog(CardReader.LogLevels.DEBUG, "WisePad stopCardReader() called");
        AndroidTerminal.getInstance().disconnectDevice();
    }

    @Override
    public void cancelTransaction()
    {
        writeLog(CardReader.LogLevels.DEBUG, "WisePad cancelTransaction() called");
        // The outcome arrives through onMessage, where TRANSACTION_CANCELLED_BY_USER becomes a
        // card_reader_cancel message.
        AndroidTerminal.getInstance().cancelTransaction();
    }

    @Override
    public String[] parseCardReader(String rawData)
    {
        // The SDK reads the card itself, so the raw string is passed back unchanged as a
        // one-element array.
        return new String[] {rawData};
    }

    @Override
    public void doKeyedSale(final String cardNumber, String cvv, String expDate, BigDecimal total, Button permitBtn, Button cancelBtn)
    {
        writeLog(CardReader.LogLevels.DEBUG, "WisePad doKeyedSale() called");

        // Both buttons are disabled for the length of the request. They are re-enabled only on the
        // two early returns below; on the processing path this method leaves them disabled.
        permitBtn.setEnabled(false);
        cancelBtn.setEnabled(false);

        // Only lengths are checked, not content. A 14-character card number fails and a
        // 15-character one passes, and the expiry must be exactly five characters long.
        if (expDate.length() != 5 || cardNumber.length() < 15)
        {
            Message.obtain(handler, CardReader.card_reader_send_message, "Invalid Card Information").sendToTarget();
            permitBtn.setEnabled(true);
            cancelBtn.setEnabled(true);
            return;
        }

        // A keyed sale goes to the same connected reader, so it is refused until onDeviceConnected
        // has run.
        if (!deviceConnected)
        {
            Message.obtain(handler, CardReader.card_reader_error_communicating, "Error Connecting to Card Reader. Please try again").sendToTarget();
            permitBtn.setEnabled(true);
            cancelBtn.setEnabled(true);
            return;
        }

        Message.obtain(handler, CardReader.card_reader_send_message, "Processing Keyed Sale").sendToTarget();

        CoreSaleKeyed coreKeyedSale = new CoreSaleKeyed(total);
        coreKeyedSale.setCardHolderName("");
        coreKeyedSale.setCardNumber(cardNumber);
        coreKeyedSale.setCardCvv(cvv);
        coreKeyedSale.setCardType("");
        // Every slash is stripped, so a five-character expiry with one slash in the middle is sent
        // as four characters. Name and card type are sent as empty strings.
        coreKeyedSale.setExpiryDate(expDate.replace("/", ""));

        // The result comes back asynchronously through onSaleResponse, or through onError.
        AndroidTerminal.getInstance().processSale(coreKeyedSale);
    }

    @Override
    public void onDeviceConnected(DeviceEnum device, HashMap<String, String> currentUserByKeyName)
    {
        writeLog(CardReader.LogLevels.DEBUG, "WisePad onDeviceConnected() called");
        Message.obtain(handler, CardReader.card_reader_initialized, "Card Reader Connected").sendToTarget();
        // The flag is set before the sale starts, so doKeyedSale accepts requests from here on.
        deviceConnected = true;

        // now start processing sale
        coreSale = new CoreSale(permitCost);
        // Signature collection is set to manual, and onSignatureRequired does nothing.
        coreSale.setSignatureCollection(SignatureCollection.MANUAL);

        // determine if EMV chip processing is disabled
        if (Config.isFieldEnabled(DataFields.POS_DISABLE_EMV))
        {
            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
        }
        else
        {
            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
        }
        AndroidTerminal.getInstance().processSale(coreSale);
    }

    @Override
    public void onDeviceError(CoreDeviceError cde, final String message)
    {
        // deviceConnected is left unchanged here, so a device error after a successful connection
        // does not block doKeyedSale by itself.
        Message.obtain(handler, CardReader.card_reader_error_communicating, "Error Connecting to Card Reader: " + cde.name()).sendToTarget();
        writeLog(CardReader.LogLevels.ERROR, "WisePad threw error (1): " + cde.toString() + ": " + message);
    }

    @Override
    public void onDeviceDisconnected(DeviceEnum currentUserByKeyName)
    {
        writeLog(CardReader.LogLevels.DEBUG, "WisePad onDeviceDisconnected() called");
        // Cleared before the UI is told, so a keyed sale requested in response to this message is
        // already refused.
        deviceConnected = false;
        Message.obtain(handler, CardReader.card_reader_error_communicating, "Card Reader Disconnected").sendToTarget();
        writeLog(CardReader.LogLevels.INFO, "WisePad disconnected");
    }

    /**
     * This empty callback and the others below exist to satisfy CoreAPIListener. SDK requests for
     * amount, expiry, PIN, CVV, manual entry or application choice get no reply from this class.
     */
    @Override
    public void onUnrefRefundTransactionCommError(CoreUnreferencedRefund cr, CoreError ce, String s)
    {
        // do nothing
    }

    @Override
    public void onRequestSetAmount(CoreSale cr)
    {
        // do nothing
    }

    @Override
    public void onRequestExpiryDate()
    {
        // do nothing
    }

    @Override
    public void onRequestPin(RequestPinType requestPinType)
    {
        // do nothing
    }

    @Override
    public void onRequestCVV()
    {
        // do nothing
    }

    @Override
    public void onButtonPressed(com.elvevo.core.common.enums.Button button)
    {
        // do nothing
    }

    @Override
    public void onMessage(CoreMessage coreMessage)
    {
        // Every message is logged, but only three are turned into UI messages, matched by the enum
        // constant's string form. The network case uses a prefix, so any message whose name starts
        // with ERROR_NETWORK is reported the same way.
        writeLog(CardReader.LogLevels.INFO, coreMessage.toString());
        if (coreMessage.toString().equals("CARD_REQUIRES_CHIP_READ"))
        {
            Message.obtain(handler, CardReader.card_reader_send_message, "Card Requires Chip Read").sendToTarget();
        }
        else if (coreMessage.toString().startsWith("ERROR_NETWORK"))
        {
            Message.obtain(handler, CardReader.card_reader_send_message, "Error connecting to Bluefin").sendToTarget();
        }
        else if (coreMessage.toString().equals("TRANSACTION_CANCELLED_BY_USER"))
        {
            Message.obtain(handler, CardReader.card_reader_cancel, "Transaction Cancelled").sendToTarget();
        }
    }

    @Override
    public void onRequestManualEntry(RequestManualEntryType requestManualEntryType, String s)
    {
        // do nothing
    }

    @Override
    public void onSettingsRetrieved(CoreSettings coreSettings)
    {
        // do nothing
    }

    @Override
    public void onTransactionRetrieved(CoreResponse coreResponse)
    {
        // do nothing
    }

    @Override
    public void onReversalRetrieved(CoreResponse coreResponse)
    {
        // do nothing
    }

    @Override
    public void onRequestUpdateResponse(CoreResponse cr)
    {
        // do nothing
    }

    @Override
    public void onRefundResponse(CoreResponse coreResponse)
    {
        // do nothing
    }

    @Override
    public void onSecureTokenResponse(CoreSecureTokenResponse coreSecureTokenResponse)
    {
        // do nothing
    }

    @Override
    public void onClosedBatchesSummaryResponse(CoreClosedBatchesDataResponse cbcbr)
    {
        // do nothing
    }

    @Override
    public void onRequestCloseBatchResponse(CoreCloseBatchResponse coreCloseBatchResponse)
    {
        // do nothing
    }

    @Override
    public void onBalanceInquiryRetrieved(CoreResponse coreResponse)
    {
        // do nothing
    }

    @Override
    public void onSaleResponse(CoreSaleResponse coreSaleResponse)
    {
        // The whole response is written to the log as JSON before it is judged.
        writeLog(CardReader.LogLevels.INFO, "Received Core Sale Response from WisePad: " +  coreSaleResponse.getAsJsonObject());

        // Success depends only on a non-empty approval code. When it is empty, a declined message
        // and then a cancel message are posted in that order, so the UI sees the decline reason
        // before it resets. A non-empty code posts the successful_swipe code, even for keyed
        // sales.
        if (coreSaleResponse.getApprovalCode().isEmpty())
        {
            Message.obtain(handler, CardReader.card_reader_declined, "Card Declined: " + coreSaleResponse.getDescription()).sendToTarget();
            Message.obtain(handler, CardReader.card_reader_cancel, "Transaction Cancelled").sendToTarget();
        }
        else
        {
            Message.obtain(handler, CardReader.card_reader_successful_swipe, "Sale Completed").sendToTarget();
        }
    }

    @Override
    public void onTransactionListResponse(CoreTransactions coreTransactions)
    {
        // do nothing
    }

    @Override
    public void onTransactionReportRetrieved(CoreTransactionReports coreTransactionReports)
    {
        // do nothing
    }

    @Override
    public void onClosedBatchTransactionsResponse(CoreTransactions coreTransactions)
    {
        // do nothing
    }

    @Override
    public void onSignatureRequired(CoreSignature coreSignature)
    {
        // do nothing
    }

    @Override
    public void onDeviceInfoReturned(HashMap<String, String> stringStringHashMap)
    {
        // do nothing
    }

    @Override
    public void onAutoConfigProgressUpdate(String s)
    {
        // do nothing
    }

    @Override
    public void onSelectSerialPort(ArrayList<String> SerialPort)
    {
        // do nothing
    }

    @Override
    public void onSelectApplication(ArrayList<String> applications)
    {
        // do nothing
    }

    @Override
    public void onSelectBTDevice(ArrayList<Object> btDevices)
    {
        // do nothing
    }

    @Override
    public void onLoyaltyCardDataRetrieved(CoreLoyaltyCardData coreLoyaltyCardData)
    {
        // do nothing
    }

    @Override
    public void onError(CoreError coreError, final String message)
    {
        // Every SDK error is shown to the user with "Card Declined:" text and the send_message
        // code, whatever the error's type. Connection state is not changed.
        writeLog(CardReader.LogLevels.ERROR, "WisePad threw error (2): " + coreError.toString() + ": " + message);
        Message.obtain(handler, CardReader.card_reader_send_message, "Card Declined: " + coreError.toString()).sendToTarget();
    }

    @Override
    public void onTransactionCommError(CoreSale coreSale, CoreError coreError, String message)
    {
        // do nothing
    }

    @Override
    public void onLogMessage(String s, LogLevel logLevel)
    {
        // do nothing
    }

    @Override
    public void onGiftCardDataReturned(HashMap<String, String> stringStringHashMap, CoreSale coreSale)
    {
        // do nothing
    }

    @Override
    public void onOfflineSaleRequest(CoreSale coreSale)
    {
        // do nothing
    }

    @Override
    public void onRequestCashBackSetAmount(CoreSale coreSale)
    {
        // do nothing
    }

    @Override
    public void onCancelTransactionAttempt(TransactionCancellationStatus transactionCancellationStatus, SDKError sdkError)
    {
        // do nothing
    }

    @Override
    public void onRequestDccSelection(CoreDccInquiryResponse coreDccInquiryResponse)
    {
        // do nothing
    }

    @Override
    public void onRequestSurchargeConfirm(CoreBinLookupResponse coreBinLookupResponse)
    {
        // do nothing
    }

    @Override
    public int hashCode()
    {
        // Delegates to CardReader, so hashing behaves as it would without this override.
        return super.hashCode();
    }
}
