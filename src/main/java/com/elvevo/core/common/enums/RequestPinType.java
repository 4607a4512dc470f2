/*
 * Enumerates PIN request kinds: layout, start, character edits, clearing, finish.
 */
package com.elvevo.core.common.enums;

public enum RequestPinType {
    PIN_LAYOUT,
    PIN_STARTED,
    CHARACTER_ADDED,
    CHARACTER_REMOVED,
    CLEAR_ALL,
    PIN_FINISHED
}
