/*
 * A ThreadPoolExecutor subclass that adds no behaviour of its own: the constructor passes every
 * argument straight through, so the standard pool's sizing, queueing and rejection rules apply
 * unchanged.
 */
package com.ixrero.mtproto.engine;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool behind ThreadType.TP and GlobalEventManager.toTP.
 */
class EventManagerThreadPoolExecutor extends ThreadPoolExecutor {
    public EventManagerThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
