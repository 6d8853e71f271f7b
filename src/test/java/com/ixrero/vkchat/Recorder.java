package com.ixrero.vkchat;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.shadows.ShadowLooper;

/**
 * Collects the events it is given; the waits idle the main looper, where Subscriber.ui delivers.
 */
class Recorder implements EventDispatcher {
    /**
     * dispatch adds from any thread; await reads and removes under the same lock.
     */
    final List<Event> events = new ArrayList<>();

    @Override
    public synchronized void dispatch(Event event) {
        events.add(event);
    }

    @SuppressWarnings("unchecked")
    <T extends Event> T await(Event.Type type) throws Exception {
        // Waits 20 s; the cast is unchecked, so the caller names the event class. null on timeout.
        return (T) await(type, 20000);
    }

    /** The result of the next response of this type (each response event has getResult()). */
    Result result(Event.Type type) throws Exception {
        Event event = await(type);
        // Read by reflection because the response events share no type that declares getResult;
        // null when no event came in time.
        return event == null ? null : (Result) event.getClass().getMethod("getResult").invoke(event);
    }

    Event await(final Event.Type type, long timeoutMs) throws Exception {
        final Event[] found = new Event[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (Recorder.this) {
                    // Takes the oldest event of the type and removes it, so each await consumes
                    // one event and repeats are seen in order.
                    for (Event event : events) {
                        if (event.getType() == type) {
                            events.remove(event);
                            found[0] = event;
                            return true;
                        }
                    }
                    return false;
                }
            }
        }, timeoutMs);
        // null if the time ran out.
        return found[0];
    }

    /** Idles the main looper until the condition holds or the time is up; returns whether it held. */
    static boolean until(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Subscriber.ui delivers on the main looper; idling it runs what was posted there
            // before each check.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            // A short sleep lets background threads move on between checks.
            Thread.sleep(10);
        }
        return false;
    }
}
