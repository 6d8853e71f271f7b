/*
 * Runnable that reflectively calls a no-argument method on a strongly held target and logs any
 * failure instead of rethrowing it. Unlike ReflectionEventDispatcher, holding this object keeps
 * the target reachable.
 */
package com.ixrero.mtproto.engine;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerListener implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(TimerListener.class);

    private final Object target;

    private final Method method;

    public TimerListener(Object target, Method method) {
        this.target = target;
        this.method = method;
    }

    public void run() {
        try {
            method.invoke(target);
        } catch (Exception e) {
            logger.error("exception in scheduler", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimerListener that = (TimerListener) o;

        // Equal when both method and target are equal, with the target using its own equals; the
        // hash combines the same two fields.
        if (!method.equals(that.method)) return false;
        if (!target.equals(that.target)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = target.hashCode();
        result = 31 * result + method.hashCode();
        return result;
    }

}
