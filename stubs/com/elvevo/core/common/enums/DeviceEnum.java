// Stand-in for the card-reader SDK's reader model (com.elvevo.core.common.enums.DeviceEnum): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum DeviceEnum {
    BBPOSDEVICE,
    INGENICO
}
