// Stand-in for the card-reader SDK's terminal category (com.elvevo.core.common.enums.TerminalCategory): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum TerminalCategory {
    ATTENDED_TERMINAL,
    UNATTENDED_TERMINAL
}
