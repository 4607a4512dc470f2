// Stand-in for the card-reader SDK's reader state (com.elvevo.core.common.enums.DeviceState): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum DeviceState {
    DISCONNECTED
}
