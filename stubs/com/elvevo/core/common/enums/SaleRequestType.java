// Stand-in for the card-reader SDK's sale request type (com.elvevo.core.common.enums.SaleRequestType): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum SaleRequestType {
}
