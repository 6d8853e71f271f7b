/*
 * Generic single-method listener that receives one event of type T.
 */
package com.ixrero.mtproto.event.callback;

public interface AsyncCallbackListener<T>{
	public void onEvent(T event);
}
