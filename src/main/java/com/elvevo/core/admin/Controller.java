package com.elvevo.core.admin;

import com.elvevo.core.common.enums.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queues events and dispatches them to the registered listeners.
 */
class Controller {

    // == <FIELDS> ==
    private final LinkedBlockingDeque<Event> queue = new LinkedBlockingDeque<>();
    /**
     * Keyed by event type. A list exists only after addListener for that type, and the dispatcher
     * treats a missing list as the SDK not being initialised.
     */
    private HashMap<EventTypeEnum, ArrayList<EventListener>> listeners = new HashMap<>();
    private Object pause = new Object();
    private ReentrantLock eventLock = new ReentrantLock();
    /**
     * Holds at most one type. The dispatcher skips the next event of that type and then clears it,
     * so later events of the same type run normally. null means nothing is flagged.
     */
    private AtomicReference<EventTypeEnum> flaggedEventForCancellation = new AtomicReference<>(null);
    // == </FIELDS> ==

    // == <CONSTRUCTORS> ==
    Controller() {
        // start queue thread on default initialization
        new Thread( new EventQueueRunner(), "EventQueue Consumer Thread").start();
    }
    // == </CONSTRUCTORS> ==

    // == <METHODS> ==

    /**
     * Reinitializes listeners hashmap.
     */
    synchronized void clearListeners() {
        // This replaces the map rather than clearing it. Until addListener runs again, every
        // dispatched event is logged as having no listeners and removed.
        listeners = new HashMap<>();
    }

    /**
     * Adds a listener for the given event type.
     *
     * @param ete - the type of event
     * @param listener - the listener
     */
    synchronized void addListener( EventTypeEnum ete, EventListener listener ) {
        // Lists are created lazily. The same listener added twice is called twice per event.
        if(listeners.get(ete) == null) {
            ArrayList<EventListener> list = new ArrayList<>();
            listeners.put(ete, list);
        }
        listeners.get(ete).add(listener);
    }

    /**
     * Removes the given listener for the specified event.
     *
     * @param ete - the type of event
     * @param listener - the listener to remove
     */
    public synchronized void removeListener( EventTypeEnum ete, EventListener listener ) {
        // A list for ete must already exist, or get returns null and this throws
        // NullPointerException.
        listeners.get(ete).remove(listener);
    }

    /**
     * Casts an object into EventListener type for handling.
     * @param obj - the object to cast
     * @return - the EventListener
     */
    private EventListener getListener( Object obj ){
        return (EventListener) obj;
    }

    /**
     * Resumes a paused thread.
     */
    public void resumeThread(){
        synchronized ( pause ){
            // notify wakes at most one thread waiting on pause.
            pause.notify();
        }
    }

    /**
     * Sends signals to be put in to the event queue.
     *
     * @param ete - the type of event
     * @param key - key for the HashMap<String, Object> eventData
     * @param value - value for the HashMap<String, Object> eventData
     */
    void sendToQueue( EventTypeEnum ete, String key, Object value ){
        // instantiate the eventData hashmap
        HashMap<String, Object> eventData = new HashMap<>();
        // insert the k,v pair into the eventData hashmap
        eventData.put(key, value);
        // instantiate the event
        Event ev = new Event(ete, eventData);
        // put the event into the queue
        try {
            // The deque is unbounded, so put never waits for space. Wrapping the interruption as
            // unchecked spares callers a throws clause.
            queue.put(ev);
        } catch (InterruptedException ie) {
            AdminLogger.getInstance().log("Controller Exception " + ie.getMessage(), LogLevel.LEVEL_ERROR);
            throw new RuntimeException(ie);
        }
    }

    /**
     * Sends signals to be put in to the event queue.
     *
     * @param ete - the type of event
     * @param eventData - a hashmap containing the corresponding data from the event
     */
    void sendToQueue( EventTypeEnum ete, HashMap<String, Object> eventData) {
        // Events queued through this overload are cancellable.
        sendToQueue(ete, eventData, true);
    }

    void sendToQueue( EventTypeEnum ete, HashMap<String, Object> eventData, boolean cancellable ) {
        // instantiate the event
        Event ev = new Event(ete, eventData);
        // flag event as cancellation possible
        ev.setCancellable(cancellable);

        // put the event into the queue
        try {
            queue.put(ev);
        } catch (InterruptedException ie ) {
            AdminLogger.getInstance().log("Controller Exception " + ie.getMessage(), LogLevel.LEVEL_ERROR);
            throw new RuntimeException(ie);
        }
    }

    void sendToStartQueue(EventTypeEnum ete, HashMap<String, Object> eventData ) {
        // instantiate the event
        Event ev = new Event(ete);
        // assign the event data
        ev.setEventData(eventData);
            // put the event into the start of the queue
        try {
            // putFirst places the event ahead of everything queued. If the dispatcher's current
            // pass is already past the head, the event waits for the next pass.
            queue.putFirst(ev);
        } catch ( InterruptedException ie ) {
            AdminLogger.getInstance().log("Controller Exception " + ie.getMessage(), LogLevel.LEVEL_ERROR);
            throw new RuntimeException(ie);
        }
    }

    /**
     * The first non-USER_MESSAGES event counts as current. The dispatcher removes an event only
     * after handling it, so the one being dispatched still sits at the head here. An empty queue,
     * or one holding only user messages, returns true.
     */
    boolean isCurrentEventCancellable() {
        // return true if queue is clear
        if( queue.isEmpty() ) { return true; }
        // otherwise get the first event that is not a user message
        Iterator<Event> iterator = queue.iterator();
        Event currentEvent;
        while (iterator.hasNext()) {
            if (!EventTypeEnum.USER_MESSAGES.equals((currentEvent = iterator.next()).getEnumType())) {
                AdminLogger.getInstance().log("Controller: current event - " + currentEvent.getEnumType() +
                         ", isCancellable: " + currentEvent.isCancellable(), LogLevel.LEVEL_INFO);
                return currentEvent.isCancellable();
            }
        }
        // default to returning true if not found
        return true;
    }

    void printQueue() {
        // Logs nothing for an empty queue. The iterator is weakly consistent, so concurrent puts
        // may or may not appear.
        if ( !queue.isEmpty() ) {
            StringBuilder eventQueue = new StringBuilder("Event Queue: [");
            Iterator<Event> iterator = queue.iterator();

            while ( iterator.hasNext() ) {
                Event currentEvent = iterator.next();
                eventQueue.append(currentEvent.getEnumType().name());
                if (iterator.hasNext()) {
                    eventQueue.append(", ");
                }
            }
            eventQueue.append("]");
            AdminLogger.getInstance().log("Controller: " + eventQueue, LogLevel.LEVEL_FULL);
        }
    }

    /**
     * Polls the queue and passes every queued event to the listeners of its type.
     */
    private class EventQueueRunner implements Runnable{
        public void run() {
            try {
                for (;;) {
                    // The loop polls every 100 ms instead of blocking. An interrupt during this
                    // sleep is the only way out, and it ends this thread, so nothing is dispatched
                    // afterwards.
                    Thread.sleep(100);
                    if ( !queue.isEmpty() ) {
                        // for all events in queue
                        for ( Event ev : queue ) {
                            // The lock is held per event, so trySetFlaggedEventForCancellation
                            // cannot change the flag while an event is checked and handled.
                            eventLock.lock();
                            try {
                                printQueue();
                                // get all listeners for the event type
                                ArrayList<EventListener> eventListeners;
                                synchronized (Controller.this) {
                                    eventListeners = listeners.get(ev.getEnumType());
                                    if (eventListeners != null) {
                                        eventListeners = new ArrayList<>(eventListeners);
                                    }
                                }
                                // in case listeners are null
                                if(eventListeners == null){
                                    AdminLogger.getInstance().log("Listeners for the event are null, the SDK may not have been initialized...", LogLevel.LEVEL_ERROR);
                                }
                                // if the current event has been cancelled
                                else if (flaggedEventForCancellation.get() != null && flaggedEventForCancellation.get() == ev.getEnumType()) {
                                    AdminLogger.getInstance().log("Controller skipping event " + ev.getEnumType().toString() + " (flagged for cancellation)", LogLevel.LEVEL_INFO);
                                    // clear atomic reference event variable
                                    flaggedEventForCancellation.set(null);
                                }
                                // otherwise, pass the event to all listeners
                                else {
                                    for (Object o : eventListeners) {
                                        AdminLogger.getInstance().log("Controller Processing event " + ev.getEnumType().toString(), LogLevel.LEVEL_INFO);
                                        // handle the event with the listener
                                        getListener(o).handle(ev);
                                    }
                                }
                                // remove the event from queue
                                queue.remove(ev);
                            } catch (Exception e) {
                                // An exception from a listener jumps past the remove above, so the
                                // event is removed here and not dispatched again.
                                AdminLogger.getInstance().log("Controller exception - " + e.getMessage(), LogLevel.LEVEL_ERROR);
                                queue.remove(ev);
                            } finally {
                                eventLock.unlock();
                            }
                        }
                    }
                }
            } catch (InterruptedException ie) {
                AdminLogger.getInstance().log("Controller Exception " + ie.getMessage(), LogLevel.LEVEL_ERROR);
                throw new RuntimeException(ie);
            }
        }
    }
    // == </METHODS> ==

    Event peekFirstEvent() {
        // Returns null when empty. Otherwise it returns the head, which may be the event currently
        // being dispatched.
        return !queue.isEmpty() ? queue.peekFirst() : null;
    }

    /**
     * Returns false without waiting if the dispatcher holds the lock, so the caller must retry.
     * Passing null clears a pending flag.
     */
    public boolean trySetFlaggedEventForCancellation( EventTypeEnum flaggedEvent ) {
        boolean success = eventLock.tryLock();
        if ( success ) {
            try {
                flaggedEventForCancellation.set(flaggedEvent);
            } finally {
                if ( success ) {
                    eventLock.unlock();
                }
            }
        }
        return success;
    }
}
