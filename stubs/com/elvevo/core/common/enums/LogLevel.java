// Stand-in for the card-reader SDK's log level (com.elvevo.core.common.enums.LogLevel): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum LogLevel {
    LEVEL_INFO,
    LEVEL_ERROR,
    LEVEL_FULL
}
