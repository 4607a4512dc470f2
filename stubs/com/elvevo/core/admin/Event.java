// Stand-in for the card-reader SDK's event-queue entry (com.elvevo.core.admin.Event): a type, its data and whether it may be cancelled.
package com.elvevo.core.admin;

import java.util.HashMap;

class Event {
    private final EventTypeEnum enumType;
    private HashMap<String, Object> eventData;
    private boolean cancellable = true;

    Event(EventTypeEnum enumType) {
        this.enumType = enumType;
    }

    Event(EventTypeEnum enumType, HashMap<String, Object> eventData) {
        this.enumType = enumType;
        this.eventData = eventData;
    }

    EventTypeEnum getEnumType() {
        return enumType;
    }

    HashMap<String, Object> getEventData() {
        return eventData;
    }

    void setEventData(HashMap<String, Object> eventData) {
        this.eventData = eventData;
    }

    void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    boolean isCancellable() {
        return cancellable;
    }
}
