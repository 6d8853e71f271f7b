/*
 * Single callback through which subscribers receive each fired event.
 */
package com.ixrero.mtproto.engine;

import com.ixrero.mtproto.event.Event;

public interface EventDispatcher {

    void dispatch(Event event);

}
