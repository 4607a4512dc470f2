// Stand-in for the card-reader SDK's signature collection mode (com.elvevo.core.common.enums.SignatureCollection): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum SignatureCollection {
    MANUAL,
    AUTOMATIC
}
