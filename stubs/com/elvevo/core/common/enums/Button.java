// Stand-in for the card-reader SDK's reader key (com.elvevo.core.common.enums.Button): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum Button {
}
