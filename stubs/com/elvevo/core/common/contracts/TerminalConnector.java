// Stand-in for the card-reader SDK's terminal side as a plugin sees it (com.elvevo.core.common.contracts.TerminalConnector): the members the SDK files call.
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.SDKError;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.TransactionCancellationStatus;

import java.util.HashMap;

public interface TerminalConnector {
    void setSettings(CoreSettings settings);
    PluginListener getPluginCallBack();
    void updateCancelTransactionAttemptStatus(TransactionCancellationStatus status, SDKError error);
    void startInitDevice(DeviceEnum device, HashMap<String, Object> data);
    void sendDeviceError(CoreDeviceError error);
}
