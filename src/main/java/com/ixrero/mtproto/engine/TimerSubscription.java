/*
 * Pairs a timer listener with its ScheduledFuture so GlobalEventManager can find the timer by
 * listener and cancel it.
 */
package com.ixrero.mtproto.engine;

import java.util.concurrent.ScheduledFuture;

public class TimerSubscription {

    public final EventTimerListener listener;

    public final ScheduledFuture<?> future;

    public TimerSubscription(EventTimerListener listener, ScheduledFuture<?> future) {
        this.listener = listener;
        this.future = future;
    }

}
