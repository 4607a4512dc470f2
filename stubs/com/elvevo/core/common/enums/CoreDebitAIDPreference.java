// Stand-in for the card-reader SDK's debit application preference (com.elvevo.core.common.enums.CoreDebitAIDPreference): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CoreDebitAIDPreference {
}
