/*
 * Base checked exception carrying a detail message and, optionally, the underlying cause.
 */
package com.ixrero.mtproto.service.newnetwork;

public class TelegramException extends Exception {

	public TelegramException(String detailMessage) {
		super(detailMessage);
	}

	public TelegramException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
