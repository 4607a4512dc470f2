// Stand-in for the card-reader SDK's currency (com.elvevo.core.common.enums.Currency): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum Currency {
    USD
}
