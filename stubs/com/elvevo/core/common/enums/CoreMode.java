// Stand-in for the card-reader SDK's test/live mode (com.elvevo.core.common.enums.CoreMode): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CoreMode {
    TEST,
    LIVE
}
