/*
 * Turns a reflected handler method into an EventDispatcher by invoking it with the event on a
 * weakly held target, so registration alone does not keep that target alive. It also carries the
 * event class and the ThreadType it was created with.
 */
package com.ixrero.mtproto.engine;

import com.ixrero.mtproto.event.Event;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReflectionEventDispatcher implements EventDispatcher {

    private final static Logger logger = LoggerFactory.getLogger(ReflectionEventDispatcher.class);

    private final WeakReference<Object> target;

    private final Method method;

    public final ThreadType type;

    public final Class<?> eventType;

    public ReflectionEventDispatcher(Object target, Method method, Class<?> eventType, ThreadType type) {
        this.target = new WeakReference<Object>(target);
        this.method = method;
        this.type = type;
        this.eventType = eventType;
    }

    public void dispatch(Event event) {
        try {
            // A collected target makes dispatch a silent no-op; reflection errors and handler
            // exceptions are logged, not rethrown.
            final Object targetObject = target.get();
            if (targetObject != null) {
                method.invoke(targetObject, event);
            }
        } catch (Exception e) {
            logger.error("exception durning event processing", e);
        }
    }

    /**
     * True while the target has not been collected.
     */
    public boolean isValid() {
        return target.get() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReflectionEventDispatcher that = (ReflectionEventDispatcher) o;

        if (!eventType.equals(that.eventType)) return false;
        if (!method.equals(that.method)) return false;
        if (!target.equals(that.target)) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = target.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + eventType.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

}
