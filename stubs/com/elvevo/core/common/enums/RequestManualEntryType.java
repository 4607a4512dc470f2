// Stand-in for the card-reader SDK's manual-entry request type (com.elvevo.core.common.enums.RequestManualEntryType): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum RequestManualEntryType {
}
