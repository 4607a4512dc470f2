// Stand-in for the card-reader SDK's reader error (com.elvevo.core.common.enums.CoreDeviceError): only the constants the code uses.
package com.elvevo.core.common.enums;

import com.elvevo.core.common.SDKError;

public enum CoreDeviceError implements SDKError {
    POLLING_WITH_SECURE_TOKEN_NOT_SUPPORTED,
    POLLING_NOT_SUPPORTED,
    CANCELLATION_NOT_ALLOWED_TRANSACTION_GOING_ONLINE,
    INVALID_INIT_DEVICE_DATA,
    ERROR_DEVICE_NOT_SUPPORTED,
    ERROR_OCCURRED_DURING_LOADING
}
