// Stand-in for the card-reader SDK's event-queue listener (com.elvevo.core.admin.EventListener).
package com.elvevo.core.admin;

abstract class EventListener {
    abstract void handle(Event event);
}
