// Stand-in for the card-reader SDK's follow-up operation type (com.elvevo.core.common.enums.CoreSupportedOperations): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CoreSupportedOperations {
}
