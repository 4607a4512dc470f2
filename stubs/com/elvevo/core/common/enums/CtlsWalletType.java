// Stand-in for the card-reader SDK's contactless wallet type (com.elvevo.core.common.enums.CtlsWalletType): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CtlsWalletType {
    UNAVAILABLE
}
