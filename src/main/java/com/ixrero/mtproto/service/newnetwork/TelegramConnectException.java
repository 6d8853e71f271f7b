/*
 * Checked exception for connection failures, a TelegramNetworkException holding a message and
 * optionally a cause.
 */
package com.ixrero.mtproto.service.newnetwork;

public class TelegramConnectException extends TelegramNetworkException {

	public TelegramConnectException(String detailMessage) {
		super(detailMessage);
	}

	public TelegramConnectException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
