/*
 * Runs a Bluetooth card reader through the AndroidTerminal singleton and reports every outcome to
 * the UI by posting messages to a Handler. The constructor sets test or live mode and the
 * credentials, and registers this object for all terminal callbacks. startCardReader checks the
 * saved reader address, the credentials and Bluetooth. It then either asks the terminal to
 * connect, with the result arriving later in onDeviceConnected, or starts a swipe/insert sale at
 * once. The shared deviceConnected flag gates doKeyedSale. Sale results, messages and errors come
 * back through callbacks that append to the card reader log file and post Handler messages.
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
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPILogsListener;
import com.elvevo.core.common.contracts.CoreAPIMessageListener;
import com.elvevo.core.common.contracts.CoreAPIRefundListener;
import com.elvevo.core.common.contracts.CoreAPIReportingListener;
import com.elvevo.core.common.contracts.CoreAPIReversalListener;
import com.elvevo.core.common.contracts.CoreAPISaleListener;
import com.elvevo.core.common.contracts.CoreAPISettingsListener;
import com.elvevo.core.common.contracts.CoreAPIUpdateListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.SignatureCollection;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WisePad2 extends CardReader implements CoreAPILogsListener, CoreAPISettingsListener,
        CoreAPIReportingListener, CoreAPIDeviceListener, CoreAPISaleListener, CoreAPIRefundListener,
        CoreAPIReversalListener, CoreAPIUpdateListener, CoreAPIMessageListener
{
    /**
     * Set true when a connection is reported (onDeviceConnected or the already-connected branch of
     * startCardReader) and false on stopCardReader or onDeviceDisconnected; doKeyedSale sends
     * nothing while it is false.
     */
    private boolean deviceConnected;

    /**
     * Card-present sale built anew on each connection; it is never reused across connections.
     */
    private CoreSale coreSale;

    protected Context context;

    /**
     * Every listener is registered on the AndroidTerminal singleton with this object, so all
     * terminal events are delivered to the callbacks below. The merchant ID and registration key
     * serve both for initWithConfiguration and as terminal ID and secret.
     */
    protected WisePad2(Context context, Handler mHandler)
    {
        super();
        adapter = BluetoothAdapter.getDefaultAdapter();
        handler = mHandler;
        this.context = context;

        // Initialize Android Terminal
        AndroidTerminal.getInstance().initialize();

        AndroidTerminal.getInstance().registerCoreAPISettingsListener(this);

        // Mode is chosen before initWithConfiguration runs; the test-mode field selects TEST, and
        // anything else selects LIVE.
        if (Config.isFieldEnabled(DataFields.POS_CRCD_TEST_MODE)) {
            AndroidTerminal.getInstance().setMode(CoreMode.TEST);
        }else{
            AndroidTerminal.getInstance().setMode(CoreMode.LIVE);
        }

        AndroidTerminal.getInstance().setLogLevel(LogLevel.LEVEL_INFO);

        AndroidTerminal.getInstance().registerLogListener(this);

        AndroidTerminal.getInstance().registerCoreAPIReportingListener(this);

        AndroidTerminal.getInstance().initWithConfiguration(context, Config.getPOSCreditCardMerchantID(),
                Config.getPOSCreditCardRegKey());

        // Set Terminal ID
        AndroidTerminal.getInstance().setTerminalId(Config.getPOSCreditCardMerchantID());

        // Set Terminal Secret
        AndroidTerminal.getInstance().setSecret(Config.getPOSCreditCardRegKey());

        // Register device listener
        AndroidTerminal.getInstance().registerCoreAPIDeviceListener(this);

        // Register sale listener
        AndroidTerminal.getInstance().registerCoreAPISaleListener(this);

        // Register refund listener
        AndroidTerminal.getInstance().registerCoreAPIRefundListener(this);

        // Register void listener
        AndroidTerminal.getInstance().registerCoreAPIReversalListener(this);

        // Register update listener
        AndroidTerminal.getInstance().registerCoreAPIUpdateListener(this);

        // Register message listener
        AndroidTerminal.getInstance().registerCoreAPIMessageListener(this);


    }



    @Override
    public void startCardReader() {
        // An empty address means no reader has been chosen; the method posts a prompt and returns
        // before touching the terminal.
        String btAddress = AIMSMobile.preferences.getString(R.string.setting_card_reader_mac_address, "");
        if ("".equals(btAddress))
        {
            Message.obtain(handler, CardReader.card_reader_send_message, "A default card reader must be chosen in Settings.").sendToTarget();
            return;
        }

        // Both merchant ID and registration key must be non-null and non-empty; if either is
        // missing, startup stops here.
        if((Config.getPOSCreditCardMerchantID() == null || Config.getPOSCreditCardMerchantID().isEmpty()) ||
                (Config.getPOSCreditCardRegKey() == null || Config.getPOSCreditCardRegKey().isEmpty())){
            Message.obtain(handler, CardReader.card_reader_send_message, "Invalid Bluefin credentials.").sendToTarget();
            return;
        }

        // A null adapter means the phone has no Bluetooth; a null or disabled adapter is reported
        // as an initializing error rather than a plain message.
        if (adapter == null || !adapter.isEnabled()) {
            Message.obtain(handler, CardReader.card_reader_error_initializing, "Unable to connect to card reader.").sendToTarget();
            return;
        }

        // If the terminal's current device is not the BBPOS reader, settings are applied (empty
        // feature map, USD) and initDevice connects over Bluetooth to the saved address. The
        // outcome then arrives in onDeviceConnected or an error callback. Otherwise the reader
        // counts as already connected and the sale starts directly.
        if (!AndroidTerminal.getInstance().getDevice().equals(DeviceEnum.BBPOSDEVICE))
        {


            CoreSettings coreSettings = new CoreSettings();
            HashMap<String, Object> features = new HashMap<>();
            coreSettings.setFeatures(features);
            coreSettings.setCurrency(Currency.USD);

            AndroidTerminal.getInstance().setSettings(coreSettings);

            HashMap<String, Object> options = new HashMap<>();

            AndroidTerminal.getInstance().initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, btAddress, options);
        }
        else
        {
            // Same steps as onDeviceConnected; a change to how the sale is set up must be made in
            // both places.
            Message.obtain(handler, CardReader.card_reader_initialized, "Card Reader Connected").sendToTarget();
            deviceConnected = true;

            coreSale = new com.elvevo.core.CoreSale(permitCost);
            // Signature collection is MANUAL, and onSignatureRequired does nothing with signature
            // requests.
            coreSale.setSignatureCollection(SignatureCollection.MANUAL);
            // With EMV disabled only swipes are accepted; otherwise a card may be swiped or
            // chip-inserted.
            if(Config.isFieldEnabled(DataFields.POS_DISABLE_EMV)){
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
            }else{
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
            }

            AndroidTerminal.getInstance().processSale(coreSale);
        }
    }

    @Override
    public void stopCardReader() {
        // The pending transaction is cancelled before the disconnect. Clearing the flag makes
        // doKeyedSale refuse until a new connection is reported.
        AndroidTerminal.getInstance().cancelTransaction();

        deviceConnected = false;
        AndroidTerminal.getInstance().disconnectDevice();
    }

    @Override
    public void doKeyedSale(String cardNum, String cvv, String expiration, BigDecimal permitCost, Button btnPurchase, Button btnCancelPurchase)
    {
        // Both buttons stay disabled while a keyed sale is sent; this method re-enables them only
        // on bad input or when no reader is connected.
        btnPurchase.setEnabled(false);
        btnCancelPurchase.setEnabled(false);

        // Only lengths are checked: expiration must be exactly 5 characters, such as "04/29", and
        // the card number at least 15 characters. The CVV is not checked.
        if (expiration.length() != 5 || cardNum.length() < 15) {
            Message.obtain(handler, CardReader.card_reader_send_message, "Invalid Card Information").sendToTarget();
            btnPurchase.setEnabled(true);
            btnCancelPurchase.setEnabled(true);
            return;
        }

        if (deviceConnected) {
            Message.obtain(handler, CardReader.card_reader_send_message, "Processing Keyed Sale").sendToTarget();
            // permitCost here is the parameter, which shadows the amount used for card-present
            // sales.
            CoreSaleKeyed saleKeyed = new CoreSaleKeyed(permitCost);
            saleKeyed.setCardHolderName("");
            saleKeyed.setCardNumber(cardNum);
            saleKeyed.setCardCvv(cvv);
            saleKeyed.setCardType("");
            // The slash is removed, so "04/29" is sent as "0429"; a 5-character value without a
            // slash is sent unchanged.
            saleKeyed.setExpiryDate(expiration.replace("/",""));

            AndroidTerminal.getInstance().processSale(saleKeyed);
        }else{
            Message.obtain(handler, CardReader.card_reader_error_communicating, "Error Connecting to Card Reader. Please try again").sendToTarget();
            btnPurchase.setEnabled(true);
            btnCancelPurchase.setEnabled(true);
        }
    }

    @Override
    public String[] parseCardReader(String cardData)
    {
        // No parsing: the raw data comes back as a one-element array.
        return new String[] { cardData };
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * SDK log lines are dropped; file logging happens only in onMessage, onSaleResponse and
     * onError.
     */
    @Override
    public void onLogMessage(String logMessage) {
        return;
    }

    /**
     * This and the empty callbacks that follow satisfy the listener interfaces; these events,
     * including refund and reversal responses, get no handling.
     */
    @Override
    public void onSelectSerialPort(ArrayList<String> availablePorts){
        return;
    };

    @Override
    public void onAutoConfigProgressUpdate(String progress) {
        return;
    }

    @Override
    public void onLoginUrlRetrieved(String url) {

    }

    @Override
    public void onRequestSetAmount(CoreSale coreSale) {

    }

    @Override
    public void onTransactionListResponse(CoreTransactions coreTransactions)
    {

    }

    @Override
    public void onRequestCloseBatchResponse(CoreCloseBatchResponse coreCloseBatchResponse) {

    }

    @Override
    public void onSettingsRetrieved(CoreSettings coreSettings) {

    }

    @Override
    public void onDeviceInfoReturned(HashMap<String, String> hashMap) {

    }

    @Override
    public void onDeviceConnected(DeviceEnum dev, HashMap<String, String> info) {
        // A connection immediately starts a swipe/insert sale for the current permitCost, so
        // connecting and waiting for the card are one step for the user.
        Message.obtain(handler, CardReader.card_reader_initialized, "Card Reader Connected").sendToTarget();
        deviceConnected = true;

        coreSale = new com.elvevo.core.CoreSale(permitCost);
        coreSale.setSignatureCollection(SignatureCollection.MANUAL);
        if(Config.isFieldEnabled(DataFields.POS_DISABLE_EMV)){
            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
        }else{
            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
        }

        AndroidTerminal.getInstance().processSale(coreSale);
    }

    @Override
    public void onDeviceError(CoreDeviceError error, String errorMessage) {
        // Only the enum constant name of the error reaches the user; errorMessage is not shown.
        Message.obtain(handler, CardReader.card_reader_error_communicating, "Error Connecting to Card Reader: " + error.name()).sendToTarget();
    }

    @Override
    public void onDeviceDisconnected(DeviceEnum dev) {
        // After a disconnect, keyed sales report a communication error until startCardReader
        // connects again.
        deviceConnected = false;
        Message.obtain(handler, CardReader.card_reader_error_communicating, "Card Reader Disconnected").sendToTarget();
    }

    @Override
    public void onDeviceConnectionError() {
        // Reported as an initializing error, unlike onDeviceError, which posts a communicating
        // error.
        Message.obtain(handler, CardReader.card_reader_error_initializing, "Error Connecting to Card Reader").sendToTarget();
    }

    @Override
    public void onSelectBTDevice(ArrayList<Object> devices) {

    }

    @Override
    public void onButtonPressed(com.elvevo.core.common.enums.Button button) {

    }

    @Override
    public void onMessage(CoreMessage coreMessage) {
        // Each message is logged with a local timestamp without a zone. Any exception from
        // formatting or writing is swallowed, so logging never stops the handling below.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String log = sdf.format(Calendar.getInstance().getTime()) + " " + coreMessage.toString();
            FileUtils.WriteEntry(DataFiles.CardReaderLogs_dat, log);
        }catch (Exception ex){}

        // Messages are matched by their toString text: an exact chip-read request, any text
        // starting with ERROR_NETWORK, or a user cancellation, which posts card_reader_cancel. All
        // other messages are only logged.
        if (coreMessage.toString().equals("CARD_REQUIRES_CHIP_READ"))
            Message.obtain(handler, CardReader.card_reader_send_message, "Card Requires Chip Read").sendToTarget();
        else if (coreMessage.toString().startsWith("ERROR_NETWORK"))
            Message.obtain(handler, CardReader.card_reader_send_message, "Error connecting to Bluefin").sendToTarget();
        else if (coreMessage.toString().equals("TRANSACTION_CANCELLED_BY_USER"))
            Message.obtain(handler, CardReader.card_reader_cancel, "Transaction Cancelled").sendToTarget();
    }

    @Override
    public void onSignatureRequired(CoreSignature coreSignature) {
        return;
    }

    @Override
    public void onSaleResponse(CoreSaleResponse coreSaleResponse)
    {
        // The full response JSON is logged before approval is judged, so declined sales are
        // recorded too.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String log = sdf.format(Calendar.getInstance().getTime()) + " " + coreSaleResponse.getAsJsonObject();
            FileUtils.WriteEntry(DataFiles.CardReaderLogs_dat, log);
        }catch (Exception ex){}

        // An empty approval code counts as a decline, and two messages are posted in order:
        // declined with the description, then cancel. A non-empty code posts success.
        if(coreSaleResponse.getApprovalCode().isEmpty())
        {
            Message.obtain(handler, CardReader.card_reader_declined, "Card Declined: " + coreSaleResponse.getDescription()).sendToTarget();
            Message.obtain(handler, CardReader.card_reader_cancel, "Transaction Cancelled").sendToTarget();
        }
        else
        {
            Message.obtain(handler, CardReader.card_reader_successful_swipe, "Sale Completed").sendToTarget();
            // Ends the terminal's current transaction after an approved sale.
            AndroidTerminal.getInstance().cancelTransaction();
        }
    }

    @Override
    public void onSelectApplication(ArrayList<String> arrayList) {

    }

    @Override
    public void onGiftCardDataReturned(HashMap<String, String> hashMap) {

    }

    @Override
    public void onRefundResponse(CoreRefundResponse coreRefundResponse) {

    }

    @Override
    public void onOfflineSaleRequest(CoreSale coreSale) {

    }

    @Override
    public void onReversalRetrieved(CoreResponse coreResponse) {

    }

    @Override
    public void onRequestUpdateResponse(CoreResponse coreResponse) {

    }

    @Override
    public void onError(CoreError coreError, String msg)
    {
        // Both the error kind and its message text go to the log file.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String log = sdf.format(Calendar.getInstance().getTime()) + " " + coreError.toString() + ": " +msg;
            FileUtils.WriteEntry(DataFiles.CardReaderLogs_dat, log);
        }catch (Exception ex){}

        // Every error kind reaches the user as a decline carrying the error name; msg is written
        // only to the log.
        Message.obtain(handler, CardReader.card_reader_declined, "Card Declined: " + coreError.toString()).sendToTarget();
    }
}
