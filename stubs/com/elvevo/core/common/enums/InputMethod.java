// Stand-in for the card-reader SDK's input method of a response (com.elvevo.core.common.enums.InputMethod): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum InputMethod {
}
