/*
 * TCPException subtype with cause, message and message-plus-cause constructors, each delegating
 * straight to the parent constructor.
 */
package com.ixrero.mtproto.exception;

public class TCPErrorCodeException extends TCPException {
    public TCPErrorCodeException(Throwable cause) {
        super(cause);
    }

    public TCPErrorCodeException(String message) {
        super(message);
    }

    public TCPErrorCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
