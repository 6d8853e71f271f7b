/*
 * Abstract base whose single static code field is shared by every subclass.
 */
package com.ixrero.mtproto.event.callback;

public abstract class Event {
	public static int code;
}
