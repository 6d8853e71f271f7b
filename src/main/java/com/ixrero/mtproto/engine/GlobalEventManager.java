/*
 * Process-wide event bus and timer service, reached through static methods that lazily create one
 * shared instance. Listeners register a dispatcher with a ThreadType for chosen event types, and
 * the instance keeps one SubscribersCollection per Event.Type, indexed by ordinal. fire hands the
 * event to that collection, whose Subscribers route it back through toUI, toTP or a direct call.
 * Timers run at a fixed rate on a one-thread scheduler and are tracked so they can be cancelled by
 * listener.
 */
package com.ixrero.mtproto.engine;

import android.os.Handler;
import android.os.Looper;

import com.ixrero.mtproto.event.Event;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalEventManager {

    private static final Logger logger = LoggerFactory.getLogger(GlobalEventManager.class);

    private static GlobalEventManager instance;

    // Generic event bus methods

    private static synchronized GlobalEventManager getInstance() {
        // Synchronized lazy creation lets concurrent first callers share one instance; that first
        // call also builds the executors and the main-looper Handler.
        if (instance == null) {
            instance = new GlobalEventManager();
        }
        return instance;
    }

    /**
     * Puts one Subscriber, which holds the dispatcher weakly, into each listed type's collection;
     * registering twice for a type adds two entries.
     */
    public static void register(EventDispatcher eventDispatcher, ThreadType threadType, Event.Type[] eventTypes) {
        getInstance().registerSubscribers(threadType, eventDispatcher, eventTypes);
    }

    /**
     * For each listed type, removes only the first entry whose dispatcher is this same object.
     */
    public static void unregister(EventDispatcher eventDispatcher, Event.Type[] eventTypes) {
        getInstance().unregisterSubscribers(eventDispatcher, eventTypes);
    }

    public static void fire(Event event) {
        getInstance().fireEvent(event);
    }

    public static void toUI(Runnable eventTask) {
        getInstance().pushToUI(eventTask);
    }

    public static void toTP(Runnable eventTask) {
        getInstance().pushToTP(eventTask);
    }

    // Timers

    public static void registerTimer(EventTimerListener eventTimerListener, int timeoutInMs) {
        getInstance().registerTimerSubscription(eventTimerListener, timeoutInMs);
    }

    public static void unregisterTimer(EventTimerListener eventTimerListener) {
        getInstance().unregisterTimerSubscription(eventTimerListener);
    }

    /**
     * Tasks routed to TP are submitted here, and the work queue handed over is an unbounded
     * LinkedBlockingQueue.
     */
    private final EventManagerThreadPoolExecutor threadPoolExecutor = new EventManagerThreadPoolExecutor(10, 10, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Core size is one, so timer callbacks run one after another and never overlap.
     */
    private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, new EventManagerSchedulerThreadFactory());

    /**
     * Bound to the main looper, so posted tasks run on the Android UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final CopyOnWriteArrayList<TimerSubscription> timers = new CopyOnWriteArrayList<TimerSubscription>();

    private final SubscribersCollection[] subscribers;

    private GlobalEventManager() {
        // Sizing by the enum count gives every Event.Type a non-null collection, so fireEvent
        // needs no null check.
        final int countEventType = Event.Type.values().length;
        subscribers = new SubscribersCollection[countEventType];
        for (int i = 0; i < countEventType; i++) {
            subscribers[i] = new SubscribersCollection();
        }
    }

    private void registerSubscribers(ThreadType threadType, EventDispatcher eventListener, Event.Type[] eventTypes) {
        final Subscriber subscriber = new Subscriber(eventListener, threadType);
        for (Event.Type eventType : eventTypes) {
            subscribers[eventType.ordinal()].register(subscriber);
        }
    }

    private void unregisterSubscribers(EventDispatcher eventDispatcher, Event.Type[] eventTypes) {
        for (Event.Type eventType : eventTypes) {
            subscribers[eventType.ordinal()].unregister(eventDispatcher);
        }
    }

    private void registerTimerSubscription(EventTimerListener eventTimerListener, int timeoutInMs) {
        // The initial delay equals the period: with 500 ms, the first tick runs at 500 ms and then
        // every 500 ms after that.
        final ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(new TimerTask(eventTimerListener), timeoutInMs, timeoutInMs, TimeUnit.MILLISECONDS);
        timers.add(new TimerSubscription(eventTimerListener, future));
    }

    private void unregisterTimerSubscription(EventTimerListener eventTimerListener) {
        // Matches by identity and removes every matching subscription; the copy-on-write iterator
        // walks a snapshot, so removing entries inside the loop is allowed, and cancel(false) lets
        // a running tick finish.
        final Iterator<TimerSubscription> iterator = timers.iterator();
        while (iterator.hasNext()) {
            final TimerSubscription timerSubscription = iterator.next();
            if (timerSubscription.listener == eventTimerListener) {
                timerSubscription.future.cancel(false);
                timers.remove(timerSubscription);
            }
        }
    }

    private void fireEvent(Event event) {
        subscribers[event.getType().ordinal()].fire(event);
    }

    private void pushToUI(Runnable task) {
        handler.post(task);
    }

    private void pushToTP(Runnable task) {
        threadPoolExecutor.submit(task);
    }

}
