/*
 * Creates, configures and starts the device plugin for an Android terminal. initialize releases
 * the terminal's previous resources, looks the device up in the inherited pluginClasses map,
 * builds an instance through a Context constructor when one exists, and hands it with the start
 * data to setPluginData. Only when that returns true are the attended and unattended feature flags
 * cleared from the terminal settings and the plugin's init called with the terminal and its
 * context manager. Failures inside initialize are sent as ERROR_DEVICE events on the terminal
 * queue, and setContext must run before initialize for plugins that need a Context.
 */
package com.elvevo.core.admin;

import android.content.Context;

import com.elvevo.core.AndroidPluginConnector;
import com.elvevo.core.CoreCustomTips;
import com.elvevo.core.CoreDeviceConnectionSettings;
import com.elvevo.core.CoreLoyaltyConfig;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CoreDebitAIDPreference;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CorePinBypassFlag;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalCategory;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;

class AndroidPluginManager extends PluginManagerBase {
    private static String LOG = "AndroidPluginManager";

    /**
     * The terminal owns the settings, event queue, logger and resources this manager reads and
     * changes; it is fixed at construction.
     */
    private TerminalBase terminal;
    /**
     * Null until setContext is called; initialize passes whatever is here to Context constructors
     * and to the Bluetooth connector.
     */
    private Context context;

    AndroidPluginManager(TerminalBase terminal) {
        this.terminal = terminal;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A device with no registered class sends ERROR_DEVICE_NOT_SUPPORTED; any exception from class
     * lookup through init is caught below and sends ERROR_OCCURRED_DURING_LOADING.
     */
    @Override
    void initialize(DeviceEnum deviceName, HashMap<String, Object> startDeviceData) {
        // release previous plugin resources
        terminal.releaseResources();

        try {
            if (pluginClasses.get(deviceName) != null) {
                Class pluginClassRef = pluginClasses.get(deviceName);
                // For this one device value the registered class is replaced by one loaded by
                // name; if that class is missing or does not implement PluginListener, the
                // exception lands in the outer catch.
                if (deviceName.equals(DeviceEnum.INGENICO)) {
                    pluginClassRef = Class.forName("com.elvevo.core.IngenicoAndroid").asSubclass(PluginListener.class);
                }

                Plugin currentDevice;
                Constructor constructor;

                // Checking if device has a constructor that takes context (passed from app) as a parameter
                try {
                    // Any exception here, whether the constructor is absent or instantiation
                    // fails, falls back to the no-argument constructor; if that is absent too,
                    // NoSuchMethodException reaches the outer catch.
                    constructor = pluginClassRef.getConstructor(Context.class);
                    currentDevice = (Plugin) AndroidPluginConnector.getPluginInstanceWithContext(constructor, context);
                } catch (Exception e) {
                    // If the Context constructor does not exist, the plugin class is instantiated without context
                    AdminLogger.getInstance().log(LOG + "Context constructor doesn't exists ", LogLevel.LEVEL_INFO);
                    constructor = pluginClassRef.getConstructor();
                    currentDevice = (Plugin) AndroidPluginConnector.getPluginInstance(constructor);
                }

                // starting device
                if (setPluginData(currentDevice, startDeviceData)) {
                    // Runs only after the data was accepted and right before init, so a rejected
                    // start leaves the feature map untouched.
                    resetTerminalCategorySettings();
                    currentDevice.init(terminal, terminal.getTerminalContextManager());
                } else {
                    terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.INVALID_INIT_DEVICE_DATA);
                }
            } else {
                terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AdminLogger.getInstance().log(LOG + " Exception occurred while initialising device "+deviceName.name(), LogLevel.LEVEL_ERROR);
            terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_OCCURRED_DURING_LOADING);
        }
    }

    /**
     * Removes the two entries from the terminal's shared feature map in place, only in online mode
     * and only when settings and features exist; in offline mode the map is left as is.
     */
    private void resetTerminalCategorySettings() {
        if(terminal.getOfflineMode() == false &&
                terminal.getSettings() != null && terminal.getSettings().getFeatures() != null) {
            terminal.getSettings().getFeatures().remove("supportsAttended");
            terminal.getSettings().getFeatures().remove("supportsUnattended");
        }
    }

    /**
     * Returns false only when selfCheckTime or bluetoothSleepTimeIntervalInSec is invalid, since
     * those two are validated inside their own try blocks. A value of the wrong type under any
     * other key throws ClassCastException, which propagates to initialize and is reported as a
     * loading error.
     */
    private boolean setPluginData(Plugin currentDevice, HashMap<String, Object> data) {
        boolean isAnyDeviceSettingsLoadingException = false;
        CoreEmvType emvType = CoreEmvType.STANDARD;
        CoreTransactionInputMethod inputMethod = null;

        // One plugin class, matched by its fully qualified name ignoring case, receives a
        // Bluetooth connector built from the terminal and context before any start data is
        // applied.
        if(currentDevice.getClass().getName().equalsIgnoreCase("com.elvevo.core.Bluepad")) {
            currentDevice.setConnection(new PluginBluetoothConnector(terminal, context));
        }

        // Apply the provided settings to the plugin
        if (data != null) {
            if (data.containsKey("connectionType")) {
                currentDevice.setConnectionType((DeviceConnectionType) data.get("connectionType"));
            }

            if (data.containsKey("bluetoothAddress")) {
                currentDevice.setBluetoothDeviceAddress((String) data.get("bluetoothAddress"));
            }

            // emvType and inputMethod are only captured here and applied after the block, so their
            // defaults still reach the plugin when data is null or the keys are absent.
            if (data.containsKey("emvType")) {
                emvType = (CoreEmvType) data.get("emvType");
            }

            if (data.containsKey("inputMethod")) {
                inputMethod = (CoreTransactionInputMethod) data.get("inputMethod");
            }

            if (data.containsKey("enableTips")) {
                currentDevice.setEnableTips((Boolean) data.get("enableTips"));
            }

            if (data.containsKey("tipPreDefinedAmount")) {
                currentDevice.setTipPreDefinedAmount((Integer) data.get("tipPreDefinedAmount"));
            }

            if (data.containsKey("enableSurcharges")) {
                currentDevice.setEnableSurcharges((Boolean) data.get("enableSurcharges"));
            }

            if (data.containsKey("customTips")) {
                currentDevice.setCustomTips((CoreCustomTips) data.get("customTips"));
            }

            if (data.containsKey("performCardExpirationCheckInOfflineMode")) {
                currentDevice.setPerformCardExpirationCheckInOfflineMode((Boolean) data.get("performCardExpirationCheckInOfflineMode"));
            }
            if (data.containsKey("reconnectionAttempts")) {
                currentDevice.setReconnectionAttempts((Integer) data.get("reconnectionAttempts"));
            }
            if (data.containsKey("reconnectionInterval")) {
                currentDevice.setReconnectionInterval((Integer) data.get("reconnectionInterval"));
            }

            if (data.containsKey("customOfflineMessage")) {
                currentDevice.setCustomOfflineMessage((String) data.get("customOfflineMessage"));
            }

            if (data.containsKey("languageSelection")) {
                currentDevice.setLanguageSelection((Boolean) data.get("languageSelection"));
            }

            if (data.containsKey("enableDeviceLogs")) {
                currentDevice.setDeviceLogsEnabled((Boolean) data.get("enableDeviceLogs"));
            }

            if (data.containsKey("loyaltyConfig")) {
                currentDevice.setLoyaltyConfig((CoreLoyaltyConfig) data.get("loyaltyConfig"));
            }

            if (data.containsKey("externalPinpad")) {
                currentDevice.setExternalPinpad((Boolean) data.get("externalPinpad"));
            }

            if (data.containsKey("enableCvv")) {
                currentDevice.setCvvEnabled((Boolean) data.get("enableCvv"));
            }

            if (data.containsKey("secureTokenHistory")) {
                currentDevice.setIncludeSecureTokenHistory((Boolean) data.get("secureTokenHistory"));
            }

            if (data.containsKey("debitAIDPreference")) {
                currentDevice.setDebitAIDPreference((CoreDebitAIDPreference) data.get("debitAIDPreference"));
            }

            if (data.containsKey("customGiftCardMessage")) {
                currentDevice.setCustomGiftCardMessage((String) data.get("customGiftCardMessage"));
            }

            if (data.containsKey("pinBypassFlag")) {
                currentDevice.setPinBypassFlag((CorePinBypassFlag) data.get("pinBypassFlag"));
            }

            if (data.containsKey("enableExternalAidSelection")) {
                currentDevice.setEnableExternalAidSelection((Boolean) data.get("enableExternalAidSelection"));
            }

            if (data.containsKey("beepVolume")) {
                currentDevice.setBeepVolume((Integer) data.get("beepVolume"));
            }

            if (data.containsKey("terminalCategory")) {
                currentDevice.setTerminalCategory((TerminalCategory) data.get("terminalCategory"));
            }

            if (data.containsKey("onlinePinKeySlot")) {
                currentDevice.setOnlinePinKeySlot((Integer) data.get("onlinePinKeySlot"));
            }

            if (data.containsKey("dataKeySlot")) {
                currentDevice.setDataKeySlot((Integer) data.get("dataKeySlot"));
            }

            if (data.containsKey("ebtPinKeySlot")) {
                currentDevice.setEbtPinKeySlot((Integer) data.get("ebtPinKeySlot"));
            }

            // Both signature keys drive the same setter; when both are present,
            // disableOnDeviceSignature is applied second and wins.
            if (data.containsKey("disableQ20Signature")) {
                currentDevice.setDisableOnDeviceSignature((Boolean) data.get("disableQ20Signature"));
            }

            if(data.containsKey("disableOnDeviceSignature")) {
                currentDevice.setDisableOnDeviceSignature((Boolean)data.get("disableOnDeviceSignature"));
            }

            if (data.containsKey("deviceConnectionSettings")) {
                currentDevice.setDeviceConnectionSettings((CoreDeviceConnectionSettings) data.get("deviceConnectionSettings"));
            }

            if (data.containsKey("postTransactionCardRemovalTimeoutInMillis")) {
                currentDevice.setPostTransactionCardRemovalTimeoutInMillis((Integer)data.get("postTransactionCardRemovalTimeoutInMillis"));
            }

            // Expects hhmm: the first two characters are the hour and the rest the minutes. "2300"
            // gives hour 23, minute 0 and is applied; "2460" fails the hour range; "930" is too
            // short; "23:00" makes parseInt throw on ":00"; "12345" reads minute 345 and fails.
            // Each failure only marks the data invalid.
            if (data.containsKey("selfCheckTime")) {
                String selfCheckTime = "";
                try {
                    // A non-String value throws ClassCastException before assignment, so the log
                    // message below then shows the empty string.
                    selfCheckTime = (String)data.get("selfCheckTime");
                    if(!CoreUtil.isNullOrEmpty(selfCheckTime) && selfCheckTime.length() >= 4) {
                        int hour = Integer.parseInt(selfCheckTime.substring(0, 2));
                        int min = Integer.parseInt(selfCheckTime.substring(2));
                        if (hour > 23 || hour < 0 || min > 59 || min < 0) {
                            isAnyDeviceSettingsLoadingException = true;
                        } else {
                            currentDevice.setSelfCheckTime(selfCheckTime);
                        }
                    } else {
                        isAnyDeviceSettingsLoadingException = true;
                    }
                } catch (Exception e) {
                    AdminLogger.getInstance().log("Self Check Time must be a string in 24-hour format: hhmm\ne.g. 2300 for 11:00 PM\nSelf Check Time given: " + selfCheckTime, LogLevel.LEVEL_ERROR);
                    isAnyDeviceSettingsLoadingException = true;
                }
            }
            if(data.containsKey("enableControlledPolling")){
                currentDevice.setEnableControlledPolling((Boolean) data.get("enableControlledPolling"));
            }

            if(data.containsKey("doHardResetOnDeviceInit")){
                currentDevice.setDoHardResetOnDeviceInit((Boolean) data.get("doHardResetOnDeviceInit"));
            }

            if (data.containsKey("suppressOfflineModeApprovalMessage")){
                currentDevice.setSuppressOfflineModeApprovalMessage((Boolean)data.get("suppressOfflineModeApprovalMessage" ));
            }

            // Accepts 0 to 3600 inclusive; a null value throws on unboxing and a non-Integer fails
            // the cast, and both are caught and marked invalid like an out-of-range value.
            if(data.containsKey("bluetoothSleepTimeIntervalInSec")) {
                try {
                    int interval = (Integer)data.get("bluetoothSleepTimeIntervalInSec");
                    if(interval >= 0 && interval <= 3600) {
                        currentDevice.setBluetoothSleepTimeIntervalInSec(interval);
                    } else {
                        AdminLogger.getInstance().log("IDTECH bluetooth sleep time interval must be a value between 0 and 3600. Value received: " + interval, LogLevel.LEVEL_ERROR);
                        isAnyDeviceSettingsLoadingException = true;
                    }
                }catch (Exception e){
                    AdminLogger.getInstance().log("IDTECH bluetooth sleep time interval must be a value between 0 and 3600", LogLevel.LEVEL_ERROR);
                    isAnyDeviceSettingsLoadingException = true;
                }
            }

            // Logs the whole start-data map, wrapped in a single-element list, only when data was
            // given.
            terminal.log(LOG + " initDevice info ", LogLevel.LEVEL_INFO);
            terminal.log(Collections.singletonList(data).toString(), LogLevel.LEVEL_INFO);
        }

        // Applied on every call, even without data, so a plugin gets STANDARD and a null input
        // method unless the data overrode them.
        currentDevice.setEmvType(emvType);
        currentDevice.setInputMethod(inputMethod);

        return !isAnyDeviceSettingsLoadingException;
    }
}
