package com.ixrero.mtproto.engine;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the one daemon thread that runs every timer.
 */
class EventManagerSchedulerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "EventManagerScheduler");
        // A daemon thread does not keep the JVM running once all other threads have ended.
        thread.setDaemon(true);
        return thread;
    }
}
