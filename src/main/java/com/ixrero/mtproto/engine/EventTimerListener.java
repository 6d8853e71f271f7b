/*
 * Callback that TimerTask invokes on each tick of a scheduled timer.
 */
package com.ixrero.mtproto.engine;

public interface EventTimerListener {

    void onTimer();

}
