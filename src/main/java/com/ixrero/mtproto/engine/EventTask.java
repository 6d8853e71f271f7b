/*
 * Wraps one dispatch as a Runnable so that Subscriber can post it to the main-thread handler or
 * submit it to the thread pool.
 */
package com.ixrero.mtproto.engine;

import com.ixrero.mtproto.event.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTask implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(EventTask.class);

    private final Event event;

    private final EventDispatcher eventDispatcher;

    public EventTask(EventDispatcher eventDispatcher, Event event) {
        this.event = event;
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public void run() {
        // An exception from the dispatcher is logged with the event's simple class name rather
        // than escaping the thread that runs the task.
        try {
            eventDispatcher.dispatch(event);
        } catch (Exception e) {
            logger.error("exception in event listener on event {}", event.getClass().getSimpleName(), e);
        }
    }

}
