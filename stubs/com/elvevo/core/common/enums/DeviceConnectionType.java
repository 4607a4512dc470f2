// Stand-in for the card-reader SDK's reader connection type (com.elvevo.core.common.enums.DeviceConnectionType): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum DeviceConnectionType {
    BLUETOOTH
}
