/*
 * Runnable that holds its listener only through a weak reference, so keeping the callback does not
 * keep the listener reachable.
 */
package com.ixrero.mtproto.event.callback;

import java.lang.ref.WeakReference;

public class AsyncCallback<T> implements Runnable {
	private WeakReference<T> listener;

	public AsyncCallback(T listener) {
		this.listener = new WeakReference<>(listener);
	}

	@Override
	public void run() {
		this.listener.get();
	}
}
