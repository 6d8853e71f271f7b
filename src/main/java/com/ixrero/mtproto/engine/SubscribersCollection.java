/*
 * Subscriber list for one event type; copy-on-write storage lets fire iterate a snapshot while
 * other threads register or unregister.
 */
package com.ixrero.mtproto.engine;

import com.ixrero.mtproto.event.Event;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscribersCollection extends CopyOnWriteArrayList<Subscriber> {

    public void register(EventDispatcher eventDispatcher, ThreadType threadType) {
        add(new Subscriber(eventDispatcher, threadType));
    }

    public void register(Subscriber subscriber) {
        add(subscriber);
    }

    /**
     * Synchronized so that the lookup and the removal by index are not interleaved with other
     * unregister calls.
     */
    public synchronized void unregister(EventDispatcher eventDispatcher) {
        final int index = indexOfEventListener(eventDispatcher);
        if (index != -1) {
            remove(index);
        }
    }

    private int indexOfEventListener(EventDispatcher eventDispatcher) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getEventListener() == eventDispatcher) {
                return i;
            }
        }
        return -1;
    }

    public void fire(Event event) {
        final Iterator<Subscriber> subscribers = this.iterator();
        while (subscribers.hasNext()) {
            // A false result means the dispatcher is gone, and unregister(null) drops the first
            // entry whose weak referent reads null.
            if (!subscribers.next().fire(event)) {
                unregister(null);
            }
        }
    }

}
