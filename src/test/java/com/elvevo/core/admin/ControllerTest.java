/*
 * Checks that Controller delivers a SALE event to a listener that throws exactly once, then stops
 * the thread that ran the listener.
 */
package com.elvevo.core.admin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    /** An event whose listener throws is handled once and dropped, not dispatched again. */
    @Test
    public void eventWhoseListenerThrowsIsDispatchedOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Records the dispatching thread from inside the listener so the finally block can reach
        // it.
        AtomicReference<Thread> dispatcher = new AtomicReference<>();
        Controller controller = new Controller();
        controller.addListener(EventTypeEnum.SALE, new EventListener() {
            @Override
            void handle(Event event) {
                dispatcher.set(Thread.currentThread());
                calls.incrementAndGet();
                throw new IllegalStateException("listener failed");
            }
        });
        try {
            controller.sendToQueue(EventTypeEnum.SALE, "amount", 5);
            // The pause lets any second delivery of the same event happen, which would raise the
            // count above one.
            Thread.sleep(600);
            assertEquals(1, calls.get());
        } finally {
            if (dispatcher.get() != null) {
                // An empty handler swallows whatever that thread throws once it is interrupted.
                dispatcher.get().setUncaughtExceptionHandler((thread, interrupted) -> { });
                dispatcher.get().interrupt();
            }
        }
    }
}
