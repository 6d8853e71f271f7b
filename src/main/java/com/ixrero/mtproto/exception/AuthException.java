/*
 * A checked exception with no state beyond the standard message and cause, which can be given
 * alone or together.
 */
package com.ixrero.mtproto.exception;

public class AuthException extends Exception {
    public AuthException(Throwable cause) {
        super(cause);
    }

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
