/*
 * Abstract base for device plugins: it holds each device's configuration flags and defaults, which
 * subclasses read while running a transaction. It also gives empty or false-returning defaults for
 * the PluginListener callbacks and for the polling and delayed-auth entry points, so a subclass
 * overrides only what its hardware supports. Two pieces of shared state drive most of the real
 * logic. The terminal category is stamped onto sales and refunds and is checked against the
 * feature map in CoreSettings. The StateConnector carries device, transaction and terminal state;
 * every accessor that goes through it does nothing, or returns null, while it is null.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreBalanceInquiryEbt;
import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreCustomTips;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CoreDeviceConnectionSettings;
import com.elvevo.core.CoreLoyaltyConfig;
import com.elvevo.core.CorePinRect;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.SDKError;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.StateConnector;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDebitAIDPreference;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CorePinBypassFlag;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.PluginTransactionState;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TerminalState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Plugin implements PluginListener {
    /**
     * Link back to the admin side. It is stored by setConnection and is not read in this class.
     */
    protected PluginConnector connection;
    /**
     * Starts empty. listSupportedInputMethods fills it with defaults on first use unless a
     * subclass has already put its own methods in it.
     */
    protected ArrayList<CoreTransactionInputMethod> inputMethods = new ArrayList<CoreTransactionInputMethod>();
    protected CoreTransactionInputMethod inputMethod;
    /**
     * The flags in this class start off false or at fixed defaults and change only through setters
     * or subclasses. The enablePolling defaults below return false without touching devicePolling
     * or pollingInitialAmount.
     */
    protected boolean devicePolling = false;
    protected boolean delayedAuth = false;
    protected BigDecimal delayedAuthInitialAmount = new BigDecimal(0);
    protected BigDecimal pollingInitialAmount = new BigDecimal(0);
    /**
     * Input method used when polling. It starts as the widest choice, including keyed entry.
     */
    protected CoreTransactionInputMethod pollingInputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP_OR_KEYED;
    protected DeviceConnectionType connectionType;
    protected String bluetoothDeviceAddress;
    protected String portName;
    protected DeviceEnum deviceType;
    protected CoreEmvType emvType = CoreEmvType.STANDARD;
    protected boolean enableTips = false;
    protected int tipPreDefinedAmount = 0;
    protected boolean enableSurcharges = false;
    protected boolean performCardExpirationCheckInOfflineMode = false;
    /**
     * The reconnection count and interval are plain values handed to callers through their
     * getters. The interval default is 5 * 1000, which is 5000.
     */
    protected int reconnectionAttempts = 6;
    protected int reconnectionInterval = 5 * 1000;
    /**
     * Held in an AtomicReference, so a value set on one thread is seen by reads on another. It
     * starts as an empty string rather than null.
     */
    protected AtomicReference<String> selfCheckTime = new AtomicReference<>("");
    protected boolean languageSelection = false;
    protected boolean enableDeviceLogs = false;
    protected boolean externalPinpad = false;
    protected CoreLoyaltyConfig loyaltyConfig;
    protected boolean enableCvv = true;
    /**
     * Boxed Boolean, which getIncludeSecureTokenHistory unboxes. It starts as false and its setter
     * takes a primitive, so those two paths never leave it null.
     */
    protected Boolean includeSecureTokenHistory = false;
    protected CorePinBypassFlag pinBypassFlag;
    protected String neo2DevicesXmlAbsolutePath;
    protected CoreCustomTips customTips;
    protected boolean enableCardNotifications = false;
    protected boolean enableControlledPolling = false;
    protected boolean enableExternalAidSelection = false;
    /**
     * Shared state holder. It is null until a subclass assigns it, and the setTerminalCtx* and
     * getTerminalCtx* methods check for that before using it.
     */
    protected StateConnector stateConnector;
    protected int beepVolume = 100;
    protected int onlinePinKeySlot = 1;
    protected int dataKeySlot = 2;
    protected int ebtPinKeySlot = -1;
    protected boolean disableOnDeviceSignature = false;
    protected boolean disableFallback = false;
    protected CoreDeviceConnectionSettings deviceConnectionSettings;
    /**
     * Atomic, so a request for a hard reset made on one thread is seen by the thread that
     * initialises the device.
     */
    protected AtomicBoolean doHardResetOnDeviceInit = new AtomicBoolean(false);
    protected String customOfflineMessage;
    protected String customGiftCardMessage;
    /**
     * Atomic and without a public setter here. Only code that can reach this protected field
     * changes it, and getIsSecureTokenModeEnabled reads it.
     */
    protected AtomicBoolean isSecureTokenModeEnabled = new AtomicBoolean(false);
    protected boolean deviceWasPreviouslyConnected = false;
    protected int bluetoothSleepTimeIntervalInSec = 60;
    protected int postTransactionCardRemovalTimeoutInMillis = 15000;
    protected SignatureCollection pollingSignatureCollection = SignatureCollection.AUTOMATIC;
    protected boolean suppressOfflineModeApprovalMessage = false;
    protected String mockSerialNumber;
    /**
     * Private, so subclasses reach it only through the accessors and the setTerminalCategoryOn*,
     * isAttended, isUnattended and isValidTerminalCategory helpers. Null means no category was
     * chosen.
     */
    private TerminalCategory terminalCategory;
    protected CoreDebitAIDPreference debitAIDPreference;

    /***********************************************************************************************
     * Constructors                                                                                *
     **********************************************************************************************/

    protected Plugin() {
    }

    public void setEnableTips(boolean enableTips) {
        this.enableTips = enableTips;
    }

    public boolean isEnableTips() {
        return this.enableTips;
    }

    public void setTipPreDefinedAmount(int tipPreDefinedAmount) {
        this.tipPreDefinedAmount = tipPreDefinedAmount;
    }

    public void setEnableSurcharges(boolean enableSurcharges) {
        this.enableSurcharges = enableSurcharges;
    }

    public boolean isSurchargesEnabled() {
        return this.enableSurcharges;
    }

    public String getBluetoothDeviceAddress() {
        return this.bluetoothDeviceAddress;
    }

    public boolean isDelayedAuthEnabled() {
        return this.delayedAuth;
    }

    public boolean isPollingEnabled() {
        return this.devicePolling;
    }

    public BigDecimal getPollingInitialAmount() {
        return this.pollingInitialAmount;
    }

    public CoreTransactionInputMethod getPollingInputMethod() {
        return this.pollingInputMethod;
    }

    public BigDecimal getDelayedAuthInitialAmount() {
        return this.delayedAuthInitialAmount;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    /***********************************************************************************************
     * Common methods                                                                              *
     **********************************************************************************************/

    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        // Guards against a subclass having set the list to null before defaults are added.
        if (inputMethods == null) {
            inputMethods = new ArrayList<CoreTransactionInputMethod>();
        }

        // Adds the seven defaults only when the list is empty. A subclass that pre-fills the list
        // therefore keeps its own set, and repeated calls never add duplicates.
        if (inputMethods.isEmpty()) {
            inputMethods.add(CoreTransactionInputMethod.SWIPE);
            inputMethods.add(CoreTransactionInputMethod.INSERT);
            inputMethods.add(CoreTransactionInputMethod.TAP);
            inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
            inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_TAP);
            inputMethods.add(CoreTransactionInputMethod.INSERT_OR_TAP);
            inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
        }

        // Returns the field itself, so a caller that changes the list also changes what the plugin
        // reports next time.
        return inputMethods;
    }

    public void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    public void setConnectionType(DeviceConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
    }

    public void setConnection(PluginConnector connection) {
        this.connection = connection;
    }

    public void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * Plain getter for the offline expiration-check flag; it does not run the check.
     */
    public boolean performCardExpirationCheckInOfflineMode() {
        return performCardExpirationCheckInOfflineMode;
    }

    public void setPerformCardExpirationCheckInOfflineMode(boolean performCardExpirationCheckInOfflineMode) {
        this.performCardExpirationCheckInOfflineMode = performCardExpirationCheckInOfflineMode;
    }

    public int getReconnectionAttempts() {
        return reconnectionAttempts;
    }

    public void setReconnectionAttempts(int reconnectionAttempts) {
        this.reconnectionAttempts = reconnectionAttempts;
    }

    public int getReconnectionInterval() {
        return reconnectionInterval;
    }

    public void setReconnectionInterval(int reconnectionInterval) {
        this.reconnectionInterval = reconnectionInterval;
    }

    public String getSelfCheckTime() {
        return selfCheckTime.get();
    }

    /**
     * Stored atomically so a self-check time set on one thread is seen by readers on another.
     */
    public void setSelfCheckTime(String time) {
        this.selfCheckTime.set(time);
    }
    
    public boolean deviceLogsEnabled() {
        return enableDeviceLogs;
    }
    
    public void setDeviceLogsEnabled(boolean enableDeviceLogs) {
        this.enableDeviceLogs = enableDeviceLogs;
    }

    public CoreLoyaltyConfig getLoyaltyConfig() {
        return loyaltyConfig;
    }

    public void setLoyaltyConfig(CoreLoyaltyConfig loyaltyConfig) {
        this.loyaltyConfig = loyaltyConfig;
    }

    public void setCustomTips(CoreCustomTips customTips) {
        this.customTips = customTips;
    }

    public String getCustomOfflineMessage() {
        return customOfflineMessage;
    }

    public void setCustomOfflineMessage(String message) {
        this.customOfflineMessage = message;
    }

    public boolean getLanguageSelection() {
        return languageSelection;
    }
    
    public void setLanguageSelection(boolean languageSelection) {
        this.languageSelection = languageSelection;
    }

    public boolean getExternalPinpad() {
        return externalPinpad;
    }

    public void setExternalPinpad(boolean externalPinpad) {
        this.externalPinpad = externalPinpad;
    }

    public boolean isControlledPollingEnabled() {
        return enableControlledPolling;
    }

    public void setEnableControlledPolling(boolean enableControlledPolling) {
        this.enableControlledPolling = enableControlledPolling;
    }

    public CoreDebitAIDPreference getDebitAIDPreference() {
        return debitAIDPreference;
    }

    public void setDebitAIDPreference(CoreDebitAIDPreference debitAIDPreference) {
        this.debitAIDPreference = debitAIDPreference;
    }

    public boolean cvvEnabled() {
        return enableCvv;
    }

    public void setCvvEnabled(boolean enableCvv) {
        this.enableCvv = enableCvv;
    }

    public boolean isExternalAidSelectionEnabled() {
        return enableExternalAidSelection;
    }

    public void setEnableExternalAidSelection(boolean enableExternalAidSelection) {
        this.enableExternalAidSelection = enableExternalAidSelection;
    }

    public String getCustomGiftCardMessage() {
        return customGiftCardMessage;
    }

    public void setCustomGiftCardMessage(String message) {
        this.customGiftCardMessage = message;
    }

    public boolean getIncludeSecureTokenHistory() {
        return includeSecureTokenHistory;
    }

    public void setIncludeSecureTokenHistory(boolean enabled) {
        this.includeSecureTokenHistory = enabled;
    }

    public CorePinBypassFlag getPinBypassFlag() {
        return pinBypassFlag;
    }

    public void setPinBypassFlag(CorePinBypassFlag pinBypassFlag) {
        // The value is stored even though an error-level log line is written on every call.
        this.pinBypassFlag = pinBypassFlag;
        AdminLogger.getInstance().log("pinBypassFlag not supported", LogLevel.LEVEL_ERROR);
    }

    public String getNeo2DevicesXmlAbsolutePath() {
        return neo2DevicesXmlAbsolutePath;
    }

    public void setNeo2DevicesXmlAbsolutePath(String neo2DevicesXmlAbsolutePath) {
        this.neo2DevicesXmlAbsolutePath = neo2DevicesXmlAbsolutePath;
    }

    public void setTerminalCategory(final TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }

    public TerminalCategory getTerminalCategory() {
        return terminalCategory;
    }

    /**
     * Copies the plugin's category onto the sale only when both exist. A null category leaves
     * whatever the sale already holds untouched.
     */
    protected void setTerminalCategoryOnSale(CoreSale coreSale) {
        if (coreSale != null && terminalCategory != null) {
            coreSale.setTerminalCategory(this.terminalCategory);
        }
    }

    /**
     * Does the same for unreferenced refunds: a null refund or a null category leaves the refund
     * as it is.
     */
    protected void setTerminalCategoryOnRefund(CoreUnreferencedRefund coreRefund) {
        if (coreRefund != null && terminalCategory != null) {
            coreRefund.setTerminalCategory(this.terminalCategory);
        }
    }

    public boolean isAttended() {
        // The constant is on the left, so a null category gives false instead of throwing. Both
        // isAttended and isUnattended are false when no category is set.
        return TerminalCategory.ATTENDED_TERMINAL.equals(this.terminalCategory);
    }

    public boolean isUnattended() {
        return TerminalCategory.UNATTENDED_TERMINAL.equals(this.terminalCategory);
    }

    /**
     * Passes when no category is set. Otherwise the category must be backed by a feature flag
     * present and true in settings. Example: with ATTENDED_TERMINAL and features
     * {supportsAttended: true} the result is true. With only {supportsUnattended: true} the result
     * is false, because the second clause needs the category to be UNATTENDED_TERMINAL.
     */
    protected boolean isValidTerminalCategory(final CoreSettings settings) {
        return (this.terminalCategory == null) || (
            (settings.getFeatures().containsKey("supportsAttended") &&
                settings.getFeatures().get("supportsAttended"))
                && TerminalCategory.ATTENDED_TERMINAL.equals(this.terminalCategory)
        ) || (
            (settings.getFeatures().containsKey("supportsUnattended") &&
                settings.getFeatures().get("supportsUnattended"))
                && TerminalCategory.UNATTENDED_TERMINAL.equals(this.terminalCategory)
            );
    }
    
    /**
     * Adds a second check to the settings check: the plugin's category must be null or equal to
     * chosenModel. Example: category ATTENDED_TERMINAL with supportsAttended true and chosenModel
     * UNATTENDED_TERMINAL gives false. With no category, both checks pass for any chosenModel.
     */
    protected boolean isValidTerminalCategory(final CoreSettings settings, final TerminalCategory chosenModel) {
        return isValidTerminalCategory(settings)
                && (this.terminalCategory == null || this.terminalCategory == chosenModel);
    }

    public int getBeepVolume() {
        return this.beepVolume;
    }

    public void setBeepVolume(int level) {
        this.beepVolume = level;
    }

    public int getOnlinePinKeySlot() {
        return onlinePinKeySlot;
    }

    public void setOnlinePinKeySlot(int keySlot) {
        this.onlinePinKeySlot = keySlot;
    }

    public int getDataKeySlot() {
        return dataKeySlot;
    }

    public void setDataKeySlot(int keySlot) {
        this.dataKeySlot = keySlot;
    }

    public int getEbtPinKeySlot() {
        return ebtPinKeySlot;
    }

    public void setEbtPinKeySlot(int keySlot) {
        this.ebtPinKeySlot = keySlot;
    }

    public boolean isOnDeviceSignatureDisabled() {
        return disableOnDeviceSignature;
    }

    public void setDisableOnDeviceSignature(boolean disableOnDeviceSignature) {
        this.disableOnDeviceSignature = disableOnDeviceSignature;
    }

    public boolean isFallbackDisabled() {
        return disableFallback;
    }

    public void setDisableFallback(boolean disableFallback) {
        this.disableFallback = disableFallback;
    }

    public CoreDeviceConnectionSettings getDeviceConnectionSettings() {
        return deviceConnectionSettings;
    }

    public void setDeviceConnectionSettings(CoreDeviceConnectionSettings deviceConnectionSettings) {
        this.deviceConnectionSettings = deviceConnectionSettings;
    }

    public void setEnableCardNotifications(boolean enableCardNotifications) {
        this.enableCardNotifications = enableCardNotifications;
    }

    public boolean isCardNotificationEnabled() {
        return this.enableCardNotifications;
    }

    /**
     * Indicates that a hard reset must be performed on the device at initialization.
     */
    public boolean getDoHardResetOnDeviceInit() {
        // Read atomically so a flag set from another thread is seen when the device is
        // initialised.
        return this.doHardResetOnDeviceInit.get();
    }

    public void setDoHardResetOnDeviceInit(boolean doHardReset) {
        this.doHardResetOnDeviceInit.set(doHardReset);
    }

    /**
     * Tells whether the device is currently operating in secure token mode.
     */
    public boolean getIsSecureTokenModeEnabled() {
        return this.isSecureTokenModeEnabled.get();
    }

    public int getPostTransactionCardRemovalTimeoutInMillis() {
        return postTransactionCardRemovalTimeoutInMillis;
    }

    public void setPostTransactionCardRemovalTimeoutInMillis(int cardRemovalTimeoutInMillis) {
        this.postTransactionCardRemovalTimeoutInMillis = cardRemovalTimeoutInMillis;
    }

    public SignatureCollection getPollingSignatureCollection() {
        return pollingSignatureCollection;
    }

    public void setPollingSignatureCollection(SignatureCollection signatureCollection) {
        this.pollingSignatureCollection = signatureCollection;
    }

    /**
     * Forwards to the state connector. The call is silently dropped when no connector has been
     * assigned.
     */
    public void setTerminalCtxDeviceState(DeviceState deviceState) {
        if(stateConnector != null)
        {
            stateConnector.setDeviceState(deviceState);
        }
    }

    public DeviceState getTerminalCtxDeviceState()
    {
        // Returns null when no connector exists, so callers must handle null as well as every
        // DeviceState value.
        return stateConnector == null ? null : stateConnector.getDeviceState();
    }

    public void setTerminalCtxPluginTransactionState(PluginTransactionState pluginTransactionState) {
        if(stateConnector != null)
        {
            stateConnector.setPluginTransactionState(pluginTransactionState);
        }
    }

    public PluginTransactionState getTerminalCtxPluginTransactionState()
    {
        // Returns null without a connector, as the device-state getter does.
        return stateConnector == null ? null : stateConnector.getPluginTransactionState();
    }

    public void setTerminalCtxTerminalState(TerminalState terminalState) {
        if(stateConnector != null)
        {
            stateConnector.setTerminalState(terminalState);
        }
    }

    public TerminalState getTerminalCtxTerminalState()
    {
        // Same null rule as the other two state getters.
        return stateConnector == null ? null : stateConnector.getTerminalState();
    }

    /**
     * Combines the subclass's own cancellation rule with the shared going-online check.
     */
    public SDKError validatePluginCancellation()
    {
        // The subclass hook runs first, but the going-online check below can replace its result.
        SDKError error = isCancellationAllowed();
        // A transaction that is going online always blocks cancellation. This error wins over
        // whatever isCancellationAllowed returned, including null.
        if(stateConnector != null && stateConnector.isPluginGoingOnline())
        {
            return CoreDeviceError.CANCELLATION_NOT_ALLOWED_TRANSACTION_GOING_ONLINE;
        }
        // Null here means cancellation is allowed. With the default hook, this is the result
        // whenever nothing is going online.
        return error;
    }

    public boolean isSuppressOfflineModeApprovalMessage() {
        return this.suppressOfflineModeApprovalMessage;
    }

    public void setSuppressOfflineModeApprovalMessage(boolean state) {
        this.suppressOfflineModeApprovalMessage = state;
    }

    public String getMockSerialNumber() {
        return this.mockSerialNumber;
    }

    public void setMockSerialNumber(String serialNumber) {
        // The serial number is kept only when CoreUtil reports this plugin as mocked; otherwise
        // the call is ignored without error and the old value stays.
        if (CoreUtil.isCoreMocked(this)) {
            this.mockSerialNumber = serialNumber;
        }
    }

    /**
     * Decides whether a signature is collected automatically; only MANUAL turns that off. Polling
     * uses the plugin-wide setting because no sale exists yet. Otherwise the sale's own setting is
     * used.
     */
    protected boolean isAutoSignatureCollection(final CoreSale coreSale) {
        if (isPollingEnabled()) {
            // Example: the polling default AUTOMATIC gives true, and MANUAL gives false.
            return !SignatureCollection.MANUAL.equals(this.pollingSignatureCollection);
        } else {
            // A null sale gives false. A sale whose signature setting is null gives true, because
            // only MANUAL counts as manual.
            return coreSale == null ? false : (!SignatureCollection.MANUAL.equals(coreSale.getSignatureCollection()));
        }
    }

    public int getBluetoothSleepTimeIntervalInSec() {
        return bluetoothSleepTimeIntervalInSec;
    }

    public void setBluetoothSleepTimeIntervalInSec(int bluetoothSleepTimeIntervalInSec) {
        this.bluetoothSleepTimeIntervalInSec = bluetoothSleepTimeIntervalInSec;
    }

    /***********************************************************************************************
     * Default Implementations                                                                     *
     **********************************************************************************************/

    @Override
    public void init(final TerminalConnector terminalConnector, final StateConnector stateConnector) { }

    /**
     * Null means no objection to cancelling. Subclasses return an error to block cancellation, and
     * validatePluginCancellation passes that error on.
     */
    protected SDKError isCancellationAllowed(){return null; }

    /**
     * The callbacks from here to onExpiryDateSubmitted have empty default bodies, so calling them
     * on a plugin that does not override them has no effect.
     */
    public void readyToConnectToDevice() {
    }

    public void selectPort(String portName) {
    }

    public void setCustomDisplayMessage(String message, boolean waitingForCard) {
    }

    public void enableNavigationButtons(boolean pinCancelEnabled) {
    }

    public void requestPrint(HashMap<String, Object> printInfo) {
    }

    public void onRefundRetrieved(CoreRefundResponse refundResponse) {
    }

    public void onPinLayoutSubmitted(Hashtable<String, CorePinRect> pinLayout) {
    }

    public void onConfirmCardNum(String confirmCardNum) {
    }

    public void onBalanceInquiry(CoreBalanceInquiryEbt balanceInquiry) {
    }

    /**
     * The DCC answer is discarded unless a subclass overrides this method.
     */
    @Override
    public void submitDccInquiry(boolean dccAccepted, CoreDccInquiryResponse dccInquiry) {
    }

    @Override
    public void onDccInquiryRetrieved(CoreDccInquiryResponse dccInquiry) {
    }

    public void onBinLookupResponse(CoreBinLookupResponse binLookupResponse) {
    }

    public void submitAmount(CoreSale coreSale, boolean disableCashback) {
    }

    public void submitCashBackAmount(CoreSale coreSale) {
    }

    public void onCvvSubmitted(String cvv) {
    }

    /**
     * The four load methods ignore the file name by default; nothing is read or sent to the
     * device.
     */
    public void loadConfiguration(String filename){}

    public void loadRKI(String filename){}

    public void loadFirmware(String filename){}

    public void loadAsset(String filename){}

    public void stopBTScan(){

    }

    public void resetDevice(){

    }

    public void continuePolling(){

    }

    public void confirmSurchargeFee(boolean feeConfirmed){

    }

    /**
     * A subclass that needs to react to the terminal going offline must override this; the base
     * class does nothing.
     */
    public void terminalWasSetToOffline(){}

    public void onKeyboardAttributesSubmitted(int[][] attributes){};

    public void onExpiryDateSubmitted(String expiryDate) {
    }


    /**
     * Every enablePolling overload returns false and leaves the polling flags, amount and input
     * method unchanged. isPollingEnabled therefore keeps its previous value until a subclass
     * overrides these methods.
     */
    public boolean enablePolling(final BigDecimal initialAmount, final boolean disableCashBack) {
        return false;
    }

    public boolean enablePolling(final BigDecimal initialAmount, final boolean disableCashBack, final boolean monitorRemovalOnly, final CoreTransactionInputMethod inputMethod) {
        return false;
    }

    public boolean enablePolling(final BigDecimal initialAmount, final boolean disableCashBack, final CoreTransactionInputMethod inputMethod) {
        return false;
    }

    public boolean enablePolling(final BigDecimal initialAmount, final boolean disableCashBack, final int paymentIndex, final CoreTransactionInputMethod inputMethod) {
        return false;
    }

    /**
     * The secure-token overloads mirror enablePolling and also return false. They do not change
     * isSecureTokenModeEnabled.
     */
    public boolean enablePollingWithSecureToken(final BigDecimal initialAmount, final boolean disableCashBack) {
        return false;
    }

    public boolean enablePollingWithSecureToken(final BigDecimal initialAmount, final boolean disableCashBack, final boolean monitorRemovalOnly, final CoreTransactionInputMethod inputMethod) {
        return false;
    }

    public boolean enablePollingWithSecureToken(final BigDecimal initialAmount, final boolean disableCashBack, final CoreTransactionInputMethod inputMethod) {
        return false;
    }

    public boolean enablePollingWithSecureToken(final BigDecimal initialAmount, final boolean disableCashBack, final int paymentIndex, final CoreTransactionInputMethod inputMethod) {
        return false;
    }

    /**
     * Returns false without setting delayedAuth or delayedAuthInitialAmount, so
     * isDelayedAuthEnabled is unaffected.
     */
    public boolean enableDelayedAuth(final BigDecimal initialAmount, final boolean disableCashBack) {
        return false;
    }

    /**
     * Same as enableDelayedAuth, and secure-token mode stays as it was.
     */
    public boolean enableDelayedAuthWithSecureToken(final BigDecimal initialAmount, final boolean disableCashBack) {
        return false;
    }
}
