// Stand-in for the card-reader SDK's chip kernel type (com.elvevo.core.common.enums.CoreEmvType): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CoreEmvType {
    STANDARD
}
