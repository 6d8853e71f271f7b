/*
 * Binds one EventDispatcher to a ThreadType and delivers events on that thread: UI posts an
 * EventTask to the main-thread handler, TP submits one to the pool, and IN calls the dispatcher
 * directly. The dispatcher is held weakly unless the subscriber is built with useWeak false. fire
 * reports false once no dispatcher is available, so the owning collection can prune that entry.
 */
package com.ixrero.mtproto.engine;

import com.ixrero.mtproto.event.Event;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Subscriber {

    private static final Logger logger = LoggerFactory.getLogger(Subscriber.class);

    public final WeakReference<EventDispatcher> eventListenerRef;

    public final EventDispatcher eventDispatcherNotWeak;

    public final ThreadType threadType;

    public Subscriber(EventDispatcher eventDispatcher, ThreadType threadType) {
        this(eventDispatcher, threadType, true);
    }

    public Subscriber(EventDispatcher eventDispatcher, ThreadType threadType, boolean useWeak) {
        // Exactly one of the two reference fields is set, and the other stays null.
        if (useWeak) {
            this.eventListenerRef = new WeakReference<EventDispatcher>(eventDispatcher);
            this.eventDispatcherNotWeak = null;
        } else {
            this.eventDispatcherNotWeak = eventDispatcher;
            this.eventListenerRef = null;
        }
        this.threadType = threadType;
    }

    /**
     * Reads the weak referent; SubscribersCollection compares the result by identity.
     */
    public EventDispatcher getEventListener() {
        return eventListenerRef.get();
    }

    public boolean fire(Event event) {
        EventDispatcher eventDispatcher;
        if (eventListenerRef != null) {
            eventDispatcher = eventListenerRef.get();
        } else {
            eventDispatcher = eventDispatcherNotWeak;
        }

        logger.debug("FIRE event {} to dispatcher {}", event.getClass().getSimpleName(), eventDispatcher != null?eventDispatcher.getClass().getSimpleName():"null");

        boolean answer = true;
        // A cleared weak reference and a null strong dispatcher both end up here.
        if (eventDispatcher == null) {
            answer = false;
        } else {
            switch (threadType) {
                case UI:{
                    GlobalEventManager.toUI(new EventTask(eventDispatcher, event));
                    break;
                }
                case TP:{
                    GlobalEventManager.toTP(new EventTask(eventDispatcher, event));
                    break;
                }
                // Runs on the firing thread without an EventTask, so exceptions from the
                // dispatcher reach the caller of fire.
                case IN:{
                    eventDispatcher.dispatch(event);
                    break;
                }
            }
        }
        return answer;
    }

    public static Subscriber ui(EventDispatcher eventDispatcher) {
        return new Subscriber(eventDispatcher, ThreadType.UI);
    }

    public static Subscriber tp(EventDispatcher eventDispatcher) {
        return new Subscriber(eventDispatcher, ThreadType.TP);
    }

    public static Subscriber in(EventDispatcher eventDispatcher) {
        return new Subscriber(eventDispatcher, ThreadType.IN);
    }

    public static Subscriber inNotWeak(EventDispatcher eventDispatcher) {
        return new Subscriber(eventDispatcher, ThreadType.IN, false);
    }

    private static Subscriber emptySubscriber = null;

    /**
     * A lazily built shared instance with a null strong dispatcher, so its fire always returns
     * false and delivers nothing.
     */
    public static Subscriber empty() {
        if (emptySubscriber == null) {
            emptySubscriber = new Subscriber(null, ThreadType.IN, false);
        }
        return emptySubscriber;
    }

}
