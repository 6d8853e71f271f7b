/*
 * Raw listener implementation: only onEvent(Object) satisfies the interface, while the typed
 * overloads are reached only by direct calls.
 */
package com.ixrero.mtproto.event.callback;

public class TestClass implements AsyncCallbackListener {

	@Override
	public void onEvent(Object event) {

	}

	public void onEvent(com.ixrero.mtproto.event.Event.OnLeaveChatResponse event) {
	}

	public void onEvent(com.ixrero.mtproto.event.Event.OnInitializeResponse event) {
	}
}
