// Stand-in for the card-reader SDK's transaction error (com.elvevo.core.common.enums.CoreError): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CoreError {
    ERROR_UNKNOWN
}
