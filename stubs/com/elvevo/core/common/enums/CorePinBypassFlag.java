// Stand-in for the card-reader SDK's PIN-bypass setting (com.elvevo.core.common.enums.CorePinBypassFlag): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CorePinBypassFlag {
}
