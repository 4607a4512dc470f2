// Stand-in for the card-reader SDK's address-check result (com.elvevo.core.common.enums.AvsResponseCode): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum AvsResponseCode {
}
