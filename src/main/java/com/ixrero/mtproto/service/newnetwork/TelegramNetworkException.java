package com.ixrero.mtproto.service.newnetwork;

/**
 * Thrown for network-level failures, with an optional cause.
 */
public class TelegramNetworkException extends TelegramException {
    /**
     * Creates a new TelegramNetworkException.
     *
     * @param detailMessage the detail message.
     */
    public TelegramNetworkException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Creates a new TelegramNetworkException.
     *
     * @param detailMessage the detail message.
     * @param throwable the cause.
     */
    public TelegramNetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
