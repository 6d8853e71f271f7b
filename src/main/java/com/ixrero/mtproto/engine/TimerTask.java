/*
 * Runnable the scheduler runs on each tick; it calls onTimer and logs exceptions, because an
 * exception escaping a fixed-rate task stops its later runs.
 */
package com.ixrero.mtproto.engine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerTask implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(TimerTask.class);

    private final EventTimerListener listener;

    public TimerTask(EventTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.onTimer();
        } catch (Exception e) {
            logger.error("exception in timer", e);
        }
    }

}
