/*
 * AuthException subtype; each of its three constructors passes the message, the cause or both
 * unchanged to the parent.
 */
package com.ixrero.mtproto.exception;

public class AuthIllegalStateException extends AuthException {
    public AuthIllegalStateException(String message) {
        super(message);
    }

    public AuthIllegalStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthIllegalStateException(Throwable cause) {
        super(cause);
    }
}
