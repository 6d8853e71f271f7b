/*
 * The static initializer sets the inherited static code to 123 when this class initializes.
 */
package com.ixrero.mtproto.event.callback;

public class TestEvent extends Event {
	static {
		code = 123;
	}
}
